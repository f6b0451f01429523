/*
 * Converts a request's key, type and body to a JSON string and back; parse reads the same three
 * field names json writes.
 */
package work.strix.custodydemo

import org.json.JSONObject

data class PendingRequest(val key: String, val type: String, val body: String) {
    fun json(): String = JSONObject().put("key", key).put("type", type).put("body", body).toString()

    companion object {
        fun parse(value: String): PendingRequest {
            val json = JSONObject(value)
            // getString throws if a field is absent.
            return PendingRequest(json.getString("key"), json.getString("type"), json.getString("body"))
        }
    }
}
