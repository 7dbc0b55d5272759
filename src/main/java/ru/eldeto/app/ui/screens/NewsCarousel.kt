/*
 * Shows news posts as a carousel of headers in a horizontal pager that moves to the next page
 * every six seconds, with the tapped post's full text expanding below the pager. NewsCarousel
 * keeps the only shared state: openId holds the id of the expanded post, and each header's click
 * toggles it. Leaving a page clears openId, and while openId is nonzero the auto-scroll loop
 * stops. The detail panel draws shownPost, which keeps the last expanded post so the collapse
 * animation still has content. newsAnnotated highlights the post's numbers in both teaser and full
 * text, and motionAllowed gates auto-scroll and every animation duration.
 */
package ru.eldeto.app.ui.screens

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import kotlin.math.abs
import kotlinx.coroutines.delay
import ru.eldeto.app.core.Prefs
import ru.eldeto.app.data.NewsPost
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted

/**
 * Карусель новостей: шапки постов листаются пейджером (автопрокрутка раз в 6 с),
 * по тапу под шапкой раскрывается полный текст поста.
 */
@Composable
fun NewsCarousel(news: List<NewsPost>) {
    // Drawing nothing for an empty list also keeps news[page] and the modulo in the auto-scroll
    // loop from ever seeing a size of zero.
    if (news.isEmpty()) return
    val motion = motionAllowed()
    // pageCount is a lambda, so the pager reads news.size again when the list changes.
    val pagerState = rememberPagerState(pageCount = { news.size })
    // Id раскрытого поста (0 — ничего не раскрыто); переживает смену ориентации.
    val openId = rememberSaveable { mutableStateOf(0) }
    // Свернуть раскрытый пост при уходе на другую страницу.
    val currentPage = pagerState.currentPage
    // Keyed on the list as well as the page, so a refreshed list that puts another post on the
    // current page also collapses the open one; a page index past the list gives 0.
    LaunchedEffect(currentPage, news) {
        val cur = news.getOrNull(pagerState.currentPage)?.id ?: 0
        // Example: openId is 42 and the user swipes to a page holding post 17, so openId becomes
        // 0; that key change also restarts the auto-scroll effect below.
        if (openId.value != 0 && openId.value != cur) openId.value = 0
    }
    // Автопрокрутка, пока ничего не раскрыто и анимации разрешены.
    LaunchedEffect(news.size, openId.value, motion) {
        // openId and motion are keys, so expanding a post cancels the running loop and collapsing
        // starts a new one whose six-second wait begins again; a single post never scrolls.
        if (news.size > 1 && openId.value == 0 && motion) {
            while (true) {
                delay(6000)
                // Wraps around: with 3 posts on page 2, (2 + 1) % 3 = 0 returns to the first.
                // runCatching absorbs the exception thrown when a user drag interrupts the scroll,
                // so the loop goes on; when the effect itself is cancelled, the next delay throws
                // and ends it.
                runCatching { pagerState.animateScrollToPage((pagerState.currentPage + 1) % news.size) }
            }
        }
    }
    // A 0 ms tween makes expand and collapse instant when motion is off.
    val speedMs = if (motion) 220 else 0

    // 0 when the current page index lies past the list, which matches no post id.
    val pageId = news.getOrNull(pagerState.currentPage)?.id ?: 0
    // Последний раскрытый пост: держим его, чтобы сворачивание шло с анимацией.
    val shownPost = remember { mutableStateOf<NewsPost?>(null) }
    // Раскрытый пост, если он на текущей странице.
    val openPost = news.firstOrNull { it.id != 0 && it.id == openId.value && pageId == it.id }
    // Only a non-null openPost is copied in, so after a collapse shownPost still holds the last
    // post and the exit animation has something to shrink.
    LaunchedEffect(openPost?.id) { if (openPost != null) shownPost.value = openPost }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // One card, capped at 560dp and clipped to rounded corners, holds both the pager and the
        // detail panel.
        Column(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(MaterialTheme.colorScheme.surface),
            horizontalAlignment = Alignment.Start,
        ) {
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) { page ->
                val item = news[page]
                val expanded = item.id == openId.value
                // Tapping the header that is already open sets openId to 0; tapping any other
                // header replaces openId with that post's id.
                NewsHead(
                    post = item,
                    expanded = expanded,
                    motion = motion,
                    onClick = {
                        openId.value = if (openId.value == item.id) 0 else item.id
                    },
                )
            }
            // Visible only while the open id belongs to the post on the current page.
            AnimatedVisibility(
                visible = openPost != null,
                enter = expandVertically(tween(speedMs)) + fadeIn(tween(speedMs)),
                exit = shrinkVertically(tween(speedMs)) + fadeOut(tween(speedMs)),
            ) {
                // shownPost is null only before the first expansion, and then nothing is drawn.
                shownPost.value?.let { cur ->
                    NewsDetails(
                        post = cur,
                        onClose = { openId.value = 0 },
                    )
                }
            }
        }
        // Page dots appear only when there is more than one post.
        if (news.size > 1) {
            // Индикаторы страниц.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 9.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                repeat(news.size) { i ->
                    val sel = i == pagerState.currentPage
                    // The current page gets an 8dp dot in brand colour; the others get 6dp dots in
                    // muted colour at 40% alpha.
                    Box(
                        Modifier
                            .padding(horizontal = 3.dp)
                            .size(if (sel) 8.dp else 6.dp)
                            .clip(CircleShape)
                            .background(if (sel) brand else muted.copy(alpha = 0.4f)),
                    )
                }
            }
        }
    }
}

