package com.valdaro.mqmsc

import androidx.compose.runtime.MutableState

fun setStatus(status: MutableState<String>, value: String) { status.value = value }
fun setCheckStatus(checkStatus: MutableState<String>, value: String) { checkStatus.value = value }
fun setAccelOk(accelOk: MutableState<Boolean?>, value: Boolean) { accelOk.value = value }
fun setGpsOk(gpsOk: MutableState<Boolean?>, value: Boolean) { gpsOk.value = value }
fun getAccelOk(accelOk: MutableState<Boolean?>): Boolean? = accelOk.value
fun getGpsOk(gpsOk: MutableState<Boolean?>): Boolean? = gpsOk.value
fun setDeviceId(deviceId: MutableState<String?>, value: String) { deviceId.value = value }
fun setScreen(screen: MutableState<Screen>, value: Screen) { screen.value = value }
