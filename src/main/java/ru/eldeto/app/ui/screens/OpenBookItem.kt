/*
 * Draws one lazy-list row as a full-width button with rounded corners, a brandGradient background,
 * a white book icon and a bold white label. A tap first runs tap, then passes the slug of full's
 * book to onOpenBook. The state it uses is the three constructor values fixed at creation.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class OpenBookItem(
    private val tap: () -> Unit,
    private val onOpenBook: (String) -> Unit,
    private val full: RvFull,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The modifier order sets the layout. The outer 16dp padding comes before clip, so it
        // stays outside the gradient and the tap area. Clip comes before background, so the
        // gradient gets the 12dp corners. Clickable comes before the inner 13dp padding, so that
        // padding can be tapped too.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 16.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(brandGradient)
                .clickable { tap(); onOpenBook(full.book.slug) }
                .padding(horizontal = 16.dp, vertical = 13.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null contentDescription marks the icon as decorative, leaving the label to
            // describe the button.
            Icon(
                Icons.Filled.MenuBook,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color.White,
            )
            // This leaves a 10dp gap between the icon and the label.
            Spacer(Modifier.width(10.dp))
            Text(
                "Открыть книгу",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
