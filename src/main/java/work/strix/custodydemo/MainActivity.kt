/*
 * Hosts the Compose UI and, while the activity is at least started, polls the view model in an
 * endless loop whose delay depends on the current route and staleness.
 */
package work.strix.custodydemo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val model: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launch {
            // The block is cancelled when the activity drops below STARTED and rerun on the next
            // start, so each return begins with an immediate poll.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                model.pollVisible()
                // Poll faster on payment/withdrawal screens, slower while data is stale or idle.
                while (true) {
                    val active = model.state.value.route in setOf("payment", "withdrawal")
                    // Staleness wins over route: a stale payment screen waits 8 s, a fresh one 2
                    // s, any other screen 10 s.
                    val interval = if (model.state.value.stale) 8_000L else if (active) 2_000L else 10_000L
                    delay(interval)
                    model.pollVisible()
                }
            }
        }
        setContent { StrixApp(model) }
    }
}
