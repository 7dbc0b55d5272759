/*
 * Builds the Compose UI for a book's characters, relationship map, locations and world notes, plus
 * a strip of the characters in one chapter, all loaded through BookApi.biblio. BiblioSection and
 * BiblioChapterStrip hold their lists in state keyed on the book (and chapter), fetch them in a
 * LaunchedEffect, and compose nothing until a non-empty result arrives. Tapping a card or a map
 * node stores that character in picked, which opens BibCharDialog; dismissing clears it.
 * RelationMap draws on a Canvas, and bibNodePositions gives the drawing and the tap hit-test the
 * same geometry, so the two always agree. bibColor and bibInitial supply the colors and initials
 * for avatars, cards, the map and the legend.
 */
package ru.eldeto.app.ui.screens

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil3.compose.AsyncImage
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import ru.eldeto.app.data.BiblioChar
import ru.eldeto.app.data.BiblioLocation
import ru.eldeto.app.data.BiblioRelation
import ru.eldeto.app.data.BiblioWorld
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted

/** Цвет из hex‑строки; при ошибке разбора — серый по умолчанию. */
fun bibColor(hex: String): Color = runCatching {
    // A missing leading # is added, so "FF0000" and "#FF0000" both parse; parseColor throws on a
    // malformed string, and runCatching turns that into the gray default.
    Color(android.graphics.Color.parseColor(if (hex.startsWith("#")) hex else "#$hex"))
}.getOrDefault(Color(0xFF8A8F98))

/**
 * Trimming first keeps leading spaces from producing a blank initial, so "  anna" gives "A". An
 * empty or all-whitespace name gives "?".
 */
fun bibInitial(name: String): String =
    name.trim().take(1).uppercase().ifEmpty { "?" }

