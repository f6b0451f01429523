/*
 * Declares the raw endpoints that Api calls. Each one returns the undecoded Response, so Api can
 * read error bodies itself. Paths are passed per call through @Url, except for the fixed multipart
 * me/kyc upload.
 */
package work.strix.custodydemo

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Url

interface ApiWire {
    @GET suspend fun get(@Url path: String, @Header("Authorization") bearer: String?): Response<ResponseBody>

    @POST suspend fun post(
        @Url path: String,
        @Header("Authorization") bearer: String?,
        @Header("Idempotency-Key") key: String?,
        @Body body: RequestBody
    ): Response<ResponseBody>

    @PUT suspend fun put(
        @Url path: String,
        @Header("Authorization") bearer: String?,
        @Body body: RequestBody
    ): Response<ResponseBody>

    @Multipart
    @POST("me/kyc")
    suspend fun kyc(
        @Header("Authorization") bearer: String,
        @Part face: MultipartBody.Part,
        @Part document: MultipartBody.Part
    ): Response<ResponseBody>
}
