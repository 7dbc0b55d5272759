/*
 * Builds the author-mark screen: the signed-in user's own mark, a lookup of any mark by number,
 * and static explanation cards. MarkScreen requests the status through markStatus when it opens
 * and each time its reload counter rises. It passes the reply, a loading flag and an error down to
 * MarkMineCard, which picks the issued, offer or locked view. Issuing posts "issue" and then calls
 * the reload callback, so the status is fetched again and the card changes view. Every server call
 * goes through markPost, which sends a form with an action field to one endpoint and decodes the
 * JSON reply. Card images, downloads and share links are all built from the mark number by
 * markCardUrl and markCheckUrl.
 */
package ru.eldeto.app.ui.screens

import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import java.net.URLEncoder
import ru.eldeto.app.core.Session
import ru.eldeto.app.data.Net
import ru.eldeto.app.ui.theme.accent
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.gold
import ru.eldeto.app.ui.theme.muted

/**
 * Авторский знак: свой номер картинкой-карточкой, проверка знака по номеру,
 * «как это работает».
 */
@Composable
fun MarkScreen(
  onBack: () -> Unit,
  onLogin: () -> Unit,
  onOpenWeb: (String, String) -> Unit,
  onOpenBook: ((String) -> Unit)? = null,
) {
  // Holds the last successful reply; a failed refetch leaves it unchanged, but the card still
  // shows the error because MarkMineCard checks error before status.
  var status by remember { mutableStateOf<MarkStatusResp?>(null) }
  // Starting as true when signed in makes the first frame show the spinner rather than an empty
  // card before the effect runs; signed out it starts false and stays false.
  var statusLoading by remember { mutableStateOf(Session.loggedIn) }
  var statusError by remember { mutableStateOf<String?>(null) }
  // Инкремент перезагрузки: при смене статус запрашивается заново.
  var reload by remember { mutableIntStateOf(0) }

  // Keyed on reload, so it runs once on entry and again each time the counter is bumped from
  // MarkMineCard, by retry or after a successful issue; a new key cancels the request still
  // running.
  LaunchedEffect(reload) {
    // Signed out, no request is made; the card shows the login prompt, which depends on
    // Session.loggedIn rather than on status.
    if (!Session.loggedIn) { statusLoading = false; return@LaunchedEffect }
    // Clearing the error here is what lets the retry button move the card back to the spinner.
    statusLoading = true; statusError = null
    // Network and JSON decoding errors both land in onFailure; a reply with ok false becomes an
    // error carrying the server message, or a fixed fallback when that message is blank.
    runCatching { markStatus() }
      .onSuccess { resp ->
        if (resp.ok) status = resp else statusError = resp.msg.ifBlank { "Не удалось получить статус знака" }
        statusLoading = false
      }
      .onFailure { statusError = it.friendlyError(); statusLoading = false }
  }
  Column(Modifier.fillMaxSize()) {
    BrandHeader("Авторский знак", onBack)
    // Each card is one lazy item, and MarkMineCard gets reload++ as its onReload, so both retry
    // and a successful issue rerun the effect above.
    LazyColumn(contentPadding = PaddingValues(start = 0.dp, top = 6.dp, end = 0.dp, bottom = 28.dp)) {
      item { MarkAboutCard() }
      item { MarkMineCard(status, statusLoading, statusError, onLogin, onOpenWeb) { reload++ } }
      item { MarkCheckCard(onOpenWeb, onOpenBook) }
      item { MarkHowCard(onOpenWeb) }
    }
  }
}

@Composable
private fun MarkAboutCard() {
  // Static text only; it reads no state, so it looks the same signed in or out.
  LaCard(accent = gold) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Icon(Icons.Filled.Verified, null, Modifier.size(20.dp), tint = gold)
      Spacer(Modifier.width(8.dp))
      Text("Авторский знак", color = MaterialTheme.colorScheme.onSurface, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
    }
    Spacer(Modifier.height(10.dp))
    Text(
      "Ваш цифровой номер на площадке. Каждая опубликованная книга автоматически попадает на вашу карточку — никаких справок, подписей и печатей. Читатель видит в вашей карточке страницу автора, обложки книг и дату выдачи.",
      color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.5.sp, lineHeight = 20.sp,
    )
    Spacer(Modifier.height(6.dp))
    Text("Выдаётся автору хотя бы одной опубликованной книги.",
      color = muted, fontSize = 11.5.sp)
  }
}

