/*
 * Hosts a Compose UI that switches between an intro panel (device check plus consent) and a
 * control panel, and drives AccelForegroundService by sending it Intents that carry an action
 * string and, for local web on, a port extra. AppRoot holds all UI state in remembered state
 * objects and copies AccelMemory readings into them every 120 ms. It hands checking, registering,
 * starting and stopping to suspend helpers launched on the composition's coroutine scope. A
 * DisposableEffect keyed on holdScreen keeps the screen on and dims it while sending, then
 * restores the brightness it first captured. getLocalIp supplies the address used for the local
 * URL hint.
 */
package com.valdaro.mqmsc

import android.Manifest
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.net.NetworkInterface
import java.util.Collections
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The activity only installs the Compose tree inside a Material theme. Plain remember values are
 * not saved, so recreating the activity resets every piece of AppRoot state to its initial value.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { AppRoot() } }
    }
}

/**
 * This uses startForegroundService, which on newer Android requires the service to promote itself
 * to the foreground shortly after starting; the other helpers below use plain startService.
 */
fun startAccelService(ctx: Context) {
    val i = Intent(ctx, AccelForegroundService::class.java).apply {
        action = AccelForegroundService.ACTION_START
    }
    ContextCompat.startForegroundService(ctx, i)
}

fun stopAccelService(ctx: Context) {
    val i = Intent(ctx, AccelForegroundService::class.java).apply {
        action = AccelForegroundService.ACTION_STOP
    }
    ctx.startService(i)
}

/**
 * The port is sent as an Intent extra, and the caller has already clamped it to 1024..65535.
 */
private fun webOn(ctx: Context, port: Int) {
    val i = Intent(ctx, AccelForegroundService::class.java).apply {
        action = AccelForegroundService.ACTION_WEB_ON
        putExtra(AccelForegroundService.EXTRA_PORT, port)
    }
    ctx.startService(i)
}

private fun webOff(ctx: Context) {
    val i = Intent(ctx, AccelForegroundService::class.java).apply {
        action = AccelForegroundService.ACTION_WEB_OFF
    }
    ctx.startService(i)
}

/**
 * Root composable: it owns all screen state, wires button callbacks to the service Intents and
 * suspend helpers, and chooses which panel to show.
 */
