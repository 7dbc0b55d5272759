/*
 * Builds the column content for entering a Yandex Metrica counter ID and saving it. The text field
 * writes cleaned input into counter. The button passes counter and busy to metricaTabSave in the
 * given coroutine scope, and that function resets busy when the request ends, which allows saving
 * again.
 */
package ru.eldeto.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.eldeto.app.ui.theme.accent
import ru.eldeto.app.ui.theme.muted

private class MetricaTabColumnContent(
    private val tap: () -> Unit,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val counter: MutableState<String>,
    private val busy: MutableState<Boolean>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) { with(columnScope) {
        Text(
            "Подключите свой счётчик — и переходы на ваши страницы EldeTo будут видны в вашей Метрике. Полезно для таргета и рассылок.",
            fontSize = 13.sp, color = muted,
        )
        Spacer(Modifier.height(10.dp))
        // Only digits are kept, up to the first 20. Typing or pasting "12a34 56" stores "123456",
        // and digits beyond the twentieth are dropped.
        OutlinedTextField(
            value = counter.value,
            onValueChange = { counter.value = it.filter { c -> c.isDigit() }.take(20)  },
            singleLine = true,
            label = { Text("ID счётчика Яндекс Метрики") },
            placeholder = { Text("12345678") },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
        )
        Spacer(Modifier.height(10.dp))
        // The button is never disabled. The early return on busy is the only thing that stops a
        // second save from launching, so busy has to be set before the launch for a quick double
        // tap to see it.
        Button(
            onClick = {
                if (busy.value) return@Button
                busy.value = true
                tap()
                scope.launch { metricaTabSave(ctx, busy, counter) }
                  },
            modifier = Modifier.fillMaxWidth().height(44.dp),
            colors = ButtonDefaults.buttonColors(containerColor = accent),
            shape = RoundedCornerShape(12.dp),
        ) {
            Text(
                "Сохранить",
                fontWeight = FontWeight.SemiBold,
            )
        }
    } }
}
