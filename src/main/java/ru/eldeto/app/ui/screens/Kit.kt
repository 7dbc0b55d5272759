package ru.eldeto.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import kotlinx.serialization.SerializationException
import ru.eldeto.app.ui.theme.Accent
import ru.eldeto.app.ui.theme.Brand
import ru.eldeto.app.ui.theme.BrandDark
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

// Shared pieces that the screens draw with: header, loading and error states, cards, pills,
// covers, and the texts for counts, money and errors.

val brandGradient: Brush = Brush.horizontalGradient(listOf(BrandDark, Brand, Accent))

/** Space between pills in a row or a flow. */
val pillGap = 8.dp

/** The screen's title bar in the brand gradient, with a back arrow when onBack is given. */
@Composable
fun BrandHeader(title: String, onBack: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().background(brandGradient).padding(horizontal = 4.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (onBack != null) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = Color.White) }
        } else Spacer(Modifier.padding(start = 12.dp))
        Text(title, color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Bold,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(vertical = 10.dp))
    }
}

@Composable
fun CenterLoading(modifier: Modifier = Modifier.fillMaxSize()) {
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = brand) }
}

/** The error text with a «Повторить» button that runs onRetry. */
@Composable
fun ErrorView(msg: String, onRetry: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(msg, color = MaterialTheme.colorScheme.onSurface, textAlign = TextAlign.Center)
        Spacer(Modifier.height(12.dp))
        Button(onClick = onRetry, colors = ButtonDefaults.buttonColors(containerColor = brand)) { Text("Повторить") }
    }
}

/**
 * A rounded card. accent draws a stripe on the left and accentTop one on top; borderColor outlines
 * the card; title heads the content.
 */
@Composable
fun LaCard(
    modifier: Modifier = Modifier,
    accent: Color? = null,
    title: String? = null,
    accentTop: Color? = null,
    borderColor: Color? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    val shape = RoundedCornerShape(14.dp)
    Surface(
        modifier.fillMaxWidth().let { if (borderColor != null) it.border(1.dp, borderColor, shape) else it },
        shape = shape, color = MaterialTheme.colorScheme.surface, shadowElevation = 1.dp
    ) {
        Column {
            if (accentTop != null) Box(Modifier.fillMaxWidth().height(4.dp).background(accentTop))
            // Intrinsic height only for the accent bar: it cannot measure a lazy list inside the card.
            Row(if (accent != null) Modifier.height(IntrinsicSize.Min) else Modifier) {
                if (accent != null) Box(Modifier.width(4.dp).fillMaxHeight().background(accent))
                Column(Modifier.fillMaxWidth().padding(16.dp)) {
                    if (title != null) {
                        Text(title, fontWeight = FontWeight.Bold, fontSize = 16.sp, color = MaterialTheme.colorScheme.onSurface)
                        Spacer(Modifier.height(8.dp))
                    }
                    content()
                }
            }
        }
    }
}

/** A small coloured label. */
@Composable
fun LaPill(text: String, color: Color) {
    Text(text, color = color, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(color.copy(alpha = 0.12f))
            .padding(horizontal = 8.dp, vertical = 3.dp))
}

/** A pill that is filled in color when selected. */
@Composable
fun LaChoicePill(text: String, selected: Boolean, color: Color = brand, onClick: () -> Unit) {
    Text(text, color = if (selected) Color.White else MaterialTheme.colorScheme.onSurface, fontSize = 13.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        modifier = Modifier.clip(RoundedCornerShape(50))
            .background(if (selected) color else MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 7.dp))
}

/** The heading above a list. */
@Composable
fun LaListHeader(text: String, color: Color = brand) {
    Text(text, color = color, fontSize = 15.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 6.dp))
}

@Composable
fun LaSectionTitle(text: String) {
    Text(text.uppercase(), color = muted, fontSize = 11.sp, fontWeight = FontWeight.Bold,
        letterSpacing = 0.5.sp, modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
}

/** A cover picture cropped to its box; a blank url shows the title's first letter on the brand colour. */
@Composable
fun CoverImage(url: String, title: String, modifier: Modifier = Modifier) {
    Box(modifier.clip(RoundedCornerShape(8.dp)).background(brandGradient), contentAlignment = Alignment.Center) {
        if (url.isBlank()) Text(title.take(1).uppercase(), color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        else AsyncImage(url, title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
}

/** A book cover with a darker spine on its left edge, as a book stands on a shelf. */
@Composable
fun Book3DCover(url: String, title: String, modifier: Modifier = Modifier) {
    Box(modifier) {
        CoverImage(url, title, Modifier.fillMaxSize())
        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(
            0f to Color.Black.copy(alpha = 0.35f), 0.06f to Color.Transparent)))
    }
}

/** A picture shown large over the screen (the full-size url, else the small one); a tap or back closes it. */
@Composable
fun CoverZoomDialog(url: String, fullUrl: String, title: String, onDismiss: () -> Unit) {
    androidx.compose.ui.window.Dialog(onDismissRequest = onDismiss) {
        AsyncImage(fullUrl.ifBlank { url }, title, Modifier.fillMaxWidth().clickable(onClick = onDismiss), contentScale = ContentScale.Fit)
    }
}

fun plural(n: Int, one: String, few: String, many: String): String {
    // Russian plural choice. Endings 11–14 take the "many" form before the last digit is checked,
    // so 11 gives "подписчиков" and not "подписчик". Examples: 1 and 21 give "one", 3 and 24 give
    // "few", 12 and 111 give "many". Kotlin's % keeps the sign, so a negative n always falls to
    // "many".
    val m10 = n % 10; val m100 = n % 100
    return when {
        m100 in 11..14 -> many
        m10 == 1 -> one
        m10 in 2..4 -> few
        else -> many
    }
}

/** Kopecks as roubles: 15000 → "150 ₽", 15050 → "150,50 ₽". */
fun rub(kop: Int): String =
    if (kop % 100 == 0) "${kop / 100} ₽" else "%d,%02d ₽".format(kop / 100, Math.abs(kop % 100))

/** A failure as the user should read it: no network, an unexpected reply, or the error's own text. */
fun Throwable.friendlyError(): String = when (this) {
    is UnknownHostException, is ConnectException, is SocketTimeoutException -> "Нет связи с сервером. Проверьте интернет."
    is SerializationException -> "Сервер ответил непонятно. Попробуйте позже."
    is IOException -> "Ошибка сети: ${message ?: "нет ответа"}"
    else -> message?.takeIf { it.isNotBlank() } ?: "Что-то пошло не так"
}

@JvmName("friendlyErrorOf")
fun friendlyError(t: Throwable): String = t.friendlyError()

fun Context.toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