@Composable
fun AppRoot() {
    // ===== 화면 켬 유지 + 강제 어둡게(설정 복원 포함) =====
    val ctx = LocalContext.current
    val view = LocalView.current
    val activity = ctx as? android.app.Activity

    // This flag drives the keep-on and dim effect below; onStart sets it to true and onStop sets
    // it to false.
    val holdScreen = remember { mutableStateOf(false) }

    // 원래 밝기 저장(처음 1회)
    val originalBrightness = remember {
        mutableStateOf<Float?>(null)
    }

    // 실제 적용: FLAG_KEEP_SCREEN_ON + screenBrightness
    DisposableEffect(activity, view, holdScreen.value) {
        if (activity == null) {
            // Without an Activity there is no window to change, so the effect still has to return
            // a Disposable, here one that does nothing.
            return@DisposableEffect NoOpDisposable()
        }

        val window = activity.window

        // 최초 원래 값 저장
        if (originalBrightness.value == null) {
            originalBrightness.value = window.attributes.screenBrightness
        }

        val lp = window.attributes
        // screenBrightness uses a 0..1 scale, so 0.01 keeps the panel lit at about one percent
        // while sending.
        val min = 0.01f

        if (holdScreen.value) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // Both the window flag and the view's keepScreenOn are set; clearing only one of them
            // would still keep the screen awake.
            view.keepScreenOn = true
            lp.screenBrightness = min
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            view.keepScreenOn = false
            // 원래 밝기 복원(-1f면 시스템 기본)
            lp.screenBrightness = originalBrightness.value ?: WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        }

        // Writing the attributes back is what pushes the brightness change to the window; editing
        // lp alone does not apply it.
        window.attributes = lp

        HoldScreenDisposable(window, view, originalBrightness, holdScreen)
    }

    val scope = rememberCoroutineScope()
    // The tracker is created once and kept across recompositions, so every helper shares the same
    // instance.
    val loc = remember { LocationTracker(ctx) }

    val sensorManager = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    val accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    // When the device reports no accelerometer, "NG" becomes the model text shown after a
    // successful check.
    val accelModelName = accelSensor?.name ?: "NG"

    val checkStatus = remember { mutableStateOf("점검 전") }
    // Three states: null means not checked yet, and true or false hold the check result, shown as
    // "-", a name or OK, or "NG".
    val gpsOk = remember { mutableStateOf<Boolean?>(null) }
    val accelOk = remember { mutableStateOf<Boolean?>(null) }

    // The first screen is chosen once from the stored consent: MAIN when consent exists, INTRO
    // otherwise.
    val screen = remember {
        mutableStateOf(if (DeviceStore.hasConsent(ctx)) Screen.MAIN else Screen.INTRO)
    }

    // Both values are read only at first composition. Later status text comes only from the
    // helpers that receive the status state.
    val hasConsent = remember { DeviceStore.hasConsent(ctx) }
    val savedId = remember { DeviceStore.getDeviceId(ctx) }

    val status = remember {
        mutableStateOf(
            when {
                !hasConsent -> "동의 필요"
                savedId.isNullOrBlank() -> "등록 필요"
                else -> "대기중"
            }
        )
    }
    val deviceId = remember { mutableStateOf(DeviceStore.getDeviceId(ctx)) }
    val isSending = remember { mutableStateOf(false) }

    val webEnabled = remember { mutableStateOf(false) }
    // The port is kept as text so the field can hold partial input such as an empty string while
    // it is edited.
    val portText = remember { mutableStateOf(DeviceStore.getWebPort(ctx).toString()) }
    val localUrlHint = remember { mutableStateOf("") }

    val x = remember { mutableStateOf(0f) }
    val y = remember { mutableStateOf(0f) }
    val z = remember { mutableStateOf(0f) }
    val lastUploadMs = remember { mutableStateOf(0L) }

    // The permission result is not handled here. The check and registration helpers run whatever
    // the user granted.
    val requestPerms = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { }

    // The Unit key makes the permission request fire once when AppRoot enters composition, not on
    // each recomposition.
    LaunchedEffect(Unit) {
        requestPerms.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        )
    }

    // AccelMemory 폴링(120ms)
    LaunchedEffect(Unit) {
        // Copying into state lets Compose recompose at about eight reads per second. The loop
        // stops when AppRoot leaves composition, because delay is a cancellation point.
        while (true) {
            x.value = AccelMemory.x
            y.value = AccelMemory.y
            z.value = AccelMemory.z
            lastUploadMs.value = AccelMemory.getLastUploadMs()
            delay(120)
        }
    }

    val bg = Brush.linearGradient(
        colors = listOf(
            MaterialTheme.colorScheme.surface,
            MaterialTheme.colorScheme.surfaceVariant
        )
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(bg)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(18.dp)
    ) {
        // screen is passed to registerDevice, which can move the UI from INTRO to MAIN.
        when (screen.value) {
            Screen.INTRO -> {
                // Both callbacks launch on the composition scope, so an unfinished check or
                // registration is cancelled if AppRoot leaves composition.
                IntroUnifiedPanelSquare(
                    checkStatus = checkStatus.value,
                    gpsOk = gpsOk.value,
                    accelOk = accelOk.value,
                    accelModelName = accelModelName,
                    onCheck = { scope.launch { runDeviceCheck(loc, accelSensor, checkStatus, accelOk, gpsOk) } },
                    onAgree = { scope.launch { registerDevice(ctx, loc, accelSensor, status, accelOk, gpsOk, checkStatus, deviceId, screen) } }
                )
            }

            Screen.MAIN -> {
                // deviceId falls back to a placeholder label when nothing is registered. The axis
                // values are formatted to three decimals each.
                ControlScreenSquare(
                    status = status.value,
                    deviceId = deviceId.value ?: "(등록 안됨)",
                    isSending = isSending.value,
                    xyzText = "x:${fmt(x.value)}   y:${fmt(y.value)}   z:${fmt(z.value)}",
                    lastUploadMs = lastUploadMs.value,
                    webEnabled = webEnabled.value,
                    portText = portText.value,
                    localUrlHint = localUrlHint.value,
                    onPortChange = { t -> portText.value = t.filter { it.isDigit() }.take(5) },
                    onStart = { holdScreen.value = true; scope.launch { startSending(loc, ctx, status, deviceId, isSending, holdScreen) } },
                    onStop = { holdScreen.value = false; scope.launch { stopSending(loc, ctx, deviceId, isSending, status) } },
                    onToggleLocal = {
                        val port = (portText.value.toIntOrNull() ?: DeviceStore.getWebPort(ctx)).coerceIn(1024, 65535)
                        DeviceStore.setWebPort(ctx, port)

                        if (!webEnabled.value) {
                            // The service is asked to start the server before the URL hint is
                            // built. The hint reflects only the address lookup and not whether the
                            // server actually bound.
                            webOn(ctx, port)
                            webEnabled.value = true

                            val ip = getLocalIp(ctx)
                            localUrlHint.value = if (ip.isNullOrBlank()) {
                                "로컬 켜짐 (IP 불러오기 실패)"
                            } else {
                                // IPv6면 대괄호로 감싸서 파싱 안정화
                                if (ip.contains(":")) "로컬 켜짐:http://[$ip]:$port"
                                else "로컬 켜짐:http://$ip:$port"
                            }
                        } else {
                            // Switching off only sends the Intent and resets the flag and hint;
                            // the stored port is still saved on this path.
                            webOff(ctx)
                            webEnabled.value = false
                            localUrlHint.value = "로컬 꺼짐"
                        }
                    }
                )
            }
        }
    }
}