/**
 * «Ваш знак»: без входа — приглашение войти; иначе загрузка, ошибка
 * или одно из состояний знака (выдан / можно получить / пока недоступен).
 */
@Composable
private fun MarkMineCard(
  status: MarkStatusResp?, loading: Boolean, error: String?,
  onLogin: () -> Unit, onOpenWeb: (String, String) -> Unit, onReload: () -> Unit,
) {
  LaCard(title = "Ваш знак") {
    Spacer(Modifier.height(10.dp))
    // Branch order matters: signed out first, then loading, then error, then the three status
    // states. Signed in, not loading, with no error and status still null, no branch matches and
    // only the spacer is drawn.
    when {
      !Session.loggedIn -> {
        Text("Знак выдаётся авторам площадки. Войдите — покажем ваш номер и карточку.",
          color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.5.sp)
        Spacer(Modifier.height(12.dp))
        Button(onLogin, modifier = Modifier.height(44.dp), shape = RoundedCornerShape(12.dp),
          colors = ButtonDefaults.buttonColors(containerColor = brand)) { Text("Войти", color = Color.White, fontWeight = FontWeight.Bold) }
      }
      loading -> Box(Modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(26.dp), color = brand, strokeWidth = 2.dp)
      }
      error != null -> {
        Text(error, color = MarkBadRed, fontSize = 13.5.sp)
        Spacer(Modifier.height(10.dp))
        OutlinedButton(onReload, shape = RoundedCornerShape(12.dp)) { Text("Повторить") }
      }
      // has is checked before can_issue, so a reply with both true shows the issued view.
      status != null && status.has -> MarkMineIssued(status, onOpenWeb)
      status != null && status.can_issue -> MarkMineOffer(status, onReload)
      // Any remaining reply, with has and can_issue both false, shows the locked hint.
      status != null -> MarkMineLocked(onOpenWeb)
    }
  }
}

