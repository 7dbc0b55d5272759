/*
 * Runs a foreground service that mirrors the playback state held in AudioController into a
 * MediaSessionCompat and a media-style notification, and routes user controls back to
 * AudioController. Controls arrive three ways: session callbacks fed by media-button intents,
 * notification actions delivered to onStartCommand as ACT_* intents, and AudioController.onChange,
 * which triggers refresh. onCreate must run first because it builds the channel and the session
 * that updateSession and buildNotification read. Cover art is downloaded off the main thread once
 * per URL and kept in art for every later rebuild, and onDestroy clears the change hook and
 * cancels pending downloads.
 */
package ru.eldeto.app.audio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media.session.MediaButtonReceiver

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.eldeto.app.MainActivity
import ru.eldeto.app.R

import java.net.URL

class AudioService : Service() {

    companion object {
        const val CHANNEL = "eldeto_audio"
        /**
         * Every startForeground and notify call uses this one id, so each update replaces the same
         * notification instead of adding another.
         */
        const val NOTIF_ID = 42
        const val ACT_TOGGLE = "ru.eldeto.app.audio.TOGGLE"
        const val ACT_NEXT = "ru.eldeto.app.audio.NEXT"
        const val ACT_PREV = "ru.eldeto.app.audio.PREV"
        const val ACT_STOP = "ru.eldeto.app.audio.STOP"

        /**
         * Because the service is started with startForegroundService, onStartCommand calls
         * startForeground on every path except ACT_STOP, which stops the service instead.
         */
        fun start(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, AudioService::class.java))
        }
    }

    private lateinit var session: MediaSessionCompat
    private var art: Bitmap? = null
    /**
     * Set before the download starts, not after it succeeds, so repeated start commands for the
     * same cover never launch parallel downloads; a failed load is not retried for that URL.
     */
    private var artUrl = ""
    /**
     * Main dispatcher, so loaded art is applied on the main thread. Cancelled in onDestroy, so a
     * cover that arrives later touches neither the released session nor the notification.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()
        session = MediaSessionCompat(this, "EldeToAudio").apply {
            setCallback(object : MediaSessionCompat.Callback() {
                override fun onPlay() {
                    AudioController.play()
                    refresh()
                }
                override fun onPause() {
                    AudioController.pause()
                    refresh()
                }
                // Unlike play, pause and seek, these callbacks do not call refresh, so session and
                // notification only change here through onChange.
                override fun onSkipToNext() {
                    AudioController.next()
                }
                override fun onSkipToPrevious() {
                    AudioController.prev()
                }
                override fun onSeekTo(pos: Long) {
                    AudioController.seekTo(pos.toInt())
                    refresh()
                }
                override fun onStop() {
                    AudioController.stop()
                    stopSelfSafe()
                }
            })
            isActive = true
        }
        // onChange holds one listener, so the most recently created service receives updates;
        // onDestroy sets it back to null.
        AudioController.onChange = { refresh() }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Media-button intents are passed to the session callback above; any other intent falls
        // through to the action switch below.
        MediaButtonReceiver.handleIntent(session, intent)
        when (intent?.action) {
            ACT_TOGGLE -> AudioController.toggle()
            ACT_NEXT -> AudioController.next()
            ACT_PREV -> AudioController.prev()
            ACT_STOP -> {
                AudioController.stop()
                stopSelfSafe()
                return START_NOT_STICKY
            }
        }
        // Reposts the notification and keeps the service in the foreground on every non-stop
        // command.
        startForeground(NOTIF_ID, buildNotification())
        maybeLoadArt()
        return START_STICKY
    }

    private fun refresh() {
        updateSession()
        val nm = NotificationManagerCompat.from(this)
        nm.notify(NOTIF_ID, buildNotification())
        // While paused, the notification stays posted but is detached from the service, so the
        // user can swipe it away, which fires the ACT_STOP delete intent.
        if (!AudioController.playing.value) {
            stopForeground(STOP_FOREGROUND_DETACH)
        }
    }

    private fun stopSelfSafe() {
        // Removes the notification before stopping, so no stale controls remain after the service
        // ends.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun maybeLoadArt() {
        val url = AudioController.book?.cover.orEmpty()
        // A blank cover, or the URL already loaded or loading, returns at once; a book with a new
        // cover URL starts a new load, and the old art stays shown until the new bitmap decodes.
        if (url.isBlank() || url == artUrl) return
        artUrl = url
        scope.launch {
            val bmp = withContext(Dispatchers.IO) {
                // Network or decode errors become null, and decodeStream can also return null; in
                // both cases art and the notification stay as they were.
                runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
            }
            if (bmp != null) {
                art = bmp
                updateSession()
                NotificationManagerCompat.from(this@AudioService).notify(NOTIF_ID, buildNotification())
            }
        }
    }

    private fun updateSession() {
        val c = AudioController.current
        val b = AudioController.book
        // Title falls back from "Глава N" built from the current chapter's order, to the book
        // title, to a fixed default; buildNotification uses the same chain so both views match.
        val meta = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, c?.let { "Глава ${it.order}" } ?: b?.title ?: "Аудиокнига")
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, b?.title ?: "EldeTo")
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, AudioController.dur.value.toLong())
        art?.let { meta.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, it) }
        session.setMetadata(meta.build())
        // Only PLAYING or PAUSED is ever reported, with the position from currentMs and speed 1.
        val state = if (AudioController.playing.value) PlaybackStateCompat.STATE_PLAYING
        else PlaybackStateCompat.STATE_PAUSED
        session.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(
                    PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
                    PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or PlaybackStateCompat.ACTION_SEEK_TO or
                    PlaybackStateCompat.ACTION_STOP
                )
                .setState(state, AudioController.currentMs().toLong(), 1f)
                .build()
        )
    }

    private fun buildNotification(): Notification {
        val playing = AudioController.playing.value
        val c = AudioController.current
        val b = AudioController.book
        val contentIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), pendingIntentFlags()
        )
        // Each control gets its own request code, 1 to 4, so the four PendingIntents stay separate
        // entries.
        fun svcPI(action: String, code: Int): PendingIntent =
            PendingIntent.getService(
                this, code,
                Intent(this, AudioService::class.java).setAction(action),
                pendingIntentFlags()
            )
        val play = svcPI(ACT_TOGGLE, 1)
        val next = svcPI(ACT_NEXT, 2)
        val prev = svcPI(ACT_PREV, 3)
        // Also used as the delete intent, so dismissing the notification stops playback and the
        // service.
        val stop = svcPI(ACT_STOP, 4)

        // setShowActionsInCompactView(0, 1, 2) refers to the actions in the order added: back,
        // play/pause, forward.
        val builder = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(c?.let { "Глава ${it.order}" } ?: b?.title ?: "Аудиокнига")
            .setContentText(b?.title ?: "EldeTo")
            .setContentIntent(contentIntent)
            .setDeleteIntent(stop)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(R.drawable.ic_notif_prev, "Назад", prev)
            .addAction(if (playing) R.drawable.ic_notif_pause else R.drawable.ic_notif_play, if (playing) "Пауза" else "Играть", play)
            .addAction(R.drawable.ic_notif_next, "Вперёд", next)
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(session.sessionToken)
                    .setShowActionsInCompactView(0, 1, 2)
            )
        art?.let { builder.setLargeIcon(it) }
        return builder.build()
    }

    private fun createChannel() {
        // Low importance posts the notification without sound; recreating a channel with the same
        // id on each onCreate is harmless.
        val ch = NotificationChannel(CHANNEL, "Аудиокнига", NotificationManager.IMPORTANCE_LOW)
        ch.setShowBadge(false)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(ch)
    }

    override fun onDestroy() {
        AudioController.onChange = null
        scope.cancel()
        // Releasing is wrapped so an exception here cannot skip super.onDestroy.
        runCatching { session.release() }
        super.onDestroy()
    }

    /**
     * Immutable intents whose extras are replaced when a matching PendingIntent already exists.
     */
    private fun pendingIntentFlags(): Int =
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
}
