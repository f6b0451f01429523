/*
 * Holds the app's whole UI and session state in one value, with server data kept as raw JSON
 * objects and optional flows left null until used.
 */
package work.strix.custodydemo

import org.json.JSONObject

/**
 * The defaults form the starting state: not ready, signed out, on the "home" route, with empty
 * data and no pending request.
 */
data class AppState(
  val ready: Boolean = false,
  val signedIn: Boolean = false,
  val busy: Boolean = false,
  val route: String = "home",
  val error: String? = null,
  val stale: Boolean = false,
  val me: JSONObject = JSONObject(),
  val config: JSONObject = JSONObject(),
  val settings: JSONObject = JSONObject(),
  val balance: JSONObject = JSONObject(),
  val history: List<JSONObject> = emptyList(),
  val nextCursor: String? = null,
  val payment: JSONObject? = null,
  val withdrawal: JSONObject? = null,
  val quote: JSONObject? = null,
  val quoteBody: JSONObject? = null,
  val transaction: JSONObject? = null,
  val pending: PendingRequest? = null,
  val pendingRejected: Boolean = false,
  val settingsSaved: Boolean = false,
  val receiveConfigReady: Boolean = false,
  val receiveAssetId: String? = null,
)
