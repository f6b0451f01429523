/*
 * Draws every screen of the app in Jetpack Compose from one AppState snapshot read from
 * AppViewModel, and every tap goes back to the model as a method call such as navigate, refresh,
 * createPayment or quoteWithdrawal. StrixApp picks the screen by the route string and adds the
 * shared back button, error line and pending-request banner above it. Each screen reads its data
 * out of the JSON objects in the state through str and optJSONArray, with defaults when a field is
 * missing. Form input stays in rememberSaveable state kept per route, so a half-filled form comes
 * back when the user returns to it. Camera, gallery and QR scanner results come back through
 * activity-result launchers.
 */
package work.strix.custodydemo

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.google.zxing.client.android.Intents
import java.io.File
import org.json.JSONArray

/**
 * Grey used for every secondary line of text: hints, notes and the labels in Line.
 */
val Muted = Color(0xFF6B6E7A)

/** The whole app: a loading screen until the state is restored, then sign-in or the route's screen. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StrixApp(model: AppViewModel) {
    // Every change to the model's state flow recomposes the whole tree from this one snapshot.
    val s by model.state.collectAsState()
    // Keyed by route in SaveableStateProvider below, so each screen keeps its own rememberSaveable
    // fields while another route is shown, and gets them back on return.
    val screens = rememberSaveableStateHolder()
    // Back target of each route: for example "withdraw_review" goes back to "withdraw" and
    // "transaction" to "history". Any route not listed, including unknown ones, goes back to
    // "home".
    val parent = when (s.route) { "receive_amount" -> "receive"; "transaction" -> "history"; "withdraw_review" -> "withdraw"; else -> "home" }
    // Active only when signed in and away from home. On home or on sign-in the system back press
    // is left to the activity.
    BackHandler(s.signedIn && s.route != "home") { model.navigate(parent) }
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            // Until the saved state has been restored nothing else is drawn, so no screen appears
            // before the model knows the session and route.
            if (!s.ready) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(stringResource(R.string.loading)) }
            else PullToRefreshBox(s.busy, model::refresh) {
                // The whole screen scrolls as one column, so long forms and history stay reachable
                // on small displays.
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (s.signedIn && s.route != "home") TextButton({ model.navigate(parent) }, content = ScreenContent.back)
                    // The error line is shown signed in or not, so sign-in failures appear here
                    // too. Retry is offered only when signed in, because refresh needs a session.
                    s.error?.let { Text(it, color = MaterialTheme.colorScheme.error); if (s.signedIn) OutlinedButton(model::refresh, content = ScreenContent.retry) }
                    // A rejected request can only be dismissed. A request still pending can be
                    // retried, and the retry button is hidden while a request runs.
                    if (s.signedIn) s.pending?.let {
                        Text(stringResource(if (s.pendingRejected) R.string.rejected_title else R.string.pending_title), fontWeight = FontWeight.Bold)
                        Text(stringResource(if (s.pendingRejected) R.string.rejected_request else R.string.retry_safe), color = Muted)
                        if (s.pendingRejected) OutlinedButton(model::dismissRejected, content = ScreenContent.dismissRejected)
                        else if (!s.busy) Action(R.string.retry_pending, model::retryPending)
                    }
                    // An unknown route falls through to Home rather than to a blank screen.
                    if (!s.signedIn) SignIn(model) else screens.SaveableStateProvider(s.route) {
                        when (s.route) {
                            "receive" -> Receive(model, s)
                            "receive_amount" -> ReceiveAmount(model, s)
                            "payment" -> Payment(model, s)
                            "withdraw" -> Withdraw(model, s)
                            "withdraw_review" -> WithdrawReview(model, s)
                            "withdrawal" -> Withdrawal(model, s)
                            "history" -> History(model, s)
                            "transaction" -> Transaction(s)
                            "kyc" -> Kyc(model, s)
                            "settings" -> Settings(model, s)
                            else -> Home(model, s)
                        }
                    }
                }
            }
        }
    }
}

/**
 * The sign-in and registration form. Both buttons send the same three fields, and the last
 * argument to authenticate picks registration.
 */
