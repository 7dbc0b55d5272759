/*
 * Shows the user's account screen. It loads the balance, the top-up tiers and the last twenty
 * operations from BookApi, and lets the user start a top-up by tier. Loading runs in a
 * LaunchedEffect keyed on the reload counter, so bumping reload from the retry button or after a
 * confirmed payment fetches everything again. Starting a top-up fetches a payment URL, opens it
 * through the URI handler and stores the returned id in pendingTopup. That id keys a second
 * effect, which polls the payment status and bumps reload once the payment is reported paid. All
 * state lives in remembered Compose state inside WalletScreen; the helpers below only format
 * amounts and operation kinds.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.PayHistoryItem
import ru.eldeto.app.data.TopupTier
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted

// Экран «Мой счёт»: баланс (основной и бонусный), тиры пополнения и
// последние операции. После открытия оплаты её статус проверяется по topupStatus.
@Composable
fun WalletScreen(onBack: () -> Unit, onLogin: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val feedback = rememberTapFeedback()
    val uri = LocalUriHandler.current

    // Starts true so the first frame shows the loader instead of a zero balance; the loader is
    // used only while no tiers have been loaded yet.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    var total by remember { mutableStateOf(0.0) }
    var main by remember { mutableStateOf(0.0) }
    var bonus by remember { mutableStateOf(0.0) }
    var tiers by remember { mutableStateOf<List<TopupTier>>(emptyList()) }
    var history by remember { mutableStateOf<List<PayHistoryItem>>(emptyList()) }
    // Amount of the tier whose payment link is being requested, kept as a string. Empty means no
    // request is in flight. It is also the lock that topup checks and the key that tells
    // TierButton which button should spin.
    var buying by remember { mutableStateOf("") }
    // Top-up id being polled; zero or below means there is nothing to poll.
    var pendingTopup by remember { mutableStateOf(0) }
    var note by remember { mutableStateOf("") }
    // Counter whose only role is to restart the loading effect; each increment triggers a fresh
    // fetch.
    var reload by remember { mutableStateOf(0) }

    // Runs on first composition and again whenever reload changes; a change during a running load
    // cancels that load and starts over.
    LaunchedEffect(reload) {
        loading = true; error = ""
        // An auth failure hands control to onLogin and leaves the old values in place. Any other
        // response, including one with ok false and a different error code, is copied into state
        // as returned. An exception leaves the values untouched and only sets the error text.
        runCatching { BookApi.payBalance() }.onSuccess { r ->
            if (!r.ok && r.e == "auth") { onLogin() } else {
                total = r.total; main = r.main; bonus = r.bonus; tiers = r.tiers
            }
        }.onFailure { error = "Не удалось загрузить счёт" }
        // History is fetched regardless of the balance result; a failure here is silently ignored
        // and the previous list stays visible.
        runCatching { BookApi.payHistory(20) }.onSuccess { r -> history = r.items }
        // Cleared only after both requests finish. With tiers already on screen, a reload keeps
        // showing the old content rather than the loader.
        loading = false
    }

    // Авто-проверка открытой оплаты: до 40 запросов статуса с интервалом 3 секунды.
    LaunchedEffect(pendingTopup) {
        val id = pendingTopup
        // Also reached when the effect restarts because pendingTopup was reset to zero below, so
        // that reset ends polling without starting a new loop.
        if (id <= 0) return@LaunchedEffect
        var n = 0
        // At most 40 checks spaced three seconds apart, so polling gives up about two minutes
        // after the payment page opened. The wait comes before each check, so the first request
        // goes out three seconds in.
        while (n < 40) {
            delay(3000)
            // A failed request counts as not paid and still uses up one of the 40 attempts.
            val st = runCatching { BookApi.topupStatus(id) }.getOrNull()
            if (st?.paid == true) {
                note = st.msg.ifEmpty { "Счёт пополнен" }
                // Resetting the key restarts this effect with zero, which returns at once; reload
                // then refreshes balance and history so they include the new payment.
                pendingTopup = 0
                reload++
                return@LaunchedEffect
            }
            n++
        }
        // After 40 unpaid checks polling stops silently. The note set by topup stays, and the
        // balance changes only on the next reload.
        pendingTopup = 0
    }

    // Запрос платёжной ссылки, открытие её в браузере и запуск авто-проверки статуса.
    fun topup(tier: TopupTier) {
        // Ignores taps while another payment link is being requested, so two tiers can't be
        // started at once.
        if (buying.isNotEmpty()) return
        // Setting buying before the coroutine runs disables every tier button on the next frame.
        // The old note is cleared so a stale success or error message doesn't linger.
        buying = tier.amount.toString(); note = ""
        scope.launch {
            val start = runCatching { BookApi.topupStart(tier.amount) }.getOrNull()
            // A null result means the request threw; a false ok flag or an empty URL is treated as
            // a refusal. In every case buying is cleared so the buttons unlock again.
            if (start == null || !start.ok || start.url.isEmpty()) {
                buying = ""
                // The server's message is used if present, otherwise a generic failure text; a
                // thrown request gets the no-connection text instead.
                note = start?.msg?.ifEmpty { "Не удалось начать оплату" } ?: "Нет связи с сервером"
                return@launch
            }
            // openUri can throw when nothing can handle the link; that case is caught and reported
            // as a note instead of crashing.
            val opened = runCatching { uri.openUri(start.url) }.isSuccess
            if (!opened) { buying = ""; note = "Не удалось открыть страницу оплаты"; return@launch }
            // Writing the id restarts the polling effect; an id of zero or below leaves polling
            // off.
            pendingTopup = start.topup_id
            note = "Открыли оплату. Когда закончите — вернитесь сюда, счёт обновится сам."
            buying = ""
        }
    }

    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        BrandHeader("Мой счёт", onBack)
        // Both early returns apply only while there are no tiers. After the first successful load,
        // a reload or a later error keeps the existing screen.
        if (loading && tiers.isEmpty()) { CenterLoading(); return@Column }
        if (error.isNotEmpty() && tiers.isEmpty()) {
            ErrorView(error) { reload++ }; return@Column
        }

        LazyColumn(Modifier.fillMaxSize()) {
            item {
                // ---- Карточка счёта: двойной счёт — основной и бонусный ----
                Card(
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(),
                    elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
                    modifier = Modifier.fillMaxWidth().padding(16.dp)
                ) {
                    Column(Modifier.fillMaxWidth().padding(20.dp)) {
                        Text(
                            "Доступно", color = muted, fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            fmtMoney(total) + " ₽", color = brand, fontSize = 34.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                        // The bonus line appears only for a positive bonus, so a zero bonus leaves
                        // the card with just the label and the total.
                        if (bonus > 0.0) {
                            Text(
                                "в т.ч. бонусы " + fmtMoney(bonus) + " ₽",
                                color = muted, fontSize = 13.sp, maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }

            // This item exists only while there is a message, set either by topup or by the
            // polling effect.
            if (note.isNotEmpty()) item {
                Text(
                    note, color = muted, fontSize = 13.sp,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(
                        start = 16.dp, end = 16.dp, bottom = 8.dp
                    )
                )
            }

            // ---- Пополнение: тиры ----
            item {
                Text(
                    "Пополнение", color = brand, fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp,
                    modifier = Modifier.padding(start = 18.dp, end = 18.dp, top = 12.dp, bottom = 6.dp)
                )
                Column(
                    Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Tiers are laid out two per row; for example, five tiers give rows of 2, 2
                    // and 1.
                    tiers.chunked(2).forEach { row ->
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // Every button disables while any tier is being requested; only the
                            // tier whose amount matches buying shows the spinner.
                            row.forEach { t ->
                                TierButton(
                                    tier = t,
                                    busy = buying == t.amount.toString(),
                                    selected = buying.isNotEmpty(),
                                    modifier = Modifier.weight(1f)
                                ) { feedback(); topup(t) }
                            }
                            // A lone last tier gets an equally weighted spacer, so it keeps half
                            // the width instead of stretching across the row.
                            if (row.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }

            // ---- Последние операции ----
            if (history.isNotEmpty()) {
                item {
                    Box(
                        Modifier.fillMaxWidth().padding(start = 18.dp, end = 18.dp, top = 14.dp, bottom = 4.dp)
                    ) {
                        Text(
                            "Последние операции", color = brand, fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp
                        )
                    }
                    Card(
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(),
                        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                    ) {
                        Column(Modifier.fillMaxWidth()) {
                            // A 1dp divider precedes every row except the first. Padding is
                            // applied before background, so the line starts 16dp in from the left
                            // edge.
                            history.forEachIndexed { i, it ->
                                if (i > 0) Box(
                                    Modifier.fillMaxWidth().height(1.dp)
                                        .padding(start = 16.dp)
                                        .background(MaterialTheme.colorScheme.outlineVariant)
                                )
                                Row(
                                    Modifier.fillMaxWidth()
                                        .background(MaterialTheme.colorScheme.surface)
                                        .padding(16.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Column(Modifier.weight(1f)) {
                                        Text(
                                            kindTitle(it.kind),
                                            color = MaterialTheme.colorScheme.onSurface,
                                            fontSize = 13.5.sp,
                                            fontWeight = FontWeight.SemiBold
                                        )
                                        Row(
                                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            // A weight with fill false lets a long note shrink and
                                            // ellipsize so the badge beside it stays visible,
                                            // while a short note takes only its own width.
                                            if (it.note.isNotEmpty()) Text(
                                                it.note, color = muted, fontSize = 12.sp,
                                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                                                modifier = Modifier.weight(1f, fill = false)
                                            )
                                            if (it.badge.isNotEmpty()) Text(
                                                " " + it.badge, color = MaterialTheme.colorScheme.onPrimary,
                                                fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                                                modifier = Modifier.clip(RectangleShape).background(brand)
                                                    .padding(horizontal = 6.dp, vertical = 2.dp)
                                            )
                                        }
                                    }
                                    // Income kinds get a plus sign and the brand colour; every
                                    // other kind gets a minus sign. The amount itself goes to
                                    // fmtMoney unchanged.
                                    val inc = isIncome(it.kind)
                                    Text(
                                        (if (inc) "+ " else "− ") + fmtMoney(it.amount) + " ₽",
                                        color = if (inc) brand else MaterialTheme.colorScheme.onSurfaceVariant,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Black,
                                        maxLines = 1,
                                        modifier = Modifier.padding(start = 10.dp)
                                    )
                                }
                            }
                        }
                    }
                }
            }

            item { Spacer(Modifier.height(16.dp)) }
        }
    }
}

// Кнопка тира пополнения: busy — идёт запрос по этому тиру, selected — уже идёт покупка.
@Composable
private fun TierButton(tier: TopupTier, busy: Boolean, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    // Background and border fade while any purchase is in progress. The click is enabled only when
    // the button is neither busy nor selected, so as WalletScreen calls it, every button is
    // disabled during a request.
    Box(
        modifier = modifier
            .height(56.dp).clip(shape)
            .background(if (selected) {
                MaterialTheme.colorScheme.surface
            } else {
                brand.copy(alpha = 0.08f)
            })
            .border(1.dp, brand.copy(alpha = if (selected) 0.12f else 0.35f), shape)
            .clickable(enabled = !busy && !selected, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Busy replaces the label with a small spinner; the fixed 56dp height keeps the grid from
        // jumping.
        if (busy) {
            CircularProgressIndicator(
                strokeWidth = 2.dp, color = brand, modifier = Modifier.size(20.dp)
            )
        } else {
            Text(
                "${tier.amount} ₽", color = if (selected) muted else brand,
                fontSize = 17.sp, fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Whole values print without decimals, others with two digits and a comma separator; for example,
 * 150.0 gives "150" and 99.5 gives "99,50". String.format follows the default locale, and the
 * replace turns a dot into a comma when that locale uses a dot.
 */
fun fmtMoney(v: Double): String =
    if (v == v.toLong().toDouble()) v.toLong().toString() else String.format("%.2f", v).replace('.', ',')

/**
 * Kinds counted as incoming are top-ups, author payouts, refunds and any kind starting with
 * "bonus". Every other kind, including unknown ones, is shown as a debit.
 */
private fun isIncome(kind: String): Boolean =
    kind == "topup" || kind == "author_payout" || kind == "refund" || kind.startsWith("bonus")

/**
 * Kinds not listed here, such as refunds or bonus kinds, fall back to a generic title.
 */
private fun kindTitle(kind: String): String = when (kind) {
    "topup" -> "Пополнение счёта"
    "buy_book" -> "Покупка книги"
    "stars_cashback" -> "Бонус за покупку"
    "donate" -> "Донат автору"
    "author_payout" -> "Доход от продажи"
    else -> "Операция"
}
