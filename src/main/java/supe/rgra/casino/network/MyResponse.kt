/*
 * Models the backend's JSON answer as Gson fills it: a link plus an optional config. Gson leaves
 * absent Booleans false and absent objects null.
 */
package supe.rgra.casino.network

data class MyResponse(
    val link: String?,
    val config: AppConfig?
)

data class AppConfig(val settings: Settings?)

data class Settings(
    val sendAnalytic: Boolean,
    val isWinterIcon: Boolean,
    val utils: Utils?,
    val intercept: List<RedirectData>?,
    val override: List<RedirectData>?
)

data class Utils(val downloadLink: String?)

data class RedirectData(
    val keyword: String,
    val action: String,
    val refresh: Boolean
)
