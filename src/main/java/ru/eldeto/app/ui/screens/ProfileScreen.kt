/*
 * Draws the profile tab as one vertically scrolling column whose content depends on whether
 * Session.token currently holds a non-empty value. For a signed-in user, ProfileScreen loads a
 * MeResp once per token value and hands pieces of it to the gradient header and to a stack of
 * cards (stats, balance, writer cabinet, links) that is pulled up to overlap the header. A guest
 * sees only a login header. Every navigation target is a callback from the caller; the profile
 * fetch and logout are the only work done here. Counts are shortened by fmtCount, and money is
 * formatted by rub.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.LocalLibrary
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PersonAddAlt1
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import java.util.Locale
import kotlinx.coroutines.launch

import ru.eldeto.app.core.Session
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.MeResp
import ru.eldeto.app.ui.theme.accent
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.brandDark
import ru.eldeto.app.ui.theme.muted

/**
 * Used only as the background of the "Автор" pill in ProfileHero, which is drawn only when
 * isAuthor is true.
 */
private val AuthorBadge = Color(0xFF6C5CE7) // фиолетовая плашка «Автор»

/**
 * Профиль — большая шапка с аватаром и статистикой, карточка баланса с «Пополнить»,
 * кабинет писателя, «Моя библиотека», «Уведомления», «Мой счёт и история».
 */
@Composable
fun ProfileScreen(
    onLogin: () -> Unit,
    onLibrary: () -> Unit,
    onTopup: () -> Unit,
    onAccount: () -> Unit,
    onMore: () -> Unit,
    onNotifications: () -> Unit,
    onCabinet: () -> Unit,
    onSettings: () -> Unit,
    onOpenFollowers: (String) -> Unit = {},
    ) {
    // Each new token value recomposes the screen and, because it is also the LaunchedEffect key,
    // starts a fresh profile load.
    val token by Session.token.collectAsState()
    // Null stands for three cases: not loaded yet, load failed, or signed out. Every reader below
    // falls back to a default instead of failing. The value survives recomposition but is not
    // saved across activity recreation.
    var me by remember { mutableStateOf<MeResp?>(null) }
    // Scope bound to this composition, used to run Session.logout from a click handler as a
    // coroutine; it is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Keyed on token, so signing in, signing out or switching accounts cancels the running effect
    // and starts a new one for the new value.
    LaunchedEffect(token) {
        // Cleared before the token check so the previous account's name, stats and balance never
        // stay visible under a new token or after logout while the next load runs.
        me = null
        // A null or empty token skips the request entirely; me stays null and the guest branch
        // below renders instead.
        if (token.isNullOrEmpty()) return@LaunchedEffect
        // runCatching swallows every failure, including cancellation and network errors. On
        // failure me stays null, so the balance shows "…" and all counts show 0, and nothing
        // retries until the token changes.
        runCatching { BookApi.me() }.onSuccess { me = it }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
    ) {
        // Uses the same isNullOrEmpty test as the effect, so the choice of branch and the decision
        // to fetch always agree.
        if (!token.isNullOrEmpty()) {
            val u = me?.user
            val stats = me?.stats
            // While me is null the header shows the placeholder name. The empty username and
            // avatar make ProfileHero hide the handle and show the default icon.
            val name = u?.name ?: "Профиль"
            val username = u?.username ?: ""
            val avatar = u?.avatar ?: ""
            // Only the exact value 1 counts. For example, is_author = 0 with verified = 1 still
            // shows the badge, while null in both fields gives false.
            val isAuthor = (stats?.is_author == 1) || (u?.verified == 1)

            ProfileHero(
                name = name,
                username = username,
                avatar = avatar,
                isAuthor = isAuthor,
                onNotifications = onNotifications,
            )

            // Карточки, «всплывающие» над шапкой — отрицательный отступ.
            Column(
                Modifier
                    .offset(y = (-30).dp)
                    .padding(horizontal = 16.dp),
            ) {
                // Missing stats default to 0, so the card renders "0" in every column until the
                // profile arrives.
                StatsCard(
                    books = stats?.books ?: 0,
                    followers = stats?.followers ?: 0,
                    following = stats?.following ?: 0,
                    onOpenFollowers = onOpenFollowers,
                )

                Spacer(Modifier.height(12.dp))
                // mainKop stays nullable on purpose, so BalanceCard can show "…" rather than a
                // misleading 0 while the balance is unknown. bonusKop defaults to 0, which shows
                // the withdrawal hint instead of a bonus line.
                BalanceCard(
                    mainKop = me?.balance?.main_kop,
                    bonusKop = me?.balance?.bonus_kop ?: 0,
                    onTopup = onTopup,
                    onAccount = onAccount,
                )

                Spacer(Modifier.height(14.dp))
                // Shown to every signed-in user; it does not depend on isAuthor.
                CabinetCard(onClick = onCabinet)

                Spacer(Modifier.height(12.dp))
                // The only card with accent = true, so it alone gets the coloured left stripe.
                LinkCard(
                    Icons.Filled.LocalLibrary,
                    "Моя библиотека",
                    "Купленные, читаю, закладки, аудио",
                    onClick = onLibrary,
                    accent = true,
                )
                Spacer(Modifier.height(9.dp))
                // Opens the same destination as the bell in the header, since both call
                // onNotifications.
                LinkCard(
                    Icons.Filled.Notifications,
                    "Уведомления",
                    "Все важные события и сообщения",
                    onClick = onNotifications,
                )
                Spacer(Modifier.height(9.dp))
                LinkCard(
                    Icons.Filled.History,
                    "Мой счёт и история",
                    "Платежи, покупки, вывод средств",
                    onClick = onAccount,
                )
                Spacer(Modifier.height(9.dp))
                LinkCard(
                    Icons.Filled.Settings,
                    "Настройки",
                    "Профиль, безопасность, темы",
                    onClick = onSettings,
                )
                Spacer(Modifier.height(9.dp))
                LinkCard(
                    Icons.Filled.Apps,
                    "Все разделы сайта",
                    "Лента, студия, авторы, обсуждения",
                    onClick = onMore,
                )

                Spacer(Modifier.height(8.dp))
                // Logout runs in the composition scope. When Session.token then changes, this
                // screen switches to the guest branch and the effect clears me.
                TextButton(
                    onClick = { scope.launch { Session.logout() } },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("Выйти")
                }

                Spacer(Modifier.height(20.dp))
            }
        } else {
            // The guest header ignores every other callback; only onLogin is reachable from here.
            GuestHero(onLogin = onLogin)
        }
    }
}