/** Круглый аватар: фото, при отсутствии — инициал в цветном кольце. */
@Composable
fun BibAvatar(photo: String, name: String, color: Color, size: Dp) {
    // The ring is a half-opaque border and the fill is an 18% tint, both taken from the same role
    // color.
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .border(2.5.dp, color.copy(alpha = 0.5f), CircleShape)
            .background(color.copy(alpha = 0.18f)),
        contentAlignment = Alignment.Center,
    ) {
        // Only an empty photo string falls back to the initial. A URL that fails to load is left
        // to AsyncImage.
        if (photo.isNotEmpty()) {
            AsyncImage(
                model = photo, contentDescription = name,
                modifier = Modifier.fillMaxSize().clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else {
            // The initial's font scales to 40% of the avatar size, so a 64 dp avatar gets 25.6 sp.
            Text(bibInitial(name), color = color,
                fontSize = (size.value * 0.40f).sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** Подзаголовок блока, при наличии — с числом элементов. */
@Composable
fun BibSubHeader(text: String, count: Int? = null) {
    // Two spaces separate the label and the count, e.g. "Персонажи  5". A count of 0 is still
    // shown; only null omits it.
    Text(
        if (count != null) "$text  $count" else text,
        color = muted, fontSize = 15.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 18.dp, bottom = 10.dp),
    )
}

/** Карточка персонажа в горизонтальной ленте. */
@Composable
private fun CharCard(bc: BiblioChar, onClick: () -> Unit) {
    // The fixed 96 dp width keeps cards uniform in the LazyRow, and the whole column is the click
    // target.
    Column(
        Modifier.width(96.dp).clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BibAvatar(bc.photo, bc.name, bibColor(bc.role_color), 64.dp)
        Spacer(Modifier.height(7.dp))
        Text(bc.name, color = MaterialTheme.colorScheme.onSurface,
            fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 2,
            textAlign = TextAlign.Center, lineHeight = 14.sp)
        // The role label uses the same role_color as the avatar ring, so both match the map node
        // color.
        Text(bc.role_label, color = bibColor(bc.role_color),
            fontSize = 10.sp, maxLines = 1)
    }
}

/** Карточка локации: фото-фон (или плашка) + подпись. */
@Composable
internal fun LocationCard(l: BiblioLocation) {
    // The brand tint is what shows when there is no image, or while one is loading.
    Box(
        Modifier.width(150.dp).height(108.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(brand.copy(alpha = 0.22f)),
        contentAlignment = Alignment.TopStart,
    ) {
        if (l.image.isNotEmpty()) {
            AsyncImage(model = l.image, contentDescription = l.name,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        // Because it is declared after the image, the caption is drawn on top of it. The dark
        // translucent strip keeps the white text readable over any photo.
        Text(l.name, color = Color.White, fontSize = 13.sp,
            fontWeight = FontWeight.Bold, maxLines = 2,
            modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.45f))
                .padding(8.dp))
    }
}

/** Строка «мира книги». */
@Composable
private fun WorldRow(w: BiblioWorld) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A pin emoji is used when kind_icon is empty.
        Text(w.kind_icon.ifEmpty { "📌" }, fontSize = 22.sp,
            modifier = Modifier.padding(end = 10.dp))
        Column(Modifier.weight(1f)) {
            // An untitled entry falls back to its kind_label.
            Text(w.title.ifEmpty { w.kind_label }, color = MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp, fontWeight = FontWeight.Bold)
            if (w.body.isNotEmpty()) Text(w.body, color = muted, fontSize = 12.sp, maxLines = 2)
        }
    }
}

/** Вертикальная секция: серая подпись‑лейбл + текст под ней. */
@Composable
internal fun BibSec(label: String, text: String) {
    // The return comes before any layout, so blank text hides the label as well.
    if (text.isBlank()) return
    Column(Modifier.padding(top = 14.dp)) {
        Text(label.uppercase(), color = muted, fontSize = 11.sp,
            fontWeight = FontWeight.Bold)
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp, lineHeight = 20.sp,
            modifier = Modifier.padding(top = 4.dp))
    }
}

/** Раздел «Герои и мир книги»: персонажи, карта отношений, локации, мир книги. */
@Composable
fun BiblioSection(bookId: Int) {
    // Every state is remembered with bookId as its key. Switching books resets the lists and the
    // picked character instead of showing the previous book's data.
    var chars by remember(bookId) { mutableStateOf<List<BiblioChar>>(emptyList()) }
    var locs by remember(bookId) { mutableStateOf<List<BiblioLocation>>(emptyList()) }
    var world by remember(bookId) { mutableStateOf<List<BiblioWorld>>(emptyList()) }
    var rels by remember(bookId) { mutableStateOf<List<BiblioRelation>>(emptyList()) }
    var picked by remember(bookId) { mutableStateOf<BiblioChar?>(null) }

    // The effect restarts whenever bookId changes. If the request throws, runCatching swallows the
    // error and the lists stay empty, so the section stays hidden.
    LaunchedEffect(bookId) {
        // All four lists are assigned from the same response, one after another.
        runCatching { BookApi.biblio(bookId).biblio }.onSuccess { bb ->
            chars = bb.characters; locs = bb.locations; world = bb.world; rels = bb.relations
        }
    }
    // Relations alone never make the section appear. Nothing is composed while loading or after a
    // failure.
    if (chars.isEmpty() && locs.isEmpty() && world.isEmpty()) return

    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Text("Герои и мир книги", color = MaterialTheme.colorScheme.onSurface,
            fontSize = 20.sp, fontWeight = FontWeight.ExtraBold,
            modifier = Modifier.padding(top = 6.dp))

        if (chars.isNotEmpty()) {
            BibSubHeader("Персонажи", chars.size)
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                contentPadding = PaddingValues(vertical = 2.dp),
            ) { items(chars) { CharCard(it) { picked = it } } }
        }
        // The map needs at least two characters, and it checks the full list even though
        // RelationMap draws only the first 12.
        if (rels.isNotEmpty() && chars.size >= 2) {
            BibSubHeader("Карта отношений")
            RelationMap(chars = chars, rels = rels) { picked = it }
            RelationLegend(rels)
        }
        if (locs.isNotEmpty()) {
            BibSubHeader("Локации", locs.size)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                items(locs) { LocationCard(it) }
            }
        }
        if (world.isNotEmpty()) {
            BibSubHeader("Мир книги")
            world.forEach { WorldRow(it) }
        }
    }

    // The dialog is composed outside the Column. Its dismiss callback clears picked, which removes
    // it on the next recomposition.
    picked?.let { bc -> BibCharDialog(bc) { picked = null } }
}

/**
 * Горизонтальная полоса «Герои этой главы»; скрыта, если у главы нет персонажей.
 */
