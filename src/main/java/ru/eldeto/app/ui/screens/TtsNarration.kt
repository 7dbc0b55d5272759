/*
 * Renders a chapter narration card that asks the server to generate speech for a chapter and one
 * chosen voice, then polls it and finally plays the returned MP3. A single status string drives
 * everything: "idle" shows the start button, "queued" or "processing" shows a progress bar, and
 * "done" hands the audio URL to TtsPlayer. Two LaunchedEffects are keyed on that status and the
 * voice id, so every status change cancels and restarts them: one sends the generation request
 * once, the other polls every six seconds. TtsPlayer owns one MediaPlayer per URL and drives a
 * spinning disc, a position bar and a play/pause button.
 */
package ru.eldeto.app.ui.screens

import android.media.MediaPlayer
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.Net
import ru.eldeto.app.data.TTS_VOICES
import ru.eldeto.app.data.TtsVoice
import ru.eldeto.app.ui.theme.accent
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted

/**
 * Озвучка главы: запускает генерацию, опрашивает статус до готовности,
 * воспроизводит MP3 через MediaPlayer, показывает вращающийся диск.
 */
@Composable
fun TtsNarration(chapterId: Int, mp3: String?, palette: Palette, subtitle: String = "") {
    // Starts on the first entry of TTS_VOICES, which must not be empty because first() throws on
    // an empty list; keying on chapterId resets the choice when the chapter changes.
    var voice by remember(chapterId) { mutableStateOf(TTS_VOICES.first()) }
    // An empty string means no audio yet, so a chapter that arrives with an mp3 starts directly in
    // the "done" state.
    var audioUrl by remember(chapterId) { mutableStateOf(mp3 ?: "") }
    // idle | queued | processing | done
    var status by remember(chapterId) { mutableStateOf(if (!mp3.isNullOrEmpty()) "done" else "idle") }
    // Percentage reported by the server; it also gates the submit effect, which fires only while
    // this is still 0.
    var progress by remember(chapterId) { mutableStateOf(0) }
    // Message shown beside the start button after a failed submit; cleared on the next click.
    var err by remember(chapterId) { mutableStateOf("") }
    // Not keyed on chapterId, so an open voice menu stays open across chapter changes.
    var showVoices by remember { mutableStateOf(false) }

    // Опрос статуса до готовности.
    LaunchedEffect(chapterId, status, voice.id) {
        // Any other status ends the effect at once; a later change to "queued" restarts it because
        // status is a key.
        if (status != "queued" && status != "processing") return@LaunchedEffect
        // A status change made inside the loop cancels this coroutine and launches a new one, so
        // each new state waits a full 6 s again.
        while (status == "queued" || status == "processing") {
            delay(6000)
            // Network failures are swallowed and the loop simply tries again after the next delay.
            runCatching { BookApi.ttsStatus(chapterId, voice.id) }.onSuccess { r ->
                when {
                    // "done" without an mp3 matches no branch, so polling continues until a URL
                    // arrives.
                    r.state == "done" && r.mp3.isNotEmpty() -> { audioUrl = r.mp3; status = "done" }
                    r.state == "processing" || r.state == "queued" -> { status = r.state; progress = r.progress }
                    // Unknown states change nothing, so the loop keeps polling.
                    r.state == "error" || r.state == "none" -> status = "idle"
                }
            }
        }
    }

    // Старт генерации по запросу (status=queued без аудио).
    LaunchedEffect(chapterId, voice.id, status) {
        // After the start button is clicked, status is "queued", audioUrl is "" and progress is 0,
        // so the request is sent once. A reply that sets nonzero progress or audio blocks a
        // resend.
        if (status != "queued" || audioUrl.isNotEmpty() || progress != 0) return@LaunchedEffect
        // Only a failed call resets to idle with a connection message; a negative reply uses the
        // server text or a fallback.
        runCatching { BookApi.ttsSubmit(chapterId, voice.id) }.onSuccess { r ->
            if (!r.ok) { status = "idle"; err = r.msg.ifBlank { "Не удалось запустить озвучку" } }
            else if (r.state == "done" && r.mp3.isNotEmpty()) { audioUrl = r.mp3; status = "done" }
            else { status = r.state.ifBlank { "queued" }; progress = r.progress }
        }.onFailure { status = "idle"; err = "Нет связи с сервером" }
    }

    // Card body with a header row holding the voice picker, a 12 dp gap, and a section chosen by
    // status.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
        .background(palette.fg.copy(alpha = 0.05f)).padding(16.dp)) {
        // Заголовок + выбор голоса
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Озвучка главы", color = palette.fg, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f))
            Box {
                Text(
                    voice.name + " ▾",
                    color = brand, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { showVoices = !showVoices }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                )
                if (showVoices) {
                    Column(
                        Modifier.background(palette.fg.copy(alpha = 0.08f), RoundedCornerShape(10.dp))
                            .padding(4.dp),
                    ) {
                        // Picking a voice during queued or processing keeps the status and URL,
                        // and the changed voice.id restarts both effects for the new voice. In
                        // other states it clears the audio and returns to idle, so the new voice
                        // must be generated again.
                        TTS_VOICES.forEach { v ->
                            Text("${v.name} (${if (v.female) "ж" else "м"})",
                                color = if (v.id == voice.id) brand else palette.fg, fontSize = 13.sp,
                                modifier = Modifier.clickable { voice = v; showVoices = false; audioUrl = if (status == "queued" || status == "processing") audioUrl else ""; if (status != "queued" && status != "processing") status = "idle" }
                                    .padding(horizontal = 12.dp, vertical = 7.dp))
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(12.dp))

        // A "done" status with an empty URL draws nothing below the header.
        when (status) {
            "done" -> if (audioUrl.isNotEmpty()) {
                TtsPlayer(audioUrl, voice, subtitle, palette)
            }
            "queued", "processing" -> Column {
                // The value is clamped to 1..100 before scaling, so 0 shows a 1% sliver and 150
                // shows a full bar.
                LinearProgressIndicator(
                    progress = { progress.coerceIn(1, 100) / 100f },
                    modifier = Modifier.fillMaxWidth().height(7.dp).clip(RoundedCornerShape(6.dp)),
                    color = brand, trackColor = palette.fg.copy(alpha = 0.12f),
                )
                Text(if (status == "queued") "В очереди…" else "Генерация озвучки… $progress%",
                    color = muted, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
            }
            else -> Row(verticalAlignment = Alignment.CenterVertically) {
                // The click resets the error, audio and progress before setting "queued", which
                // meets exactly the submit effect's guard.
                Text("🎧 Озвучить главу", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(brand)
                        .clickable { err = ""; status = "queued"; progress = 0; audioUrl = "" }
                        .padding(horizontal = 18.dp, vertical = 11.dp))
                // The error only appears in this idle branch, next to the button.
                if (err.isNotEmpty()) Text(err, color = muted, fontSize = 12.sp, modifier = Modifier.padding(start = 12.dp))
            }
        }
    }
}

/**
 * Plays one narration URL with a rotating disc, a position bar and a play/pause button that stays
 * disabled until the player is prepared.
 */
@Composable
private fun TtsPlayer(url: String, voice: TtsVoice, subtitle: String, palette: Palette) {
    // One player per url: the effect of the previous url releases its own player when it ends.
    val player = remember(url) { MediaPlayer() }
    // playing, prepared, pos and dur are not keyed on url; the effect below resets only playing
    // and prepared when the URL changes.
    var playing by remember { mutableStateOf(false) }
    var prepared by remember { mutableStateOf(false) }
    var pos by remember { mutableStateOf(0) }
    var dur by remember { mutableStateOf(0) }

    // Runs on each new URL: it resets the fresh player, sets its source and starts async
    // preparation. If any step throws, prepared stays false and the spinner stays up.
    DisposableEffect(url) {
        prepared = false; playing = false
        runCatching {
            player.reset()
            // относительный путь дополняется адресом сервера
            player.setDataSource(if (url.startsWith("http")) url else Net.base + url)
            // Duration is read only once preparation completes, since before that it is not
            // available.
            player.setOnPreparedListener { prepared = true; dur = player.duration }
            // Setting playing to false here also ends the position loop, because that loop is
            // keyed on playing.
            player.setOnCompletionListener { playing = false; pos = 0 }
            player.prepareAsync()
        }
        onDispose { player.release() }
    }

    // прогресс воспроизведения
    LaunchedEffect(playing) {
        // Samples the position every 500 ms while playing; a pause cancels and relaunches the
        // effect, and the loop then exits immediately.
        while (playing && prepared) {
            // currentPosition can throw in some player states, and the bar then falls back to 0.
            pos = runCatching { player.currentPosition }.getOrDefault(0)
            delay(500)
        }
    }

    // вращение диска
    val spin = rememberInfiniteTransition(label = "spin")
    // One full turn every 7000 ms at constant speed, repeating forever.
    val angle by spin.animateFloat(0f, 360f, infiniteRepeatable(tween(7000, easing = LinearEasing)), label = "a")

    Row(verticalAlignment = Alignment.CenterVertically) {
        // диск
        Box(Modifier.size(56.dp), contentAlignment = Alignment.Center) {
            // The angle is applied only while playing, so pausing snaps the disc back to 0°.
            Box(Modifier.size(56.dp).rotate(if (playing) angle else 0f).clip(CircleShape)
                .background(Brush.sweepGradient(listOf(brand, accent, brand)))
                .border(4.dp, palette.bg, CircleShape))
            // A small background-coloured dot drawn over the centre.
            Box(Modifier.size(14.dp).clip(CircleShape).background(palette.bg))
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            // With dur 0 before preparation the bar stays empty instead of dividing by zero.
            LinearProgressIndicator(
                progress = { if (dur > 0) pos.toFloat() / dur else 0f },
                modifier = Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(4.dp)),
                color = brand, trackColor = palette.fg.copy(alpha = 0.12f),
            )
            Text("${fmt(pos)} / ${fmt(dur)}  ·  ${voice.name}", color = muted, fontSize = 11.5.sp,
                modifier = Modifier.padding(top = 5.dp))
        }
        Spacer(Modifier.width(10.dp))
        Box(
            modifier = Modifier.size(46.dp).clip(CircleShape).background(brand)
                .clickable(enabled = prepared) {
                    // Play and pause go straight to the MediaPlayer; the click is only enabled
                    // once prepared.
                    if (playing) { player.pause(); playing = false } else { player.start(); playing = true }
                },
            contentAlignment = Alignment.Center,
        ) {
            // The spinner stands in for the icon until preparation finishes.
            if (!prepared) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
            else Icon(if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, contentDescription = "play/pause",
                tint = Color.White, modifier = Modifier.size(26.dp))
        }
    }
}

/**
 * Formats milliseconds as minutes:seconds, with the seconds zero-padded and the minutes not split
 * into hours: 125000 gives "2:05", and 3725000 gives "62:05".
 */
private fun fmt(ms: Int): String { val s = ms / 1000; return "%d:%02d".format(s / 60, s % 60) }
