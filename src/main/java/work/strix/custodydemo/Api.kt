/*
 * Wraps the Retrofit ApiWire client so callers trade JSONObject values instead of raw responses.
 * Both request and upload pass the response through parse, which decodes the body and turns a
 * non-2xx status into an ApiFailure. The top-level helpers read JSON leniently and convert decimal
 * amount strings to and from integer atomic-unit strings.
 */
package work.strix.custodydemo

import java.math.BigDecimal
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.Response
import retrofit2.Retrofit

class Api {
    private val wire = Retrofit.Builder()
        .baseUrl(BuildConfig.API_BASE_URL.trimEnd('/') + "/")
        .client(
            OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .callTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
        )
        .build()
        .create(ApiWire::class.java)

    /**
     * Any method other than GET or PUT is sent as POST. Only POST carries the Idempotency-Key, and
     * the body is ignored for GET.
     */
    suspend fun request(method: String, path: String, token: String?, body: JSONObject = JSONObject(), key: String? = null): JSONObject {
        val authorization = token?.let { "Bearer $it" }
        val json = body.toString().toRequestBody("application/json".toMediaType())
        val response = when (method) {
            "GET" -> wire.get(path, authorization)
            "PUT" -> wire.put(path, authorization, json)
            else -> wire.post(path, authorization, key, json)
        }
        return parse(response)
    }

    /**
     * Only an exact image/png type gets a png file name; any other type gets jpg.
     */
    suspend fun upload(token: String, face: ByteArray, faceType: String, document: ByteArray, documentType: String): JSONObject {
        val facePart = MultipartBody.Part.createFormData(
            "face", "face." + if (faceType == "image/png") "png" else "jpg",
            face.toRequestBody(faceType.toMediaType())
        )
        val documentPart = MultipartBody.Part.createFormData(
            "document", "document." + if (documentType == "image/png") "png" else "jpg",
            document.toRequestBody(documentType.toMediaType())
        )
        return parse(wire.kyc("Bearer $token", facePart, documentPart))
    }

    private fun parse(response: Response<ResponseBody>): JSONObject {
        val text = (if (response.isSuccessful) response.body() else response.errorBody())?.use { it.string() }.orEmpty()
        // A top-level array is wrapped under "items"; unparseable bodies become an empty object.
        val decoded = runCatching {
            if (text.trimStart().startsWith("[")) JSONObject().put("items", JSONArray(text)) else JSONObject(text.ifBlank { "{}" })
        }.getOrDefault(JSONObject())
        if (!response.isSuccessful) {
            // Error fields come from a nested error or detail object, or else the top level. A
            // bare 404 yields the code HTTP_404 and a generic message.
            val error = decoded.optJSONObject("error") ?: decoded.optJSONObject("detail") ?: decoded
            throw ApiFailure(
                response.code(),
                error.str("code", "HTTP_${response.code()}"),
                error.str("message", "Request failed (${response.code()})"),
                error.str("request_id", decoded.str("request_id"))
            )
        }
        return decoded
    }
}

/**
 * Returns fallback when the key is missing or is JSON null; any other value comes back as text.
 */
fun JSONObject.str(key: String, fallback: String = ""): String =
    if (has(key) && !isNull(key)) optString(key, fallback) else fallback

fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * "1.5" gives "1500000". Zero and negatives fail require. More fractional digits than decimals,
 * such as "0.0000001", throw ArithmeticException.
 */
fun amountToAtomic(value: String, decimals: Int = 6): String {
    val decimal = BigDecimal(value.trim())
    require(decimal.signum() > 0 && decimal.precision() <= 78)
    return decimal.movePointRight(decimals).toBigIntegerExact().toString()
}

/**
 * "1500000" gives "1.5"; unparseable input shows a dash.
 */
fun atomicDisplay(value: String, decimals: Int = 6): String =
    runCatching { BigDecimal(value).movePointLeft(decimals).stripTrailingZeros().toPlainString() }
        .getOrDefault("\u2014")

/**
 * At least two decimals are kept: "3.1000" gives "3.10" and "100" gives "100.00". If parsing
 * fails, the raw text is returned.
 */
fun exactDisplay(value: String): String =
    runCatching {
        val decimal = BigDecimal(value).stripTrailingZeros()
        decimal.setScale(maxOf(2, decimal.scale())).toPlainString()
    }.getOrElse { value.ifBlank { "\u2014" } }