@Composable
private fun SignIn(model: AppViewModel) {
    // Saveable, so typed values survive a configuration change. The password is kept there as
    // well.
    val email = rememberSaveable { mutableStateOf("") }
    val password = rememberSaveable { mutableStateOf("") }
    val invite = rememberSaveable { mutableStateOf("") }
    Text(stringResource(R.string.brand), style = MaterialTheme.typography.headlineMedium)
    Text(stringResource(R.string.auth_detail), color = Muted)
    Field(email, { Text(stringResource(R.string.login)) })
    Field(password, ScreenContent.password, hidden = true)
    Field(invite, { Text(stringResource(R.string.invite_code)) })
    // Sign in passes false and register passes true. Both send the invite code.
    Action(R.string.sign_in) { model.authenticate(email.value, password.value, invite.value, false) }
    OutlinedButton({ model.authenticate(email.value, password.value, invite.value, true) }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.register)) }
}

/**
 * The home screen: balance, the receive and withdraw buttons, shortcuts to the active payment and
 * withdrawal, a KYC prompt when needed, and links to the other screens.
 */
@Composable
private fun Home(model: AppViewModel, s: AppState) {
    // Plain remember, so an open demo dialog closes when the activity is recreated.
    var demo by remember { mutableStateOf(false) }
    Box(Modifier.clickable { demo = true }) { ScreenContent.demoBadgeRow() }
    if (demo) AlertDialog({ demo = false }, { TextButton({ demo = false }, content = ScreenContent.gotIt) }, title = ScreenContent.demoDetails, text = ScreenContent.notice)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(painterResource(R.drawable.ic_wallet), null, tint = Muted)
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.available), color = Muted)
    }
    // The balance comes from the cached balance object. A missing field yields the default of str,
    // which atomicDisplay then formats.
    Text("${atomicDisplay(s.balance.str("available_atomic"))} ${stringResource(R.string.unit)}", style = MaterialTheme.typography.headlineMedium)
    // Shown when the balance on screen is an older cached value.
    if (s.stale) Text(stringResource(R.string.balance_stale), color = Muted)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button({ model.navigate("receive") }, content = ScreenContent.receive)
        Button({ model.navigate("withdraw") }, content = ScreenContent.withdraw)
    }
    // The shortcut to the active payment shows its amount and status, and appears only while the
    // state holds a payment.
    s.payment?.let { OutlinedButton({ model.navigate("payment") }) { Text("${stringResource(R.string.payment)} · ${exactDisplay(it.str("amount"))} USDT · ${words(it.str("status"))}") } }
    s.withdrawal?.let { OutlinedButton({ model.navigate("withdrawal") }) { Text("${stringResource(R.string.withdrawal)} · ${atomicDisplay(it.str("amount_ddsc_atomic"))} ${stringResource(R.string.unit)} · ${words(it.str("status"))}") } }
    // A KYC prompt appears only for these three statuses. Any other status, including ones the app
    // doesn't know, hides it.
    if (s.me.str("kyc_status") in setOf("not_submitted", "rejected", "needs_review")) {
        Text(stringResource(R.string.kyc_required), fontWeight = FontWeight.Bold)
        Button({ model.navigate("kyc") }, content = ScreenContent.openKyc)
    }
    // The three links share one loop. Only history and settings get an icon, and kyc shows text
    // alone.
    for ((route, label) in listOf("history" to R.string.history, "kyc" to R.string.kyc_title, "settings" to R.string.settings)) TextButton({ model.navigate(route) }) {
        if (route != "kyc") Icon(painterResource(if (route == "history") R.drawable.ic_history else R.drawable.ic_settings), null, Modifier.size(18.dp).padding(end = 4.dp))
        Text(stringResource(label))
    }
    OutlinedButton(model::logout, content = ScreenContent.signOut)
}

