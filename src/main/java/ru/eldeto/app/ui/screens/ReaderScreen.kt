/*
 * Displays one chapter of a book and lets the reader move through the book. ReaderScreen loads a
 * chapter by index through BookApi, records reading progress and the bookmark state in Reading,
 * and then shows one of four things: a spinner, an error view, the paywall, or the chapter text.
 * The chapter HTML is drawn by a wrapped TextView. When the chapter has audio, an audio bar drives
 * a MediaPlayer that lives exactly as long as the bar stays in composition. Changing idx or
 * bumping reload restarts the loading effect, which is the only place resp is replaced. The
 * download button fetches the chapter again, converts it to plain text, writes it through saveText
 * and reports the outcome in a Toast.
 */
package ru.eldeto.app.ui.screens

import android.content.ContentValues
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.TextView
import android.widget.Toast

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.text.HtmlCompat

import java.io.File
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.eldeto.app.core.Bookmark
import ru.eldeto.app.core.LastRead
import ru.eldeto.app.core.Reading
import ru.eldeto.app.core.Session
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.ChapterResp
import ru.eldeto.app.data.Paywall
import ru.eldeto.app.ui.theme.accent
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.fg
import ru.eldeto.app.ui.theme.muted

/** Рендер HTML-фрагмента главы нативным TextView через HtmlCompat. */
@Composable
fun HtmlText(html: String, fontSize: Int = 16, color: Color = fg) {
    // TextView needs an int colour, so the Compose colour is converted once per recomposition.
    // Both factory and update use it: factory runs once for the view, and update reapplies the
    // text, colour and size whenever html, fontSize or color change.
    val argb = color.toArgb()
    AndroidView(
        factory = { ctx ->
            TextView(ctx).apply {
                setLineSpacing(0f, 1.55f)
                setTextColor(argb)
                textSize = fontSize.toFloat()
            }
        },
        modifier = Modifier.fillMaxWidth(),
        update = { tv ->
            tv.text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT)
            tv.setTextColor(argb)
            tv.textSize = fontSize.toFloat()
        }
    )
}

/**
 * Theme is the index cycled by the top bar. Values 1 and 2 get their own background, text and
 * secondary colours, and any other value falls back to white with the app's fg and muted colours.
 */
private fun palette(theme: Int) = when (theme) {
    1 -> Palette(Color(0xFFF4ECD8), Color(0xFF4A3F2F), Color(0xFF8A7B63))
    2 -> Palette(Color(0xFF15131A), Color(0xFFD8D2DD), Color(0xFF8D86A0))
    else -> Palette(Color.White, fg, muted)
}

/**
 * Integer division drops partial seconds. For example, 125999 ms gives s = 125, which is shown as
 * "2:05". Minutes are not capped, so 3725000 ms shows as "62:05".
 */
private fun fmtTime(ms: Int): String {
    val s = ms / 1000
    return "%d:%02d".format(s / 60, s % 60)
}

