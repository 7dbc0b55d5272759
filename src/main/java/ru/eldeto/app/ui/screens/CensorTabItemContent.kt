/*
 * Renders the AI censor card as an item of a lazy list: an explanatory text, a book picker, a run
 * button and the latest result. All state is held in MutableState holders owned by the caller. The
 * click handler writes busy and res, then passes the same holders to censorTabItemRun in the
 * supplied scope. The last call renders res.value again on each recomposition.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.eldeto.app.data.CensorResp
import ru.eldeto.app.data.PromoBookRef
import ru.eldeto.app.ui.theme.gold
import ru.eldeto.app.ui.theme.muted

private class CensorTabItemContent(
    private val books: List<PromoBookRef>,
    private val tap: () -> Unit,
    private val scope: CoroutineScope,
    private val sel: MutableIntState,
    private val res: MutableState<CensorResp?>,
    private val busy: MutableState<Boolean>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        LaCard(title = "ИИ-Цензор", accent = gold) {
            Text(
                "Перед публикацией проверьте книгу: ИИ-поиск по тексту находит слова " +
                    "и формулировки, за которые могут удалить книгу или заблокировать аккаунт. " +
                    "Проверка занимает 1–3 минуты (читает книгу целиком).",
                fontSize = 13.sp, color = muted,
            )
            Spacer(Modifier.height(10.dp))
            // Picking a book stores its index in sel, which the launched run reads as well, and
            // then calls tap.
            PromoBookPickerRow(books, sel.intValue) { sel.intValue = it; tap() }
            Spacer(Modifier.height(10.dp))
            // getOrNull covers a stale or out-of-range index. With two books and sel at 3 the
            // lookup yields null and the button is disabled. The button is also disabled for a
            // book whose primaryId() is null and while busy is true.
            val canRun = !busy.value && books.getOrNull(sel.intValue)?.primaryId() != null
            // busy is set before launching, so the next recomposition disables the button and a
            // parallel run cannot start. res is cleared so the previous verdict disappears while
            // the new check runs.
            Button(
                onClick = {
                    busy.value = true; res.value = null; tap()
                    scope.launch { censorTabItemRun(sel, books, res, busy) }
                },
                enabled = canRun,
                colors = ButtonDefaults.buttonColors(containerColor = gold),
                shape = RoundedCornerShape(12.dp),
            ) { Text("Запустить ИИ-цензор") }
            Spacer(Modifier.height(10.dp))
            censorTabItemContent(res.value, books)
        }
    }
}