/**
 * Lets the user pick a receive network. An asset is listed when it is enabled, with true when the
 * flag is missing, and its chain is among the networks enabled in the user's settings.
 */
@Composable
private fun Receive(model: AppViewModel, s: AppState) {
    // A missing enabled_networks array becomes an empty list, and then no asset passes the filter.
    val enabled = s.settings.optJSONArray("enabled_networks").strings()
    val assets = s.config.optJSONArray("assets")?.objects().orEmpty().filter { it.optBoolean("enabled", true) && it.str("chain") in enabled }
    Text(stringResource(R.string.ask_customer_network), style = MaterialTheme.typography.titleMedium)
    // The empty-list notice waits for receiveConfigReady, so it doesn't flash while config and
    // settings are still loading.
    if (s.receiveConfigReady && assets.isEmpty()) {
        Text(stringResource(R.string.no_networks), color = Muted)
        Action(R.string.network_enable_settings) { model.navigate("settings") }
    }
    assets.forEach { asset ->
        OutlinedButton({ model.chooseReceiveNetwork(asset.str("id")) }, Modifier.fillMaxWidth()) {
            // Any chain other than "ethereum" gets the Tron logo.
            Image(painterResource(if (asset.str("chain") == "ethereum") R.drawable.eth_network_logo else R.drawable.tron_network_logo), null, Modifier.size(24.dp))
            Spacer(Modifier.width(8.dp))
            Text(networkName(asset.str("chain")))
        }
    }
}

/**
 * Takes the amount for a new payment in the user's chosen input currency, with "USDT" when the
 * setting is missing.
 */
@Composable
private fun ReceiveAmount(model: AppViewModel, s: AppState) {
    val denomination = s.settings.str("input_denomination", "USDT")
    val amount = rememberSaveable { mutableStateOf("") }
    // The heading shows the chosen asset's network. If the id matches no asset, no heading is
    // drawn.
    s.config.optJSONArray("assets")?.objects()?.firstOrNull { it.str("id") == s.receiveAssetId }?.let { Text(networkName(it.str("chain")), style = MaterialTheme.typography.titleMedium) }
    Field(amount, { Text(stringResource(R.string.amount_in, denomination)) })
    // The amount is passed as typed. An absent asset id is sent as an empty string, and the model
    // checks both.
    Action(R.string.create_payment) { model.createPayment(s.receiveAssetId.orEmpty(), denomination, amount.value) }
}

/**
 * Shows the active payment. The address, QR and copy button appear only while the payment is open
 * and has an address.
 */
