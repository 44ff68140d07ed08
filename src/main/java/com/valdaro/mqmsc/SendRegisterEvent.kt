/*
 * Sends a signed "register" event to /control/register with the ID and coordinates.
 */
package com.valdaro.mqmsc

suspend fun sendRegisterEvent(newId: String, latE7: Int, lonE7: Int) {
    Api.controlEventSigned("/control/register", newId, latE7, lonE7, "register")
}
