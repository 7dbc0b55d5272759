package ru.eldeto.app.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.CountDownTimer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Фоновый аудио-движок (singleton). Владеет текущим плейлистом и плеером,
 * экраны только рисуют UI поверх этого состояния и шлют команды.
 *
 * Sleep-таймер — CountDownTimer на [_sleepLeft] (пауза по истечении, обратный отсчёт в минутах).
 * Скорость — PlaybackParams(setSpeed), сохраняется в prefs.
 *
 * Режимы:
 *  - BOOK:  плейлист по главам, авто-переход к следующей, позиция сохраняется per-track.
 *  - RADIO: те же правила авто-продолжения, без метаданных книги.
 *
 * Фокус аудио + пауза при ACTION_AUDIO_BECOMING_NOISY (гарнитура/Bluetooth отключены).
 */
object AudioController {

    /** Режим источника воспроизведения: книга по главам или радио. */
    enum class Source { BOOK, RADIO }

    /** Трек плейлиста. Может нести доп.поля (bookId/bookTitle/bookSlug/author/cover/kind). */
    data class Track(
        val id: Int,
        val order: Int,
        val title: String,
        val url: String,
        val bookId: Int = 0,
        val bookTitle: String = "",
        val bookSlug: String = "",
        val author: String = "",
        val cover: String = "",
        val kind: String = "tts",
        val dur: Int = 0,
    )

    /** Метаданные текущей книги. */
    data class BookMeta(val id: Int, val title: String, val cover: String)

    private var appCtx: Context? = null
    private var prefs: SharedPreferences? = null
    private var audioManager: AudioManager? = null

    private val _source = MutableStateFlow(Source.BOOK)
    val sourceFlow: StateFlow<Source> = _source
    var source: Source
        get() = _source.value
        private set(v) { _source.value = v }

    @Volatile var book: BookMeta? = null
        private set
    private var tracks: List<Track> = emptyList()

    val current: Track? get() = tracks.getOrNull(_index.value)
    fun playlist(): List<Track> = tracks
    fun hasTracks(): Boolean = tracks.isNotEmpty()

    private var mp: MediaPlayer? = null

    private val _index = MutableStateFlow(-1)
    val index: StateFlow<Int> = _index
    private val _playing = MutableStateFlow(false)
    val playing: StateFlow<Boolean> = _playing
    private val _dur = MutableStateFlow(0)
    val dur: StateFlow<Int> = _dur

    // Позиция в текущем треке (мс) напрямую из MediaPlayer; 0, если плеер не готов.
    fun currentMs(): Int = runCatching { if (mp != null && _dur.value > 0) mp!!.currentPosition else 0 }.getOrDefault(0)

    // Скорость воспроизведения (0.5–3.0), сохраняется в prefs.
    private val _speed = MutableStateFlow(1.0f)
    val speed: StateFlow<Float> = _speed

    // Sleep-таймер — минут до паузы, 0 выключен.
    private var sleepTimer: CountDownTimer? = null
    private val _sleepLeft = MutableStateFlow(0)
    val sleepLeft: StateFlow<Int> = _sleepLeft

    // Фокус аудио и пауза при отключении гарнитуры/Bluetooth.
    private var focusRequest: AudioFocusRequest? = null
    private var hasFocus = false
    private var noisyReceiver: BroadcastReceiver? = null
    private var noisyRegistered = false
    private var pausedByFocus = false

    // Вызывается при любом изменении состояния (трек/пауза/плейлист).
    var onChange: (() -> Unit)? = null
    private fun notifyChange() { onChange?.invoke() }

    /** True, если плейлист задан через [setFullBookPlaylist]. */
    @Volatile var fullBook = false
        private set

    /** Задаёт плейлист книги по главам (без запуска воспроизведения). */
    fun setPlaylist(b: BookMeta, list: List<Track>) { book = b; tracks = list; source = Source.BOOK; fullBook = false }

    /** Режим «слушать книгу целиком». */
    fun setFullBookPlaylist(b: BookMeta, list: List<Track>) { book = b; tracks = list; source = Source.BOOK; fullBook = true }

