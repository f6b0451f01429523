/*
 * Drives the app's screens from one immutable AppState held in a StateFlow. It calls the server
 * through Api and keeps the session, saved route, cached balance and in-flight requests in
 * LocalState. User actions run through task, which allows one at a time, marks the state busy and
 * turns any exception into a shown error via fail; pollVisible does not use task and just returns
 * while busy. The private loaders remember the token they started with and drop their result if it
 * changed, so a reply arriving after logout or a new login never reaches the new session. Payments
 * and withdrawals are sent as a stored PendingRequest so they can be retried or dismissed.
 */
package work.strix.custodydemo

import android.app.Application
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * token is the in-memory copy of the stored session; loaders compare it with the value they
     * started with to detect a logout or new login in between.
     */
    private val api = Api(); private val local = LocalState(application); private var token: String? = null
    /**
     * All UI data lives in one AppState; it changes only through mutable, by copy for partial
     * changes and by assignment when the whole state is reset on login, logout or session expiry.
     */
    private val mutable = MutableStateFlow(AppState()); val state: StateFlow<AppState> = mutable.asStateFlow()
    // Restores the saved session, screen and cached data, then refreshes from the server.
    init { task { token = local.token(); val savedRoute = local.get("route"); val savedReceiveAsset = if (savedRoute == "receive_amount") local.get("receive_asset") else null; val route = if (savedRoute == "receive_amount" && savedReceiveAsset == null) "receive" else savedRoute ?: "home"; val balance = local.get("balance")?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject(); val pending = local.get("pending")?.let(PendingRequest::parse); val payment = local.get("active_payment")?.let { JSONObject().put("id", it) }; val withdrawal = local.get("active_withdrawal")?.let { JSONObject().put("id", it) }; mutable.update { it.copy(ready = true, signedIn = token != null, route = route, stale = balance.length() > 0, balance = balance, payment = payment, withdrawal = withdrawal, pending = pending, receiveAssetId = savedReceiveAsset) }; if (token == null) return@task; refreshAll(); if (route in setOf("receive", "receive_amount")) refreshReceive(); if (route == "payment") local.get("active_payment")?.let{loadPayment(it)}; if (route == "withdrawal") local.get("active_withdrawal")?.let{loadWithdrawal(it)}; if (route == "history") loadHistory(append=false) } }
    /**
     * Registration, when asked, is a separate call made before the login, so a failed registration
     * throws before any login; email and invite code are trimmed but the password is sent as
     * typed.
     */
    fun authenticate(login: String, password: String, invite: String, register: Boolean) = task { if(register) api.request("POST","auth/register",null,JSONObject().put("email",login.trim()).put("password",password).put("invite_code",invite.trim()))
        val auth=api.request("POST","auth/login",null,JSONObject().put("email",login.trim()).put("password",password))
        // The state is replaced rather than copied so nothing from a previous user survives, and
        // the saved route is cleared so the next start opens home.
        token=auth.getString("access_token"); local.put("session",token); local.put("route",null); mutable.update { AppState(ready=true,signedIn=true,route="home") }; refreshAll() }
    /**
     * On the receive screens only config and settings are reloaded, with receiveConfigReady reset
     * first so chooseReceiveNetwork refuses choices until refreshReceive finishes; elsewhere
     * everything is refreshed and the open payment, withdrawal or history is reloaded, taking the
     * id from state or else from the stored active id.
     */
    fun refresh() = task { if (state.value.route in setOf("receive", "receive_amount")) { mutable.update { it.copy(receiveConfigReady = false) }; refreshReceive(); return@task }; refreshAll(); when(state.value.route){"withdrawal" -> (state.value.withdrawal?.str("id") ?: local.get("active_withdrawal"))?.let{loadWithdrawal(it)}; "history" -> loadHistory(false); "payment" -> (state.value.payment?.str("id") ?: local.get("active_payment"))?.let { loadPayment(it) }} }
    /**
     * The route changes at once, outside task, so navigation works while busy; opening receive
     * clears any chosen asset and marks the config as not ready.
     */
    fun navigate(route: String) { mutable.update { it.copy(route = route, error = null, settingsSaved = false, receiveConfigReady = if (route == "receive") false else it.receiveConfigReady, receiveAssetId = if (route == "receive") null else it.receiveAssetId) }
        // Only these five routes are saved here for the next start; errors while saving are
        // swallowed.
        viewModelScope.launch { runCatching<Unit> { route.takeIf { it in setOf("home","receive","kyc","history","settings") }?.let { local.put("route", it) } } }
        // Each route starts its loader through task, so the load is skipped if another action is
        // running; home, kyc and settings refresh only when signed in.
        when(route){"payment"->task{local.get("active_payment")?.let{loadPayment(it)}}; "withdrawal"->task{local.get("active_withdrawal")?.let{loadWithdrawal(it)}}; "history"->task{loadHistory(false)}; "receive"->task{refreshReceive()}; "home","kyc","settings"->takeIf{token!=null}?.let{task{refreshAll()}}} }

    fun chooseReceiveNetwork(assetId: String) = task {
        // Fails with IllegalStateException until refreshReceive has loaded config and settings.
        check(state.value.receiveConfigReady)
        val asset = state.value.config.optJSONArray("assets")?.objects()?.firstOrNull { it.str("id") == assetId }
        val enabledNetworks = state.value.settings.optJSONArray("enabled_networks")?.let { array -> List(array.length(), array::getString) }.orEmpty()
        // An asset passes only if it exists in config, is not disabled (a missing enabled flag
        // counts as true) and its chain is among the user's enabled networks; an asset whose chain
        // was removed from enabled_networks fails here.
        check(asset != null && asset.optBoolean("enabled", true) && asset.str("chain") in enabledNetworks)
        local.receiveRoute(assetId); mutable.update { it.copy(route = "receive_amount", error = null, receiveAssetId = assetId) }
    }

    /**
     * Networks are sorted so the same set always gives the same array; the server's response
     * becomes the new settings, and settingsSaved stays true until the next task or navigation
     * clears it.
     */
    fun saveSettings(denomination: String, networks: Set<String>) = task { val response=api.request("PUT","me/settings",token,JSONObject().put("input_denomination",denomination).put("enabled_networks",JSONArray(networks.sorted()))); mutable.update{it.copy(stale=false,settings=response,settingsSaved=true)} }
    fun uploadKyc(face: Uri?, document: Uri?) = task {
        // require throws IllegalArgumentException, so fail shows this localized message as is.
        require(face != null && document != null) {
            getApplication<Application>().getString(R.string.missing_kyc)
        }
        // readImage blocks on the content resolver, so reading and checking both files runs on the
        // IO dispatcher.
        val (selfie, identity) =
            withContext(
                Dispatchers.IO,
            ) {
                Pair(readImage(face), readImage(document))
            }
        api.upload(
            requireNotNull(token),
            selfie.first,
            selfie.second,
            identity.first,
            identity.second,
        )
        // Refreshing afterwards reloads me and the other data so the screens reflect the upload.
        refreshAll()
    }
    fun createPayment(assetId: String, denomination: String, inputAmount: String) = task {
        // Any failure converting the amount becomes an IllegalArgumentException carrying the
        // localized invalid-amount text.
        val amount=runCatching{amountToAtomic(inputAmount)}.getOrElse{throw IllegalArgumentException(getApplication<Application>().getString(R.string.invalid_amount))}
        // The request is stored through local.pending before sending, so retryPending can resend
        // it if sending fails.
        sendPending(local.pending("payment",JSONObject().put("asset_id",assetId).put("input_denomination",denomination).put("input_amount_atomic",amount)))}
    /**
     * Resends the stored request unchanged, key included; with nothing stored, the require message
     * is shown.
     */
    fun retryPending() = task { sendPending(PendingRequest.parse(requireNotNull(local.get("pending")) { "No pending request" })) }
    /**
     * Allowed only after the server rejected the request; clears it from storage and from state.
     */
    fun dismissRejected() = task { check(state.value.pendingRejected); local.put("pending",null); mutable.update { it.copy(error=null,pending=null,pendingRejected=false) } }
    /**
     * The amount is converted the same way as in createPayment and the destination is trimmed.
     */
    fun quoteWithdrawal(amount: String, method: String, destination: String) = task { val body=JSONObject().put("amount_ddsc_atomic",runCatching{amountToAtomic(amount)}.getOrElse{throw IllegalArgumentException(getApplication<Application>().getString(R.string.invalid_amount))}).put("payout_method",method).put("destination",destination.trim())
        // The quote and the exact body it was priced for are kept for confirmWithdrawal; the saved
        // route is withdraw, not withdraw_review, so a restart opens the form.
        val quote=api.request("POST","withdrawals/quote",token,body); mutable.update{it.copy(stale=false,quote=quote,quoteBody=body,route="withdraw_review")}; local.put("route","withdraw") }
    /**
     * The body is copied through toString so adding rate_id and the payout amount leaves quoteBody
     * in state unchanged.
     */
    fun confirmWithdrawal() = task { val quote=requireNotNull(state.value.quote); val body=JSONObject(requireNotNull(state.value.quoteBody).toString()).put("rate_id",quote.get("rate_id")).put("payout_amount_atomic",quote.getString("payout_amount_atomic"))
        // QUOTE_CHANGED drops the stored request and the old quote and returns to the form with a
        // message; any other error goes on to task and fail.
        try { sendPending(local.pending("withdrawal",body)) } catch(e: ApiFailure){ if(e.code == "QUOTE_CHANGED"){ local.put("pending",null); mutable.update{it.copy(quote=null,quoteBody=null,pending=null,error=getApplication<Application>().getString(R.string.quote_changed),route="withdraw")} } else throw e } }
    /**
     * After cancelling, the payment is reloaded to show its new status and all data refreshed;
     * cancelWithdrawal does the same for withdrawals.
     */
    fun cancelPayment() = task { val id=requireNotNull(state.value.payment).getString("id"); api.request("POST","payments/$id/cancel",token); loadPayment(id); refreshAll() }
    fun cancelWithdrawal() = task { val id=requireNotNull(state.value.withdrawal).getString("id"); api.request("POST","withdrawals/$id/cancel",token); loadWithdrawal(id); refreshAll() }
    /**
     * moreHistory appends the next page using the saved cursor.
     */
    fun openTransaction(id: String) = task { val tx=api.request("GET","transactions/$id",token); mutable.update{it.copy(stale=false,transaction=tx,route="transaction")} }; fun moreHistory() = task{loadHistory(true)}
    /**
     * Refreshes the current screen; it skips while a task runs and keeps the token it started with
     * as owner, discarding results once the session changed.
     */
    suspend fun pollVisible(){ if(!state.value.signedIn||state.value.busy)return; val owner=token?:return
        // A polled withdrawal replaces the shown one only if the same id is still shown; once
        // completed, everything is refreshed to update balances.
        suspend fun withdrawal(w:JSONObject){ if(token!=owner)return; if(state.value.withdrawal?.str("id")==w.str("id")) mutable.update{it.copy(error=null,stale=false,withdrawal=w)}; if(w.str("status")=="completed") refreshAll() }
        // Payments count as done at paid, credited or completed, which triggers a full refresh.
        suspend fun payment(p:JSONObject){ if(token!=owner)return; if(state.value.payment?.str("id")==p.str("id")) mutable.update{it.copy(error=null,stale=false,payment=p)}; if(p.str("status") in setOf("paid","credited","completed")) refreshAll() }
        // Only operations not yet in a final status are polled, using the same status lists as
        // refreshActiveOperations; history is reloaded only while at most 20 items are loaded, so
        // a longer paged list is not reset.
        try{ when(state.value.route){"withdrawal"->state.value.withdrawal?.takeIf{it.str("status") !in setOf("completed","cancelled","rejected","failed")}?.let{withdrawal(api.request("GET","withdrawals/${it.getString("id")}",owner))}
          "payment"->state.value.payment?.takeIf{it.str("status") !in setOf("paid","credited","completed","cancelled","expired")}?.let{payment(api.request("GET","payments/${it.getString("id")}",owner))}
          "kyc"->api.request("GET","me",owner).let{me->if(token==owner) mutable.update{it.copy(error=null,stale=false,me=me)}}; "history"->if(state.value.history.size<=20)loadHistory(false); "home"->refreshHome() } }
        catch(e: CancellationException){ throw e } catch(e: Exception){ if(token==owner) fail(e) } }
    /**
     * If the logout request throws, the later steps are skipped and local data stays, except that
     * a 401 still clears everything through fail.
     */
    fun logout()=task{api.request("POST","auth/logout",token);local.clear();token=null;mutable.value=AppState(ready=true)}
    /**
     * A call while busy is dropped, not queued. error and settingsSaved are cleared at the start,
     * and finally sets busy to false and ready to true even after failure or cancellation.
     */
    private fun task(block: suspend ()->Unit){ if(state.value.busy)return; mutable.update{it.copy(busy=true,error=null,settingsSaved=false)}; viewModelScope.launch{ try{block()} catch(e: CancellationException){throw e} catch(e: Exception){fail(e)} finally{mutable.update{it.copy(ready=true,busy=false)}} } }
    /**
     * Each group of responses is applied only if token still equals owner; me is applied before
     * the other three loads. The balance is also saved so the next start can show it marked stale,
     * and operations are reloaded only on home.
     */
    private suspend fun refreshAll(){ val owner=token?:return; val me=api.request("GET","me",owner); if(token!=owner)return; mutable.update{it.copy(me=me)}; val config=api.request("GET","config",owner); val settings=api.request("GET","me/settings",owner); val balance=api.request("GET","balance",owner); if(token!=owner)return; local.put("balance",balance.toString()); mutable.update{it.copy(stale=false,config=config,settings=settings,balance=balance)}; if(state.value.route!="home") return
        refreshActiveOperations() }
    /**
     * A lighter refresh used by polling on home: balance only, plus the open operations.
     */
    private suspend fun refreshHome(){ val owner=token?:return; val balance=api.request("GET","balance",owner); if(token!=owner)return; local.put("balance",balance.toString()); mutable.update{it.copy(error=null,stale=false,balance=balance)}
        refreshActiveOperations() }
    // Reloads the shown payment and withdrawal while they are not in a final status.
    private suspend fun refreshActiveOperations(){
        val payment = state.value.payment
        // Example: a payment with status pending is reloaded; one with status expired is left
        // alone.
        if(payment != null && payment.str("status") !in setOf("paid","credited","completed","cancelled","expired")) loadPayment(payment.str("id"))
        val withdrawal = state.value.withdrawal
        if(withdrawal != null && withdrawal.str("status") !in setOf("completed","cancelled","rejected","failed")) loadWithdrawal(withdrawal.str("id")) }
    /**
     * Loads config and settings, drops the chosen asset if it is no longer offered, then sets
     * receiveConfigReady so chooseReceiveNetwork can run.
     */
    private suspend fun refreshReceive(){ val owner=token?:return; val config=api.request("GET","config",owner); val settings=api.request("GET","me/settings",owner); if(token!=owner)return
        val enabled=(settings.optJSONArray("enabled_networks") ?: JSONArray()).let{a->(0 until a.length()).map(a::getString)}
        val selectedAsset = state.value.receiveAssetId
        // any gives false when the asset list is missing or no asset is chosen, which also sends
        // receive_amount back to receive.
        val availableAsset = config.optJSONArray("assets")?.objects()?.any { it.str("id") == selectedAsset && it.optBoolean("enabled", true) && it.str("chain") in enabled } == true
        if(state.value.route=="receive_amount" && !availableAsset) { local.receiveRoute(null); mutable.update{it.copy(route="receive",receiveAssetId=null)} }
        mutable.update{it.copy(stale=false,config=config,settings=settings,receiveConfigReady=true)} }
    /**
     * The result is applied only when no payment is shown or the shown one has this id, so a late
     * reply for another payment cannot replace the current one.
     */
    private suspend fun loadPayment(id: String){ val owner=token?:return; val payment=api.request("GET","payments/$id",owner); if(token==owner&&state.value.payment?.str("id").let{it==null||it==id}) mutable.update{it.copy(stale=false,payment=payment)} }
    /**
     * Same rule as loadPayment, for withdrawals.
     */
    private suspend fun loadWithdrawal(id: String){ val owner=token?:return; val withdrawal=api.request("GET","withdrawals/$id",owner); if(token==owner&&state.value.withdrawal?.str("id").let{it==null||it==id}) mutable.update{it.copy(stale=false,withdrawal=withdrawal)} }
    /**
     * With append the saved cursor is URL-encoded into the query, and when it is null the first
     * page is fetched; appended pages drop duplicate ids, keeping the earlier copy. A blank
     * next_cursor becomes null.
     */
    private suspend fun loadHistory(append:Boolean){ val owner=token?:return; val previous=if(append) state.value.nextCursor else null; val suffix=previous?.let{"?cursor=${Uri.encode(it)}"}.orEmpty(); val page=api.request("GET","transactions$suffix",owner); if(token!=owner)return; val incoming=page.optJSONArray("items")?.objects().orEmpty(); val nextCursor=page.str("next_cursor").ifBlank{null}; mutable.update{it.copy(stale=false,history=if(append)(it.history+incoming).distinctBy{item->item.str("id")} else incoming,nextCursor=nextCursor)} }
    /**
     * The request is put in state before sending and posted with its key, and on success the
     * stored request is completed under the new id and the route switches to the screen named by
     * its type. On an ApiFailure, status 400, 404 or 422 or one of the listed codes sets
     * pendingRejected so it can be dismissed; any other ApiFailure clears it, leaving retry open.
     * Other exceptions skip this catch, and the error is rethrown for fail.
     */
    private suspend fun sendPending(pending: PendingRequest){ try{ mutable.update{it.copy(pending=pending)}; val path=if(pending.type=="payment")"payments" else "withdrawals"; val result=api.request("POST",path,token,JSONObject(pending.body),pending.key); local.complete(pending.type,result.getString("id")); mutable.update{it.copy(pending=null,pendingRejected=false,stale=false,route=pending.type,payment=if(pending.type=="payment") result else it.payment,withdrawal=if(pending.type=="withdrawal") result else it.withdrawal)}; refreshAll() }
      catch(e:ApiFailure){ mutable.update{it.copy(pendingRejected = e.status in setOf(400,404,422) || e.code in setOf("INSUFFICIENT_FUNDS","INVALID_AMOUNT","ASSET_NOT_SUPPORTED","RATE_NOT_CONFIGURED","ADDRESS_POOL_EXHAUSTED","ADDRESS_POOL_BUSY","PAYOUT_PAUSED","BUDGET_EXCEEDED","FEE_LIMIT_EXCEEDED","KYC_REQUIRED","LIMIT_EXCEEDED","INVALID_DESTINATION"))}; throw e } }
    /**
     * Returns the image bytes together with the MIME type that BitmapFactory reports.
     */
    private fun readImage(uri: Uri): Pair<ByteArray,String> {
        val app = getApplication<Application>()
        // Reads at most one byte past the 8 MiB limit so that larger files are rejected below.
        val bytes = app.contentResolver.openInputStream(uri)?.use { input ->
            val output = ByteArrayOutputStream(); val buffer = ByteArray(8192); var total = 0
            // Example: for a file of exactly 8 MiB, total reaches 8_388_608, the next read asks
            // for one byte and meets end of stream, so the file passes; a larger file stops at
            // 8_388_609 bytes and fails the size check.
            while (total <= 8_388_608) { val read = input.read(buffer, 0, minOf(buffer.size, 8_388_609 - total)); if (read < 0) break; output.write(buffer, 0, read); total += read }
            output.toByteArray()
        } ?: throw IllegalArgumentException(app.getString(R.string.kyc_photo_error))
        // Decoding bounds only reads the header, so no pixels are allocated; for data it cannot
        // decode, width and height stay negative and the MIME type null, which the next check
        // rejects.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        // Accepts only JPEG, PNG or WebP of at most 8 MiB with each side between 1 and 12,000
        // pixels.
        if (bytes.size > 8_388_608 || options.outWidth !in 1..12_000 || options.outHeight !in 1..12_000 || options.outMimeType !in setOf("image/jpeg","image/png","image/webp")) throw IllegalArgumentException(app.getString(R.string.kyc_photo_error))
        return bytes to options.outMimeType
    }
    /**
     * A 401 while signed in ends the session: all stored data, the pending request and active ids
     * included, is cleared and the whole state is reset, so no data of the old user stays on screen
     * or reaches the next account. Any other failure keeps the state, shows a message and marks the
     * data stale.
     */
    private suspend fun fail(e: Exception){
        val app = getApplication<Application>()
        // token != null keeps a 401 from the login call itself, or from calls made while signed
        // out, from being treated as an expired session.
        if(e is ApiFailure && e.status == 401 && token != null){
            local.clear(); token=null
            mutable.value=AppState(ready=true, error=app.getString(R.string.session_expired))
            return
        }
        // API failures show their message plus the request id on a new line when one is given;
        // argument and state errors show their own message or a generic text; anything else is
        // shown as a connection error.
        mutable.update{it.copy(error=when(e){is ApiFailure->"${e.message}${if(e.requestId.isBlank())"" else "\n${app.getString(R.string.request_id)}: ${e.requestId}"}"; is IllegalArgumentException,is IllegalStateException->e.message ?: app.getString(R.string.error_generic); else->app.getString(R.string.error_connection)}, stale=true)}
    }
}