@Composable
fun BiblioChapterStrip(bookId: Int, chapter: Int) {
    // Keying on both bookId and chapter resets the strip and any open dialog when the chapter
    // changes.
    var chars by remember(bookId, chapter) { mutableStateOf<List<BiblioChar>>(emptyList()) }
    var picked by remember(bookId, chapter) { mutableStateOf<BiblioChar?>(null) }
    LaunchedEffect(bookId, chapter) {
        // The chapter is passed to BookApi.biblio, and only the characters from that response are
        // used.
        runCatching { BookApi.biblio(bookId, chapter).biblio }.onSuccess { bb -> chars = bb.characters }
    }
    // A chapter with no characters, a pending load or a failed request composes nothing.
    if (chars.isEmpty()) return
    Column(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
    ) {
        Text("ГЕРОИ ЭТОЙ ГЛАВЫ", color = muted, fontSize = 11.sp,
            fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            items(chars) { bc -> CharCard(bc) { picked = bc } }
        }
    }
    picked?.let { bc -> BibCharDialog(bc) { picked = null } }
}

/** Диалог‑«портрет» персонажа. */
@Composable
private fun BibCharDialog(bc: BiblioChar, onDismiss: () -> Unit) {
    // The dialog does not clear any state itself; each caller's onDismiss resets its own picked.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface) { BibCharContent(bc) }
    }
}

/** Геометрия орбитальной карты связей (узлы по кругу) — единый источник для draw и тапа. */
private fun bibNodePositions(n: Int, w: Float, h: Float): Pair<List<Offset>, Float> {
    // Sizing from the smaller side keeps the ring inside the box. For w=1000 and h=800: minDim is
    // 800, the center is (500,400), the radius is 288 and nodePx is 49.6.
    val minDim = minOf(w, h)
    val cx = w / 2f; val cy = h / 2f
    val radius = minDim * 0.36f
    val nodePx = minDim * 0.062f
    // With n=4 this gives i=0 at (500,112) and i=1 at angle 0, which is (788,400). An n of 0 gives
    // an empty list.
    val pos = (0 until n).map { i ->
        // старт сверху (−90°), по часовой
        val a = -Math.PI / 2 + 2 * Math.PI * i / n
        Offset(cx + (radius * cos(a)).toFloat(), cy + (radius * sin(a)).toFloat())
    }
    // nodePx is the node radius in pixels; the callers also use it for hit-testing and arrow size.
    return pos to nodePx
}

/** Маленькая стрелка‑наконечник для directed‑связей с учётом укороченной (до круга) дуги. */
private fun DrawScope.drawBibArrow(tip: Offset, angle: Float, color: Color, len: Float) {
    // The two base points sit 2.6 rad (about 149°) either side of the direction, so they lie
    // behind the tip and form a narrow triangle pointing along angle.
    val path = androidx.compose.ui.graphics.Path().apply {
        moveTo(tip.x, tip.y)
        lineTo(tip.x + cos(angle + 2.6f) * len, tip.y + sin(angle + 2.6f) * len)
        lineTo(tip.x + cos(angle - 2.6f) * len, tip.y + sin(angle - 2.6f) * len)
        close()
    }
    drawPath(path, color)
}

/** Текст, центрированный по x, через нативный Canvas. */
private fun DrawScope.drawBibText(text: String, x: Float, y: Float, color: Color, sizePx: Float, bold: Boolean) {
    // A new Paint is built on each call. sizePx is in raw pixels, not sp.
    val paint = Paint().apply {
        this.color = color.toArgb()
        textAlign = Paint.Align.CENTER
        textSize = sizePx
        isAntiAlias = true
        typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }
    // drawText treats y as the text baseline, so callers shift y down to place glyphs.
    drawContext.canvas.nativeCanvas.drawText(text, x, y, paint)
}

/**
 * Карта отношений: узлы‑кружочки по кольцу, тонкие кривые в цвете связи
 * с мягким изгибом к центру, стрелка для directed, инициал + имя под узлом.
 * Тап по узлу — карточка‑портрет.
 */