@Composable
private fun Payment(model: AppViewModel, s: AppState) {
    // With no payment in the state, only the shared header is drawn.
    val p = s.payment ?: return
    val address = p.str("address")
    val clipboard = LocalClipboardManager.current
    var copied by remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf(false) }
    // Whether the payment is still open depends on both its status and its expiry time. This also
    // decides whether the cancel button appears.
    val open = paymentOpen(p.str("status"), p.str("expires_at"))
    Text(words(p.str("status")), style = MaterialTheme.typography.titleMedium)
    if (open && address.isNotBlank()) {
        Text(stringResource(R.string.payment_detail), color = Muted)
        // Re-encoded only when the address changes, not on every recomposition.
        val qr = remember(address) {
            val matrix = QRCodeWriter().encode(address, BarcodeFormat.QR_CODE, 256, 256)
            // The matrix is read in row-major order: index it becomes column it % 256 and row it /
            // 256. For example, index 257 is module (1, 1). Set modules become black pixels.
            Bitmap.createBitmap(IntArray(256 * 256) { if (matrix[it % 256, it / 256]) android.graphics.Color.BLACK else android.graphics.Color.WHITE }, 256, 256, Bitmap.Config.ARGB_8888).asImageBitmap()
        }
        // The QR holds the address alone. The amount has to be sent exactly as shown below it.
        Image(qr, stringResource(R.string.qr_address_only), Modifier.size(200.dp))
        Line(R.string.address, address)
        // The copied note stays until the screen leaves composition, because the flag is plain
        // remember.
        OutlinedButton({ clipboard.setText(AnnotatedString(address)); copied = true }) {
            Icon(painterResource(R.drawable.ic_copy), null, Modifier.size(18.dp).padding(end = 4.dp))
            Text(stringResource(R.string.copy_address))
        }
        if (copied) Text(stringResource(R.string.copied), color = Muted)
        Text(stringResource(R.string.exact_amount), color = Muted)
    } else if (!open) Column(content = ScreenContent.paymentClosed)
    Line(R.string.amount_preview, "${exactDisplay(p.str("amount"))} USDT")
    Line(R.string.expected_credit, "${atomicDisplay(p.str("expected_credit_atomic"))} ${stringResource(R.string.unit)}")
    Line(R.string.network, networkName(p.str("chain")))
    Line(R.string.expires, readableTime(p.str("expires_at")))
    Action(R.string.check_status, model::refresh)
    OutlinedButton({ model.navigate("receive") }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.new_payment)) }
    // Cancelling needs a second tap in the dialog. Only "yes" calls cancelPayment, and both
    // buttons close the dialog.
    if (open) OutlinedButton({ confirm = true }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.cancel_payment)) }
    if (confirm) AlertDialog({ confirm = false }, { TextButton({ confirm = false; model.cancelPayment() }, content = ScreenContent.yesCancel) },
        dismissButton = { TextButton({ confirm = false }, content = ScreenContent.no) }, title = ScreenContent.confirmCancel)
}

/**
 * The withdrawal form: amount, payout method, and destination typed, pasted or scanned from a QR
 * code. Review sends all three to quoteWithdrawal.
 */
@Composable
private fun Withdraw(model: AppViewModel, s: AppState) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val amount = rememberSaveable { mutableStateOf("") }
    val destination = rememberSaveable { mutableStateOf("") }
    // An empty id, or one no longer in the config, falls back to the first payout method.
    var method by rememberSaveable { mutableStateOf("") }
    // Holds the string resource id of the last scan outcome. Zero means no note.
    var note by rememberSaveable { mutableIntStateOf(0) }
    val methods = s.config.optJSONArray("payout_methods")?.objects().orEmpty()
    val chosen = methods.firstOrNull { it.str("id") == method } ?: methods.firstOrNull()
    // The scanned text goes to scannedWithdrawalAddress with the chosen method's chain id. A null
    // result means it was not accepted as a destination for that chain.
    val scan = rememberLauncherForActivityResult(ScanContract()) { result ->
        val address = result.contents?.let { scannedWithdrawalAddress(it, chosen?.str("chain_id").orEmpty()) }
        if (address != null) destination.value = address
        // The order matters. A usable address wins. Then text that was scanned but refused. Then a
        // scan that ended for want of camera permission. Anything else counts as cancelled.
        note = when {
            address != null -> R.string.address_scanned
            result.contents != null -> R.string.scan_invalid
            result.originalIntent?.hasExtra(Intents.Scan.MISSING_CAMERA_PERMISSION) == true -> R.string.camera_denied
            else -> R.string.camera_cancelled
        }
    }
    Line(R.string.available, "${atomicDisplay(s.balance.str("available_atomic"))} ${stringResource(R.string.unit)}")
    Field(amount, { Text(stringResource(R.string.amount_in, stringResource(R.string.unit))) })
    // With no payout methods, chosen is null and review sends an empty method id.
    if (methods.isEmpty()) Text(stringResource(R.string.no_payout_methods), color = Muted)
    methods.forEach { m ->
        Row(Modifier.selectable(m == chosen) { method = m.str("id") }, verticalAlignment = Alignment.CenterVertically) {
            RadioButton(m == chosen, null)
            Text(networkName(m.str("chain")))
        }
    }
    Field(destination, ScreenContent.destination, hint = ScreenContent.addressHint)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Pasted text is trimmed, so copied whitespace or newlines don't end up in the address. An
        // empty clipboard leaves the field as it was.
        OutlinedButton({ clipboard.getText()?.let { destination.value = it.text.trim() } }, content = ScreenContent.pasteAddress)
        OutlinedButton({ scan.launch(ScanOptions().setPrompt(context.getString(R.string.scan_prompt)).setDesiredBarcodeFormats(ScanOptions.QR_CODE).setBeepEnabled(false)) }, content = ScreenContent.scanQr)
    }
    if (note != 0) Text(stringResource(note), color = Muted)
    Action(R.string.review_withdrawal) { model.quoteWithdrawal(amount.value, chosen?.str("id").orEmpty(), destination.value) }
}

