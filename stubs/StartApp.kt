/*
 * The start: runs the app as its host here runs it. It starts the service's stand-in on loopback,
 * points the app at it (the api.base.url property), launches MainActivity under Robolectric, prints
 * the texts of the first screen and writes a PNG of it to target/start.png. Not part of the test run.
 */
package work.strix.custodydemo.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import work.strix.custodydemo.MainActivity
import work.strix.custodydemo.R

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val service = StandInService.shared
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        val loading = rule.activity.getString(R.string.loading)
        val texts = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
        rule.waitUntil(10_000) { rule.onAllNodes(texts, true).fetchSemanticsNodes().none { node -> node.config[SemanticsProperties.Text].any { it.text == loading } } }
        println("App started against the stand-in at ${System.getProperty("api.base.url")}; the first screen shows:")
        rule.onAllNodes(texts, true).fetchSemanticsNodes().forEach { node -> println("  " + node.config[SemanticsProperties.Text].joinToString(" ")) }
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/start.png")
    }
}
