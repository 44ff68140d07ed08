/*
 * Undoes a keep-screen-on hold when a Compose disposable effect ends. On dispose, and only while
 * the shared holdScreen flag is still true, it clears the window and view keep-screen-on flags and
 * writes the saved brightness back into the window attributes.
 */
package com.valdaro.mqmsc

import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class HoldScreenDisposable(
    private val window: Window,
    private val view: View,
    private val originalBrightness: MutableState<Float?>,
    private val holdScreen: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        if (holdScreen.value) {
            // runCatching swallows any failure from the window calls, so disposal never throws.
            runCatching {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                view.keepScreenOn = false
                val lp = window.attributes
                // With no saved brightness, BRIGHTNESS_OVERRIDE_NONE hands brightness back to the
                // system setting.
                lp.screenBrightness = originalBrightness.value ?: WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                window.attributes = lp
            }
        }
    }
}
