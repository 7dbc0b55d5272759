/*
 * Lays out the profile edit form's four text fields and an about-text counter inside a caller's
 * Column. Each field reads from, and writes edits back to, a MutableState owned by the caller.
 * Because Compose observes those states, each keystroke recomposes both the field and the counter.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.eldeto.app.ui.theme.muted

/**
 * Holds references to the caller's states, so edits made here are visible wherever those same
 * states are read.
 */
internal class ProfileEditFieldsContent(
    private val firstName: MutableState<String>,
    private val lastName: MutableState<String>,
    private val city: MutableState<String>,
    private val about: MutableState<String>,
) {
    /**
     * As a member extension, it can be called only where both this instance and a ColumnScope are
     * receivers.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Field("Имя", firstName.value, "Как вас зовут") { firstName.value = it }
        Spacer(Modifier.height(10.dp))
        Field("Фамилия", lastName.value, "Необязательно") { lastName.value = it }
        Spacer(Modifier.height(10.dp))
        Field("Город", city.value, "Откуда вы") { city.value = it }
        Spacer(Modifier.height(10.dp))
        Field(
            "О себе",
            about.value,
            "Пара строк — их увидят читатели на вашей странице",
            lines = 4,
        ) { about.value = it }
        // Only displays the length and does not cap it. For example, 12 characters shows "12 из
        // 1000", and length counts UTF-16 units.
        Text(
            text = "${about.value.length} из 1000",
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            color = muted,
            fontSize = 11.5.sp,
        )
    }
}
