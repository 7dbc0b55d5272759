/*
 * Shows the signed-in user's account: a logged-out user gets only a login prompt, and a signed-in
 * user's account is fetched from BookApi.account(). Until that fetch succeeds the screen shows a
 * loading state or an error with retry. After success it shows a lazy list: balance, action
 * buttons, a history heading, ledger rows (or an empty message), and a bonus-points note at the
 * end. LedgerRow works out sign, colour and title fallback for each entry, and fmtLedgerDate
 * reorders the raw timestamp for display.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.eldeto.app.core.Session
import ru.eldeto.app.data.AccountResp
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.LedgerItem
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted

/** Мой счёт. Источник истины — бэкенд. */
@Composable
fun AccountScreen(
    onBack: () -> Unit,
    onTopup: () -> Unit,
    onLogin: () -> Unit,
    onHelp: () -> Unit = {},
    onDetails: () -> Unit = {},
) {
    val tap = rememberTapFeedback()
    // The early return skips all the state and the LaunchedEffect below, so no account request is
    // made while logged out.
    if (!Session.loggedIn) {
        Column(Modifier.fillMaxSize()) {
            BrandHeader("Мой счёт", onBack)
            Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Войдите, чтобы видеть счёт", color = muted)
                    Spacer(Modifier.height(12.dp))
                    Button(onClick = onLogin, shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = brand)) {
                        LoginButtonLabel()
                    }
                }
            }
        }
        return
    }
    var data by remember { mutableStateOf<AccountResp?>(null) }
    // reload is only a trigger: it keys the LaunchedEffect, so incrementing it from ErrorView
    // restarts the fetch.
    var loading by remember { mutableStateOf(true) }; var error by remember { mutableStateOf<String?>(null) }; var reload by remember { mutableStateOf(0) }
    LaunchedEffect(reload) {
        // Reset before every attempt so a retry shows the spinner rather than the previous error.
        loading = true; error = null
        // Any exception from account() is turned into a display string by friendlyError; on
        // failure, data from an earlier success is kept but hidden, because the error branch takes
        // priority.
        runCatching { BookApi.account() }.onSuccess { data = it; loading = false }
            .onFailure { error = it.friendlyError(); loading = false }
    }

    Column(Modifier.fillMaxSize()) {
        BrandHeader(title = "Мой счёт", onBack = onBack)
        // The branch order matters: the else branch is only reached after a successful fetch has
        // set data, which is why data!! holds there.
        when {
            loading -> CenterLoading()
            error != null -> ErrorView(error!!) { reload++ }
            else -> {
                val d = data!!
                LazyColumn(Modifier.fillMaxSize()) {
                    item { with(AccountBalanceItem(d)) { Content() } }
                    // The callbacks are remapped here: onDetails is passed as onFinance and onHelp
                    // as onCatalog.
                    item { with(AccountActionsItem(d, tap, onFinance = onDetails, onTopup = onTopup, onCatalog = onHelp)) { Content() } }
                    item { BalanceDivider() }
                    if (d.ledger.isEmpty()) {
                        item { LedgerEmptyState() }
                    } else {
                        // Rows are built by index, so each row reads d.ledger at that position.
                        items(d.ledger.size) { LedgerRow(d.ledger[it]) }
                    }
                    item { LedgerSeparator() }
                    item { LedgerNote() }
                }
            }
        }
    }
}

@Composable
internal fun BalanceTypeCard(
    label: String,
    value: String,
    hint: String,
    icon: ImageVector,
    brush: Brush,
    modifier: Modifier = Modifier,
) {
    // Clipping comes before background so the gradient brush follows the 16dp rounded corners.
    Column(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(brush)
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, Modifier.size(15.dp), tint = Color.White.copy(alpha = 0.9f))
            Spacer(Modifier.width(6.dp))
            Text(label, color = Color.White.copy(alpha = 0.9f), fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }
        // The value is limited to one line; the hint below may wrap.
        Text(value, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold,
            maxLines = 1, modifier = Modifier.padding(top = 6.dp))
        Text(hint, color = Color.White.copy(alpha = 0.85f), fontSize = 11.sp,
            lineHeight = 14.sp, modifier = Modifier.padding(top = 6.dp))
    }
}


@Composable
internal fun LedgerRow(e: LedgerItem) {
    // The direction is lowercased before matching, so "CREDIT" counts as incoming; any other
    // value, including an empty one, is shown as an outgoing amount with a minus sign in the brand
    // colour.
    val isPlus = e.direction.lowercase() in listOf("credit", "in", "plus")
    val amtColor = if (isPlus) Color(0xFF2E9E46) else brand
    // This is an exact, case-sensitive match; only "bonus" adds the bonus pill.
    val isBonus = e.account == "bonus"
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The title falls back to note and then to kind, skipping values that are empty or
                // whitespace only.
                Text(e.title.ifBlank { e.note.ifBlank { e.kind } }, color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                if (isBonus) {
                    Spacer(Modifier.width(6.dp))
                    LaPill("бонусы", Color(0xFF8E44AD))
                }
            }
            Text(fmtLedgerDate(e.created), color = muted, fontSize = 12.sp, modifier = Modifier.padding(top = 3.dp))
        }
        Spacer(Modifier.width(8.dp))
        // The amount is in kopecks and is formatted by rub; the prefix uses a typographic minus
        // sign, not a hyphen.
        Text((if (isPlus) "+ " else "− ") + rub(e.amount_kop), color = amtColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun BonusInfoCard() {
    LaCard(Modifier, Color(0xFF8E44AD)) { BonusInfoContent() }
}

/** YYYY-MM-DDTHH:MM → ДД.ММ.ГГГГ ЧЧ:ММ */
private fun fmtLedgerDate(raw: String): String {
    // After "T" is replaced with a space, the positions are fixed: characters 0–3 hold the year,
    // 5–6 the month, 8–9 the day and 11–15 the time. Seconds and anything after them are dropped.
    val s = raw.trim().replace("T", " ")
    // Strings shorter than 16 characters are returned trimmed, with only the "T" replaced; digits
    // are never checked.
    if (s.length < 16) return s
    return "${s.substring(8,10)}.${s.substring(5,7)}.${s.substring(0,4)} ${s.substring(11,16)}"
}

@Composable
private fun LoginButtonLabel() = Text("Войти")

/** Parts the balance from the ledger under its heading. */
@Composable
private fun BalanceDivider() = Column { HorizontalDivider(Modifier.padding(top = 16.dp)); LaListHeader("История операций") }

@Composable
private fun LedgerEmptyState() = Text("Операций пока нет", color = muted, modifier = Modifier.padding(16.dp))

@Composable
private fun LedgerSeparator() = HorizontalDivider(Modifier.padding(top = 8.dp))

@Composable
private fun LedgerNote() = Box(Modifier.padding(16.dp)) { BonusInfoCard() }

@Composable
private fun BonusInfoContent() =
    Text("Бонусные баллы тратятся первыми: на скидки, розыгрыши и бренд-подарки. Вывести их нельзя.", fontSize = 13.sp)
