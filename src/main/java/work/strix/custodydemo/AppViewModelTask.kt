package work.strix.custodydemo

import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Runs block in the view model scope, reports failures through fail and always resets the state flags.
internal fun AppViewModel.task(block: suspend () -> Unit) {
    viewModelScope.launch {
        try {
            block()
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine actually stops, instead of being reported
            // through fail as an error.
            throw error
        } catch (error: Exception) {
            fail(error)
        } finally {
            // This runs after success, failure and cancellation alike.
            mutable.update { it.copy(ready = true, busy = false) }
        }
    }
}
