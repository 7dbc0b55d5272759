/*
 * Builds the settings screen in Compose as one vertically scrolling column. Navigation rows pass
 * taps to the callbacks the caller supplies. Permission rows check and request Android runtime
 * permissions. Preference rows and the volume slider read and write values held in Prefs. A
 * storage row reports the size of downloaded audio and can clear it. The bottom button switches
 * between logout and login as the token in Session changes, and the file-level scopeIO lets cache
 * clearing outlive the screen.
 */
package ru.eldeto.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Animation
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.eldeto.app.MainActivity
import ru.eldeto.app.core.Prefs
import ru.eldeto.app.core.Session
import ru.eldeto.app.ui.theme.accent
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted
import kotlin.math.abs

// ── Экран настроек ────────────────────────────────

private val scopeIO = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/**
 * Top-level screen. Every row gives tap feedback through haptic() before or after its action, and
 * all navigation is delegated to the lambdas passed in. onPushSettings defaults to a no-op, so
 * callers that omit it still get a row that only gives tap feedback.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit, onNotifications: () -> Unit,
    onAccount: () -> Unit, onProfile: () -> Unit,
    onLegal: () -> Unit, onSupport: () -> Unit,
    onPrivacy: () -> Unit, onLogin: () -> Unit,
    onPushSettings: () -> Unit = {},
) {
    // collectAsState subscribes to the token flow, so a login or logout elsewhere recomposes the
    // screen. A null or empty token counts as signed out, which chooses between the two buttons at
    // the bottom.
    val token by Session.token.collectAsState()
    val isAuth = !token.isNullOrEmpty()
    val scope = rememberCoroutineScope()
    val haptic = rememberTapFeedback()

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        BrandHeader("Настройки", onBack = onBack)

        SettingsRow(Icons.Default.Notifications, "Уведомления") { haptic(); onNotifications() }
        SettingsRow(Icons.Default.NotificationsActive, "Что присылать") { haptic(); onPushSettings() }
        SettingsRow(Icons.Default.Person, "Мой профиль") { haptic(); onProfile() }
        SettingsRow(Icons.Default.AccountBalanceWallet, "Мой счёт") { haptic(); onAccount() }
        SettingsRow(Icons.Default.Info, "Правовая информация") { haptic(); onLegal() }
        SettingsRow(Icons.Default.PrivacyTip, "Политика конфиденциальности") { haptic(); onPrivacy() }
        SettingsRow(Icons.Default.SupportAgent, "Поддержка") { haptic(); onSupport() }

        SectionTitle("Разрешения")
        // From API 33 gallery access is the READ_MEDIA_IMAGES permission. Older versions use
        // READ_EXTERNAL_STORAGE instead.
        PermissionToggle(Icons.Default.PhotoLibrary, "Галерея (фото)",
            if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE)
        // Below API 33 there is no runtime notification permission, so null is passed.
        // PermissionToggle then shows the switch as on, and tapping it does nothing.
        PermissionToggle(Icons.Default.NotificationsActive, "Push-уведомления",
            if (Build.VERSION.SDK_INT >= 33) Manifest.permission.POST_NOTIFICATIONS else null)
        PermissionToggle(Icons.Default.LocationOn, "Геолокация", Manifest.permission.ACCESS_COARSE_LOCATION)

        SectionTitle("Приложение")
        PrefToggle(Icons.Default.Notifications, "Присылать пуши", Prefs.push.value) { haptic(); Prefs.setPush(it) }
        PrefToggle(Icons.Default.VolumeUp, "Звуки интерфейса", Prefs.sounds.value) { haptic(); Prefs.setSounds(it) }
        // Unlike the other toggles, this one writes the preference before calling haptic().
        PrefToggle(Icons.Default.Vibration, "Вибрация", Prefs.vibration.value) { Prefs.setVibration(it); haptic() }
        PrefToggle(Icons.Default.Animation, "Анимации", Prefs.animations.value) { haptic(); Prefs.setAnimations(it) }
        PrefToggle(Icons.Default.Casino, "Книга по тряске", Prefs.shake.value) { haptic(); Prefs.setShake(it) }
        val ctx = LocalContext.current
        // After the fullscreen preference is saved, it is applied right away to the hosting
        // MainActivity if one is found in the context chain. If none is found, only the preference
        // changes.
        PrefToggle(Icons.Default.Fullscreen, "Полный экран", Prefs.fullscreen.value) { haptic(); Prefs.setFullscreen(it); ctx.findMainActivity()?.applyFullscreen() }
        VolumeRow()
        SectionTitle("Память устройства")
        AudioCacheRow()

        Spacer(Modifier.height(20.dp))
        // Only one button is shown. Logout clears the session in the composition scope. Login only
        // calls onLogin.
        Box(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
            // settingsSessionClear runs in the composition scope and is cancelled if the screen leaves
            // composition before it finishes.
            if (isAuth) OutlinedButton(onClick = { haptic(); scope.launch { settingsSessionClear() } }, modifier = Modifier.fillMaxWidth().height(48.dp)) { Text("Выйти из аккаунта") }
            else Button(onClick = { haptic(); onLogin() }, modifier = Modifier.fillMaxWidth().height(50.dp), shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = brand)) { Text("Войти / Зарегистрироваться", fontWeight = FontWeight.SemiBold) }
        }
        Text("EldeTo \u00b7 версия 1.0.273", color = muted, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().padding(top = 22.dp, bottom = 28.dp), textAlign = TextAlign.Center)
    }
}

/**
 * Section header text is upper-cased with the default locale before it is drawn.
 */
