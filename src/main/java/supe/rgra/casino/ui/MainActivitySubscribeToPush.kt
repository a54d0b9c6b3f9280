/*
 * Both functions pass the device UUID and a user id unchanged to subscribeToPush.
 */
package supe.rgra.casino.ui

internal fun MainActivity.subscribeFromPage(uuID: String, userId: String) {
    subscribeToPush(uuID, userId)
}

internal fun MainActivity.subscribeFromSavedUser(uuID: String, savedUserId: String) {
    subscribeToPush(uuID, savedUserId)
}
