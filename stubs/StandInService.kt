/*
 * Stand-in for the custody wallet service, which can't be had here: a small working HTTP server on
 * loopback (okhttp3 mockwebserver's Dispatcher does the serving) that holds accounts, balances,
 * payments and withdrawals in memory. The tests and the start run the app against it. Shapes:
 *
 * error                        {"error":{"code","message","request_id"}} with a fitting HTTP status
 * POST auth/register           {email,password,invite_code} -> {id}
 * POST auth/login              {email,password} -> {access_token};  POST auth/logout -> {} (the token then gets 401)
 * GET me                       {id,email,kyc_status}
 * GET config                   {assets:[{id,chain,chain_id,enabled}], input_denominations:[..], payout_methods:[{id,chain,chain_id}]}
 * GET, PUT me/settings         {input_denomination, enabled_networks:[chain]}
 * GET balance                  {asset, available_atomic}
 * POST payments (Idempotency-Key) {asset_id,input_denomination,input_amount_atomic} -> payment
 *   payment                    {id,type,status,asset_id,chain,address,amount,expected_credit_atomic,amount_atomic,rate,expires_at,created_at,tx_hash,explorer_url}
 * GET payments/{id}; POST payments/{id}/cancel
 * POST withdrawals/quote       {amount_ddsc_atomic,payout_method,destination} -> {rate_id,payout_amount_atomic,fee_atomic,rate}
 * POST withdrawals (Idempotency-Key) {..the quote's body,rate_id,payout_amount_atomic} -> withdrawal
 *   withdrawal                 {id,type,status,amount_ddsc_atomic,amount_atomic,payout_amount_atomic,fee_atomic,payout_method,destination,created_at,tx_hash}
 * GET withdrawals/{id}; POST withdrawals/{id}/cancel
 * GET transactions[?cursor=]   {items:[payment or withdrawal], next_cursor} newest first, 20 a page; GET transactions/{id}
 * POST me/kyc                  multipart "face" and "document" images -> me
 */
package work.strix.custodydemo.stubs

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import work.strix.custodydemo.str

class StandInService(private val invite: String = "STRIX-2026") : Dispatcher() {
    /** DDSC credited per USDT paid, and USDT paid out per DDSC withdrawn; a setting of the stand-in. */
    @Volatile var rate = BigDecimal("0.99")
    private val server = MockWebServer().also { it.dispatcher = this }
    private class User(val id: String, val email: String, val password: String) {
        var kyc = "not_submitted"; var balance = BigInteger.ZERO; var quote: JSONObject? = null
        var settings = JSONObject().put("input_denomination", "USDT").put("enabled_networks", JSONArray(listOf("ethereum", "tron")))
        val operations = mutableListOf<JSONObject>(); val keys = mutableMapOf<String, JSONObject>()
    }
    private class Failure(val status: Int, val code: String, message: String) : Exception(message)
    private val users = mutableMapOf<String, User>(); private val tokens = mutableMapOf<String, User>()
    private var counter = 0
    private val chains = mapOf("ethereum" to "1", "tron" to "728126428")
    private val denominations = listOf("USDT", "DDSC")

    fun start(): String { server.start(java.net.InetAddress.getLoopbackAddress(), 0); return server.url("/").toString() }

    companion object {
        /** One stand-in for the whole run: BuildConfig reads its address once, from the api.base.url property. */
        val shared by lazy { StandInService().also { System.setProperty("api.base.url", it.start()) } }
    }

    /** Stands in for the chain: a transfer to a payment's address credits the payment and the balance. */
    @Synchronized fun transfer(address: String): Boolean {
        for (user in users.values) for (op in user.operations) if (op.str("address") == address && op.str("status") == "awaiting_payment") {
            val hash = "0x" + UUID.randomUUID().toString().replace("-", "").repeat(2)
            op.put("status", "credited").put("tx_hash", hash).put("explorer_url", explorer(op.str("chain"), hash))
            user.balance += BigInteger(op.str("expected_credit_atomic")); return true
        }
        return false
    }