/**
 * Шапка карусели: слева «🔥 НОВОСТИ», заголовок, анонс (только в свёрнутом виде)
 * и «Подробнее»/«Свернуть» со стрелкой; справа превью, если у поста есть картинка.
 */
@Composable
private fun NewsHead(post: NewsPost, expanded: Boolean, motion: Boolean, onClick: () -> Unit) {
    // Rotating the down arrow by 180 degrees makes it point up while the post is expanded.
    val arrow by animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        animationSpec = tween(if (motion) 220 else 0),
        label = "newsArrow",
    )
    // Высота 160dp растёт с масштабом шрифта (×1.0…×1.5 → ×1.0…×1.375).
    val fs = LocalDensity.current.fontScale.coerceIn(1f, 1.5f)
    val boost = 1f + (fs - 1f) * 0.75f
    // Example: fontScale 1.3 gives boost 1 + 0.3 × 0.75 = 1.225, so the header is 196dp tall.
    val headHeight = (160 * boost).dp
    Row(
        modifier = Modifier.fillMaxWidth().height(headHeight).clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // With no image this is the only weighted child and takes the whole width; with an image
        // the width splits 58 to 42.
        Column(
            modifier = Modifier
                .weight(0.58f)
                .fillMaxHeight()
                .padding(start = 15.dp, top = 12.dp, end = 10.dp, bottom = 11.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "🔥 НОВОСТИ",
                color = brand, fontSize = 10.5.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.5.sp,
                maxLines = 1,
            )
            Spacer(Modifier.height(5.dp))
            Text(
                post.title, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp,
                fontWeight = FontWeight.Bold, lineHeight = 18.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 2,
                modifier = Modifier,
            )
            // Анонс — только в свёрнутом виде: в раскрытом полный текст идёт ниже.
            if (!expanded && post.text.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                // The teaser uses the same number highlighting as the full text, cut to two lines.
                Text(newsAnnotated(post.text, post.nums), color = muted, fontSize = 12.5.sp, lineHeight = 16.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 2)
            }
            Spacer(Modifier.height(7.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The label switches together with the arrow, from the same expanded flag.
                Text(if (expanded) "Свернуть" else "Подробнее",
                    color = brand, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                Icon(
                    Icons.Filled.KeyboardArrowDown, null,
                    modifier = Modifier.size(17.dp).graphicsLayer { rotationZ = arrow },
                    tint = brand,
                )
            }
        }
        // Blank image means no picture column, leaving the text column full width.
        if (post.image.isNotBlank()) NewsPicture(post, Modifier.weight(0.42f).fillMaxHeight())
    }
}

/**
 * Раскрытый пост под шапкой: полный текст, кнопка-ссылка (если у поста есть url)
 * и «Свернуть».
 */
@Composable
private fun NewsDetails(post: NewsPost, onClose: () -> Unit) {
    val ctx = LocalContext.current
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 15.dp, end = 15.dp, bottom = 13.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Тонкий разделитель под шапкой.
        Box(Modifier.fillMaxWidth().height(1.dp).background(MaterialTheme.colorScheme.outline.copy(alpha = 0.5f)))
        Spacer(Modifier.height(11.dp))
        Text(newsAnnotated(post.text, post.nums), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.5.sp, lineHeight = 19.sp)
        Row(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Without a url only the collapse button is shown.
            val hasLink = post.url.isNotBlank()
            if (hasLink) {
                // weight(1f, fill = false) lets a long label shrink and ellipsize without
                // stretching the button, so the collapse button always keeps room.
                Button(
                    onClick = { runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(post.url))) } },
                    modifier = Modifier.weight(1f, fill = false),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = brand,
                        contentColor = Color.White,
                    ),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 9.dp),
                ) { Text(post.cta.ifBlank { "Подробнее" }, fontSize = 13.5.sp, fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis, maxLines = 1) }
                Spacer(Modifier.width(8.dp))
            }
            TextButton(
                onClick = onClose,
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
            ) {
                // Calls onClose, which sets openId to 0 in NewsCarousel, the same as tapping the
                // open header.
                Text("Свернуть")
            }
        }
    }
}