// ---------------- шапка авторизованного ----------------

@Composable
private fun ProfileHero(
    name: String,
    username: String,
    avatar: String,
    isAuthor: Boolean,
    onNotifications: () -> Unit,
) {
    // The 48dp bottom padding is larger than the −30dp offset applied to the card column. The
    // cards therefore cover only the last 30dp of the padded area and leave 18dp clear under the
    // username.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(bottomStart = 28.dp, bottomEnd = 28.dp))
            .background(Brush.linearGradient(listOf(brandDark, brand, accent)))
            .padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 48.dp),
    ) {
        // Кнопка уведомлений справа сверху шапки.
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .size(38.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.18f))
                .clickable(onClick = onNotifications),
            contentAlignment = Alignment.Center,
        ) {
            // The bell is drawn in the top-end corner on top of the centred column, because Box
            // stacks its children.
            Icon(
                Icons.Filled.Notifications,
                contentDescription = "Уведомления",
                tint = Color.White,
                modifier = Modifier.size(20.dp),
            )
        }

        Column(
            Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Аватар в белом ободке.
            Box(
                Modifier
                    .size(94.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.22f))
                    .border(3.dp, Color.White.copy(alpha = 0.9f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // An empty string skips Coil completely and shows the placeholder. Any non-empty
                // value is passed to AsyncImage as its model and cropped to fill the circle.
                if (avatar.isNotEmpty()) {
                    AsyncImage(
                        model = avatar,
                        contentDescription = name,
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Icon(
                        Icons.Filled.AccountCircle,
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.size(66.dp),
                    )
                }
            }

            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets a long name shrink and end in an ellipsis so the
                // badge stays visible. A short name is not stretched, so the row stays centred.
                Text(
                    name,
                    color = Color.White,
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = 22.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                if (isAuthor) {
                    Spacer(Modifier.width(8.dp))
                    // RoundedCornerShape(50) is a percentage of the size, so the padded label
                    // becomes a pill with fully round ends.
                    Text(
                        "Автор",
                        color = Color.White,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(AuthorBadge)
                            .padding(horizontal = 10.dp, vertical = 3.dp),
                    )
                }
            }
            // The "@" prefix is added only when a username exists, so a bare "@" never shows.
            if (username.isNotEmpty()) {
                Text(
                    "@$username",
                    color = Color.White.copy(alpha = 0.82f),
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 3.dp),
                )
            }
        }
    }
}

