/*
 * Shows the account's two balances side by side as one lazy-list item. The main balance goes
 * through rub, and the bonus points are formatted inline from kopecks. Each card gets a title, a
 * value, a caption, an icon and a gradient from BalanceTypeCard. weight(1f) on both cards gives
 * each half of the row after the 10 dp gap.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.eldeto.app.data.AccountResp

internal class AccountBalanceItem(
    private val resp: AccountResp
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // main_kop is passed to rub as is, while the bonus value below is converted in place.
            BalanceTypeCard(
                "Основной баланс",
                rub(resp.main_kop),
                "для покупки книг, донатов и услуг",
                Icons.Filled.CheckCircle,
                Brush.linearGradient(listOf(Color(0xFFC0504F), Color(0xFF9B3F63))),
                Modifier.weight(1f)
            )
            // Bonus kopecks are divided by 100.0, printed with two decimals, then any dot is
            // swapped for a comma; bonus_kop 12345 becomes 123.45 and then 123,45, and 5 becomes
            // 0,05.
            BalanceTypeCard(
                "Бонусные баллы",
                "%.2f".format((resp.bonus_kop / 100.0)).replace('.', ','),
                "скидки, розыгрыши и бренд-подарки",
                Icons.Filled.AutoAwesome,
                Brush.linearGradient(listOf(Color(0xFF6C5CE7), Color(0xFF8E44AD))),
                Modifier.weight(1f)
            )
        }
    }
}
