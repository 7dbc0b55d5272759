/*
 * Builds the mentors screen: a header with a back action over a lazy list holding an intro card,
 * one card per entry of a fixed mentor list, a learning card, a studio note and a link to the same
 * page on the site. Every web link goes through one remembered wrapper that fires tap feedback and
 * then hands the URL and a title to the caller's onOpenWeb, so the screen never opens a page
 * itself. URLs on the site are built from Net.base each time they are read, so a changed base is
 * picked up on the next read. Mentor cards and the learning card share one chip style and the
 * pillGap spacing.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import ru.eldeto.app.data.Net
import ru.eldeto.app.ui.theme.Accent
import ru.eldeto.app.ui.theme.Brand
import ru.eldeto.app.ui.theme.Gold
import ru.eldeto.app.ui.theme.Muted

private const val EDU_TEXT =
    "«Как быть писателем» — это разборы, курсы и живые слёты, где авторы " +
    "доводят книги до конца и растят аудиторию. Если только начинаете или " +
    "застряли на середине рукописи — это к Ивану. И да, «Всем бобра!» 🦫"

private const val MENTORS_INTRO =
    "Наши люди — те, у кого здесь можно поучиться писать, и чьим книгам можно довериться. " +
    "Без громких слов: просто авторы, которые делают и делятся."

/**
 * This is a getter, not a stored value: it re-reads Net.base on every access and removes every
 * trailing slash, so a base ending in "//" still gives exactly one slash before each path appended
 * below.
 */
private val MENTORS_SITE: String get() = Net.base.trimEnd('/')

private val MENTORS_URL: String get() = "$MENTORS_SITE/nastavniki.php"

private val STUDIO_URL: String get() = "$MENTORS_SITE/studiya.php"

private const val COURSES_URL = "https://writing-school.example/"

/**
 * Also a getter, so each access builds a fresh list whose photo URLs follow MENTORS_SITE. Each
 * mentor's id becomes its lazy list key, so ids must stay unique across this list.
 */
private val MENTORS get() = listOf(
    Mentor(
        "ipetrov",
        "Иван Петров",
        "Писатель · «Как быть писателем»",
        "Наставник · обучение письму",
        "$MENTORS_SITE/upload/brand/ipetrov_suit.webp",
        "Ведёт крупнейший YouTube-канал для писателей, курсы и живые слёты. Помогает авторам дописывать " +
            "книги и находить своего читателя — спокойно, по делу и по-доброму.",
        listOf(
            MentorLink("Курсы и слёты", COURSES_URL, Icons.Filled.School, true),
            MentorLink("YouTube", "https://youtube.com/ivanpetrov", Icons.Filled.PlayCircle),
            MentorLink("Книги", "https://ivan-petrov.example/knigi/", Icons.Filled.MenuBook),
            MentorLink("Telegram", "https://t.me/writing_school_channel", Icons.Filled.Send),
            MentorLink("VK", "https://vk.com/ivanpetrov", Icons.Filled.Groups),
            MentorLink("RuTube", "https://rutube.ru/channel/10000001/", Icons.Filled.PlayArrow),
        ),
    ),
    Mentor(
        "pavel",
        "Павел Сидоров",
        "Писатель-фантаст · аудиокниги",
        "Писатель · Союз писателей России",
        "$MENTORS_SITE/upload/brand/pavel.jpg",
        "Член Союза писателей России, автор фантастики и множества аудиокниг. И тот, кто собрал EldeTo — " +
            "площадку для авторов и читателей, на которой вы сейчас.",
        listOf(
            MentorLink("Книги на Автор.Тудей", "https://author.today/u/pavel_s/works", Icons.Filled.MenuBook, true),
            MentorLink("Аудиокниги", "https://music.yandex.ru/album/10000002", Icons.Filled.Headphones),
            MentorLink("Сайт", "https://pavel-sidorov.example/", Icons.Filled.Language),
            MentorLink("VK", "https://vk.com/pavel_sidorov", Icons.Filled.Groups),
        ),
    ),
)