@Composable
fun ReaderScreen(
    bookId: Int,
    startIdx: Int,
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onBuy: (Int) -> Unit
) {
    // The current chapter index starts at startIdx. Only the prev/next buttons change it, and each
    // change triggers a fresh load below.
    var idx by remember { mutableIntStateOf(startIdx) }
    var resp by remember { mutableStateOf<ChapterResp?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Counter bumped by the error view's retry. Its value is irrelevant; only the change restarts
    // the load effect.
    var reload by remember { mutableStateOf(0) }

    // Настройки экрана — переживают поворот экрана
    // (rememberSaveable пишет в Bundle, а не только в память).
    var fontSp by rememberSaveable { mutableStateOf(18) }
    var theme by rememberSaveable { mutableStateOf(0) }
    val pal = palette(theme)

    val scroll = rememberScrollState()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on idx, so switching chapters reads the bookmark flag again instead of keeping the
    // previous chapter's value.
    var isBm by remember(idx) { mutableStateOf(Reading.isBookmarked(ctx, bookId, idx)) }

    // Restarting on idx or reload cancels any request still running for the old key, so a late
    // response for a previous chapter cannot overwrite resp.
    LaunchedEffect(idx, reload) {
        loading = true; error = null
        runCatching { BookApi.chapter(bookId, idx) }
            .onSuccess {
                // The scroll resets to the top so a newly opened chapter does not start at the
                // previous chapter's offset.
                resp = it; loading = false; scroll.scrollTo(0)
                // Progress is saved only when the response carries a chapter. A locked response
                // has no chapter and leaves the last-read record unchanged.
                it.chapter?.let { ch -> Reading.saveProgress(ctx, LastRead(bookId, idx, ch.book.title, ch.title)) }
                isBm = Reading.isBookmarked(ctx, bookId, idx)
            }
            .onFailure { error = it.message ?: "Ошибка сети"; loading = false }
    }

    Column(Modifier.fillMaxSize().background(pal.bg)) {
        // Верхняя панель чтения
        Row(Modifier.fillMaxWidth().background(pal.bg)
            .padding(horizontal = 4.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "Назад") }
            Text(resp?.chapter?.book?.title ?: "Чтение", Modifier.weight(1f),
                color = pal.fg, fontWeight = FontWeight.Bold, maxLines = 1)
            // The bounds keep the text size between 13 and 30 sp inclusive. The heading tracks it
            // at fontSp + 4.
            IconButton(onClick = { if (fontSp > 13) fontSp-- }) { Text("A−", color = pal.fg, fontWeight = FontWeight.Bold) }
            IconButton(onClick = { if (fontSp < 30) fontSp++ }) { Text("A+", color = pal.fg, fontWeight = FontWeight.Bold, fontSize = 17.sp) }
            // Cycles the theme 0 → 1 → 2 → 0. The value is saveable, so it survives rotation.
            IconButton(onClick = { theme = (theme + 1) % 3 }) { Icon(Icons.Filled.DarkMode, "Тема", tint = pal.fg) }
            // toggleBookmark's return value becomes the new icon state. The title fields fall back
            // to empty strings if the chapter has not loaded.
            IconButton(onClick = {
                val c = resp?.chapter
                isBm = Reading.toggleBookmark(ctx, Bookmark(bookId, idx, c?.book?.title ?: "", c?.title ?: ""))
                Toast.makeText(ctx, if (isBm) "Закладка добавлена" else "Закладка убрана", Toast.LENGTH_SHORT).show()
            }) { Icon(if (isBm) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder, "Закладка", tint = brand) }
            // Runs in the composition's scope, so the export is cancelled if the screen leaves
            // composition before it finishes.
            IconButton(onClick = { scope.launch { exportChapter(ctx, bookId, idx) } }) { Icon(Icons.Filled.Download, "Скачать") }
        }

        when {
            // Order matters here: loading and error are checked before resp. While a new chapter
            // loads, the previous resp is still set but hidden.
            loading -> CenterLoading()
            error != null -> ErrorView(error!!) { reload++ }
            // A locked response goes to the paywall even if it also carries chapter data.
            resp?.locked == true -> Paywall(resp!!, onLogin, onBuy)
            resp?.chapter != null -> {
                val ch = resp!!.chapter!!
                Column(Modifier.fillMaxSize()) {
                    // Аудио-плеер (только когда к главе приложен звук)
                    ch.audio_url?.takeIf { it.isNotEmpty() }?.let { AudioBar(it, idx, pal) }

                    Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(18.dp)) {
                        Text(ch.title, color = pal.fg, fontSize = (fontSp + 4).sp,
                            fontWeight = FontWeight.ExtraBold)
                        Spacer(Modifier.height(14.dp))
                        HtmlText(ch.content_html, fontSize = fontSp, color = pal.fg)
                        Spacer(Modifier.height(24.dp))
                        Row(Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween) {
                            // A null index means there is no neighbouring chapter; the matching
                            // button is disabled and its click does nothing.
                            val prev = resp!!.nav.prev_idx
                            val next = resp!!.nav.next_idx
                            OutlinedButton(onClick = { prev?.let { idx = it } },
                                enabled = prev != null) { Text("◀ Назад") }
                            OutlinedButton(onClick = { next?.let { idx = it } },
                                enabled = next != null) { Text("Вперёд ▶") }
                        }
                        Spacer(Modifier.height(28.dp))
                    }
                }
            }
        }
    }
}

/** Мини-плеер аудио главы на ANDROID MediaPlayer (без отдельной библиотеки). */
@Composable
private fun AudioBar(url: String, key: Int, pal: Palette) {
    // A single player is kept for the bar's whole time in composition. Opening another chapter
    // shows the spinner first, so the bar leaves composition and its player is released.
    val mp = remember { MediaPlayer() }
    var prepared by remember { mutableStateOf(false) }
    var playing by remember { mutableStateOf(false) }
    var dur by remember { mutableIntStateOf(0) }
    var pos by remember { mutableIntStateOf(0) }
    // Releasing on dispose frees the native player when the bar leaves composition.
    DisposableEffect(Unit) { onDispose { mp.release() } }
    // On a new URL, all UI state is cleared first. reset() returns the player to the idle state so
    // setDataSource can be called again. Errors inside the block, such as a bad URL, are
    // swallowed, so prepared stays false and play stays inert.
    LaunchedEffect(url) {
        prepared = false; playing = false; pos = 0; dur = 0
        runCatching {
            mp.reset(); mp.setDataSource(url)
            // Duration is read only once preparation finishes, because it is not known before
            // that.
            mp.setOnPreparedListener { dur = mp.duration; prepared = true }
            // At the end of the track, play stops and the position returns to 0. This also ends
            // the polling loop below.
            mp.setOnCompletionListener { playing = false; pos = 0 }
            mp.prepareAsync()
        }
    }
    // Polls the position every 500 ms while playing. Changing playing cancels and restarts this
    // effect, so pausing stops the loop.
    LaunchedEffect(playing) {
        while (playing) { pos = runCatching { mp.currentPosition }.getOrDefault(0); delay(500) }
    }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp)
            .background(brand.copy(alpha = 0.1f), RoundedCornerShape(14.dp)).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Taps are ignored until the player is prepared, because start() is only valid on a
        // prepared player.
        IconButton(onClick = {
            if (!prepared) return@IconButton
            if (playing) { mp.pause(); playing = false } else { mp.start(); playing = true }
        }) { Icon(if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, "Аудио", tint = brand, modifier = Modifier.size(28.dp)) }
        // The slider works in the 0..1 range. For example, pos 30000 with dur 120000 shows 0.25,
        // and dragging to 0.5 seeks to 60000 ms. With dur 0, the slider stays at 0 and seeking is
        // skipped.
        Slider(
            value = if (dur > 0) pos.toFloat() / dur else 0f,
            onValueChange = { if (dur > 0) { val t = (dur * it).toInt(); mp.seekTo(t); pos = t } },
            modifier = Modifier.weight(1f),
            colors = SliderDefaults.colors(thumbColor = brand, activeTrackColor = brand)
        )
        Spacer(Modifier.size(8.dp))
        Text("${fmtTime(pos)} / ${fmtTime(dur)}", color = pal.soft, fontSize = 11.sp)
    }
}