/** Знак выдан: картинка-карточка с сервера + три действия + обещание «обновляется сама». */
@Composable
private fun MarkMineIssued(resp: MarkStatusResp, onOpenWeb: (String, String) -> Unit) {
  val ctx = LocalContext.current
  val tap = rememberTapFeedback()
  // zoom lives only in this composable, so the dialog closes when the card leaves the issued
  // state.
  var zoom by remember { mutableStateOf(false) }
  // One URL feeds the preview, the zoom dialog and the site link; it is rebuilt from mark_no on
  // each recomposition.
  val cardUrl = markCardUrl(resp.mark_no)

  // Карточка в соотношении 1200×630; по тапу открывается крупно.
  Box(
    Modifier
      .fillMaxWidth()
      .aspectRatio(1200f / 630f)
      .clip(RoundedCornerShape(14.dp))
      .background(MaterialTheme.colorScheme.surfaceVariant)
      .clickable { tap(); zoom = true },
    contentAlignment = Alignment.Center,
  ) {
    // Fit inside the 1200:630 box keeps the whole image visible: at 360dp width the box is 189dp
    // tall, and the surfaceVariant background fills any gap while loading or when the image's own
    // ratio differs.
    AsyncImage(
      model = cardUrl,
      contentDescription = "Карточка автора ${resp.mark_no}",
      modifier = Modifier.fillMaxWidth(),
      contentScale = ContentScale.Fit,
    )
  }

  Spacer(Modifier.height(10.dp))
  Row(verticalAlignment = Alignment.CenterVertically) {
    Icon(Icons.Filled.Verified, null, Modifier.size(18.dp), tint = MarkOkGreen)
    Spacer(Modifier.width(6.dp))
    // weight(1f) lets a long number take the rest of the row beside the icon.
    Text(resp.mark_no, color = brand, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold,
      modifier = Modifier.weight(1f))
  }
  // Joins two optional parts: issued "X" with 3 books gives "Выдан X · 3 … на полке", a blank
  // issued date gives only the books part, and a blank date with 0 books leaves an empty line.
  val sub = buildString {
    if (resp.issued.isNotBlank()) append("Выдан ${resp.issued}")
    if (resp.books > 0) {
      // isNotEmpty refers to the StringBuilder, so the separator appears only when the date was
      // written first.
      if (isNotEmpty()) append(" · ")
      append("${resp.books} ${plural(resp.books, "книга", "книги", "книг")} на полке")
    }
  }
  Text(sub, color = muted, fontSize = 12.5.sp, modifier = Modifier.padding(top = 2.dp))

  Spacer(Modifier.height(12.dp))
  // The two labeled buttons share the row by weight, while the copy button is fixed at 52dp with
  // zero inner padding so its icon fits.
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
    // Download hands the number to markDownloadCard, which needs the Context to reach the system
    // services.
    Button(onClick = { tap(); markDownloadCard(ctx, resp.mark_no) }, modifier = Modifier.weight(1f).height(44.dp),
      shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = brand),
      contentPadding = PaddingValues(horizontal = 10.dp)) {
      Icon(Icons.Filled.Download, null, Modifier.size(17.dp), tint = Color.White)
      Spacer(Modifier.width(5.dp)); Text("Скачать", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
    // Shares plain text with the number and the public check link, wrapped in a chooser; if
    // starting the activity throws, the tap has no visible result.
    OutlinedButton(onClick = {
      tap()
      val share = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(
          Intent.EXTRA_TEXT,
          "Мой авторский знак на ЛибАвторе: ${resp.mark_no}\n${markCheckUrl(resp.mark_no)}",
        )
      }
      runCatching { ctx.startActivity(Intent.createChooser(share, "Поделиться знаком")) }
    }, modifier = Modifier.weight(1f).height(44.dp),
      shape = RoundedCornerShape(12.dp), contentPadding = PaddingValues(horizontal = 10.dp)) {
      Icon(Icons.Filled.Share, null, Modifier.size(16.dp))
      Spacer(Modifier.width(5.dp)); Text("Поделиться", fontSize = 13.sp)
    }
    // Copies only the bare number under a fixed clip label and confirms with a short toast.
    OutlinedButton(onClick = {
      tap()
      val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      cm.setPrimaryClip(ClipData.newPlainText("EldeTo", resp.mark_no))
      Toast.makeText(ctx, "Номер скопирован", Toast.LENGTH_SHORT).show()
    }, modifier = Modifier.height(44.dp).width(52.dp),
      shape = RoundedCornerShape(12.dp), contentPadding = PaddingValues(0.dp)) {
      Icon(Icons.Filled.ContentCopy, "Скопировать номер", Modifier.size(17.dp))
    }
  }
  Spacer(Modifier.height(10.dp))
  Text("Карточка обновляется сама: выйдет новая книга — она появится на полке.",
    color = muted, fontSize = 12.sp)
  // Opens the card image URL itself in the web handler, not a separate page.
  Text("Открыть карточку на сайте →",
    modifier = Modifier
      .padding(top = 8.dp)
      .clickable { onOpenWeb(cardUrl, "Карточка автора") },
    color = accent, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)

  // The dialog gets cardUrl as both of its first two arguments, and its dismiss callback resets
  // zoom.
  if (zoom) {
    CoverZoomDialog(
      cardUrl, cardUrl,
      "Карточка автора", { zoom = false },
    )
  }
}

/** Знак можно получить: кнопка запрашивает выдачу и после ответа обновляет статус. */
@Composable
private fun MarkMineOffer(resp: MarkStatusResp, onReload: () -> Unit) {
  val ctx = LocalContext.current
  val tap = rememberTapFeedback()
  val scope = rememberCoroutineScope()
  // busy blocks repeated taps while the request runs and swaps the icon for a spinner.
  var busy by remember { mutableStateOf(false) }
  var err by remember { mutableStateOf<String?>(null) }
  Text("У вас ${resp.books} ${plural(resp.books, "опубликованная книга", "опубликованные книги", "опубликованных книг")} — знак можно получить прямо сейчас.",
    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.5.sp)
  Spacer(Modifier.height(12.dp))
  Button({
    // Guards against a second tap that arrives before the disabled look is drawn.
    if (busy) return@Button
    busy = true; err = null; tap()
    // onReload only bumps the parent's counter; the parent then shows the spinner, refetches, and
    // a reply with has true replaces this view with MarkMineIssued.
    scope.launch {
      runCatching { markIssue() }
        .onSuccess { r ->
          if (r.ok) {
            Toast.makeText(ctx, "Знак получен", Toast.LENGTH_SHORT).show()
            onReload()
          } else err = r.msg
        }
        .onFailure { err = it.friendlyError() }
      // busy is cleared after either outcome, so a failed issue can be tried again.
      busy = false
    }
  }, modifier = Modifier.fillMaxWidth().height(46.dp), shape = RoundedCornerShape(12.dp),
    colors = ButtonDefaults.buttonColors(containerColor = brand)) {
    if (busy) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
    else { Icon(Icons.Filled.WorkspacePremium, null, Modifier.size(18.dp), tint = Color.White)
      Text("  Получить знак", color = Color.White, fontWeight = FontWeight.Bold) }
  }
  // The error stays under the button until the next tap clears it.
  err?.let { Spacer(Modifier.height(8.dp)); Text(it, color = MarkBadRed, fontSize = 12.5.sp) }
}