// «Наставники» — карточки людей (фото, роль, описание) со ссылками-чипами на их площадки.
@Composable
fun MentorsScreen(onBack: () -> Unit, onOpenWeb: (url: String, title: String) -> Unit, onStudio: (() -> Unit)? = null) {
    // This feedback callback runs before every navigation action on the screen.
    val tapFeedback = rememberTapFeedback()
    // Remembered with both callbacks as keys, so the cards get the same wrapper instance across
    // recompositions and it is rebuilt only when tapFeedback or onOpenWeb changes. Each call runs
    // the feedback first, then forwards url and title unchanged.
    val openWeb: (url: String, title: String) -> Unit = remember(tapFeedback, onOpenWeb) {
        { url, title ->
            tapFeedback()
            onOpenWeb(url, title)
        }
    }
    Column(Modifier.fillMaxSize()) {
        BrandHeader("Наставники", onBack)
        LazyColumn(Modifier.fillMaxSize()) {
            item { MentorsIntroCard() }
            // Keyed by mentor id so item state follows the mentor rather than its position; two
            // mentors with the same id would make LazyColumn throw at runtime.
            items(MENTORS, key = { it.id }) { mentor -> MentorCard(mentor, openWeb) }
            item { EduCard(openWeb) }
            item {
                StudioNote {
                    // Feedback is triggered here directly, and the fallback below calls onOpenWeb
                    // rather than the openWeb wrapper, so a studio tap gives feedback exactly once
                    // on either branch.
                    tapFeedback()
                    // Без отдельного экрана студии открываем её страницу на сайте
                    if (onStudio != null) onStudio() else onOpenWeb(STUDIO_URL, "Студия-коворкинг")
                }
            }
            // Goes through the wrapper, so this link gives the same feedback as the card chips.
            item { SourceNote { openWeb(MENTORS_URL, "Наставники") } }
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

// Вступительная карточка: про кого этот экран
@Composable
private fun MentorsIntroCard() {
    LaCard(accent = Accent) {
        Text(MENTORS_INTRO)
    }
}

// Карточка наставника: фото, имя, роль, описание и ссылки-чипы
@Composable
private fun MentorCard(mentor: Mentor, onOpen: (String, String) -> Unit) {
    LaCard {
        MentorPhoto(mentor)
        Spacer(Modifier.height(12.dp))
        // Name, role and description are shown in full with no line limit, so long text makes the
        // card taller.
        Text(mentor.name, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold, color = MaterialTheme.colorScheme.onSurface)
        Text(mentor.role, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Brand, modifier = Modifier.padding(top = 2.dp))
        Text(mentor.about, fontSize = 13.5.sp, lineHeight = 20.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 8.dp))
        Spacer(Modifier.height(12.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(pillGap), verticalArrangement = Arrangement.spacedBy(pillGap)) {
            // Each chip opens its own url and uses its label as the page title; an empty links
            // list leaves an empty FlowRow under the spacer.
            mentor.links.forEach { link -> MentorLinkChip(link) { onOpen(link.url, link.label) } }
        }
    }
}

// Фото наставника на градиентном фоне; без фото — первая буква имени. Внизу — тег.
@Composable
private fun MentorPhoto(mentor: Mentor) {
    // Fixed 210 dp height. The clip comes before the background, so the gradient and every layer
    // drawn inside are cut to the 14 dp corners.
    Box(
        Modifier.fillMaxWidth().height(210.dp).clip(RoundedCornerShape(14.dp))
            .background(Brush.linearGradient(listOf(Color(0xFF2B1B2A), Color(0xFF4A2B3F)))),
    ) {
        // A blank photo string counts as no photo. Crop with TopCenter fills the whole box and
        // trims the image from the bottom or evenly from the sides, always keeping its top edge.
        if (mentor.photo.isNotBlank()) {
            AsyncImage(model = mentor.photo, contentDescription = mentor.name,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop, alignment = Alignment.TopCenter)
        } else {
            // take(1) returns the first character, or an empty string when the name is empty, so
            // an empty name leaves the box blank instead of failing.
            Text(mentor.name.take(1), color = Color.White.copy(alpha = 0.85f), fontSize = 44.sp,
                fontWeight = FontWeight.ExtraBold, modifier = Modifier.align(Alignment.Center))
        }
        // Тёмный градиент снизу, под тегом
        Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(72.dp)
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.55f)))))
        // Drawn last, so it sits above both the photo and the dark strip. The outer 12 dp padding
        // offsets it from the corner, then clip and background form a capsule (50 percent
        // corners), and the inner padding spaces the text within it.
        Text(
            mentor.tag, color = Color.White, fontSize = 11.5.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.align(Alignment.BottomStart).padding(12.dp)
                .clip(RoundedCornerShape(50)).background(Color.Black.copy(alpha = 0.45f))
                .padding(horizontal = 10.dp, vertical = 5.dp),
        )
    }
}

