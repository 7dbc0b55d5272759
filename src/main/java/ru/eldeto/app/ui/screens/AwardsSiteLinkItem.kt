/*
 * Renders a bold, accent-coloured text link as a lazy list item; tapping it calls onOpenWeb with
 * resp.site_url and a fixed title string.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.eldeto.app.ui.theme.accent

private class AwardsSiteLinkItem(
    private val onOpenWeb: (String, String) -> Unit,
    private val resp: AwardsResp,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        // Padding comes before clickable in the modifier chain, so only the text inside the
        // padding reacts to taps; the click lambda is remembered against onOpenWeb and resp.
        Text(
            "Открыть награды на сайте →",
            color = accent,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 14.dp)
                .clickable(
                    onClick = remember(onOpenWeb, resp) {
                        { onOpenWeb(resp.site_url, "Награды") }
                    },
                ),
        )
    }
}