// ---------------- статистика Книг/Читателей/Подписок ----------------

@Composable
private fun StatsCard(
    books: Int,
    followers: Int,
    following: Int,
    onOpenFollowers: (String) -> Unit,
) {
    // The card gets the highest shadow on the page (8dp) because it sits over the gradient header.
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 8.dp,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Books has no onClick, so this column is not tappable and shows no ripple.
            StatCol(
                Icons.Filled.MenuBook,
                fmtCount(books),
                "Книг",
            )
            Divider()
            // The followers and following columns call the same callback and differ only in the
            // key they pass: "followers" here and "following" below.
            StatCol(
                Icons.Filled.People,
                fmtCount(followers),
                "Читателей",
                onClick = { onOpenFollowers("followers") },
            )
            Divider()
            StatCol(
                Icons.Filled.PersonAddAlt1,
                fmtCount(following),
                "Подписок",
                onClick = { onOpenFollowers("following") },
            )
        }
    }
}

/**
 * Declared on RowScope so weight(1f) is available. Each of the three columns gets an equal third
 * of the row, and the dividers keep their fixed 1dp width.
 */
@Composable
private fun RowScope.StatCol(
    icon: ImageVector,
    value: String,
    label: String,
    onClick: (() -> Unit)? = null,
) {
    // clickable is added only when onClick is non-null; otherwise the Modifier passes through
    // unchanged.
    Column(
        Modifier
            .weight(1f)
            .let { if (onClick != null) it.clickable(onClick = onClick) else it },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, tint = brand, modifier = Modifier.size(17.dp))
            Spacer(Modifier.width(5.dp))
            Text(
                value,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.ExtraBold,
                fontSize = 17.sp,
            )
        }
        Text(
            label,
            color = muted,
            fontSize = 11.5.sp,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
}

/**
 * A fixed 1dp by 30dp vertical line between stat columns, centred by the row's vertical alignment.
 */
@Composable
private fun Divider() {
    Box(
        Modifier
            .width(1.dp)
            .height(30.dp)
            .background(muted.copy(alpha = 0.2f)),
    )
}

/**
 * Values below 1000, including negatives, are printed as plain integers. Otherwise they are shown
 * in thousands: 1500 → "1.5K", 2000 → "2.0K" → "2K", 123456 → 123.456 ≥ 100 → "123K". Locale.ROOT
 * forces a dot as the decimal separator, which the ".0K" replacement depends on; a comma locale
 * would leave "2,0K".
 */
private fun fmtCount(n: Int): String =
    if (n >= 1000) {
        // Dividing by 1000.0 keeps the fraction; integer division would turn 1500 into 1.
        val k = n / 1000.0
        (if (k >= 100) String.format(Locale.ROOT, "%.0fK", k) else String.format(Locale.ROOT, "%.1fK", k)).replace(".0K", "K")
    } else {
        n.toString()
    }

// ---------------- баланс + Пополнить ----------------

@Composable
private fun BalanceCard(
    mainKop: Int?,
    bonusKop: Int,
    onTopup: () -> Unit,
    onAccount: () -> Unit,
) {
    // A lower shadow than StatsCard, so the stats card reads as the top layer.
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 6.dp,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The whole left column, label and amount included, opens the account screen; only the
            // button opens top-up.
            Column(Modifier
                .weight(1f)
                .clickable(onClick = onAccount)) {
                Text(
                    "На счету",
                    color = muted,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 12.sp,
                )
                // Shows "…" only while mainKop is null, which means not loaded or failed; a loaded
                // zero goes through rub like any other amount.
                Text(
                    mainKop?.let { rub(it) } ?: "…",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = 26.sp,
                )
                // A bonus line appears only for a strictly positive value, in the accent colour
                // and bold. Zero or negative shows the muted withdrawal text; the null-to-0
                // default upstream means this is also what shows during loading.
                val bonusText = if (bonusKop > 0) {
                    "+ ${rub(bonusKop)} бонусами"
                } else {
                    "Доступно для вывода"
                }
                Text(
                    bonusText,
                    color = if (bonusKop > 0) accent else muted,
                    fontSize = 12.sp,
                    fontWeight = if (bonusKop > 0) FontWeight.Bold else FontWeight.Normal,
                )
            }
            // The fixed 44dp height keeps the button compact next to the 26sp amount.
            Button(
                onClick = onTopup,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = accent),
                modifier = Modifier.height(44.dp),
            ) {
                Text("Пополнить", fontWeight = FontWeight.Bold)
            }
        }
    }
}

