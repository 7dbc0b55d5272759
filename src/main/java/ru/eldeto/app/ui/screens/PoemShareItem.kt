/*
 * Renders a row of two equal-width outlined buttons for a poem. One sends a plain-text share
 * through the system chooser, and the other puts shareUrl on the clipboard and shows a toast. All
 * data comes from the constructor, so both handlers read the same strophes, poem and shareUrl.
 */
package ru.eldeto.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.eldeto.app.data.PoemFull

// Кнопки шаринга стихотворения.
class PoemShareItem(
    private val strophes: List<List<String>>,
    private val poem: PoemFull,
    private val shareUrl: String,
    private val ctx: Context,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // On click, strophes are flattened into bodyText: lines are joined by newlines and
            // strophes by a blank line, so [["a","b"],["c"]] becomes "a\nb\n\nc".
            OutlinedButton(
                onClick = {
                    val bodyText = strophes.joinToString("\n\n") { it.joinToString("\n") }
                    val text = buildString {
                        append(poem.title.ifBlank { "Стихотворение" })
                        // The author line prefers poem.poet and falls back to poem.author.name
                        // only when poet is blank; if both are blank, the line is skipped.
                        val by = poem.poet.ifBlank { poem.author.name }
                        if (by.isNotBlank()) append("\n").append(by)
                        // An empty or whitespace-only body is left out, so the text then goes
                        // straight from the title or author to the link.
                        if (bodyText.isNotBlank()) append("\n\n").append(bodyText)
                        // The link is always appended, after a blank line.
                        append("\n\n").append(shareUrl)
                    }
                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        // The subject uses the raw title, which can be blank, unlike the text
                        // above, which falls back to "Стихотворение".
                        putExtra(Intent.EXTRA_SUBJECT, poem.title)
                        putExtra(Intent.EXTRA_TEXT, text)
                    }
                    ctx.startActivity(Intent.createChooser(shareIntent, "Поделиться стихотворением"))
                },
                modifier = Modifier.weight(1f).height(44.dp),
            ) {
                // No content description is needed, because the Text beside the icon labels the
                // button.
                Icon(Icons.Filled.Share, null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("Поделиться", fontSize = 13.sp)
            }
            // Copies only shareUrl, not the poem text, under the clip label "EldeTo".
            OutlinedButton(
                onClick = {
                    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("EldeTo", shareUrl))
                    Toast.makeText(ctx, "Ссылка скопирована", Toast.LENGTH_SHORT).show()
                },
                modifier = Modifier.weight(1f).height(44.dp),
            ) {
                Icon(Icons.Filled.Link, null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("Скопировать ссылку", fontSize = 13.sp)
            }
        }
    }
}
