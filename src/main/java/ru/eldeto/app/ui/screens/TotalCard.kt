/*
 * Draws the account-balance card: a rounded, gradient-filled column showing a label, the total
 * formatted by fmtMoney with a ruble sign, and, only when there is a bonus, a note that the bonus
 * part is spent first.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.eldeto.app.ui.theme.brand

/**
 * КАРТОЧКА ИТОГО: большой градиент + суммы + предупреждение про бонусы.
 * `total` — сумма на счёте; `bonus` — бонусная часть, которая тратится первой.
 */
@Composable
internal fun TotalCard(total: Double, bonus: Double) {
    // Modifier order matters: the outer 16dp padding stays outside the clip, clipping before
    // background rounds the gradient's corners, and the final 20dp padding insets the text.
    Column(
        Modifier.fillMaxWidth().padding(16.dp).clip(RoundedCornerShape(18.dp))
            .background(Brush.linearGradient(listOf(brand, Color(0xFF6D5BD0)))).padding(20.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Text("На счету", color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
        Spacer(Modifier.height(4.dp))
        Text("${fmtMoney(total)} ₽", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        // Zero or negative bonus hides the note, so bonus 0.0 shows only the label and total.
        if (bonus > 0.0) {
            // The spacer sits inside the branch, so no empty gap remains when the note is hidden.
            Spacer(Modifier.height(6.dp))
            Text("из них бонусами: ${fmtMoney(bonus)} ₽ — тратятся первыми",
                 color = Color.White.copy(alpha = 0.9f), fontSize = 12.5.sp)
        }
    }
}