@Composable
private fun RelationMap(
    chars: List<BiblioChar>,
    rels: List<BiblioRelation>,
    onPick: (BiblioChar) -> Unit,
) {
    // At most 12 nodes are shown. Relations that touch a character beyond them are dropped by the
    // filter below, which also keeps getValue from throwing.
    val nodes = chars.take(12)
    val idxById = nodes.mapIndexed { i, c -> c.id to i }.toMap()
    val edges = rels.filter { idxById.containsKey(it.from_id) && idxById.containsKey(it.to_id) }
    val onSurface = MaterialTheme.colorScheme.onSurface

    Box(
        Modifier.fillMaxWidth().height(300.dp)
            .pointerInput(nodes) {
                detectTapGestures { tap ->
                    val (pos, nodePx) = bibNodePositions(nodes.size, size.width.toFloat(), size.height.toFloat())
                    // The tap target is 1.5 times the node radius, e.g. 74.4 px for nodePx 49.6.
                    val hit = nodePx * 1.5f
                    nodes.forEachIndexed { i, _ ->
                        val dx = tap.x - pos[i].x
                        val dy = tap.y - pos[i].y
                        // The first node within range in index order wins, and the loop stops
                        // there. A tap that hits no node does nothing.
                        if (dx * dx + dy * dy <= hit * hit) { onPick(nodes[i]); return@detectTapGestures }
                    }
                }
            },
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val (pos, nodePx) = bibNodePositions(nodes.size, size.width, size.height)
            val centerPt = Offset(size.width / 2f, size.height / 2f)

            // рёбра — тонкая дуга к центру, в цвете связи
            edges.forEach { r ->
                val a = pos[idxById.getValue(r.from_id)]
                val b = pos[idxById.getValue(r.to_id)]
                // The control point is the chord midpoint, keeping 35% of its offset from the
                // center. For a=(500,112), b=(788,400) and center (500,400), the midpoint
                // (644,256) becomes (550.4,349.6), which bends the curve inward.
                val mid = Offset(
                    centerPt.x + (((a.x + b.x) / 2f) - centerPt.x) * 0.35f,
                    centerPt.y + (((a.y + b.y) / 2f) - centerPt.y) * 0.35f,
                )
                val c = bibColor(r.color)
                val aAng = atan2(mid.y - a.y, mid.x - a.x)
                val bAng = atan2(mid.y - b.y, mid.x - b.x)
                // Both endpoints are moved to the edge of their node circles along the line toward
                // the control point, so curves start at the ring instead of the node center.
                val aEdge = Offset(a.x + cos(aAng) * nodePx, a.y + sin(aAng) * nodePx)
                val bEdge = Offset(b.x + cos(bAng) * nodePx, b.y + sin(bAng) * nodePx)
                val path = androidx.compose.ui.graphics.Path().apply {
                    moveTo(aEdge.x, aEdge.y); quadraticBezierTo(mid.x, mid.y, bEdge.x, bEdge.y)
                }
                // Stroke width grows with strength as 1.6 + 0.95·strength, so a strength of 2
                // gives 3.5 px.
                drawPath(path, c, alpha = 0.8f,
                    style = Stroke(width = 1.6f + r.strength * 0.95f, cap = StrokeCap.Round))
                if (r.directed == 1) {
                    // bEdge lies on the line from b toward mid, so pointing from mid to b gives an
                    // arrow that lands on the node edge along the curve's end direction.
                    val tAng = atan2(b.y - mid.y, b.x - mid.x)
                    drawBibArrow(bEdge, tAng, c, nodePx * 0.55f)
                }
            }

            // узлы — цветной круг, инициал, имя под узлом
            nodes.forEachIndexed { i, ch ->
                val p = pos[i]
                val ringC = bibColor(ch.role_color)
                drawCircle(Color.White, radius = nodePx + 3f, center = p)      // подложка под кольцом
                drawCircle(ringC, radius = nodePx, center = p)
                // Lowering the baseline by 0.34·nodePx roughly centers the initial vertically in
                // the circle.
                drawBibText(bibInitial(ch.name), p.x, p.y + nodePx * 0.34f,
                    Color.White, nodePx * 0.95f, true)
                // Names longer than 14 characters become 13 characters plus an ellipsis, so labels
                // never exceed 14 characters.
                val nm = if (ch.name.length > 14) ch.name.take(13) + "…" else ch.name
                // The name font (30 px) and its 34 px offset are fixed, so they do not scale with
                // the map size.
                drawBibText(nm, p.x, p.y + nodePx + 34f, onSurface, 30f, true)
            }
        }
    }
}

/** Легенда цветов отношений (тип → цвет). */
@Composable
private fun RelationLegend(rels: List<BiblioRelation>) {
    // Each type gets one entry, and the first relation of that type supplies the color and label.
    // All relations are listed, including ones whose edges were filtered out of the map.
    val types = rels.distinctBy { it.type }
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(top = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        types.forEach { r ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(16.dp, 4.dp).clip(RoundedCornerShape(2.dp))
                    .background(bibColor(r.color)))
                Spacer(Modifier.width(6.dp))
                Text(r.type_label, color = muted, fontSize = 12.sp)
            }
        }
    }
}
