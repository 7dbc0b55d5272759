/*
 * A Compose editor that wraps an Android EditText, adds bold, italic, underline, colour and link
 * spans to the current selection, and reports the whole text as HTML. Toolbar actions call the
 * span helpers on the EditText held in `editor`, then `sync()` serialises it through
 * `serializeHtml` and passes the result to `onHtmlChanged`. Typing reaches the same callback
 * through the text watcher. The initial HTML is parsed only once, when the view is created,
 * because `update` is empty and later values of `initialHtml` are never applied. `htmlPlainLen`
 * and `htmlIsBlank` are standalone regex checks on HTML strings.
 */
package ru.eldeto.app.ui.screens

import android.graphics.Typeface
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import android.view.Gravity
import android.widget.EditText
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FormatClear
import androidx.compose.material.icons.filled.FormatColorText
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.text.HtmlCompat
import androidx.core.widget.doAfterTextChanged
import ru.eldeto.app.ui.theme.brand

/**
 * Each entry pairs a hex string with the same colour as a Compose Color; the swatch row draws and
 * applies only the Color.
 */
private val PALETTE = listOf(
    "#c64d53" to Color(0xFFC64D53),
    "#e0894d" to Color(0xFFE0894D),
    "#2e9e46" to Color(0xFF2E9E46),
    "#2b7cd3" to Color(0xFF2B7CD3),
    "#7b5cc4" to Color(0xFF7B5CC4),
    "#d23b8f" to Color(0xFFD23B8F),
)

/**
 * Редактор с минимальным форматированием: жирный / курсив / подчёркивание + цвет + ссылка + сброс.
 * EditText со span-ами + HtmlCompat.
 * Полноширинный, ресайзится под контент; наружу отдаёт HTML через onHtmlChanged.
 */
