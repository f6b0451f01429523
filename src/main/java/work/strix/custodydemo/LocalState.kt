package work.strix.custodydemo

import android.app.Application
import java.util.UUID
import org.json.JSONObject

/**
 * The app's own storage: the session token, the saved screen, the cached balance, the pending
 * request and the active payment or withdrawal, under the keys that AppViewModel reads.
 */
class LocalState(application: Application) {
    /**
     * The file name and private mode must stay as they are; the tests open the same file with mode
     * 0.
     */
    private val prefs = application.getSharedPreferences("strix", Application.MODE_PRIVATE)

    fun token(): String? = get("session")

    fun get(key: String): String? = prefs.getString(key, null)

    // A null value removes the key.
    fun put(key: String, value: String?) = prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.commit()

    // A new request gets a fresh idempotency key and is kept until complete, so a retry reuses it.
    fun pending(type: String, body: JSONObject): PendingRequest =
        PendingRequest(UUID.randomUUID().toString(), type, body.toString()).also { put("pending", it.json()) }

    /**
     * One commit drops the pending request and records the active id and the route together, so a
     * restart does not find the request pending beside its result.
     */
    fun complete(type: String, id: String) {
        prefs.edit().remove("pending").putString("active_$type", id).putString("route", type).commit()
    }

    /**
     * A null asset id leads to the network choice; putString with null removes receive_asset.
     */
    fun receiveRoute(assetId: String?) {
        prefs.edit().putString("route", if (assetId == null) "receive" else "receive_amount").putString("receive_asset", assetId).commit()
    }

    /**
     * Removes every key, the session token included.
     */
    fun clear() = prefs.edit().clear().commit()
}
