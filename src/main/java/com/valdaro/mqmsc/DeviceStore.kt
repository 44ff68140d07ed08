/*
 * Persists a device id, a consent flag and a web port in one private SharedPreferences file. Each
 * getter returns a default when its key is unset. Writes use apply(), which updates memory at once
 * and saves to disk in the background.
 */
package com.valdaro.mqmsc

import android.content.Context

object DeviceStore {
    private const val PREF = "mqmsc"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_CONSENT = "consent"
    private const val KEY_WEB_PORT = "web_port"

    fun getDeviceId(ctx: Context): String? =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_DEVICE_ID, null)

    fun setDeviceId(ctx: Context, deviceId: String) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putString(KEY_DEVICE_ID, deviceId).apply()
    }

    fun hasConsent(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(KEY_CONSENT, false)

    fun setConsent(ctx: Context, yes: Boolean) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_CONSENT, yes).apply()
    }

    /** Web listen port; default 8080. */
    fun getWebPort(ctx: Context): Int =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt(KEY_WEB_PORT, 8080)

    fun setWebPort(ctx: Context, port: Int) {
        // Clamps to 1024..65535; e.g. 80 is stored as 1024 and 70000 as 65535. The getter default
        // of 8080 already lies in this range.
        val safe = port.coerceIn(1024, 65535)
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putInt(KEY_WEB_PORT, safe).apply()
    }
}