@Composable
fun RichTextEditor(
    initialHtml: String,
    onHtmlChanged: (String) -> Unit,
    modifier: Modifier = Modifier,
    showColor: Boolean = false,
    showLink: Boolean = false,
    minHeight: Int = 200,
    hint: String = "",
) {
    // These colours are read at composition, but the EditText uses them only inside the factory,
    // so a theme change after creation does not recolour the text.
    val colors = MaterialTheme.colorScheme

    var linkDialogOpen by remember { mutableStateOf(false) }
    var colorMenuOpen by remember { mutableStateOf(false) }
    // This stays null until the AndroidView factory runs, so every toolbar handler reaches the
    // EditText through `let` and does nothing before then.
    val editor = remember { mutableStateOf<EditText?>(null) }

    // Span edits change no characters, so the text watcher does not report them; each toolbar
    // action calls this afterwards to push the new HTML.
    fun sync() { editor.value?.let { onHtmlChanged(serializeHtml(it)) } }

    Column(modifier.fillMaxWidth()) {

        // ── ленточка форматирования ──
        Row(
            Modifier.fillMaxWidth().padding(bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // `sync()` runs even with no editor or no selection, in which case it sends HTML that
            // has not changed.
            FmtButton("Ж", bold = true) { editor.value?.let { toggleStyle(it, Typeface.BOLD) }; sync() }
            FmtButton("К", italic = true) { editor.value?.let { toggleStyle(it, Typeface.ITALIC) }; sync() }
            FmtButton("П", underline = true) { editor.value?.let { toggleUnderline(it) }; sync() }

            // The colour menu is composed only when `colorMenuOpen` is set, and dismissing it
            // resets that flag.
            if (showColor) {
                Box {
                    FmtIcon(Icons.Filled.FormatColorText, "Цвет") { colorMenuOpen = true }
                    if (colorMenuOpen) {
                        DropdownMenu(expanded = colorMenuOpen, onDismissRequest = { colorMenuOpen = false }) {
                            Row(Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                PALETTE.forEach { (_, c) ->
                                    Box(Modifier.size(26.dp).background(c, CircleShape)
                                        .border(1.dp, colors.outline, CircleShape).padding(1.dp)
                                        .clickableNoRipple {
                                            // This replaces any colour that overlaps the selection
                                            // with the chosen ARGB value, then closes the menu and
                                            // syncs.
                                            editor.value?.let { applyColor(it, c.toArgb()) }
                                            colorMenuOpen = false; sync()
                                        })
                                }
                            }
                        }
                    }
                }
            }
            if (showLink) {
                FmtIcon(Icons.Filled.Link, "Ссылка") { linkDialogOpen = true }
            }
            Spacer(Modifier.width(2.dp))
            // Clearing removes style, underline, colour and link spans that touch the selection.
            FmtIcon(Icons.Filled.FormatClear, "Убрать формат") { editor.value?.let { clearFormat(it) }; sync() }
        }

        // ── поле ввода ──
        AndroidView(
            factory = { ctx ->
                EditText(ctx).apply {
                    // This removes the EditText's own background, so the only frame is the Compose
                    // border on the modifier below.
                    background = null
                    setTextColor(colors.onSurface.toArgb())
                    setHintTextColor(colors.onSurfaceVariant.toArgb())
                    highlightColor = brand.copy(alpha = 0.35f).toArgb()
                    this.hint = hint
                    // The plain `textSize` setter takes sp units, so this is 16sp.
                    textSize = 16f
                    // No extra spacing is added, and each line is 1.25 times the font's normal
                    // line height.
                    setLineSpacing(0f, 1.25f)
                    gravity = Gravity.START or Gravity.TOP
                    // These are raw pixels, not dp, so the visual inset changes with screen
                    // density.
                    setPadding(28, 26, 28, 26)
                    // A blank `initialHtml` leaves the field empty so the hint shows.
                    if (initialHtml.isNotBlank()) setText(HtmlCompat.fromHtml(initialHtml, HtmlCompat.FROM_HTML_MODE_COMPACT))
                    // The watcher is attached after `setText`, so loading the initial HTML does
                    // not call `onHtmlChanged`.
                    doAfterTextChanged { onHtmlChanged(serializeHtml(this)) }
                    editor.value = this
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = minHeight.dp)
                .border(1.dp, colors.outline, RoundedCornerShape(10.dp)),
            update = {},
        )
    }

    if (linkDialogOpen) {
        var url by remember { mutableStateOf("https://") }
        AlertDialog(
            onDismissRequest = { linkDialogOpen = false },
            title = { Text("Ссылка") },
            text = {
                OutlinedTextField(value = url, onValueChange = { url = it },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("https://…") })
            },
            confirmButton = {
                TextButton(onClick = {
                    editor.value?.let { applyLink(it, url.trim()) }
                    linkDialogOpen = false; sync()
                }) { Text("Вставить") }
            },
            dismissButton = { TextButton(onClick = { linkDialogOpen = false }) { Text("Отмена") } },
        )
    }
}

/* ── UI-кнопки ──────────────────────────────────────────────────── */

@Composable
private fun FmtButton(
    label: String, bold: Boolean = false, italic: Boolean = false,
    underline: Boolean = false, onClick: () -> Unit,
) {
    // The label previews its own format with the bold, italic or underline flags.
    val colors = MaterialTheme.colorScheme
    Box(
        modifier = Modifier
            .size(width = 40.dp, height = 34.dp)
            .border(1.dp, colors.outline, RoundedCornerShape(8.dp))
            .clickableNoRipple(onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            fontSize = 15.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal,
            textDecoration = if (underline) TextDecoration.Underline else null,
            color = colors.onSurface,
        )
    }
}

/**
 * This has the same 40×34 framed box as FmtButton, but shows an icon instead of a styled letter.
 */
@Composable
private fun FmtIcon(icon: ImageVector, desc: String, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    Box(
        modifier = Modifier
            .size(width = 40.dp, height = 34.dp)
            .border(1.dp, colors.outline, RoundedCornerShape(8.dp))
            .clickableNoRipple(onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = desc, modifier = Modifier.size(18.dp),
             tint = colors.onSurface)
    }
}

/** Клик без ripple-индикации. */
private fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier =
    clickable(interactionSource = MutableInteractionSource(), indication = null, onClick = onClick)

/* ── span-операции ─────────────────────────────────────────────────── */

private fun selRange(et: EditText?): Pair<Int, Int>? {
    if (et == null) return null
    val start = et.selectionStart; val end = et.selectionEnd
    // A negative index means there is no selection, and equal ends mean a bare cursor; both return
    // null, so formatting needs at least one selected character.
    if (start < 0 || end < 0 || start == end) return null
    // A selection dragged backwards can have start after end, for example 8 and 3, which becomes
    // (3, 8).
    return Pair(minOf(start, end), maxOf(start, end))
}

private fun toggleStyle(et: EditText?, style: Int) {
    val (from, to) = selRange(et) ?: return
    val text = et!!.text
    // Only spans with exactly this style match, so a StyleSpan with another style value never
    // counts as bold or italic here.
    val spans = text.getSpans(from, to, StyleSpan::class.java).filter { it.style == style }
    // Matching spans are removed whole, not clipped. For example, with bold on 0..10 and a
    // selection of 3..5, pressing Ж removes bold from all of 0..10.
    if (spans.isNotEmpty()) {
        for (s in spans) text.removeSpan(s)
    } else {
        // With EXCLUSIVE_EXCLUSIVE flags, text typed at either edge of the range does not take on
        // the style.
        text.setSpan(StyleSpan(style), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}

private fun toggleUnderline(et: EditText?) {
    val (from, to) = selRange(et) ?: return
    val text = et!!.text
    // Any UnderlineSpan touching the selection counts, and all of them are removed whole, as in
    // toggleStyle.
    val spans = text.getSpans(from, to, UnderlineSpan::class.java)
    if (spans.isNotEmpty()) {
        for (s in spans) text.removeSpan(s)
    } else {
        text.setSpan(UnderlineSpan(), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}

private fun applyColor(et: EditText?, argb: Int) {
    val (from, to) = selRange(et) ?: return
    val text = et!!.text
    // убираем старые цветные span-ы, чтобы не было дублей
    for (s in text.getSpans(from, to, ForegroundColorSpan::class.java)) text.removeSpan(s)
    // Because overlapping colour spans are removed whole, red on 0..10 recoloured blue on 3..5
    // leaves only 3..5 coloured, in blue.
    text.setSpan(ForegroundColorSpan(argb), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}

private fun applyLink(et: EditText?, url: String) {
    if (url.isBlank() || url == "https://") return
    val (from, to) = selRange(et) ?: return
    val text = et!!.text
    // Any link touching the selection is removed whole, so the new URL covers only the selected
    // range.
    for (s in text.getSpans(from, to, URLSpan::class.java)) text.removeSpan(s)
    text.setSpan(URLSpan(url), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}

private fun clearFormat(et: EditText?) {
    val (from, to) = selRange(et) ?: return
    val text = et!!.text
    // All four kinds are collected into one list before removal begins. Spans of any other type
    // stay in place.
    for (s in text.getSpans(from, to, StyleSpan::class.java).toList() +
             text.getSpans(from, to, UnderlineSpan::class.java).toList() +
             text.getSpans(from, to, ForegroundColorSpan::class.java).toList() +
             text.getSpans(from, to, URLSpan::class.java).toList()) {
        text.removeSpan(s)
    }
}

/* ── сериализация / счётчики ─────────────────────────────────────────── */

/** EditText со span-ами → HTML по всему тексту. */
fun serializeHtml(et: EditText): String = HtmlCompat.toHtml(et.text, HtmlCompat.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE).trim()

/** Длина БЕЗ HTML-тегов */
fun htmlPlainLen(html: String): Int {
    // Tags are stripped and each entity counts as one character, and the result is trimmed. For
    // example, "<b>a&amp;b</b>" becomes "a b", which has length 3.
    val t = html.replace(Regex("<[^>]*>"), "").replace(Regex("&[a-zA-Z#0-9]+;"), " ").trim()
    // Whitespace between the trimmed ends, including line breaks, adds to the count.
    return t.length
}

/**
 * A paragraph that holds only spaces, such as "<p> </p>", is also blank.
 */
fun htmlIsBlank(html: String): Boolean {
    // Only tags, "&nbsp;" and whitespace are discarded, so any other entity counts as content. For
    // example, "<p>&nbsp;</p>" is blank, but "<p>&amp;</p>" is not.
    val t = html.replace(Regex("<[^>]*>"), "").replace("&nbsp;", "").replace(Regex("\\s+"), "")
    return t.isEmpty()
}