/**
 * Draws one link as a pill: primary links are filled with Brand and have no border, the rest use
 * surfaceVariant with a faint Muted border. clickable comes after clip so the ripple stays inside
 * the rounded shape, and before padding so the padded area is part of the touch target.
 */
@Composable
private fun MentorLinkChip(link: MentorLink, onClick: () -> Unit) {
    Row(
        Modifier.clip(RoundedCornerShape(10.dp))
            .background(if (link.primary) Brand else MaterialTheme.colorScheme.surfaceVariant)
            .then(if (link.primary) Modifier
                  else Modifier.border(1.dp, Muted.copy(alpha = 0.3f), RoundedCornerShape(10.dp)))
            .clickable(onClick = onClick)
            .padding(horizontal = 11.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(link.icon, null, Modifier.size(15.dp),
             tint = if (link.primary) Color.White else Brand)
        Spacer(Modifier.width(6.dp))
        // The label never wraps; a long label widens the chip, and FlowRow moves it to the next
        // row instead.
        Text(link.label, fontSize = 12.5.sp, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1,
             color = if (link.primary) Color.White else MaterialTheme.colorScheme.onSurface)
    }
}

// Карточка про обучение: маскот, текст и кнопки-чипы
@Composable
private fun EduCard(onOpen: (String, String) -> Unit) {
    LaCard(accent = Gold) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The mascot URL is built on MENTORS_SITE; Fit on a white background keeps the whole
            // image visible inside the 74 dp square.
            AsyncImage(
                model = "$MENTORS_SITE/upload/brand/ipetrov_mascot.jpg",
                contentDescription = "Всем бобра!", contentScale = ContentScale.Fit,
                modifier = Modifier.size(74.dp).clip(RoundedCornerShape(14.dp)).background(Color.White),
            )
            Spacer(Modifier.width(14.dp))
            Text("Хотите писать лучше? Учитесь у Ивана", fontSize = 16.sp, fontWeight = FontWeight.ExtraBold,
                 color = MaterialTheme.colorScheme.onSurface, lineHeight = 21.sp)
        }
        Text(EDU_TEXT, fontSize = 13.sp, lineHeight = 19.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
             modifier = Modifier.padding(top = 10.dp))
        Spacer(Modifier.height(12.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(pillGap), verticalArrangement = Arrangement.spacedBy(pillGap)) {
            // A single primary chip built in place; like the mentor chips, it passes its own label
            // as the title.
            MentorLinkChip(MentorLink("Курсы", COURSES_URL, Icons.Filled.School, primary = true)) {
                onOpen(COURSES_URL, "Курсы")
            }
        }
    }
}

// Блок про Студию-коворкинг с кнопкой «Открыть Студию-коворкинг»
@Composable
internal fun StudioNote(onStudio: () -> Unit) {
    LaCard(accent = Brand) {
        Text("А живые видеовстречи с писателями проходят и у нас.", fontSize = 13.sp,
             lineHeight = 19.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The whole row is the tap target, not just the text: clip before clickable keeps the
        // ripple inside the 10 dp corners, and the 4 dp padding after clickable makes the tap area
        // taller.
        Row(
            Modifier.fillMaxWidth().padding(top = 10.dp)
                .clip(RoundedCornerShape(10.dp)).clickable(onClick = onStudio).padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Groups, null, Modifier.size(17.dp), tint = Brand)
            Spacer(Modifier.width(7.dp))
            Text("Открыть Студию-коворкинг", fontSize = 13.5.sp, fontWeight = FontWeight.Bold, color = Brand)
        }
    }
}

// Подпись-ссылка внизу экрана: открыть страницу на сайте
@Composable
internal fun SourceNote(onClick: () -> Unit) {
    // fillMaxWidth and clickable both come before the padding, so the whole padded strip across
    // the screen responds to taps.
    Text(
        "Открыть страницу на сайте",
        fontSize = 12.5.sp, fontWeight = FontWeight.Medium, color = Muted,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
    )
}
