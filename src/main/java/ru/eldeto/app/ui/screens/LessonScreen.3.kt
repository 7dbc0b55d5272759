package ru.eldeto.app.ui.screens

import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import ru.eldeto.app.core.Session
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted

// Audio player bar for a lesson: play/pause button, title, seek slider and elapsed/total time.
@Composable
private fun LessonAudioBar(url: String) {
    val ctx = LocalContext.current
    val token by Session.token.collectAsState()
    val mp = remember { MediaPlayer() }
    var prepared by remember { mutableStateOf(false) }
    var playing by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    var dur by remember { mutableIntStateOf(0) }
    var pos by remember { mutableIntStateOf(0) }

    DisposableEffect(Unit) {
        onDispose { mp.release() }
    }

    // Reload the source whenever the URL or the session token changes.
    LaunchedEffect(url, token) {
        // Clear the previous source's state first so the spinner shows again and the old duration
        // and position are not displayed while the new source prepares.
        playing = false
        prepared = false
        failed = false
        pos = 0
        dur = 0
        runCatching {
            // MediaPlayer accepts setDataSource only in the Idle state, so reset is needed before
            // every reload, including the first one.
            mp.reset()
            // The session token is sent so that protected audio can be streamed.
            val headers = if (!token.isNullOrEmpty()) {
                mapOf("Authorization" to "Bearer $token")
            } else {
                emptyMap()
            }
            mp.setDataSource(ctx, Uri.parse(url), headers)
            mp.setOnPreparedListener {
                dur = mp.duration
                prepared = true
            }
            mp.setOnCompletionListener {
                playing = false
                pos = 0
            }
            mp.setOnErrorListener { _, _, _ ->
                playing = false
                failed = true
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            // Preparation runs asynchronously. The duration and the prepared flag are set only in
            // the prepared listener.
            mp.prepareAsync()
        }.onFailure { failed = true }
    }

    // Poll the playback position while playing.
    LaunchedEffect(playing) {
        // Changing the playing flag cancels and restarts this effect, so polling stops as soon as
        // playback is paused, completes or fails.
        while (playing) {
            // currentPosition can throw in some player states. The position then falls back to 0.
            pos = runCatching { mp.currentPosition }.getOrDefault(0)
            delay(500L)
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(brand.copy(alpha = 0.1f))
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(brand)
                .clickable(enabled = prepared) {
                    if (playing) {
                        mp.pause()
                        playing = false
                    } else {
                        mp.start()
                        playing = true
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            // The spinner shows only while loading. After a failure the icon returns, but the
            // button stays disabled.
            if (!prepared && !failed) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
            } else {
                Icon(
                    imageVector = if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (playing) "Пауза" else "Слушать занятие",
                    modifier = Modifier.size(24.dp),
                    tint = Color.White
                )
            }
        }
        Spacer(Modifier.size(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text = if (failed) "Озвучка не открылась" else "Слушать занятие",
                color = if (failed) brand else MaterialTheme.colorScheme.onSurface,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            Slider(
                value = if (dur > 0) pos.toFloat() / dur else 0f,
                onValueChange = { v ->
                    val target = (v * dur).toInt()
                    pos = target
                    mp.seekTo(target)
                },
                modifier = Modifier.fillMaxWidth().height(22.dp),
                enabled = prepared,
                colors = SliderDefaults.colors(thumbColor = brand, activeTrackColor = brand)
            )
        }
        Spacer(Modifier.size(8.dp))
        Text(
            text = fmtLessonTime(pos) + " / " + fmtLessonTime(dur),
            color = muted,
            fontSize = 11.sp
        )
    }
}