/**
 * Shows the quote before the user commits. The amount paid and the destination come from the
 * request body, and the payout, fee and rate come from the service's quote.
 */
@Composable
private fun WithdrawReview(model: AppViewModel, s: AppState) {
    // Both the quote and the body it answers are needed, and without either nothing is drawn.
    val quote = s.quote ?: return
    val body = s.quoteBody ?: return
    val unit = stringResource(R.string.unit)
    Text(stringResource(R.string.withdrawal_review), style = MaterialTheme.typography.titleMedium)
    Line(R.string.you_pay, "${atomicDisplay(body.str("amount_ddsc_atomic"))} $unit")
    Line(R.string.you_receive, "${atomicDisplay(quote.str("payout_amount_atomic"))} USDT")
    Line(R.string.platform_fee, "${atomicDisplay(quote.str("fee_atomic"))} $unit")
    Line(R.string.rate, quote.str("rate"))
    Line(R.string.destination, body.str("destination"))
    Text(stringResource(R.string.withdrawal_delayed_detail), color = Muted)
    Action(R.string.confirm_withdrawal, model::confirmWithdrawal)
}

/**
 * Status of the active withdrawal. A hash line appears only once the withdrawal has one, and
 * cancel appears only while it is "pending_approval".
 */
@Composable
private fun Withdrawal(model: AppViewModel, s: AppState) {
    val w = s.withdrawal ?: return
    Line(R.string.withdrawal_status, words(w.str("status")))
    Line(R.string.amount, "${atomicDisplay(w.str("amount_ddsc_atomic"))} ${stringResource(R.string.unit)}")
    Line(R.string.you_receive, "${atomicDisplay(w.str("payout_amount_atomic"))} USDT")
    Line(R.string.destination, w.str("destination"))
    w.str("tx_hash").takeIf { it.isNotBlank() }?.let { Line(R.string.tx_hash, it) }
    if (w.str("status") == "pending_approval") OutlinedButton(model::cancelWithdrawal, Modifier.fillMaxWidth()) { Text(stringResource(R.string.cancel_withdrawal)) }
}

/**
 * Lists the loaded history page by page. Each row opens that operation's details.
 */
@Composable
private fun History(model: AppViewModel, s: AppState) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // noHistory takes the column scope, so it is called with this.
        if (s.history.isEmpty()) ScreenContent.noHistory(this)
        s.history.forEach { t ->
            OutlinedButton({ model.openTransaction(t.str("id")) }, Modifier.fillMaxWidth()) {
                Text("${words(t.str("type"))} · ${atomicDisplay(t.str("amount_atomic"))} · ${words(t.str("status"))} · ${readableTime(t.str("created_at"))}")
            }
        }
        // A non-null cursor means the service has more items, and load more appends the next page.
        if (s.nextCursor != null) Action(R.string.load_more, model::moreHistory)
    }
}

/**
 * Details of the operation opened from history. The copy-hash and explorer buttons appear only
 * when the operation has those fields.
 */