@Composable private fun SectionTitle(t: String) = Text(t.uppercase(), color = muted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp, modifier = Modifier.padding(start = 18.dp, top = 18.dp, bottom = 4.dp))

/** Кастомный свитч в цветах бренда. */
@Composable
fun BrandSwitch(checked: Boolean, onToggle: (Boolean) -> Unit) {
    // Only the track colour and the knob position are animated. The knob colour and the border
    // switch instantly.
    val trackTint by animateColorAsState(if (checked) brand else Color.Transparent, label = "trk")
    val knobTint = if (checked) Color.White else muted
    val border = if (checked) brand else muted.copy(alpha = 0.55f)
    // The knob's left edge moves from 3 dp (off) to 22 dp (on) inside the 48 dp track, which
    // leaves a 6 dp gap on the right when on.
    val knobX by animateDpAsState(if (checked) 22.dp else 3.dp, label = "knob")
    Box(
        Modifier.size(width = 48.dp, height = 28.dp).clip(CircleShape)
            .background(trackTint).border(1.5.dp, border, CircleShape)
            .clickable { onToggle(!checked) },
        contentAlignment = Alignment.CenterStart,
    ) {
        Box(Modifier.offset(x = knobX).size(20.dp).clip(CircleShape).background(knobTint))
    }
}

/**
 * Walks the baseContext chain until it finds the activity, because LocalContext may be a wrapper,
 * such as a theme wrapper, around it. Returns null once a context is not a ContextWrapper or the
 * chain ends without a MainActivity.
 */
private fun Context.findMainActivity(): MainActivity? {
    var c = this
    while (c is ContextWrapper) { if (c is MainActivity) return c; c = c.baseContext }
    return null
}