/**
 * Shows the post image over a blurred, enlarged, slightly darkened copy of itself, choosing Crop
 * or Fit for the sharp image from how closely the photo's proportions match the frame.
 */
@Composable
private fun NewsPicture(post: NewsPost, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // Крошечный сэмпл той же картинки для размытой подложки.
    val tiny = remember(post.image) {
        // size(24) asks for a 24-pixel decode, which is enough for a blurred backdrop; the request
        // is rebuilt only when the image address changes.
        ImageRequest.Builder(ctx).data(post.image).size(24).build()
    }
    // Missing or zero dimensions give 0, which later forces Fit.
    val photoRatio = if (post.image_w > 0 && post.image_h > 0) post.image_w.toFloat() / post.image_h else 0f
    BoxWithConstraints(modifier = modifier.clipToBounds()) {
        // Crop — только если пропорции фото и рамки расходятся меньше чем на 12%, иначе Fit.
        val boxRatio = if (maxHeight > 0.dp) maxWidth / maxHeight else 1f
        // Example: a 200×196 frame has ratio about 1.02; a 1200×1000 photo (1.2) differs by about
        // 17.6%, so it gets Fit, while a 1000×1000 photo (1.0) differs by about 2%, so it gets
        // Crop.
        val matches = photoRatio > 0f && abs(photoRatio - boxRatio) / boxRatio < 0.12f
        val photoScale = if (matches) ContentScale.Crop else ContentScale.Fit
        // Подложка — та же фотка, увеличенная, с чуть поднятой насыщенностью;
        // размытие — только с API 31.
        AsyncImage(
            model = tiny,
            contentDescription = null,
            modifier = Modifier
                .matchParentSize()
                .graphicsLayer { scaleX = 1.18f; scaleY = 1.18f }
                .then(if (Build.VERSION.SDK_INT >= 31) Modifier.blur(18.dp, BlurredEdgeTreatment.Unbounded) else Modifier),
            contentScale = ContentScale.Crop,
            colorFilter = ColorFilter.colorMatrix(
                ColorMatrix().apply { setToSaturation(1.15f) }),
            filterQuality = FilterQuality.Low,
        )
        // Лёгкое затемнение подложки, чтобы саму фотку видеть отчётливо.
        Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.14f)))
        // The 4dp padding leaves a rim of the blurred backdrop around the photo, and the title
        // serves as its description.
        AsyncImage(
            model = post.image,
            contentDescription = post.title,
            modifier = Modifier.fillMaxSize().padding(4.dp),
            contentScale = photoScale,
        )
    }
}

// Выделяет в тексте номера из nums (длинные первыми, не внутри других чисел, без перекрытий).
private fun newsAnnotated(text: String, nums: List<String>): AnnotatedString =
    buildAnnotatedString {
        // The whole text goes in first, and styles are then laid over index ranges of it.
        append(text)
        // An empty nums list gives plain text.
        if (nums.isNotEmpty()) {
            val taken = ArrayList<IntRange>()
            // Longest first, so a long number claims its span before a shorter one inside it can.
            nums.sortedByDescending { it.length }.forEach { n ->
                if (n.isBlank()) return@forEach
                var from = 0
                while (true) {
                    val i = text.indexOf(n, from)
                    if (i < 0) break
                    // from moves past each match, so the search goes on after it and no match is
                    // found twice; it is also the exclusive end of the span.
                    from = i + n.length
                    val cL = if (i > 0) text[i - 1] else ' '
                    val cR = if (from < text.length) text[from] else ' '
                    // A digit right next to the match rejects it: in "в 2024 и 20 мест" the number
                    // "20" at index 2 is skipped because the next character is "2", and the "20"
                    // at index 9 is highlighted.
                    if (cL.isDigit() || cR.isDigit()) continue
                    // Skips a match overlapping an earlier span: with nums "+7 900" and "7 900",
                    // the shorter one at index 1 falls inside 0..5 and stays unstyled.
                    if (taken.any { i <= it.last && from - 1 >= it.first }) continue
                    taken.add(i until from)
                    addStyle(SpanStyle(color = brand, fontWeight = FontWeight.Bold), i, from)
                }
            }
        }
    }

/** Анимации: выключены системой (animator_duration_scale=0) ИЛИ тумблером в настройках. */
@Composable
private fun motionAllowed(): Boolean {
    val ctx = LocalContext.current
    // The system setting is read once per context, not watched; a failed read counts as motion
    // allowed.
    val system = remember(ctx) {
        runCatching {
            Settings.Global.getFloat(ctx.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f
        }.getOrDefault(true)
    }
    // Both must allow motion, so a zero animator scale turns animations off whatever the
    // preference says.
    return system && Prefs.animations.value
}
