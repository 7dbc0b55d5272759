/*
 * Builds the content for an animated block that previews the attached image with a caption and a
 * remove action. Only the URI is read for display: Coil's AsyncImage loads it as a 54 dp square,
 * cropped to rounded corners. The caption uses weight(1f) to fill the remaining row width, which
 * keeps the remove label at the right edge. Because clickable comes before padding in the modifier
 * chain, the tap area includes the label's padding.
 */
package ru.eldeto.app.ui.screens

import android.net.Uri

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import ru.eldeto.app.ui.theme.Brand
import ru.eldeto.app.ui.theme.Muted

/* ───────────────── превью приложенной картинки с кнопкой «Убрать» ───────────────── */

internal fun TicketThreadAttachmentBlock(
    imgUriState: MutableState<Uri?>,
    imgBytesState: MutableState<ByteArray?>,
): @Composable AnimatedVisibilityScope.() -> Unit = {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = 14.dp,
                    vertical = 6.dp,
                ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        content = {
            AsyncImage(
                model = imgUriState.value,
                contentDescription = "вложение",
                modifier =
                    Modifier
                        .size(54.dp)
                        .clip(RoundedCornerShape(10.dp)),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(10.dp))
            Text(
                text = "Картинка приложена",
                modifier = Modifier.weight(1f),
                color = Muted,
                fontSize = 13.sp,
            )
            Text(
                text = "Убрать",
                color = Brand,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                modifier =
                    Modifier
                        .clickable {
                            // Clearing the URI removes the preview, but on its own it would leave
                            // the loaded bytes in place.
                            imgUriState.value = null
                            // Bytes are cleared too because SendTicketReplyAction uploads
                            // imgBytesState.value, not the URI. When the same state is passed to
                            // both, a removed picture would otherwise still be sent.
                            imgBytesState.value = null
                        }.padding(
                            horizontal = 8.dp,
                            vertical = 6.dp,
                        ),
            )
        },
    )
}
