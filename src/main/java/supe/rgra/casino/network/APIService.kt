/*
 * Declares the backend endpoints as suspend Retrofit calls, all relative to base_url and all
 * answering MyResponse. Each answer is wrapped in Response, so an HTTP error arrives as an
 * unsuccessful response rather than an exception.
 */
package supe.rgra.casino.network

import java.util.HashMap
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.QueryMap

interface APIService {
    @GET("api/analytics")
    suspend fun sendAnalytics(@QueryMap args: HashMap<String, String>): Response<MyResponse>

    /**
     * Sent as a form body; MyViewModel puts the push token in tokenFCM and the language code in
     * lang.
     */
    @FormUrlEncoded
    @POST("api/push/init")
    suspend fun initPushLanguage(@Field("tokenFCM") tokenFCM: String, @Field("lang") lang: String): Response<MyResponse>

    /**
     * Retrofit percent-encodes both ids into the path; the body is sent as given.
     */
    @POST("api/push/subscribe/{tokenFCM}/{userUUID}")
    suspend fun subscribeToPushCurrentUser(
        @Path("tokenFCM") tokenFCM: String,
        @Path("userUUID") userUUID: String,
        @Body body: RequestBody
    ): Response<MyResponse>

    @GET("api/link")
    suspend fun initActualLink(@QueryMap args: HashMap<String, String>): Response<MyResponse>

    /**
     * The Gson converter writes the map as a JSON object.
     */
    @POST("api/log/request")
    suspend fun sendRequest(@Body args: HashMap<String, Any>): Response<MyResponse>

    @POST("api/log/response")
    suspend fun sendResponse(@Body args: HashMap<String, Any>): Response<MyResponse>
}
