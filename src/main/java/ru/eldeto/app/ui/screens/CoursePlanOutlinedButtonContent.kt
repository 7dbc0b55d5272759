/*
 * Draws the inside of a row-scoped outlined button for course reminders. It shows a brand-coloured
 * spinner while busy, and otherwise a bold label whose wording follows the plan's state.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.eldeto.app.data.KursPlan
import ru.eldeto.app.ui.theme.brand

private class CoursePlanOutlinedButtonContent(
    private val plan: KursPlan?,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // busy is read inside the composable, so toggling it swaps spinner and label.
        if (busy.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = brand,
                strokeWidth = 2.dp,
            )
        } else {
            // Only active == 1 selects the first label. A null plan or any other value, e.g. 0 or
            // 2, selects the second.
            Text(
                if (plan != null && plan.active == 1) "Отключить напоминания" else "Напоминать два раза в неделю",
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
