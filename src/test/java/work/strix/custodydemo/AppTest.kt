/*
 * Runs the app's user journeys end to end under Robolectric: sign-up and sign-in, payments,
 * withdrawals, history, KYC and settings. Compose test calls drive the real MainActivity and
 * AppViewModel against a shared test service. The helpers wait for text or for the model to stop
 * being busy, and call the API directly with the stored session token to set up or inspect server
 * state. restart imitates a cold start, so tests can check what survives in shared preferences.
 * Every test signs up a new random account, because the service is shared across tests.
 */
package work.strix.custodydemo

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import work.strix.custodydemo.stubs.StandInService

/** The jobs, run from MainActivity against the service's stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class AppTest {
    /**
     * One service object shared by all tests, so each test works in its own fresh account. Any
     * setting a test changes, such as the rate, has to be put back.
     */
    private val service = StandInService.shared
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    // The default view model factory keeps the first test's Application in a static field; each test has its own.
    init { ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null) }
    /**
     * Looked up from the current activity each time, so it stays valid after restart has replaced
     * the view model.
     */
    private val model get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]
    /**
     * The same preferences file that LocalState writes to.
     */
    private val prefs get() = rule.activity.getSharedPreferences("strix", 0)

    private fun str(id: Int, vararg args: Any) = rule.activity.getString(id, *args)
    /**
     * Matches substrings by default, so a balance like "0 DDSC" is found inside a longer text.
     */
    private fun shown(text: String, substring: Boolean = true) = rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    private fun await(text: String, substring: Boolean = true) = rule.waitUntil(10_000) { shown(text, substring) }
    private fun idle() = rule.waitUntil(10_000) { !model.state.value.busy }
    /**
     * Waits for exactly this label, taps it, then waits until the model is no longer busy. The tap
     * fails if more than one node has the text.
     */
    private fun click(id: Int) { await(str(id), false); rule.onNodeWithText(str(id)).performClick(); idle() }
    private fun type(label: String, value: String) { await(label, false); rule.onNodeWithText(label).performTextInput(value) }
    /**
     * Skips the UI. It sends the session token saved by the app, and a fresh idempotency key
     * unless the test passes one to imitate a retry.
     */
    private fun call(method: String, path: String, body: JSONObject = JSONObject(), key: String = UUID.randomUUID().toString()) =
        runBlocking { Api().request(method, path, prefs.getString("session", null), body, key) }
    /**
     * Creates an Ethereum payment straight through the API, with the amount turned into atomic
     * units by amountToAtomic.
     */
    private fun pay(usdt: String = "100") =
        call("POST", "payments", JSONObject().put("asset_id", "usdt_ethereum").put("input_denomination", "USDT").put("input_amount_atomic", amountToAtomic(usdt)))
    /**
     * Clearing the store forces a new AppViewModel after recreation, so the state is rebuilt from
     * preferences as on a cold start. It returns once the model is ready.
     */
    private fun restart() { rule.runOnUiThread { rule.activity.viewModelStore.clear() }; rule.activityRule.scenario.recreate(); rule.waitUntil(10_000) { model.state.value.ready } }

    /**
     * A random address for each call. The "0 DDSC" balance shows that home was reached.
     */
    private fun signUp() = "u${UUID.randomUUID()}@strix.test".also { email ->
        type(str(R.string.login), email); type(str(R.string.password), "secret-1"); type(str(R.string.invite_code), "STRIX-2026")
        click(R.string.register); await("0 DDSC")
    }

    private fun withdrawForm(amount: String) {
        click(R.string.withdraw); type(str(R.string.amount_in, "DDSC"), amount); type(str(R.string.destination), "0x" + "5a".repeat(20)); click(R.string.review_withdrawal)
    }

    @Test fun registerThenSignInShowsHomeWithBalance() {
        val email = signUp(); click(R.string.sign_out)
        type(str(R.string.login), email); type(str(R.string.password), "secret-1"); click(R.string.sign_in)
        await("0 DDSC"); assertTrue(shown(str(R.string.kyc_required)))
    }

    @Test fun wrongPasswordShowsTheServiceMessage() {
        val email = signUp(); click(R.string.sign_out)
        type(str(R.string.login), email); type(str(R.string.password), "wrong"); click(R.string.sign_in)
        await("Wrong email or password")
    }

    @Test fun signOutReturnsToSignInAndClearsStorage() {
        signUp(); click(R.string.sign_out); await(str(R.string.auth_detail))
        assertTrue(prefs.all.isEmpty())
        restart(); assertFalse(model.state.value.signedIn)
    }

    @Test fun restartStartsSignedInWithTheSavedScreen() {
        signUp(); click(R.string.settings); restart()
        assertTrue(model.state.value.signedIn); await(str(R.string.save_settings))
    }

    @Test fun unauthorizedWhileSignedInEndsTheSession() {
        // Plants a pending request and an active payment, then ends the session on the server, so
        // the next request the app makes is refused as unauthorized.
        signUp(); prefs.edit().putString("pending", PendingRequest(UUID.randomUUID().toString(), "payment", "{}").json()).putString("active_payment", "p1").commit()
        call("POST", "auth/logout"); click(R.string.history)
        await(str(R.string.session_expired)); assertTrue(shown(str(R.string.auth_detail)))
        signUp(); restart(); await("0 DDSC")
        // After the forced sign-out, neither planted value comes back for the next account.
        assertFalse(shown(str(R.string.pending_title))); assertEquals(null, prefs.getString("active_payment", null))
    }

    @Test fun homeRefreshesOnPullAndOpensTheDemoDialog() {
        signUp(); service.transfer(pay().getString("address"))
        // The swipe triggers pull-to-refresh, which picks up the balance credited by the transfer.
        rule.onRoot().performTouchInput { swipeDown() }; idle(); await("99 DDSC")
        rule.onNodeWithText(str(R.string.demo_short)).performClick(); await(str(R.string.demo_notice)); click(R.string.got_it)
        assertFalse(shown(str(R.string.demo_notice)))
    }

    @Test fun createdPaymentShowsItsAddressAndPollingShowsItCredited() {
        signUp(); click(R.string.receive); click(R.string.usdt_on_tron)
        type(str(R.string.amount_in, "USDT"), "25"); click(R.string.create_payment)
        val address = model.state.value.payment!!.getString("address")
        await(address); assertTrue(shown("25.00 USDT"))
        // Advances the main looper's clock 11 seconds, so the app's timed status check runs
        // without a real wait.
        assertTrue(service.transfer(address)); ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS); await(str(R.string.credited))
        click(R.string.back); await("24.75 DDSC")
    }

    @Test fun retryOfAPendingRequestCreatesNoSecondPayment() {
        signUp()
        val pending = PendingRequest(UUID.randomUUID().toString(), "payment", JSONObject().put("asset_id", "usdt_ethereum").put("input_denomination", "USDT").put("input_amount_atomic", "5000000").toString())
        // The first attempt already reached the server under the same key. The retry must reuse
        // the key, which the single transaction checked below shows.
        val first = call("POST", "payments", JSONObject(pending.body), pending.key)
        prefs.edit().putString("pending", pending.json()).commit(); restart()
        click(R.string.retry_pending); await(first.getString("address"))
        assertEquals(1, call("GET", "transactions").getJSONArray("items").length())
        // After a successful retry the pending request is gone from storage, so a restart shows no
        // banner.
        restart(); await(first.getString("address")); assertFalse(shown(str(R.string.pending_title)))
    }

    @Test fun rejectedRequestCanBeDismissed() {
        signUp(); click(R.string.receive); click(R.string.usdt_on_ethereum)
        // Ethereum is turned off on the server after the screen already chose it, so the create
        // request is refused.
        call("PUT", "me/settings", JSONObject().put("input_denomination", "USDT").put("enabled_networks", JSONArray(listOf("tron"))))
        type(str(R.string.amount_in, "USDT"), "5"); click(R.string.create_payment)
        await("This asset is not available"); click(R.string.dismiss_rejected)
        assertFalse(shown(str(R.string.rejected_title))); assertEquals(null, prefs.getString("pending", null))
    }

    @Test fun cancellingAfterConfirmationClosesThePayment() {
        signUp(); click(R.string.receive); click(R.string.usdt_on_ethereum)
        type(str(R.string.amount_in, "USDT"), "5"); click(R.string.create_payment)
        click(R.string.cancel_payment); click(R.string.yes_cancel)
        await(str(R.string.payment_closed)); assertTrue(shown(str(R.string.cancelled)))
    }

    @Test fun networkThatSettingsDisableIsRefused() {
        signUp(); call("PUT", "me/settings", JSONObject().put("input_denomination", "USDT").put("enabled_networks", JSONArray(listOf("ethereum"))))
        click(R.string.receive); await(str(R.string.usdt_on_ethereum)); assertFalse(shown(str(R.string.usdt_on_tron)))
        // The tron option is not drawn, so the model is called directly to show that it refuses
        // the network on its own.
        rule.runOnUiThread { model.chooseReceiveNetwork("usdt_tron") }; idle()
        assertEquals("receive", model.state.value.route); assertTrue(model.state.value.error != null)
    }

    @Test fun withdrawalGoesFromFormThroughReviewToItsStatus() {
        signUp(); service.transfer(pay().getString("address"))
        click(R.string.withdraw); type(str(R.string.amount_in, "DDSC"), "50"); click(R.string.scan_qr)
        val scan = shadowOf(rule.activity).nextStartedActivityForResult.intent
        // -1 is RESULT_OK, and SCAN_RESULT is the extra from which the scanner contract reads the
        // scanned text.
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(scan, -1, Intent().putExtra("SCAN_RESULT", "ethereum:0x" + "5a".repeat(20) + "@1")) }
        await(str(R.string.address_scanned)); click(R.string.review_withdrawal); await(str(R.string.you_receive)); assertTrue(shown("49.005 USDT"))
        click(R.string.confirm_withdrawal); await(str(R.string.pending_approval))
    }

    @Test fun changedQuoteReturnsToTheForm() {
        signUp(); service.transfer(pay().getString("address"))
        withdrawForm("50"); await(str(R.string.confirm_withdrawal))
        // Changes the rate between quote and confirmation. The finally block restores it for the
        // other tests that use the shared service.
        service.rate = java.math.BigDecimal("0.98")
        try { click(R.string.confirm_withdrawal) } finally { service.rate = java.math.BigDecimal("0.99") }
        await(str(R.string.quote_changed)); assertEquals("withdraw", model.state.value.route)
    }

    @Test fun cancellingAWithdrawalRefundsTheBalance() {
        signUp(); service.transfer(pay().getString("address"))
        withdrawForm("50"); click(R.string.confirm_withdrawal); click(R.string.cancel_withdrawal)
        await(str(R.string.cancelled)); click(R.string.back); await("99 DDSC")
    }

    @Test fun withdrawingMoreThanTheBalanceShowsTheServiceMessage() {
        // The account was never credited, so any positive amount exceeds the balance.
        signUp(); withdrawForm("5"); await("The balance is not enough")
    }

    @Test fun loadMoreAppendsTheNextPageWithoutRepeats() {
        // 22 payments, so the first history page of 20 leaves two for load more.
        signUp(); repeat(22) { pay("${it + 1}") }
        click(R.string.history); rule.waitUntil(10_000) { model.state.value.history.size == 20 }
        click(R.string.load_more)
        assertEquals(22, model.state.value.history.map { it.getString("id") }.distinct().size); assertFalse(shown(str(R.string.load_more)))
    }

    @Test fun openingAnOperationShowsItsDetails() {
        signUp(); service.transfer(pay().getString("address"))
        click(R.string.history); rule.onNodeWithText(str(R.string.payment), substring = true).performClick(); idle()
        await(str(R.string.operation_details)); assertTrue(shown(model.state.value.transaction!!.getString("tx_hash")))
        // The explorer button starts an activity whose data is the explorer URL.
        click(R.string.explorer); assertTrue(shadowOf(rule.activity).nextStartedActivity.data.toString().contains("etherscan"))
    }

    @Test fun newAccountHasNoHistory() {
        signUp(); click(R.string.history); await(str(R.string.no_history))
    }

    /**
     * Native graphics mode makes Bitmap encode real image bytes that the upload can read.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun demoImagesUploadAndShowTheNewStatus() {
        signUp(); click(R.string.open_kyc); click(R.string.demo_images); click(R.string.submit_kyc)
        await(str(R.string.submitted))
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun takenPhotoComesThroughTheFileProvider() {
        signUp(); click(R.string.kyc_title); shadowOf(rule.activity.application).grantPermissions(android.Manifest.permission.CAMERA)
        rule.onAllNodesWithText(str(R.string.take_photo))[0].performClick(); rule.waitForIdle()
        val capture = shadowOf(rule.activity).nextStartedActivityForResult.intent
        // The camera is handed the FileProvider Uri of the first slot's cache file.
        assertEquals("content://work.strix.custodydemo.files/kyc/photo0.jpg", capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT).toString())
        // Writes a real JPEG to the file, as the camera app would, before reporting success.
        File(rule.activity.cacheDir, "kyc/photo0.jpg").outputStream().use { Bitmap.createBitmap(IntArray(64) { -1 }, 8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(capture, -1, Intent()) }
        await(str(R.string.photo_selected)); rule.onAllNodesWithText(str(R.string.choose_photo))[1].performClick()
        // Answers the gallery pick for the second slot with the same file, so both slots hold a
        // photo.
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(shadowOf(rule.activity).nextStartedActivityForResult.intent, -1, Intent().setData(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) }
        click(R.string.submit_kyc); await(str(R.string.submitted))
    }

    @Test fun submitWithoutBothPhotosShowsMissingKyc() {
        signUp(); click(R.string.kyc_title); click(R.string.submit_kyc); await(str(R.string.missing_kyc))
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun fileThatIsNoImageShowsThePhotoError() {
        signUp(); click(R.string.kyc_title); click(R.string.demo_images)
        rule.onAllNodesWithText(str(R.string.choose_photo))[1].performClick()
        val text = File(rule.activity.cacheDir, "note.txt").apply { writeText("not an image") }
        // The second slot is replaced with a text file, so the upload's image check fails.
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(shadowOf(rule.activity).nextStartedActivityForResult.intent, -1, Intent().setData(Uri.fromFile(text))) }
        click(R.string.submit_kyc); await(str(R.string.kyc_photo_error))
    }

    @Test fun networkTurnedOffInSettingsLeavesReceive() {
        // Unticks Tron and saves. The Receive screen must then list Ethereum only.
        signUp(); click(R.string.settings); click(R.string.receive_tron); click(R.string.save_settings); await(str(R.string.saved))
        click(R.string.back); click(R.string.receive); await(str(R.string.usdt_on_ethereum)); assertFalse(shown(str(R.string.usdt_on_tron)))
    }
}