@Composable
private fun Transaction(s: AppState) {
    val t = s.transaction ?: return
    val clipboard = LocalClipboardManager.current
    val browser = LocalUriHandler.current
    val hash = t.str("tx_hash")
    Text(stringResource(R.string.operation_details), style = MaterialTheme.typography.titleMedium)
    Text("${words(t.str("type"))} · ${words(t.str("status"))}")
    Line(R.string.amount, "${atomicDisplay(t.str("amount_atomic"))} ${stringResource(R.string.unit)}")
    Line(R.string.created, readableTime(t.str("created_at")))
    if (hash.isNotBlank()) {
        Line(R.string.tx_hash, hash)
        OutlinedButton({ clipboard.setText(AnnotatedString(hash)) }) { Text(stringResource(R.string.copy_hash)) }
    }
    // The explorer link opens through the platform URI handler, usually a browser.
    t.str("explorer_url").takeIf { it.isNotBlank() }?.let { OutlinedButton({ browser.openUri(it) }, content = ScreenContent.explorer) }
}

/**
 * Collects a face photo and a document photo, from the camera or the gallery, into two slots and
 * sends both to uploadKyc.
 */
@Composable
private fun Kyc(model: AppViewModel, s: AppState) {
    val context = LocalContext.current
    // The two chosen images: index 0 is the face and index 1 the document. This is plain remember,
    // so the list is empty again after the activity is recreated.
    val photos = remember { mutableStateListOf<Uri?>(null, null) }
    // The slot that the next camera or picker result is stored in. It is set before each launch.
    var slot by rememberSaveable { mutableIntStateOf(0) }
    // The file Uri handed to the camera app. It is saveable, so it is still known when the result
    // comes back after the activity was recreated.
    var shot by rememberSaveable { mutableStateOf<Uri?>(null) }
    var denied by remember { mutableStateOf(false) }
    // The photo is stored only when the camera reports success. Otherwise the slot keeps what it
    // had.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { if (it) photos[slot] = shot }
    // The manifest asks for CAMERA (the scanner), so the camera app may only be called once it is granted.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { denied = !it; if (it) camera.launch(shot!!) }
    // A cancelled pick returns null and changes nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { if (it != null) photos[slot] = it }
    Line(R.string.kyc_status, words(s.me.str("kyc_status", "not_submitted")))
    Text(stringResource(R.string.kyc_detail), color = Muted)
    Text(stringResource(R.string.identity_demo), color = Muted)
    listOf(R.string.face_photo, R.string.document_photo).forEachIndexed { i, label ->
        Text(stringResource(label), fontWeight = FontWeight.Bold)
        if (photos[i] != null) Text(stringResource(R.string.photo_selected), color = Muted)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton({
                slot = i
                // The authority must match the FileProvider the app declares. Each slot writes to
                // its own file in the cache, photo0.jpg or photo1.jpg, and the kyc folder is
                // created first.
                shot = FileProvider.getUriForFile(context, "work.strix.custodydemo.files", File(context.cacheDir, "kyc/photo$i.jpg").apply { parentFile?.mkdirs() })
                permission.launch(Manifest.permission.CAMERA)
            }, content = ScreenContent.takePhoto)
            OutlinedButton({ slot = i; picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, content = ScreenContent.choosePhoto)
        }
    }
    if (denied) Text(stringResource(R.string.camera_denied), color = Muted)
    // Only in builds where the flag is on. Fills both slots with generated images, each with its
    // own colour.
    if (BuildConfig.DEMO_IMAGES_ENABLED) OutlinedButton({ photos[0] = demoImage(context, 0, 0xFFE8B48C.toInt()); photos[1] = demoImage(context, 1, 0xFF8CA8E8.toInt()) }, content = ScreenContent.demoImages)
    // Either photo can still be null here, and the model deals with a missing one.
    Action(R.string.submit_kyc) { model.uploadKyc(photos[0], photos[1]) }
}

/**
 * Edits the input currency and the enabled receive networks, and saves both together.
 */
