/*
 * Draws one emoji grid cell as centered 26sp text, and tapping the cell hands that emoji string to
 * onPick.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class EmojiPanelItemContentLambda(
    private val items: List<String>,
    private val onPick: Function1<String, Unit>,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {

    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ): Unit {
        val e = items[index]
        // clickable comes before padding, so the 6dp vertical padding lies inside the tap area.
        Text(
            e,
            Modifier
                .clickable { onPick(e) }
                .padding(horizontal = 0.dp, vertical = 6.dp),
            fontSize = 26.sp,
            textAlign = TextAlign.Center,
        )
    }
}