    /** Радио-режим: метаданных книги нет. */
    fun setRadioPlaylist(list: List<Track>) { book = null; tracks = list; source = Source.RADIO; fullBook = false }

    /** Дополняет плейлист треками без перезаливки. */
    fun appendTracks(list: List<Track>) {
        if (list.isEmpty()) return
        tracks = tracks + list
        notifyChange()
    }

    /**
     * Выкидывает из плейлиста все треки книги [bookId], кроме текущего.
     * Индекс текущего трека сдвигается, чтобы играющий трек остался тем же.
     */
    fun dropBook(bookId: Int) {
        if (tracks.isEmpty() || bookId <= 0) return
        val oldIdx = _index.value
        var newIdx = oldIdx
        val out = ArrayList<Track>(tracks.size)
        tracks.forEachIndexed { i, t ->
            if (i != oldIdx && t.bookId == bookId) {
                if (i < oldIdx) newIdx--
            } else out.add(t)
        }
        tracks = out
        // With no current track (index -1) the index stays -1, so toggle starts from the first
        // playable track. For example, with [A, B, A, C] at index 2 and book A dropped, index 0
        // goes, giving [B, A, C] and index 1.
        _index.value = if (oldIdx < 0) oldIdx else newIdx.coerceAtLeast(0)
        notifyChange()
    }

