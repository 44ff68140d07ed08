/*
 * Sends the Base64 public key to Api.register and returns the string the caller stores as device
 * ID.
 */
package com.valdaro.mqmsc

suspend fun registerPublicKey(pubB64: String): String {
    return Api.register(pubB64)
}
