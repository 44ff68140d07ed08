/*
 * Launches MainActivity with no Host and no stored consent, then checks the intro's texts and
 * buttons and that fine location was requested. It then stores consent and recreates the activity
 * to reach the control screen.
 */
package com.valdaro.mqmsc

import android.Manifest
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun showsIntroWithoutConsentAndControlsWithIt() {
        listOf("MQMS Client", "안내", "가속도계:-", "GPS:-").forEach { rule.onNodeWithText(it).assertExists() }
        listOf("점검", "동의").forEach { rule.onNode(hasText(it) and hasClickAction()).assertExists() }
        // Robolectric records the last permission request the activity made, and its list must
        // include fine location.
        val asked = shadowOf(rule.activity).lastRequestedPermission.requestedPermissions
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked)

        DeviceStore.setConsent(rule.activity, true)
        // recreate makes the activity read the newly stored consent.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("제어").assertExists()
        rule.onNodeWithText("시작").assertExists()
    }
}