// ---------------- кабинет писателя ----------------

@Composable
private fun CabinetCard(onClick: () -> Unit) {
    // clip comes before background and clickable so the gradient and the ripple both follow the
    // rounded corners. clickable comes before padding so the 16dp padding area is also tappable.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Brush.linearGradient(listOf(brand, accent)))
            .clickable(onClick = onClick)
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(Color.White.copy(alpha = 0.2f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.Edit,
                    null,
                    tint = Color.White,
                    modifier = Modifier.size(22.dp),
                )
            }
            Spacer(Modifier.width(13.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    "Кабинет писателя",
                    color = Color.White,
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = 16.sp,
                )
                Text(
                    "Мои книги, главы, статистика",
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
            // Decorative chevron with no description; the whole card is the click target.
            Icon(Icons.Filled.ChevronRight, null, tint = Color.White)
        }
    }
}

// ---------------- карточка-ссылка ----------------

@Composable
private fun LinkCard(
    icon: ImageVector,
    title: String,
    subtitle: String,
    accent: Boolean = false,
    onClick: () -> Unit,
) {
    // Inside this function, accent is the Boolean parameter, which hides the imported accent
    // colour; only brand and muted are used for colour here.
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 3.dp,
    ) {
        // The click target is the Row inside the Surface, so the ripple fills the card's full
        // width, stripe included.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Левая фиолетовая полоса у ключевого пункта.
            Box(
                Modifier
                    .width(if (accent) 4.dp else 0.dp)
                    .height(52.dp)
                    .background(if (accent) brand else Color.Transparent),
            )
            // The start padding makes up for the stripe so icons line up across cards: 4dp stripe
            // + 12dp = 0dp stripe + 16dp.
            Box(
                Modifier
                    .padding(start = if (accent) 12.dp else 16.dp)
                    .size(38.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(brand.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) { Icon(icon, null, tint = brand, modifier = Modifier.size(20.dp)) }
            // weight(1f) pushes the chevron to the end edge, whatever the title length.
            Column(
                Modifier
                    .weight(1f)
                    .padding(horizontal = 13.dp, vertical = 12.dp),
            ) {
                Text(
                    title,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.5.sp,
                )
                // Subtitles are limited to one line with an ellipsis so every card keeps the same
                // height.
                Text(
                    subtitle,
                    color = muted,
                    fontSize = 11.5.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 1.dp),
                )
            }
            Icon(
                Icons.Filled.ChevronRight,
                null,
                tint = muted,
                modifier = Modifier
                    .padding(end = 12.dp)
                    .size(20.dp),
            )
        }
    }
}

// ---------------- шапка гостя ----------------

@Composable
private fun GuestHero(onLogin: () -> Unit) {
    // Uses the same gradient as ProfileHero but symmetric padding, since no cards are offset over
    // the guest header.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(bottomStart = 26.dp, bottomEnd = 26.dp))
            .background(Brush.linearGradient(listOf(brandDark, brand, accent)))
            .padding(horizontal = 24.dp, vertical = 44.dp),
    ) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // Decorative icon; the text below carries the meaning, so it has no content
            // description.
            Icon(
                Icons.Filled.AccountCircle,
                null,
                tint = Color.White.copy(alpha = 0.9f),
                modifier = Modifier.size(76.dp),
            )
            Spacer(Modifier.height(12.dp))
            Text("Вы не вошли", color = Color.White, fontWeight = FontWeight.ExtraBold, fontSize = 20.sp)
            Text(
                "Войдите, чтобы покупать книги, писать и заходить в студию",
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 13.sp,
                modifier = Modifier.padding(start = 8.dp, top = 6.dp, end = 8.dp),
            )
            Spacer(Modifier.height(20.dp))
            // A white button with brand-coloured text, giving the opposite colours to the gradient
            // behind it; it is the only action on the guest screen.
            Button(
                onClick = onLogin,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color.White),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
            ) {
                Text(
                    "Войти",
                    color = brand,
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = 15.sp,
                )
            }
        }
    }
}
