/*
 * Shows the account screen's action buttons as one lazy-list item. A row holds two equal-width
 * buttons, and a full-width button below them appears only for authors. Each button first calls
 * the shared tap callback and then its own callback. The item is built from an AccountResp and
 * four caller-supplied lambdas, and keeps no state of its own.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.eldeto.app.data.AccountResp
import ru.eldeto.app.ui.theme.brand

/**
 * Holds the response, read only for is_author, and the callbacks; tap runs before the specific
 * callback of whichever button is pressed, so the shared reaction comes first on every click.
 */
internal class AccountActionsItem(
    private val resp: AccountResp,
    private val tap: () -> Unit,
    private val onFinance: () -> Unit,
    private val onTopup: () -> Unit,
    private val onCatalog: () -> Unit
) {
    /**
     * Declared as an extension on LazyItemScope, so it can only be called from inside a lazy list
     * item block; the body lays out with Column and Row and does not use the scope itself.
     */
    @Composable
    fun LazyItemScope.Content() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Both buttons use weight(1f), so they split what is left of the row after the 10
                // dp gap evenly.
                Button(
                    onClick = { tap(); onTopup() },
                    modifier = Modifier.weight(1f).height(46.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = brand)
                ) { accountButtonLabel() }

                OutlinedButton(
                    onClick = { tap(); onCatalog() },
                    modifier = Modifier.weight(1f).height(46.dp),
                    shape = RoundedCornerShape(12.dp)
                ) { outlinedAccountButtonLabel() }
            }

            // Only is_author equal to exactly 1 shows the finance button; 0 or any other value
            // hides both the button and its spacer.
            if (resp.is_author == 1) {
                Spacer(Modifier.height(10.dp))
                OutlinedButton(
                    onClick = { tap(); onFinance() },
                    modifier = Modifier.fillMaxWidth().height(46.dp),
                    shape = RoundedCornerShape(12.dp)
                ) { authorAccountButtonLabel() }
            }
        }
    }
}

/**
 * The labels are private top-level composables, so only this file can use them.
 */
@Composable
private fun accountButtonLabel() = Text("Пополнить")

@Composable
private fun outlinedAccountButtonLabel() = Text("Помощь")

@Composable
private fun authorAccountButtonLabel() = Text("Финансы автора")
