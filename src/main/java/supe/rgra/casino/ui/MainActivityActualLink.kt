/*
 * Saves an optional player code in Prefs, adds it and the device UUID to a parameter map, then
 * passes the map to getLink.
 */
package supe.rgra.casino.ui

import com.pixplicity.easyprefs.library.Prefs
import supe.rgra.casino.utils.getDeviceUUID

suspend fun MainActivity.fetchActualLink(code: String?) {
    val parameters = HashMap<String, String>()
    if (code != null) {
        Prefs.putString("path_token", code)
        parameters["playerCode"] = code
    }
    val uuID = getDeviceUUID(this)

    parameters["deviceUUID"] = uuID

    getLink(parameters)
}