/** Знак пока недоступен: подсказка про опубликованную книгу и переход к созданию книги. */
@Composable
private fun MarkMineLocked(onOpenWeb: (String, String) -> Unit) {
  Text("Знак выдаётся автору хотя бы одной опубликованной книги.",
    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.5.sp)
  Spacer(Modifier.height(10.dp))
  // Opens the site editor for a new book; the path is built on markSite, so no double slash
  // appears.
  OutlinedButton({ onOpenWeb("$markSite/redaktor.php?book=new", "Новая книга") },
    shape = RoundedCornerShape(12.dp)) { Text("Создать книгу") }
}

/** «Проверить знак»: вводишь номер → видишь владельца и его книги. */
@Composable
private fun MarkCheckCard(onOpenWeb: (String, String) -> Unit, onOpenBook: ((String) -> Unit)?) {
  val tap = rememberTapFeedback()
  val scope = rememberCoroutineScope()
  val focus = LocalFocusManager.current
  // Raw field text; it is trimmed only when a check is sent.
  var no by remember { mutableStateOf("") }
  var busy by remember { mutableStateOf(false) }
  var err by remember { mutableStateOf<String?>(null) }
  var res by remember { mutableStateOf<MarkCheckResp?>(null) }

  // Shared by the button and the keyboard Search action. Search ignores the button's enabled flag,
  // so the blank and busy guards inside stop empty or overlapping requests.
  fun doCheck() {
    val v = no.trim()
    if (v.isEmpty() || busy) return
    // Clearing res removes the previous owner while the new check runs, and dropping focus hides
    // the keyboard so the result has room.
    focus.clearFocus(); tap(); busy = true; err = null; res = null
    scope.launch {
      // Input " ЛА-1 " is sent as "ЛА-1". A reply with ok false shows its message or a fallback;
      // ok true goes to res even when found is false, which is handled below.
      runCatching { markCheck(v) }
        .onSuccess { r ->
          if (!r.ok) err = r.msg.ifBlank { "Не удалось проверить" } else res = r
          busy = false
        }
        .onFailure { err = it.friendlyError(); busy = false }
    }
  }

  LaCard(title = "Проверить знак") {
    Spacer(Modifier.height(8.dp))
    Text("Введите номер с карточки — покажем, кому он принадлежит.",
      color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
    Spacer(Modifier.height(10.dp))
    OutlinedTextField(no, { no = it }, Modifier.fillMaxWidth(),
      placeholder = { Text("ЛА-XXXXXX") }, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
      keyboardActions = KeyboardActions(onSearch = { doCheck() }), singleLine = true,
      shape = RoundedCornerShape(12.dp))
    Spacer(Modifier.height(10.dp))
    // Enabled only for non-blank text with no request running, which matches the trim check in
    // doCheck.
    Button({ doCheck() }, modifier = Modifier.fillMaxWidth().height(46.dp),
      enabled = no.isNotBlank() && !busy, shape = RoundedCornerShape(12.dp),
      colors = ButtonDefaults.buttonColors(containerColor = brand)) {
      if (busy) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
      else { Icon(Icons.Filled.Verified, null, Modifier.size(18.dp), tint = Color.White)
        Text("  Проверить", color = Color.White, fontWeight = FontWeight.Bold) }
    }
    // An error and a result never show together, because doCheck clears both before each call and
    // each outcome sets only one of them.
    err?.let { Spacer(Modifier.height(12.dp)); MarkBadBox(it) }
    res?.let { r ->
      Spacer(Modifier.height(12.dp))
      // Not found shows the server message or a default, plus a hint: msg "Нет знака" becomes "Нет
      // знака. Проверьте, правильно ли переписан номер."
      if (!r.found) MarkBadBox(r.msg.ifBlank { "Знака с таким номером нет" } + ". Проверьте, правильно ли переписан номер.")
      else MarkFound(r, onOpenWeb, onOpenBook)
    }
  }
}

@Composable
private fun MarkBadBox(text: String) {
  // Red text on a 10%-alpha tint of the same red, used for request errors and not-found results
  // alike.
  Text(text, Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
    .background(MarkBadRed.copy(alpha = 0.10f)).padding(horizontal = 14.dp, vertical = 12.dp),
    color = MarkBadRed, fontSize = 13.sp, lineHeight = 19.sp)
}

@Composable
private fun MarkFound(resp: MarkCheckResp, onOpenWeb: (String, String) -> Unit, onOpenBook: ((String) -> Unit)?) {
  val tap = rememberTapFeedback()
  // author may be null; each use below checks it, and the name falls back to "Автор" when missing
  // or blank.
  val author = resp.author
  Column(
    Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
      .background(MarkOkGreen.copy(alpha = 0.10f)).padding(14.dp),
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      // The check proves author and avatar non-null, so both are used directly inside; without an
      // avatar the name column starts at the left edge.
      if (!author?.avatar.isNullOrBlank()) {
        AsyncImage(author.avatar, author.name, Modifier.size(56.dp).clip(CircleShape)
          .background(MaterialTheme.colorScheme.surfaceVariant), contentScale = ContentScale.Crop)
        Spacer(Modifier.width(12.dp))
      }
      Column(Modifier.weight(1f)) {
        Text(author?.name.orEmpty().ifBlank { "Автор" }, color = MaterialTheme.colorScheme.onSurface,
          fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(resp.mark_no + (if (resp.issued.isNotBlank()) " · выдан ${resp.issued}" else ""),
          color = MarkOkGreen, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
        // A revoked mark, active false, still shows its owner and books, with a red line under the
        // number.
        if (!resp.active) Text("Знак отозван", color = MarkBadRed, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text(buildString {
          append("${resp.books_count} ${plural(resp.books_count, "книга", "книги", "книг")} на полке")
          // deposits is added only when positive, so a count of 0 hides that part.
          if (resp.deposits > 0) append(" · заверенных книг: ${resp.deposits}")
        }, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp, modifier = Modifier.padding(top = 2.dp))
      }
    }
    // The link appears only when the author has a non-blank URL; author is non-null inside, so its
    // name is read directly.
    author?.url?.takeIf { it.isNotBlank() }?.let { url ->
      Text("Страница автора →", modifier = Modifier.padding(top = 8.dp)
        .clickable { tap(); onOpenWeb(url, author.name.ifBlank { "Автор" }) },
        color = accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
    if (resp.books.isNotEmpty()) {
      Spacer(Modifier.height(12.dp))
      LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Items go by index over the books list; each tile is 92dp wide with a 3:4 cover, so the
        // cover is about 123dp tall.
        items(resp.books.size) { i ->
          val book = resp.books[i]
          Column(Modifier.width(92.dp).clickable {
            tap()
            // The book opens in the app by its slug when a handler was passed, otherwise its page on
            // the site, titled with the book name.
            if (onOpenBook != null) onOpenBook(book.slug) else onOpenWeb("$markSite/kniga.php?slug=${book.slug}", book.title)
          }) {
            AsyncImage(book.cover, book.title, Modifier.fillMaxWidth().aspectRatio(3f / 4f)
              .clip(RoundedCornerShape(10.dp)).background(MaterialTheme.colorScheme.surfaceVariant),
              contentScale = ContentScale.Crop)
            Text(book.title, color = MaterialTheme.colorScheme.onSurface, fontSize = 11.5.sp,
              fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis,
              modifier = Modifier.padding(top = 4.dp))
          }
        }
      }
    }
    Spacer(Modifier.height(12.dp))
    // Loaded from the same image endpoint as the user's own card, keyed by the number in the reply
    // rather than the typed text.
    val cardUrl = markCardUrl(resp.mark_no)
    AsyncImage(cardUrl, "Карточка автора ${resp.mark_no}",
      Modifier.fillMaxWidth().aspectRatio(1200f / 630f).clip(RoundedCornerShape(12.dp))
        .background(MaterialTheme.colorScheme.surfaceVariant), contentScale = ContentScale.Fit)
  }
}

/** «Как это работает» — три шага + оговорка + ссылка на сайт. */
@Composable
private fun MarkHowCard(onOpenWeb: (String, String) -> Unit) {
  // Static text plus one link; it reads no state.
  LaCard(accent = accent, title = "Как это работает") {
    Spacer(Modifier.height(10.dp))
    MarkStep(1, "Публикуете книгу — знак становится доступен.")
    MarkStep(2, "Получаете номер и карточку с вашими книгами.")
    MarkStep(3, "Показываете карточку читателям, а номер позволяет им убедиться, что автор настоящий.")
    Spacer(Modifier.height(6.dp))
    Text("Знак — про принадлежность площадке. Если нужно зафиксировать авторство текста с датой, это отдельная возможность на странице книги: «Заверить дату».",
      color = muted, fontSize = 12.sp, lineHeight = 18.sp)
    // Opens the public mark page without a number, unlike markCheckUrl, which adds no=.
    Text("Открыть страницу знака на сайте →",
      modifier = Modifier.padding(top = 10.dp).clickable { onOpenWeb("$markSite/avtorskiy-znak.php", "Авторский знак") },
      color = accent, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
  }
}

@Composable
private fun MarkStep(i: Int, text: String) {
  Row(Modifier.padding(bottom = 10.dp), verticalAlignment = Alignment.Top) {
    // A 21dp brand-colored circle with the step number centered.
    Box(Modifier.size(21.dp).clip(CircleShape).background(brand), contentAlignment = Alignment.Center) {
      Text("$i", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
    Spacer(Modifier.width(9.dp))
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, lineHeight = 19.sp)
  }
}

// ── константы и сетевые хелперы ──

// Зелёный — знак выдан/действует; красный — ошибки и отозванный знак.
private val MarkOkGreen = Color(0xFF2E9E46)
private val MarkBadRed = Color(0xFFB3373D)

/** База сайта без хвостового «/» — для сборки путей. */
private val markSite: String get() = Net.base.trimEnd('/')

/** Эндпоинт авторского знака; действие передаётся полем action. */
private val markApi: String get() = "${Net.base}la_author_mark.php"

/** Картинка-карточка автора. */
private val markCardApi: String get() = "${Net.base}la_mark_card.php"

/** Картинка-карточка автора по номеру знака. */
private fun markCardUrl(markNo: String) =
  "$markCardApi?no=${URLEncoder.encode(markNo, "UTF-8")}"

/** Публичная страница проверки знака по номеру — для текста «Поделиться». */
private fun markCheckUrl(markNo: String) =
  "$markSite/avtorskiy-znak.php?no=${URLEncoder.encode(markNo, "UTF-8")}"

/** POST-форма на эндпоинт знака; токен сессии добавляется, только если он непустой. */
private suspend fun markPost(action: String, extra: Map<String, String> = emptyMap()): String {
  // Filled in the order action, token, extra, so a key in extra replaces either of the first two.
  val form = HashMap<String, String>()
  form["action"] = action
  // A null or empty token sends no access_token field; only check is reachable signed out, because
  // status is skipped and issue needs a status reply.
  Session.token.value?.takeIf { it.isNotEmpty() }?.let { form["access_token"] = it }
  form.putAll(extra)
  // The reply body comes back as a raw string for the callers to decode, and any exception from
  // Net.postForm reaches their runCatching.
  return Net.postForm(markApi, form)
}

/**
 * The reply type comes from the declared return type; a malformed reply throws from
 * decodeFromString and reaches the caller's onFailure.
 */
private suspend fun markStatus(): MarkStatusResp =
  Net.json.decodeFromString(markPost("status"))

internal suspend fun markIssue(): MarkIssueResp =
  Net.json.decodeFromString(markPost("issue"))

/**
 * The already trimmed number goes as form field no.
 */
private suspend fun markCheck(no: String): MarkCheckResp =
  Net.json.decodeFromString(markPost("check", mapOf("no" to no)))

/**
 * Сохранить карточку автора в «Загрузки» через DownloadManager; если не вышло —
 * открыть картинку во внешнем просмотрщике.
 */
private fun markDownloadCard(ctx: Context, markNo: String) {
  // The same encoded URL serves both the download and the fallback viewer.
  val url = markCardUrl(markNo)
  // The raw mark number goes into the file name, not the encoded one. "ЛА-123" gives
  // "eldeto-ЛА-123.png".
  val fileName = "eldeto-$markNo.png"
  // Building the request, the service cast and enqueue all run inside runCatching, so a throw at
  // any step, for example from setDestinationInExternalPublicDir, switches to the fallback.
  runCatching {
    val req = DownloadManager.Request(Uri.parse(url))
      .setMimeType("image/png")
      .setTitle(fileName)
      .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
      .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
    (ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(req)
  }.onSuccess {
    // The toast confirms only that the download was queued; completion is reported by the system
    // notification chosen above.
    Toast.makeText(ctx, "Скачивается: $fileName", Toast.LENGTH_SHORT).show()
  }.onFailure {
    // If no app can open the URL, the failure is swallowed and the tap has no visible result.
    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
  }
}
