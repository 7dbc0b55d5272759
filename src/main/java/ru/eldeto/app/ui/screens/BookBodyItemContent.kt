/*
 * Adds one item to a lazy list that holds the book's action buttons: read, buy, like, reviews,
 * share and copy link. Read and buy leave through the onRead and onBuy callbacks, and reviews
 * through onOpenWeb. Share and copy use the Android context directly. The like state lives in
 * MutableState objects owned by the caller, so the item reads and writes them through delegates,
 * and a change survives the item leaving and re-entering composition. Liking needs a non-empty
 * token from tokenState; without one, onLogin is called instead.
 */
package ru.eldeto.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.LocalCafe
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Reviews
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.BookFull
import ru.eldeto.app.ui.theme.Accent
import ru.eldeto.app.ui.theme.Brand

/** Блок действий книги: чтение, покупка, лайк, рецензии, «Поделиться» и копирование ссылки. */
internal fun LazyListScope.bookBody(
    book: BookFull,
    onRead: (bookId: Int, episodeId: Int) -> Unit,
    onBuy: (bookId: Int) -> Unit,
    firstEpisodeId: Int,
    tokenState: State<String?>,
    onLogin: () -> Unit,
    likedState: MutableState<Boolean>,
    likesState: MutableState<Int>,
    busyLikeState: MutableState<Boolean>,
    scope: CoroutineScope,
    onOpenWeb: (url: String, title: String) -> Unit,
) {
    // Everything sits in a single item, so the whole block composes and scrolls as one unit of the
    // list.
    item {
        // Delegated reads make this item recompose whenever the token or any like state changes.
        val token by tokenState
        var liked by likedState
        var likes by likesState
        var busyLike by busyLikeState
        // Access holds if any one of three conditions is true. For example, a book with is_free 0,
        // price 0.0 and has_access 0 is still accessible because its price is not positive.
        val accessible = book.is_free == 1 || book.price <= 0.0 || book.my.has_access == 1
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            Button(
                onClick = { onRead(book.id, firstEpisodeId) },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Brand)
            ) {
                Icon(Icons.Default.MenuBook, null)
                Spacer(Modifier.width(8.dp))
                // Both labels open the same first episode through onRead; only the wording depends
                // on access.
                Text(if (accessible) "Start reading" else "Open first chapter")
            }
            // The buy button appears only for a locked book with a positive price, for example
            // price 149.0 with has_access 0.
            if (!accessible && book.price > 0.0) {
                Spacer(Modifier.height(10.dp))
                Button(
                    onClick = { onBuy(book.id) },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Accent)
                ) {
                    Icon(Icons.Default.LocalCafe, null)
                    Spacer(Modifier.width(8.dp))
                    // The price uses Kotlin's Double formatting, so 149.0 shows as "149.0" with no
                    // currency sign.
                    Text("${book.price}")
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(
                    onClick = {
                        if (token.isNullOrEmpty()) onLogin()
                        else if (!busyLike) {
                            // Setting busyLike before the launch turns further taps into no-ops
                            // until the launched block resets it.
                            busyLike = true
                            scope.launch {
                                try {
                                    val next = !liked
                                    liked = next
                                    // The count moves by one in the new liked direction and never
                                    // drops below zero, so unliking at 0 leaves 0.
                                    likes = (likes + if (next) 1 else -1).coerceAtLeast(0)
                                } finally {
                                    // Clearing the flag in finally re-enables liking even if the
                                    // block above throws.
                                    busyLike = false
                                }
                            }
                        }
                    },
                    modifier = Modifier.weight(1f).height(46.dp)
                ) {
                    Icon(if (liked) Icons.Default.Favorite else Icons.Outlined.FavoriteBorder, null)
                    Spacer(Modifier.width(6.dp))
                    Text(likes.toString(), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // A blank reviews_url falls back to the book page on BookApi.WEB with a #reviews
                // anchor, and the title given to onOpenWeb is fixed.
                OutlinedButton(
                    onClick = {
                        val url = book.reviews_url.takeIf { it.isNotBlank() }
                            ?: "${BookApi.WEB}/kniga.php?slug=${book.slug}#reviews"
                        onOpenWeb(url, "Рецензии")
                    },
                    modifier = Modifier.weight(1f).height(46.dp)
                ) {
                    Icon(Icons.Default.Reviews, null)
                    Spacer(Modifier.width(6.dp))
                    Text(book.rating.toString(), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            Spacer(Modifier.height(10.dp))
            // The context is read here during composition because the click lambdas below cannot
            // call composable accessors.
            val ctx = LocalContext.current
            // Share and copy both use this same book page URL, built from the slug alone.
            val webUrl = "${BookApi.WEB}/kniga.php?slug=${book.slug}"
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The chooser lets the user pick a target app each time. The shared text holds the
                // title, a tagline and then the URL on a new line.
                OutlinedButton(onClick = {
                    val send = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, book.title)
                        putExtra(Intent.EXTRA_TEXT, book.title + " — читайте на Bookhouse\n" + webUrl)
                    }
                    ctx.startActivity(Intent.createChooser(send, "Поделиться книгой"))
                }, modifier = Modifier.weight(1f).height(46.dp)) {
                    Icon(Icons.Default.Share, null)
                    Spacer(Modifier.width(6.dp))
                    Text("Share")
                }
                // The new clip replaces whatever the clipboard held, and the toast confirms the
                // copy.
                OutlinedButton(onClick = {
                    val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("Bookhouse", webUrl))
                    Toast.makeText(ctx, "Ссылка скопирована", Toast.LENGTH_SHORT).show()
                }, modifier = Modifier.weight(1f).height(46.dp)) {
                    Icon(Icons.Default.Link, null)
                    Spacer(Modifier.width(6.dp))
                    Text("Copy link")
                }
            }
        }
    }
}
