/*
 * Renders a full-width button that runs the supplied tap callback and then sets showAudioState to
 * true. The flag belongs to whoever builds this class, and this code never resets it.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class PoemAudioButton(private val tap: () -> Unit, private val showAudioState: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The flag is only ever set to true, so a later press while it is already true changes
        // nothing except another tap() call.
        Button(
            onClick = { tap(); showAudioState.value = true }, Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp).height(46.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF7B5CC4)),
        ) {
            Text("Слушать")
        }
    }
}