@Composable
private fun Settings(model: AppViewModel, s: AppState) {
    // Keyed by the settings object, so the choices reset to the saved values whenever new settings
    // arrive, for example after a save.
    var denomination by remember(s.settings) { mutableStateOf(s.settings.str("input_denomination")) }
    var networks by remember(s.settings) { mutableStateOf(s.settings.optJSONArray("enabled_networks").strings().toSet()) }
    Text(stringResource(R.string.input_currency), fontWeight = FontWeight.Bold)
    s.config.optJSONArray("input_denominations").strings().forEach { d ->
        Row(Modifier.selectable(d == denomination) { denomination = d }, verticalAlignment = Alignment.CenterVertically) { RadioButton(d == denomination, null); Text(d) }
    }
    Text(stringResource(R.string.enabled_networks), fontWeight = FontWeight.Bold)
    // One checkbox for each distinct chain among the configured assets, even when several assets
    // share a chain.
    s.config.optJSONArray("assets")?.objects().orEmpty().map { it.str("chain") }.distinct().forEach { n ->
        Row(Modifier.toggleable(n in networks) { networks = if (it) networks + n else networks - n }, verticalAlignment = Alignment.CenterVertically) {
            Checkbox(n in networks, null)
            // Any chain other than "ethereum" is labelled as Tron.
            Text(stringResource(if (n == "ethereum") R.string.receive_ethereum else R.string.receive_tron))
        }
    }
    Action(R.string.save_settings) { model.saveSettings(denomination, networks) }
    if (s.settingsSaved) Text(stringResource(R.string.saved), color = Muted)
}

/**
 * A single-line full-width text field bound to a MutableState. When hidden is set, the input is
 * masked as a password.
 */
@Composable
private fun Field(state: MutableState<String>, label: @Composable () -> Unit, hidden: Boolean = false, hint: (@Composable () -> Unit)? = null) =
    OutlinedTextField(state.value, { state.value = it }, Modifier.fillMaxWidth(), label = label, placeholder = hint, singleLine = true,
        visualTransformation = if (hidden) PasswordVisualTransformation() else VisualTransformation.None)

/**
 * Full-width primary button with a string resource label.
 */
@Composable
private fun Action(label: Int, onClick: () -> Unit) = Button(onClick, Modifier.fillMaxWidth()) { Text(stringResource(label)) }

/**
 * A label and value on one row, with the label in grey and followed by a colon.
 */
@Composable
private fun Line(label: Int, value: String) = Row {
    Text(stringResource(label) + ": ", color = Muted)
    Text(value)
}

/** A status, route or operation type in words: the string resource of that name, else the name itself. */
@Composable
private fun words(key: String): String {
    val context = LocalContext.current
    // Looks the key up as a string resource name at runtime. A key with no resource gives 0.
    val id = context.resources.getIdentifier(key, "string", context.packageName)
    // A blank key or one with no resource is shown as it is. For example, an unknown status
    // "on_hold" appears as "on_hold".
    return if (key.isBlank() || id == 0) key else stringResource(id)
}

/**
 * Only "ethereum" maps to the Ethereum label, and every other value gets the Tron one.
 */
@Composable
private fun networkName(chain: String) = stringResource(if (chain == "ethereum") R.string.usdt_on_ethereum else R.string.usdt_on_tron)

/**
 * A null array gives an empty list. Otherwise each element is read with getString, in order.
 */
private fun JSONArray?.strings(): List<String> = this?.let { a -> List(a.length(), a::getString) }.orEmpty()

/** The demo images: a solid PNG that the app draws, one colour per slot. */
private fun demoImage(context: Context, slot: Int, color: Int): Uri {
    // One file per slot, overwritten on each call. The folder is created if it is missing.
    val file = File(context.cacheDir, "kyc/demo$slot.png").apply { parentFile?.mkdirs() }
    // A 64 by 64 bitmap filled with the given colour and written as PNG.
    file.outputStream().use { Bitmap.createBitmap(IntArray(64 * 64) { color }, 64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    // A plain file Uri, not a FileProvider one. It is read in the app's own process.
    return Uri.fromFile(file)
}
