/*
 * Shows a screen of site links in four titled cards, where tapping any row runs one shared
 * handler. The link lists are getters built from Net.base on each read, so they follow the current
 * base address. InfoScreen remembers a single handler that first plays tap feedback. It then sends
 * mailto links to an external activity, links with a route to onRoute, and all others to onOpen
 * with their url and title. LinkGroup draws each list as clickable rows with dividers, in the
 * group's own colour.
 */
package ru.eldeto.app.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.eldeto.app.data.Net
import ru.eldeto.app.ui.theme.accent
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.gold
import ru.eldeto.app.ui.theme.muted

/**
 * trimEnd removes every trailing slash from the base, so joining "$SITE/page.php" always gives
 * exactly one slash, even when the base ends in "/".
 */
private val SITE: String get() = Net.base.trimEnd('/')

/**
 * Being a getter, each read builds a new list from the current SITE. The reviews entry is the only
 * one in these lists given a route, so it opens an in-app screen instead of the web page.
 */
internal val READERS get() = listOf(
    InfoLink("Каталог книг", "$SITE/knigi.php"),
    InfoLink("Новинки", "$SITE/knigi.php?sort=new"),
    InfoLink("Рецензии на книги", "$SITE/retsenzii.php", route = "reviews"),
    InfoLink("Сбор на издание", "$SITE/funding.php"),
    InfoLink("Конкурсы", "$SITE/konkursy.php"),
    InfoLink("Авторы и читатели", "$SITE/chitateli.php"),
    InfoLink("Справка · Вики проекта", "$SITE/wiki.php"),
    InfoLink("Частые вопросы", "$SITE/pravila.php?doc=faq")
)

internal val AUTHORS get() = listOf(
    InfoLink("Создать книгу", "$SITE/redaktor.php?book=new"),
    InfoLink("Авторам и роялти", "$SITE/avtoram.php"),
    InfoLink("Финансы автора", "$SITE/finansy.php"),
    InfoLink("Мой счёт", "$SITE/schet.php"),
    InfoLink("Правила публикации", "$SITE/pravila.php?doc=pubrules")
)

internal val DOCS get() = listOf(
    InfoLink("Пользовательское соглашение", "$SITE/pravila.php?doc=terms"),
    InfoLink("Обработка персональных данных", "$SITE/pravila.php?doc=pdn"),
    InfoLink("Рекомендательные технологии", "$SITE/pravila.php?doc=recommend"),
    InfoLink("Нарушение авторских прав", "$SITE/pravila.php?doc=copyright"),
    InfoLink("Публичная оферта", "$SITE/oferta.php")
)

internal val PLATFORM get() = listOf(
    InfoLink("О нас", "$SITE/pravila.php?doc=about"),
    InfoLink("Новости и блог", "$SITE/blogs"),
    InfoLink("Контакты и реквизиты", "$SITE/kontakty.php"),
    InfoLink("Оплата, доступ и возврат", "$SITE/usloviya.php"),
    InfoLink("Поддержка · мои обращения", "$SITE/podderzhka.php"),
    InfoLink("Служба поддержки", "mailto:support@booksite.example")
)

@Composable
fun InfoScreen(
    onOpen: (url: String, title: String) -> Unit,
    onRoute: (route: String) -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val tap = rememberTapFeedback()
    // Keyed on all four captured values, the lambda is rebuilt only when one of them changes, and
    // otherwise the same instance is passed to every LinkGroup across recompositions.
    val onOpenLink: (InfoLink) -> Unit = remember(tap, onRoute, onOpen, context) {
        { link: InfoLink ->
            tap()
            // Branch order matters: the mailto check runs first, so a mailto link still goes to
            // the mail client even if it also has a route.
            when {
                // mailto links go to an external mail client; failures are ignored
                link.url.startsWith("mailto:") -> {
                    runCatching {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(link.url))
                        )
                    }
                }
                // For any non-mailto link, a route wins over the url, which is then not used at
                // all.
                link.route != null -> onRoute(link.route)
                else -> onOpen(link.url, link.title)
            }
        }
    }
    Column(Modifier.fillMaxSize()) {
        BrandHeader("О проекте и документы", onBack)
        // The items appear in the order they are declared. Each group reads its getter when its
        // item composes, so it uses whatever base is current at that moment.
        LazyColumn(Modifier.fillMaxSize()) {
            item { IntroCard() }
            item { LinkGroup("Читателям", READERS, brand, onOpenLink) }
            item { LinkGroup("Авторам", AUTHORS, accent, onOpenLink) }
            item { LinkGroup("Документы", DOCS, muted, onOpenLink) }
            item { LinkGroup("Платформа", PLATFORM, gold, onOpenLink) }
            item { LegalFooterCard() }
            // The padding modifiers come before height, so the spacer's total height is the
            // navigation bar and keyboard insets plus 24dp. This lets the last card scroll clear
            // of both.
            item { Spacer(Modifier.navigationBarsPadding().imePadding().height(24.dp)) }
        }
    }
}

/**
 * Plain card with no accent or title, holding a muted description paragraph.
 */
@Composable
private fun IntroCard() {
    LaCard {
        Text(
            "Booksite — публичная площадка авторской литературы. " +
                "Здесь собрано всё, что важно знать: правила, документы, реквизиты и обратная связь.",
            color = muted,
            fontSize = 13.sp,
            lineHeight = 19.sp
        )
    }
}

@Composable
private fun LinkGroup(
    title: String,
    links: List<InfoLink>,
    accent: Color,
    onOpen: (InfoLink) -> Unit
) {
    // The accent colour tints the card's top edge, each row's dot and nothing else, since the
    // dividers use muted.
    LaCard(accentTop = accent, title = title) {
        links.forEachIndexed { index, link ->
            Row(
                Modifier.fillMaxWidth()
                    .clickable { onOpen(link) }
                    .padding(vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A 6dp round marker in the group colour at 55% opacity.
                Box(
                    Modifier.size(6.dp).clip(CircleShape)
                        .background(accent.copy(alpha = 0.55f))
                )
                Spacer(Modifier.width(10.dp))
                // weight(1f) gives the title all the width left over, which pushes the arrow to
                // the row's end.
                Text(
                    link.title,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
                // The null content description leaves the arrow decorative, so the row's title
                // text serves as its label.
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight, null,
                    Modifier.size(18.dp), tint = muted
                )
            }
            // A divider is drawn only between rows. Five links get dividers after indices 0 to 3,
            // four in all, and an empty list draws nothing.
            if (index < links.lastIndex) {
                Box(
                    Modifier.fillMaxWidth()
                        .height(1.dp)
                        .background(muted.copy(alpha = 0.12f))
                )
            }
        }
    }
}

@Composable
private fun LegalFooterCard() {
    // Footer card with a muted top accent and small muted text, placed after all the link groups.
    LaCard(accentTop = muted) {
        Text(
            "© Booksite · юрлицо <название> · ИНН …",
            color = muted,
            fontSize = 12.sp
        )
    }
}