/**
 * Stateless intro panel: it renders the check results passed in and forwards both button taps to
 * the caller.
 */
@Composable
private fun IntroUnifiedPanelSquare(
    checkStatus: String,
    gpsOk: Boolean?,
    accelOk: Boolean?,
    accelModelName: String,
    onCheck: () -> Unit,
    onAgree: () -> Unit
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(0.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface
            )
        ) {
            Column(
                modifier = Modifier.padding(18.dp),

                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // For example, accelOk = true with the model "ABC" shows "ABC". Null shows "-"
                // before any check has run.
                val accelText = when (accelOk) { null -> "-" ;true -> accelModelName ;false -> "NG" }
                val gpsText = when (gpsOk) { null -> "-" ; true -> "OK" ; false -> "NG" }

                Text("MQMS Client", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
                Text("Version 1.0", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Divider(modifier = Modifier.padding(vertical = 2.dp))

                Text("안내", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Text(
                    text =
                        "전송 데이터\n" +
                                "본 앱은 위치(위경도),가속도계 원본 값,모델\n\n" +
                                "지진 발생 여부나 계기진도,규모 등 일반 국민이 판단할 수 있는 형태로 해석·가공하거나,실시간 송출을 통해 지진 발생을 알리지 않습니다.\n\n" +
                                "본 앱은 기상청과 무관합니다.",
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )

                Divider(modifier = Modifier.padding(vertical = 2.dp))

                Text("점검", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Text("가속도계:$accelText", style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text("GPS:$gpsText", style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)

                Text(
                    "상태:$checkStatus",
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium
                )

                // Equal weights split the row in half between the check button and the agree
                // button.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedButton(
                        onClick = onCheck,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(0.dp),
                        contentPadding = PaddingValues(horizontal = 0.dp, vertical = 14.dp)
                    ) { Text("점검") }

                    Button(
                        onClick = onAgree,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(0.dp),
                        contentPadding = PaddingValues(horizontal = 0.dp, vertical = 14.dp)
                    ) { Text("동의") }
                }

                Divider(modifier = Modifier.padding(vertical = 2.dp))

                Text(
                    "동의 후 자동 등록을 수행합니다.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Start
                )
            }
        }
    }
}

/**
 * Stateless control panel: every value comes from AppRoot and every action goes back through a
 * callback.
 */
@Composable
private fun ControlScreenSquare(
    status: String,
    deviceId: String,
    isSending: Boolean,
    xyzText: String,
    lastUploadMs: Long,
    webEnabled: Boolean,
    portText: String,
    localUrlHint: String,
    onPortChange: (String) -> Unit,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onToggleLocal: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom
        ) {
            Column {
                Text("제어", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.ExtraBold)
                Text("관리 도구", style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The chip only reflects isSending, and its onClick does nothing.
            AssistChip(onClick = {}, label = { Text(if (isSending) "실시간" else "정상") })
        }

        Card(shape = RoundedCornerShape(0.dp)) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("상태:$status", style = MaterialTheme.typography.bodyMedium)
                Text("디바이스 ID:$deviceId", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(xyzText, style = MaterialTheme.typography.bodyMedium)
                // Zero or negative values, including the initial 0 before AccelMemory reports an
                // upload, show "-" instead of a number.
                Text("마지막 전송(ms):${if (lastUploadMs <= 0) "-" else lastUploadMs.toString()}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Start is enabled only while not sending and Stop only while sending, so at any
            // moment exactly one of them can be pressed.
            Button(onClick = onStart, modifier = Modifier.weight(1f), enabled = !isSending, shape = RoundedCornerShape(0.dp)) { Text("시작") }
            OutlinedButton(
                onClick = onToggleLocal,
                modifier = Modifier.weight(1.1f),
                shape = RoundedCornerShape(0.dp)
            ) { Text(if (webEnabled) "로컬 꺼짐" else "로컬 켜짐") }
            OutlinedButton(onClick = onStop, modifier = Modifier.weight(1f), enabled = isSending, shape = RoundedCornerShape(0.dp)) { Text("중지") }
        }

        // Input is filtered upstream by onPortChange. For example, typing "80a80" stores "8080",
        // and "1234567" is cut to "12345".
        OutlinedTextField(
            value = portText,
            onValueChange = onPortChange,
            readOnly = false,
            label = { Text("로컬 포트") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )

        if (localUrlHint.isNotBlank()) {
            Text(localUrlHint, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }

        // The weighted spacer takes the leftover height so that all controls stay packed at the
        // top.
        Spacer(Modifier.weight(1f))
    }
}

/**
 * String.format uses the default locale. For example, 9.80665 becomes "9.807", or "9,807" in a
 * locale that uses comma decimals.
 */
private fun fmt(v: Float): String = String.format("%.3f", v)

/**
 * The lookup runs two passes: the first returns any non-link-local IPv4 address on an up,
 * non-loopback interface, and the second falls back to the first IPv6 address.
 */
private fun getLocalIp(ctx: Context): String? {
    try {
        // Collections.list copies the enumeration into a list, so both passes can iterate the same
        // interfaces.
        val ifaces = Collections.list(NetworkInterface.getNetworkInterfaces())

        // IPv4 우선(링크 로컬 169.254.* 제외)
        for (iface in ifaces) {
            if (!iface.isUp || iface.isLoopback) continue
            for (addr in Collections.list(iface.inetAddresses)) {
                if (addr.isLoopbackAddress) continue
                val host = addr.hostAddress ?: continue
                // A colon marks an IPv6 text address, and 169.254.x.x is IPv4 link-local. Both are
                // skipped in this first pass.
                if (host.contains(":") || host.startsWith("169.254.")) continue
                return host
            }
        }

        // IPv4가 없으면 IPv6
        for (iface in ifaces) {
            if (!iface.isUp || iface.isLoopback) continue
            for (addr in Collections.list(iface.inetAddresses)) {
                if (addr.isLoopbackAddress) continue
                val host = addr.hostAddress ?: continue
                // The second pass runs only if no IPv4 address was accepted, and it takes the
                // first address whose text contains a colon.
                if (!host.contains(":")) continue
                return host
            }
        }
    } catch (e: Throwable) {
    }
    // Any exception while enumerating interfaces ends the search early and also returns null.
    return null
}
