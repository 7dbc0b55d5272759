/*
 * Draws a full-width outlined button as a lazy-list item, and each click runs the tap callback
 * first and then onCreate.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Implements the item-content function type, so an instance can be passed straight to a lazy list
 * as item content.
 */
private class CreateCampaignButtonItem(
    private val tap: () -> Unit,
    private val onCreate: () -> Unit
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The Box adds 16dp side and 6dp vertical padding, and the button fills the width left
        // inside it with 12dp rounded corners.
        Box(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart,
            content = {
                OutlinedButton(
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        tap()
                        onCreate()
                    }
                ) {
                    Text("Создать своё объявление")
                }
            }
        )
    }
}
