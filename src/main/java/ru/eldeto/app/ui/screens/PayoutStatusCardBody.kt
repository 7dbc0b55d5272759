/*
 * Renders a payout-details form with a tax-status choice, INN and full-name fields, a status
 * message and a save button. The commission figures come from the finance state. All editable
 * values live in MutableState objects supplied by the caller, so the form reads and writes shared
 * state instead of keeping its own. The button checks the input, sets busy, clears the message and
 * launches payoutStatusCardSubmit on the given scope. That function calls onReload, writes the
 * outcome message and resets busy.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ru.eldeto.app.data.FinanceStateResp
import ru.eldeto.app.ui.theme.accent
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted

/**
 * Runs only after the button has set busy to true. onReload is a plain synchronous call, so the
 * catch sees only an exception thrown while it runs. The success text starts with "✓", which the
 * form uses to pick the accent colour.
 */
private suspend fun payoutStatusCardSubmit(
    onReload: () -> Unit,
    status: MutableState<String>,
    inn: MutableState<String>,
    fio: MutableState<String>,
    busy: MutableState<Boolean>,
    msg: MutableState<String?>,
) {
    try {
        onReload()
        msg.value = "✓ Реквизиты сохранены и подтверждены"
    } catch (e: Exception) {
        // An exception with a null message falls back to a fixed failure text.
        msg.value = e.message ?: "Не удалось сохранить"
    } finally {
        // Resetting busy in finally re-enables the button on both success and failure.
        busy.value = false
    }
}

/**
 * Every collaborator and state holder is injected, and the class keeps no fields of its own beyond
 * them.
 */
class PayoutStatusCardBody(
    private val s: FinanceStateResp,
    private val confirmed: Boolean,
    private val tap: () -> Unit,
    private val scope: CoroutineScope,
    private val onReload: () -> Unit,
    private val status: MutableState<String>,
    private val inn: MutableState<String>,
    private val fio: MutableState<String>,
    private val msg: MutableState<String?>,
    private val busy: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        columnScope: ColumnScope
    ) {
        Text(
            "Выплаты возможны только Самозанятым и ИП (вы сами платите налог и даёте чек). " +
                "Физлицам мы не выплачиваем. Комиссия площадки ${s.commission_pct}%, " +
                "для эксклюзивных книг на ${s.exclusive_discount_pct}% меньше.",
            color = muted, fontSize = 13.sp,
        )
        Spacer(Modifier.height(10.dp))
        // In the badge, any status other than "ip", including an empty one, is labelled as
        // self-employed.
        if (confirmed) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                LaPill("статус подтверждён", accent)
                Spacer(Modifier.width(8.dp))
                Text(
                    if (status.value == "ip") "ИП" else "Самозанятый",
                    color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(8.dp))
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each chip calls tap before writing status. Switching status changes innLen on the
            // next recomposition but leaves the stored INN as is. A 12-digit INN kept after
            // choosing "ip" is therefore flagged as an error rather than cut short.
            FilterChip(
                selected = status.value == "self_employed", onClick = {
                    tap()
                    status.value = "self_employed"
                }, label = {
                    Text("Самозанятый")
                },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = brand,
                    selectedLabelColor = Color.White
                ))
            FilterChip(
                selected = status.value == "ip", onClick = {
                    tap()
                    status.value = "ip"
                }, label = {
                    Text("ИП")
                },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = brand,
                    selectedLabelColor = Color.White
                ))
        }
        Spacer(Modifier.height(10.dp))

        // INN length depends on the chosen status: 10 digits for "ip", 12 otherwise
        val innLen = if (status.value == "ip") 10 else 12
        // Input is reduced to its digits and capped at innLen, so pasting "77-01 234" stores
        // "7701234".
        OutlinedTextField(
            value = inn.value,
            onValueChange = { inn.value = it.filter { c -> c.isDigit() }.take(innLen) },
            label = { Text("ИНН") },
            placeholder = {
                PayoutStatusCardLabel(status)
            },
            singleLine = true,
            isError = inn.value.isNotEmpty() && inn.value.length != innLen,
            modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
        )
        // The hint appears only for a non-empty INN of the wrong length. An empty field shows no
        // hint, but the button still rejects it.
        if (inn.value.isNotEmpty() && inn.value.length != innLen) {
            Text(
                "Нужно ровно $innLen цифр", color = Color(0xFFD64545), fontSize = 11.sp,
                modifier = Modifier.padding(start = 4.dp, top = 3.dp)
            )
        }
        Spacer(Modifier.height(8.dp))

        OutlinedTextField(
            value = fio.value, onValueChange = { fio.value = it.take(200) },
            label = { Text("ФИО полностью") }, singleLine = true,
            modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
        )

        // A null message hides this block entirely. Text starting with "✓" is drawn in the accent
        // colour and anything else in red.
        msg.value?.let { m ->
            Spacer(Modifier.height(8.dp))
            Text(m, color = if (m.startsWith("✓")) accent else Color(0xFFD64545), fontSize = 12.sp)
        }
        Spacer(Modifier.height(10.dp))
        // The busy check inside onClick blocks a repeat click as well as the enabled flag.
        // Validation runs before busy is set, so a rejected click leaves the button usable.
        Button(
            enabled = !busy.value,
            onClick = {
                if (busy.value) return@Button
                if (inn.value.length != innLen) {
                    // With status "ip" and 9 digits, the message asks for exactly 10 digits for
                    // ИП.
                    msg.value =
                        "ИНН для ${if (status.value == "ip") "ИП" else "самозанятого"} — ровно $innLen цифр"
                    return@Button
                }
                if (fio.value.isBlank()) {
                    // isBlank treats a name made only of spaces as missing.
                    msg.value = "Укажите ФИО"; return@Button
                }
                busy.value = true
                msg.value = null
                tap()
                scope.launch { payoutStatusCardSubmit(onReload, status, inn, fio, busy, msg)}
            },
            modifier = Modifier.fillMaxWidth().height(44.dp),
            colors = ButtonDefaults.buttonColors(containerColor = brand),
            shape = RoundedCornerShape(12.dp),
        ) { PayoutStatusCardButtonLabel(busy)}
    }
}