    @Synchronized override fun dispatch(request: RecordedRequest): MockResponse = try {
        val path = request.requestUrl!!.encodedPath.trim('/')
        val body = request.body.clone().readUtf8().let { if (it.startsWith("{")) JSONObject(it) else JSONObject() }
        ok(route(request, "${request.method} $path", body))
    } catch (e: Exception) {
        val f = e as? Failure ?: Failure(500, "INTERNAL", e.toString())
        MockResponse().setResponseCode(f.status).setBody(JSONObject().put("error", JSONObject().put("code", f.code).put("message", f.message).put("request_id", "req_${++counter}")).toString())
    }

    private fun ok(json: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(json.toString())

    private fun route(request: RecordedRequest, call: String, body: JSONObject): JSONObject {
        if (call == "POST auth/register") return register(body)
        if (call == "POST auth/login") {
            val user = users[body.str("email").lowercase()]?.takeIf { it.password == body.str("password") } ?: throw Failure(401, "INVALID_CREDENTIALS", "Wrong email or password")
            return JSONObject().put("access_token", UUID.randomUUID().toString().also { tokens[it] = user })
        }
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
        val user = tokens[token] ?: throw Failure(401, "UNAUTHORIZED", "Sign in first")
        val id = call.substringAfterLast('/')
        return when {
            call == "POST auth/logout" -> JSONObject().also { tokens.remove(token) }
            call == "GET me" -> me(user)
            call == "GET config" -> config()
            call == "GET me/settings" -> user.settings
            call == "PUT me/settings" -> settings(user, body)
            call == "GET balance" -> JSONObject().put("asset", "DDSC").put("available_atomic", user.balance.toString())
            call == "POST payments" -> idempotent(user, request) { createPayment(user, body) }
            call == "POST withdrawals/quote" -> quote(user, body)
            call == "POST withdrawals" -> idempotent(user, request) { withdraw(user, body) }
            call == "GET transactions" -> page(user, request.requestUrl!!.queryParameter("cursor"))
            call.matches(Regex("GET (payments|withdrawals|transactions)/[^/]+")) -> operation(user, id, call.substringAfter(' ').substringBefore('/'))
            call.matches(Regex("POST (payments|withdrawals)/[^/]+/cancel")) -> cancel(user, call.split('/')[1])
            call == "POST me/kyc" -> kyc(user, request)
            else -> throw Failure(404, "NOT_FOUND", "No such endpoint")
        }
    }

    private fun register(body: JSONObject): JSONObject {
        val email = body.str("email").lowercase()
        if (email.isBlank() || body.str("password").isBlank() || body.str("invite_code").isBlank()) throw Failure(400, "MISSING_FIELDS", "Email, password and invite code are required")
        if (body.str("invite_code") != invite) throw Failure(403, "INVALID_INVITE", "This invite code is not valid")
        if (email in users) throw Failure(409, "EMAIL_TAKEN", "This email is already registered")
        val user = User("u_${++counter}", email, body.str("password")).also { users[email] = it }
        return JSONObject().put("id", user.id)
    }

    private fun me(user: User) = JSONObject().put("id", user.id).put("email", user.email).put("kyc_status", user.kyc)

    private fun config() = JSONObject()
        .put("assets", JSONArray(chains.map { (chain, id) -> JSONObject().put("id", "usdt_$chain").put("chain", chain).put("chain_id", id).put("enabled", true) }))
        .put("payout_methods", JSONArray(chains.map { (chain, id) -> JSONObject().put("id", "usdt_$chain").put("chain", chain).put("chain_id", id) }))
        .put("input_denominations", JSONArray(denominations))

    private fun settings(user: User, body: JSONObject): JSONObject {
        val denomination = body.str("input_denomination")
        val networks = body.optJSONArray("enabled_networks") ?: JSONArray()
        if (denomination !in denominations) throw Failure(422, "INVALID_SETTINGS", "Unknown input denomination")
        if ((0 until networks.length()).any { networks.getString(it) !in chains }) throw Failure(422, "INVALID_SETTINGS", "Unknown network")
        user.settings = JSONObject().put("input_denomination", denomination).put("enabled_networks", networks)
        return user.settings
    }

    /** The same Idempotency-Key gives the same operation, and creates no second one. */
    private fun idempotent(user: User, request: RecordedRequest, create: () -> JSONObject): JSONObject {
        val key = request.getHeader("Idempotency-Key") ?: throw Failure(400, "IDEMPOTENCY_KEY_REQUIRED", "Idempotency-Key is required")
        return user.keys[key] ?: create().also { user.keys[key] = it; user.operations += it }
    }

    private fun createPayment(user: User, body: JSONObject): JSONObject {
        val chain = body.str("asset_id").removePrefix("usdt_")
        val enabled = user.settings.getJSONArray("enabled_networks").let { a -> List(a.length(), a::getString) }
        if (chain !in chains || chain !in enabled) throw Failure(422, "ASSET_NOT_SUPPORTED", "This asset is not available for payments")
        val input = atomic(body.str("input_amount_atomic"))
        // The input is in USDT (to pay) or DDSC (to credit); the other side follows from the rate.
        val usdt = if (body.str("input_denomination") == "DDSC") input.divide(rate, 0, RoundingMode.UP) else input
        val credit = if (body.str("input_denomination") == "DDSC") input else (usdt * rate).setScale(0, RoundingMode.DOWN)
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        val address = if (chain == "ethereum") "0x%040x".format(BigInteger(UUID.randomUUID().toString().replace("-", ""), 16) * BigInteger.valueOf(65537))
            else "T" + UUID.randomUUID().toString().replace("-", "").take(33).map { "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"[it.code % 57] }.joinToString("")
        return JSONObject().put("id", "pay_${++counter}").put("type", "payment").put("status", "awaiting_payment").put("asset_id", "usdt_$chain").put("chain", chain)
            .put("address", address).put("amount", usdt.movePointLeft(6).toPlainString()).put("expected_credit_atomic", credit.toPlainString())
            .put("amount_atomic", credit.toPlainString()).put("rate", rate.toPlainString()).put("expires_at", now.plus(15, ChronoUnit.MINUTES).toString()).put("created_at", now.toString())
    }

    private fun quote(user: User, body: JSONObject): JSONObject {
        val amount = atomic(body.str("amount_ddsc_atomic"))
        val chain = body.str("payout_method").removePrefix("usdt_").takeIf { body.str("payout_method").startsWith("usdt_") && it in chains } ?: throw Failure(422, "UNKNOWN_PAYOUT_METHOD", "Unknown payout method")
        val destination = body.str("destination")
        if (!destination.matches(Regex(if (chain == "ethereum") "0x[0-9a-fA-F]{40}" else "T[1-9A-HJ-NP-Za-km-z]{33}"))) throw Failure(422, "INVALID_DESTINATION", "This address is not valid for the payout method")
        if (amount > user.balance.toBigDecimal()) throw Failure(422, "INSUFFICIENT_FUNDS", "The balance is not enough for this withdrawal")
        // A 1% fee, then the rest at the current rate.
        val fee = amount.divide(BigDecimal(100), 0, RoundingMode.UP)
        val payout = ((amount - fee) * rate).setScale(0, RoundingMode.DOWN)
        val quote = JSONObject().put("rate_id", "rate_${++counter}").put("payout_amount_atomic", payout.toPlainString()).put("fee_atomic", fee.toPlainString()).put("rate", rate.toPlainString())
        user.quote = JSONObject(quote.toString()).put("body", body)
        return quote
    }

    private fun withdraw(user: User, body: JSONObject): JSONObject {
        val quote = user.quote
        val quoted = quote?.getJSONObject("body")
        // Only the latest quote, unchanged and at the current rate, can be confirmed.
        if (quote == null || quoted == null || quote.str("rate_id") != body.str("rate_id") || quote.str("payout_amount_atomic") != body.str("payout_amount_atomic") ||
            quote.str("rate") != rate.toPlainString() || listOf("amount_ddsc_atomic", "payout_method", "destination").any { quoted.str(it) != body.str(it) })
            throw Failure(409, "QUOTE_CHANGED", "The quote has changed")
        val amount = BigInteger(body.str("amount_ddsc_atomic"))
        if (amount > user.balance) throw Failure(422, "INSUFFICIENT_FUNDS", "The balance is not enough for this withdrawal")
        user.balance -= amount; user.quote = null
        return JSONObject().put("id", "wd_${++counter}").put("type", "withdrawal").put("status", "pending_approval").put("amount_ddsc_atomic", amount.toString())
            .put("amount_atomic", amount.toString()).put("payout_amount_atomic", quote.str("payout_amount_atomic")).put("fee_atomic", quote.str("fee_atomic"))
            .put("payout_method", body.str("payout_method")).put("destination", body.str("destination")).put("created_at", Instant.now().toString()).put("tx_hash", "")
    }

    private fun operation(user: User, id: String, kind: String): JSONObject {
        val op = user.operations.firstOrNull { it.str("id") == id && (kind == "transactions" || kind == "${it.str("type")}s") } ?: throw Failure(404, "NOT_FOUND", "No such operation")
        // An awaiting payment past its expiry is expired.
        if (op.str("status") == "awaiting_payment" && Instant.parse(op.str("expires_at")).isBefore(Instant.now())) op.put("status", "expired")
        return op
    }

    private fun cancel(user: User, id: String): JSONObject {
        val op = user.operations.firstOrNull { it.str("id") == id } ?: throw Failure(404, "NOT_FOUND", "No such operation")
        val open = if (op.str("type") == "payment") operation(user, id, "payments").str("status") == "awaiting_payment" else op.str("status") == "pending_approval"
        if (!open) throw Failure(409, "NOT_CANCELLABLE", "This operation can no longer be cancelled")
        if (op.str("type") == "withdrawal") user.balance += BigInteger(op.str("amount_ddsc_atomic"))
        return op.put("status", "cancelled")
    }

    private fun page(user: User, cursor: String?): JSONObject {
        val newest = user.operations.asReversed()
        val from = cursor?.toIntOrNull() ?: 0
        val next = if (from + 20 < newest.size) (from + 20).toString() else ""
        return JSONObject().put("items", JSONArray(newest.drop(from).take(20))).put("next_cursor", next)
    }

    private fun kyc(user: User, request: RecordedRequest): JSONObject {
        val boundary = request.getHeader("Content-Type")?.substringAfter("boundary=", "").orEmpty()
        if (boundary.isBlank()) throw Failure(400, "MULTIPART_REQUIRED", "Send the photos as multipart form data")
        val parts = mutableMapOf<String, ByteArray>()
        MultipartReader(request.body, boundary).use { reader ->
            while (true) { val part = reader.nextPart() ?: break; parts[part.headers["Content-Disposition"].orEmpty().substringAfter("name=\"").substringBefore('"')] = part.body.readByteArray() }
        }
        for (name in listOf("face", "document")) {
            val bytes = parts[name] ?: throw Failure(422, "KYC_PHOTO_MISSING", "The $name photo is missing")
            if (!isImage(bytes)) throw Failure(422, "KYC_NOT_IMAGE", "The $name photo is not an image")
        }
        user.kyc = "submitted"
        return me(user)
    }

    private fun isImage(b: ByteArray) = b.size > 12 && ((b[0] == 0x89.toByte() && String(b, 1, 3) == "PNG") ||
        (b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte()) || (String(b, 0, 4) == "RIFF" && String(b, 8, 4) == "WEBP"))

    private fun atomic(value: String): BigDecimal =
        value.toBigDecimalOrNull()?.takeIf { it.signum() > 0 && it.stripTrailingZeros().scale() <= 0 } ?: throw Failure(422, "INVALID_AMOUNT", "The amount must be above zero")

    private fun explorer(chain: String, hash: String) = if (chain == "ethereum") "https://etherscan.io/tx/$hash" else "https://tronscan.org/#/transaction/${hash.removePrefix("0x")}"
}
