/*
 * Renders a campaign-creation form bound to state owned by the caller. Two numeric text fields
 * write digit-only strings into goal and quote, a hint line follows, and a row of duration pills
 * sets days. The composable keeps no state of its own, so every edit goes straight into the state
 * objects passed in. Its children are emitted without a wrapping container, so the caller's layout
 * decides how they stack.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.eldeto.app.ui.theme.muted

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CampaignCreateCard(
    goal: MutableState<String>,
    quote: MutableState<String>,
    days: MutableIntState,
    tap: () -> Unit,
) {
    OutlinedTextField(
        value = goal.value,
        onValueChange = { goal.value = it.filter(Char::isDigit).take(8) },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        label = { Text("Цель сбора, ₽") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = quote.value,
        onValueChange = { quote.value = it.filter(Char::isDigit).take(6) },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        label = { Text("Себестоимость тома в твёрдом переплёте, ₽") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
    Text(
        "Себестоимость тома в твёрдом переплёте ≈ 250–400 ₽.",
        color = muted,
        fontSize = 11.5.sp,
        modifier = Modifier.padding(start = 4.dp, top = 3.dp),
    )
    Spacer(Modifier.height(14.dp))
    LaSectionTitle("Срок сбора")
    Spacer(Modifier.height(8.dp))
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(pillGap),
        verticalArrangement = Arrangement.spacedBy(pillGap),
    ) {
        // Each pill is selected by comparing days with its preset, so a days value outside 30, 45,
        // 60 or 90 highlights no pill.
        listOf(30, 45, 60, 90).forEach { d ->
            val label = "$d " + plural(d, "день", "дня", "дней")
            // tap() runs before the state write on every click, including a click on the pill that
            // is already selected.
            LaChoicePill(text = label, selected = days.intValue == d) { tap(); days.intValue = d }
        }
    }
}
