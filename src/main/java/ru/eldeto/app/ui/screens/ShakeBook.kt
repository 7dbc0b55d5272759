/*
 * Shows the chosen book in a modal bottom sheet. The caller supplies the book, the loading flag
 * and the error text, and the sheet decides from these whether to draw a spinner, a message or a
 * book card. The two buttons and dismissal only call back through onOpen, onMore and onDismiss.
 * The sheet keeps no state of its own apart from the sheet state, so each new book or flag must
 * come from the caller recomposing it. ShakeHint supplies the pulsing icon inside the "more"
 * button.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import ru.eldeto.app.data.BookItem
import ru.eldeto.app.ui.theme.brand

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShakeBookSheet(book: BookItem?, loading: Boolean, error: String, onOpen: (BookItem) -> Unit, onMore: () -> Unit, onDismiss: () -> Unit) {
    // skipPartiallyExpanded = true makes the sheet open straight to full height, with no
    // half-expanded stop in between.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = state, containerColor = MaterialTheme.colorScheme.surface) {
        Column(Modifier.fillMaxWidth().padding(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 26.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Casino, contentDescription = null, Modifier.size(20.dp), tint = brand)
                Spacer(Modifier.width(8.dp))
                Text("Вам выпала книга", color = MaterialTheme.colorScheme.onSurface, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(16.dp))
            // The branches are tested in order, and the spinner and error branches apply only
            // while book is null. Once a book is on screen, a new load keeps that card visible and
            // shows progress only inside the "more" button. With book null, loading true and a
            // non-empty error, the spinner wins. With book null, loading false and an empty error,
            // nothing is drawn below the header.
            when {
                loading && book == null -> Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = brand)
                }
                error.isNotEmpty() && book == null -> Text(error, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
                book != null -> {
                    Row(verticalAlignment = Alignment.Top) {
                        // The Box fixes a 96×140 dp frame with rounded corners. Its surfaceVariant
                        // background shows wherever the image does not paint.
                        Box(Modifier.size(width = 96.dp, height = 140.dp).clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surfaceVariant)) {
                            // The thumbnail is preferred, and the full cover URL is used only when
                            // cover_thumb is an empty string.
                            AsyncImage(model = if (book.cover_thumb.isEmpty()) book.cover else book.cover_thumb, contentDescription = book.title, modifier = Modifier.fillMaxWidth().height(140.dp), contentScale = ContentScale.Crop)
                        }
                        Spacer(Modifier.width(14.dp))
                        Column(Modifier.weight(1f)) {
                            Text(book.title, color = MaterialTheme.colorScheme.onSurface, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            Spacer(Modifier.height(4.dp))
                            // The author's display name falls back to the username when name is
                            // empty.
                            Text(if (book.author.name.isEmpty()) book.author.username else book.author.name, color = brand, fontSize = 13.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Spacer(Modifier.height(8.dp))
                            // An empty short annotation is replaced by fixed placeholder text.
                            // Either way, the text is cut to four lines with an ellipsis.
                            Text(if (book.annotation_short.isEmpty()) "Автор пока не добавил описание." else book.annotation_short, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, lineHeight = 19.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
                            Spacer(Modifier.height(8.dp))
                            // The book counts as free when is_free equals 1 or the price is zero
                            // or negative. Otherwise toInt truncates the price, so 149.9 is shown
                            // as "149 ₽". free_chapters is printed as it is, even when it is 0.
                            Text(if (book.is_free == 1 || book.price <= 0) "Бесплатно" else "${book.price.toInt()} ₽ · первые ${book.free_chapters} глав бесплатно", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp)
                        }
                    }
                    Spacer(Modifier.height(20.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // The lambda captures the non-null book from this branch, so onOpen always
                        // receives the card's book.
                        Button(onClick = { onOpen(book) }, modifier = Modifier.weight(1f).height(50.dp), shape = RoundedCornerShape(13.dp), colors = ButtonDefaults.buttonColors(containerColor = brand)) {
                            Text("Читать сейчас", fontWeight = FontWeight.Bold, color = Color.White)
                        }
                        // The button is disabled while loading, so it can't be tapped again during
                        // a load. A small spinner replaces its icon and label for that time.
                        OutlinedButton(onClick = onMore, modifier = Modifier.weight(1f).height(50.dp), shape = RoundedCornerShape(13.dp), enabled = !loading) {
                            if (loading) CircularProgressIndicator(Modifier.size(18.dp), color = brand, strokeWidth = 2.dp) else {
                                ShakeHint()
                                Spacer(Modifier.width(8.dp))
                                Text("Ещё книгу", color = brand)
                            }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    Text("Потрясите телефон ещё раз — выпадет другая", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * Pulses the icon between 92% and 108% of its size. Each half-cycle takes 760 ms and
 * RepeatMode.Reverse plays it back, so one full pulse lasts 1520 ms. Because it is composed only
 * when loading is false, the animation leaves composition while the spinner is shown and starts
 * again when the button returns.
 */
@Composable
private fun ShakeHint() {
    val transition = rememberInfiniteTransition(label = "shake")
    val scale by transition.animateFloat(initialValue = 0.92f, targetValue = 1.08f, animationSpec = infiniteRepeatable(animation = tween(760), repeatMode = RepeatMode.Reverse), label = "scale")
    Icon(Icons.Filled.Casino, contentDescription = null, Modifier.size(18.dp).scale(scale), tint = brand)
}