@Composable
private fun Paywall(resp: ChapterResp, onLogin: () -> Unit, onBuy: (Int) -> Unit) {
    // The paywall block may be null. Every field below then falls back to an empty title, 0 price
    // and 0 free chapters.
    val pw = resp.paywall
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Filled.Lock, null, tint = accent, modifier = Modifier.size(46.dp))
            Spacer(Modifier.height(12.dp))
            Text("Глава платная", fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(6.dp))
            Text("«${pw?.book_title ?: ""}»", color = muted)
            Spacer(Modifier.height(4.dp))
            Text("Стоимость книги: ${pw?.price?.toInt() ?: 0} ₽   ·   первые ${pw?.free_chapters ?: 0} глав бесплатно",
                color = muted, fontSize = 13.sp)
            Spacer(Modifier.height(18.dp))
            // A reader who is not logged in is sent to log in first. Only a logged-in reader is
            // offered the purchase.
            if (!Session.loggedIn) {
                Button(onClick = onLogin, shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = brand)) { Text("Войти, чтобы открыть") }
            } else {
                // onBuy receives the paywall's book id, or 0 when the paywall is absent.
                Button(onClick = { onBuy(pw?.book_id ?: 0) }, shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = accent)) {
                    Text("Купить за ${pw?.price?.toInt() ?: 0} ₽", color = Color.White, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/** Сохраняет текст главы idx в файл через saveText и показывает, куда; закрытая глава не сохраняется. */
private suspend fun exportChapter(ctx: Context, bookId: Int, idx: Int) {
    // Any failure, whether network, locked chapter or I/O, becomes the Toast text through its
    // message, or "ошибка" when the message is null.
    val msg = runCatching {
        // A locked chapter comes back with no chapter, so error() throws and "Глава недоступна" is
        // shown.
        val ch = BookApi.chapter(bookId, idx).chapter ?: error("Глава недоступна")
        val text = HtmlCompat.fromHtml(ch.content_html, HtmlCompat.FROM_HTML_MODE_COMPACT).toString()
        // Only the file write is moved off the main dispatcher. The file name follows the book and
        // chapter, for example bookId 7 and idx 3 give "book7_ch3.txt".
        withContext(Dispatchers.IO) { saveText(ctx, "book${bookId}_ch$idx.txt", ch.title + "\n\n" + text) }
    }.getOrElse { it.message ?: "ошибка" }
    // Shows either the saved location returned by saveText or the failure message.
    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
}

/** Сохранить текст в файл: видимая папка «Download» на Android 10+ или папка
 *  документов приложения на старых версиях. Возвращает путь к файлу или «ошибка». */
@Throws(IOException::class)
internal fun saveText(ctx: Context, name: String, text: String): String {
    // From Android 10, the file goes through MediaStore into the shared Downloads collection
    // without a storage permission. Older versions write into the app's own external documents
    // folder.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
            // While IS_PENDING is 1, the entry stays hidden from other apps until the bytes are
            // written.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        // If insert returns null, the function returns "ошибка" and nothing is written.
        val uri: Uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: return "ошибка"
        // Text is written as UTF-8, and use closes the stream even if write throws.
        ctx.contentResolver.openOutputStream(uri)?.use { it.write(text.toByteArray()) }
        // Clearing the flag back to 0 publishes the finished file. For this branch, the returned
        // string is a display label, not a filesystem path.
        values.clear(); values.put(MediaStore.MediaColumns.IS_PENDING, 0)
        ctx.contentResolver.update(uri, values, null, null)
        "Загрузки/$name"
    } else {
        // The folder belongs to the app. writeText overwrites any existing file with the same
        // name, and the absolute path is returned for the Toast.
        val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
        val f = File(dir, name)
        f.writeText(text)
        f.absolutePath
    }
}
