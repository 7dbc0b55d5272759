/*
 * Renders a card of top-up amounts as a lazy-list item, two tier buttons per row. A tap calls the
 * tap callback and then starts topup on the shared scope, passing the buying, note and
 * pendingTopup states and the URI handler. The buying state holds the amount text of the purchase
 * in progress, or is empty. It decides which button shows busy and which are locked. Reading
 * tiers.value during composition means a new tier list redraws the rows.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope

import ru.eldeto.app.data.TopupTier
import ru.eldeto.app.ui.theme.muted

/** Счёт — «Пополнить через Робокассу», кнопки сумм по две в ряд. */
class TopupSectionItem(
    private val tiers: MutableState<List<TopupTier>>,
    private val tap: () -> Unit,
    private val scope: CoroutineScope,
    private val uriHandler: UriHandler,
    private val buying: MutableState<String>,
    private val note: MutableState<String?>,
    private val pendingTopup: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(sc: LazyItemScope) = sc.run {
                LaCard(title = "Пополнить счёт") {
                    Text(
                        "С него покупаются книги. Оплата картой через Робокассу — как на сайте.",
                        color = muted, fontSize = 13.sp,
                    )
                    Spacer(Modifier.height(12.dp))
                    // Splits the tiers into pairs, so five tiers give rows of 2, 2 and 1. An empty
                    // list gives no rows, and only the description text shows.
                    val rows = tiers.value.chunked(2)
                    rows.forEach { row ->
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // A button counts as busy only when buying equals the amount as text,
                            // for example "500" for an amount of 500.
                            row.forEach { option ->
                                val busy = buying.value == option.amount.toString()
                                // Пока идёт покупка другой суммы, остальные кнопки заблокированы.
                                val locked = buying.value.isNotEmpty() && !busy
                                // Weight 1f gives each button half the row width.
                                TierButton(
                                    option, busy, locked, Modifier.weight(1f),
                                ) {
                                    tap()
                                    scope.topup(
                                        buying, note, uriHandler, pendingTopup, option,
                                    )
                                }
                            }
                            // Нечётный последний тир не должен растянуться на всю ширину.
                            if (row.size == 1) Spacer(Modifier.weight(1f))
                        }
                        // Puts a gap between rows but none after the last row.
                        if (row != rows.last()) Spacer(Modifier.height(10.dp))
                    }
                }
            }
}
