/*
 * Forwards each call unchanged to the injected APIService and returns its Retrofit Response of
 * MyResponse, keeping no state of its own; every method suspends, so callers need a coroutine.
 */
package supe.rgra.casino.network

import java.util.HashMap

import okhttp3.RequestBody
import retrofit2.Response

class ApiRepository(private val apiService: APIService) {
    suspend fun sendAnalytics(args: HashMap<String, String>): Response<MyResponse> =
        apiService.sendAnalytics(args)

    suspend fun initPushLanguage(tokenFCM: String, lang: String): Response<MyResponse> = apiService.initPushLanguage(tokenFCM, lang)
    /**
     * The RequestBody and tokens pass through as given, since this repository builds and checks
     * none of the arguments.
     */
    suspend fun subscribeToPushCurrentUser(tokenFCM: String, userUUID: String, body: RequestBody): Response<MyResponse> = apiService.subscribeToPushCurrentUser(tokenFCM, userUUID, body)
    suspend fun initActualLink(args: HashMap<String, String>): Response<MyResponse> =
        apiService.initActualLink(args)

    suspend fun sendRequest(args: HashMap<String, Any>): Response<MyResponse> = apiService.sendRequest(args)
    suspend fun sendResponse(args: HashMap<String, Any>): Response<MyResponse> = apiService.sendResponse(args)
}