    fun init(ctx: Context) {
        // Until init runs, prefs is null, so speed and positions are neither read nor stored.
        appCtx = ctx.applicationContext
        audioManager = appCtx?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        prefs = appCtx?.getSharedPreferences("la_audio", Context.MODE_PRIVATE)
        _speed.value = prefs?.getFloat("speed", 1.0f) ?: 1.0f
    }

    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        when (change) {
            // A permanent loss does a full pause, which abandons focus, and pausedByFocus is
            // cleared so a later GAIN will not resume.
            AudioManager.AUDIOFOCUS_LOSS -> { hasFocus = false; pausedByFocus = false; pause() }
            // Focus is kept so the system sends GAIN later. The flag is set only if audio was
            // playing, so GAIN resumes only what focus stopped.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> if (_playing.value) { pausedByFocus = true; pauseInternal() }
            // setWillPauseWhenDucked(false) leaves ducking to the app, so the volume is lowered
            // here and restored on GAIN.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> runCatching { mp?.setVolume(0.25f, 0.25f) }
            AudioManager.AUDIOFOCUS_GAIN -> {
                runCatching { mp?.setVolume(1f, 1f) }
                if (pausedByFocus) { pausedByFocus = false; play() }
            }
        }
    }

    private fun requestFocus(): Boolean {
        // Before init there is no AudioManager, so playback proceeds without asking for focus.
        val am = audioManager ?: return true
        if (hasFocus) return true
        val attrs = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
        val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(attrs).setOnAudioFocusChangeListener(focusListener).setWillPauseWhenDucked(false).build()
        focusRequest = req
        hasFocus = am.requestAudioFocus(req) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        return hasFocus
    }

    private fun abandonFocus() {
        val am = audioManager ?: return
        focusRequest?.let { am.abandonAudioFocusRequest(it) }
        hasFocus = false
    }

    private fun registerNoisy() {
        val ctx = appCtx ?: return
        if (noisyRegistered) return
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent?) {
                // Clearing the flag keeps a later focus GAIN from restarting audio after the
                // headset is unplugged.
                if (i?.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) { pausedByFocus = false; pause() }
            }
        }
        runCatching {
            ctx.registerReceiver(r, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            // The flag is set only if registration succeeded, so a failed attempt is retried on
            // the next play.
            noisyReceiver = r; noisyRegistered = true
        }
    }

    private fun unregisterNoisy() {
        val ctx = appCtx ?: return
        val r = noisyReceiver ?: return
        runCatching { ctx.unregisterReceiver(r) }
        noisyReceiver = null; noisyRegistered = false
    }

    // Per-track позиция хранится под ключом pos_<bookId>_<trackId>;
    // трек, прослушанный почти до конца, позицию чистит.
    private fun posKey(t: Track) = "pos_${t.bookId}_${t.id}"

    /**
     * Сохраняет позицию текущего трека, а для книги — id и индекс последней главы.
     */
    fun savePosition() {
        val t = current ?: return
        val p = prefs ?: return
        val pos = currentMs()
        val d = _dur.value
        // A track still preparing has no duration and no position yet, so its saved one stays.
        if (d <= 0) return
        // Positions under 5 s, or within the last 20 s of a known duration, clear the key so the
        // track restarts from zero. With a 600_000 ms track, anything past 580_000 is cleared.
        if (pos < 5_000 || pos > d - 20_000) p.edit().remove(posKey(t)).apply()
        else {
            p.edit().putInt(posKey(t), pos).apply()
            // Only book tracks with a stored position update the last chapter id and index for
            // lastIndexFor.
            if (t.bookId > 0) p.edit().putInt("last_ch_${t.bookId}", t.id).putInt("last_idx_${t.bookId}", _index.value).apply()
        }
    }

    private fun savedPosition(t: Track): Int { val p = prefs ?: return 0; return p.getInt(posKey(t), 0) }

    // Индекс последней сохранённой главы книги или -1
    fun lastIndexFor(bookId: Int): Int { val p = prefs ?: return -1; return p.getInt("last_idx_$bookId", -1) }

    // ── Скорость воспроизведения ──
    fun setSpeed(v: Float) {
        // For example, 4.0 is stored as 3.0 and 0.1 as 0.5.
        val s = v.coerceIn(0.5f, 3.0f)
        _speed.value = s
        prefs?.edit()?.putFloat("speed", s)?.apply()
        applySpeed()   // применяется сразу, без рестарта трека
    }

    private fun applySpeed() {
        val p = mp ?: return
        runCatching {
            // Taken before the change because setting params can start a paused player.
            val playing = p.isPlaying
            p.playbackParams = p.playbackParams.setSpeed(_speed.value)
            // setPlaybackParams на паузе может запустить плеер — возвращаем паузу.
            if (!playing && p.isPlaying) p.pause()
        }
    }

    // ── Sleep-таймер ──
    // Ставит паузу через [minutes] минут. 0 снимает. [sleepLeft] — обратный отсчёт с шагом 1 мин.
    fun setSleepTimer(minutes: Int) {
        sleepTimer?.cancel(); sleepTimer = null
        if (minutes <= 0) { _sleepLeft.value = 0; return }
        _sleepLeft.value = minutes
        sleepTimer = object : CountDownTimer(minutes * 60_000L, 60_000L) {
            // Rounds up once more than a second of the next minute is left: 61_000 ms shows 2 and
            // 1_000 ms shows 1, so the value drops to 0 only in onFinish.
            override fun onTick(ms: Long) { _sleepLeft.value = ((ms + 59_000) / 60_000).toInt() }
            override fun onFinish() { _sleepLeft.value = 0; pausedByFocus = false; pause() }
        }.start()
    }

    private fun ensure(): MediaPlayer {
        mp?.let { return it }
        val p = MediaPlayer()
        p.setAudioAttributes(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
        )
        p.setOnCompletionListener {
            _playing.value = false
            val n = nextIdx(_index.value)
            // Tracks with a blank url are skipped when advancing.
            if (n >= 0) playIndex(n) else { abandonFocus(); notifyChange() }   // конец плейлиста: отпускаем фокус
        }
        // Returning true marks the error handled, so MediaPlayer does not also call the completion
        // listener and auto-advance does not run.
        p.setOnErrorListener { _, _, _ -> _playing.value = false; notifyChange(); true }
        mp = p
        return p
    }

    private fun playable(t: Track) = t.url.isNotBlank()
    fun firstIdx(): Int = tracks.indexOfFirst { playable(it) }
    fun nextIdx(from: Int): Int { for (i in from + 1 until tracks.size) if (playable(tracks[i])) return i; return -1 }
    fun prevIdx(from: Int): Int { for (i in from - 1 downTo 0) if (playable(tracks[i])) return i; return -1 }

    fun playIndex(i: Int) {
        val t = tracks.getOrNull(i) ?: return
        if (!playable(t)) return
        // Must run before _index changes, because savePosition reads the track through current and
        // still sees the previous track's _dur.
        savePosition()   // сохранить позицию предыдущего трека
        _index.value = i
        _dur.value = 0   // the new track has no duration until it is prepared
        // The index has already moved, so on refusal current points at the new track even though
        // nothing plays.
        if (!requestFocus()) return   // фокус не получен
        registerNoisy()
        val p = ensure()
        val resumeAt = savedPosition(t)
        runCatching {
            p.reset()
            // источник через AudioCache
            val ctx = appCtx
            p.setDataSource(if (ctx != null) AudioCache.sourceFor(ctx, t.url) else t.url)
            // заранее подгружаем до 3 следующих треков
            if (ctx != null) {
                // The next three tracks with a non-blank url, counted from after i, not just
                // i+1..i+3.
                val upcoming = ((i + 1) until tracks.size).asSequence()
                    .map { tracks[it].url }.filter { it.isNotBlank() }.take(3).toList()
                AudioCache.prefetchBatch(ctx, upcoming)
            }
            p.setOnPreparedListener { mp ->
                // возобновляем с сохранённой позиции
                if (resumeAt in 1 until mp.duration) runCatching { mp.seekTo(resumeAt) }
                mp.start()
                // Speed is applied after start because a fresh prepare does not carry the previous
                // PlaybackParams.
                applySpeed()   // применить текущую скорость
                _dur.value = mp.duration; _playing.value = true; notifyChange()
            }
            p.prepareAsync()
        }.onFailure { _playing.value = false; notifyChange() }
        notifyChange()
    }

    fun toggle() {
        val p = mp
        // With no current track, toggle starts from the first playable one.
        if (_index.value < 0) { val f = firstIdx(); if (f >= 0) playIndex(f); return }
        // After release mp is null, so the current index is prepared again from its saved
        // position.
        if (p == null) { playIndex(_index.value.coerceAtLeast(0)); return }
        if (p.isPlaying) { pausedByFocus = false; pauseInternal() }
        else { if (!requestFocus()) return; registerNoisy(); runCatching { p.start(); applySpeed(); _playing.value = true } }
        notifyChange()
    }

    fun play() {
        if (_playing.value) return   // уже идёт
        if (!requestFocus()) return   // фокус не получен
        registerNoisy()
        val p = mp
        if (p != null && _index.value >= 0) { runCatching { p.start(); applySpeed(); _playing.value = true }; notifyChange(); return }
        // без текущего трека начинаем с первого играбельного
        val target = if (_index.value >= 0) _index.value else firstIdx()
        if (target >= 0) playIndex(target)
    }

    private fun pauseInternal() { val p = mp ?: return; if (p.isPlaying) { savePosition(); p.pause(); _playing.value = false } }

    fun pause() { pauseInternal(); abandonFocus(); unregisterNoisy(); notifyChange() }

    fun next() { val n = nextIdx(_index.value); if (n >= 0) playIndex(n) }
    fun prev() { val n = prevIdx(_index.value); if (n >= 0) playIndex(n) }
    fun seekTo(ms: Int) { runCatching { mp?.seekTo(ms) } }
    /**
     * The target is clamped to 0.._dur. Before prepare _dur is 0, so any skip lands on 0. For
     * example, -15 s at 10_000 ms gives 0.
     */
    fun skip(sec: Int) { val p = mp ?: return; runCatching { p.seekTo((p.currentPosition + sec * 1000).coerceIn(0, _dur.value)) } }

    /**
     * Останавливает воспроизведение и сбрасывает состояние до «нет текущего трека».
     */
    fun stop() {
        savePosition()   // сохранить позицию текущего трека
        sleepTimer?.cancel(); sleepTimer = null; _sleepLeft.value = 0   // снимаем sleep-таймер
        runCatching { mp?.stop() }
        // stop keeps the MediaPlayer instance for reuse by ensure, while release drops it and a
        // new one is built.
        runCatching { mp?.reset() }
        abandonFocus(); unregisterNoisy()
        _playing.value = false; _index.value = -1; _dur.value = 0; notifyChange()
    }

    /** Освобождает плеер. */
    fun release() {
        savePosition()   // сохранить позицию текущего трека
        runCatching { mp?.release() }
        mp = null; abandonFocus(); unregisterNoisy()
        _playing.value = false
    }
}