@Composable
private fun PermissionToggle(icon: ImageVector, title: String, permission: String?) {
    val ctx = LocalContext.current
    // Granted is stored as an Int, 1 or 0, and seeded from the current permission check.
    var granted by remember { mutableIntStateOf(if (permission == null || ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED) 1 else 0) }
    // The launcher callback writes the user's answer from the dialog into the state, which
    // recomposes the switch.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = if (it) 1 else 0 }
    // The check is repeated on every recomposition. This means a change made in system settings
    // appears the next time this row recomposes.
    granted = if (permission == null || ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED) 1 else 0
    ToggleRow(icon, title, granted == 1) { if (permission == null) return@ToggleRow
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when ctx is not an Activity context.
        if (ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED) ctx.startActivity(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        else launcher.launch(permission) }
}

@Composable
private fun PrefToggle(icon: ImageVector, title: String, value: Boolean, onChange: (Boolean) -> Unit) = ToggleRow(icon, title, value) { onChange(!value) }

@Composable
private fun ToggleRow(icon: ImageVector, title: String, value: Boolean, onClick: () -> Unit) {
    // The whole row and the switch both call the same onClick. The Boolean that BrandSwitch passes
    // is dropped here, because each caller works out the new state itself.
    Row(Modifier.fillMaxWidth().clickable { onClick() }.padding(horizontal = 18.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, modifier = Modifier.size(22.dp), tint = brand); Spacer(Modifier.width(16.dp))
        Text(title, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
        BrandSwitch(checked = value) { onClick() }
    }
}

@Composable
private fun VolumeRow() {
    // The slider keeps its own copy of the volume, read once from Prefs when the row is first
    // composed. The new value is written back only when a drag finishes, not on every step.
    var vol by remember { mutableIntStateOf(Prefs.volume.value) }
    // lastTick is the volume at which the last click sounded, and it limits how often tick() runs
    // while dragging.
    var lastTick by remember { mutableIntStateOf(vol) }
    val tick = rememberVolumeTick()   // щелчок при изменении громкости
    Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.VolumeUp, null, modifier = Modifier.size(22.dp), tint = accent); Spacer(Modifier.width(16.dp))
        Text("Громкость", color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.width(12.dp))
        Slider(
            value = vol.toFloat(),
            onValueChange = {
                vol = it.toInt()
                // щелчок не чаще, чем через каждые 5 %
                if (abs(vol - lastTick) >= 5) { lastTick = vol; tick(vol) }
            },
            valueRange = 0f..100f, modifier = Modifier.weight(1f),
            colors = SliderDefaults.colors(thumbColor = brand, activeTrackColor = brand),
            onValueChangeFinished = { Prefs.setVolume(vol); lastTick = vol; tick(vol) },
        )
        // The fixed 38 dp width keeps the slider the same length as the label grows from "5%" to
        // "100%".
        Text("$vol%", color = muted, fontSize = 12.sp, modifier = Modifier.width(38.dp))
    }
}

@Composable
private fun SettingsRow(icon: ImageVector, title: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 18.dp, vertical = 15.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, title, modifier = Modifier.size(22.dp), tint = brand); Spacer(Modifier.width(16.dp))
        Text(title, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, modifier = Modifier.size(20.dp), tint = muted)
    }
}

@Composable
private fun AudioCacheRow() {
    val ctx = LocalContext.current; val haptic = rememberTapFeedback()
    // The states are kept as MutableState objects, not delegated properties, so the helper
    // functions can write them directly.
    val bytes = remember { mutableStateOf(0L) }; val files = remember { mutableStateOf(0) }; val busy = remember { mutableStateOf(false) }
    // The cache is measured once each time the row enters composition, on the IO dispatcher, with
    // the bytes and files holders handed to audioCacheLoad.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { audioCacheLoad(ctx, bytes, files) } }
    // Sizes use powers of 1024. At 1 GiB or more the size shows one decimal, formatted with the
    // default locale. MB and KB use integer division, so 5,500,000 bytes shows as 5 МБ, and 500
    // bytes shows as 0 КБ. Only exactly 0 shows as empty.
    val human = when { bytes.value >= 1024L*1024*1024 -> "%.1f ГБ".format(bytes.value/1024.0/1024/1024); bytes.value >= 1024*1024 -> "${bytes.value/1024/1024} МБ"; bytes.value > 0 -> "${bytes.value/1024} КБ"; else -> "пусто" }
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Headphones, contentDescription = null, modifier = Modifier.size(22.dp), tint = brand); Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text("Скачанные главы", fontSize = 15.sp, color = MaterialTheme.colorScheme.onSurface)
            // A count above zero shows the size and the number of chapters. Otherwise a hint
            // explains that chapters are saved while listening.
            Text(if (files.value > 0) "$human · ${files.value} ${plural(files.value, "глава", "главы", "глав")} для прослушивания без сети" else "Главы сохраняются сами, пока вы слушаете", fontSize = 12.5.sp, color = muted, modifier = Modifier.padding(top = 2.dp), lineHeight = 16.sp)
        }
        // The clear action is offered only while the measured size is above zero.
        if (bytes.value > 0) {
            Text(if (busy.value) "…" else "Очистить", fontSize = 13.5.sp, fontWeight = FontWeight.Bold, color = brand, modifier = Modifier.clickable {
                // busy is set before the launch, so a second tap during clearing returns early.
                // While busy, the label shows an ellipsis.
                if (busy.value) return@clickable; busy.value = true; haptic()
                // The clear runs in scopeIO, which is not tied to composition, so it keeps going
                // if the screen is left. Its SupervisorJob keeps one failed job from cancelling
                // the others in that scope.
                scopeIO.launch { audioCacheClearLoad(ctx, bytes, files, busy) }
            })
        }
    }
}
