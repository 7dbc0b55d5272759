/*
 * Builds WebViews that are signed in to the site through a session cookie and hosts them in two
 * Compose screens. authedWebView writes the token from Session as a user_id cookie for Net.base,
 * sets up JavaScript, storage and downloads, and loads the url. Its client re-injects a hiding
 * stylesheet after each page load and history change. TabWebScreen uses the chat variant of that
 * stylesheet under a slim branded header. WebScreen swaps in its own client that also tracks back
 * and forward availability for its toolbar, and both screens remember one WebView and destroy it
 * when it leaves the composition.
 */
package ru.eldeto.app.ui.screens

import android.annotation.SuppressLint
import ru.eldeto.app.data.Net
import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebView

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import ru.eldeto.app.core.Session
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted

// CSS скрывает шапку, боковые панели, cookie-плашку и окно выхода; повторяем и на onPageFinished,
// и на doUpdateVisitedHistory, чтобы скрытие держалось и после переходов.
private const val APP_HIDE_JS = "(function(){try{var id='la-app-hide';if(!document.getElementById(id)){var s=document.createElement('style');s.id=id;s.textContent='.header-container,.la-engsubnav,.left-sidebar,.wo_new_left_side,#wo_header,.cookie-bar,#logged-out-modal{display:none!important}body{padding-bottom:28px!important}';(document.head||document.documentElement).appendChild(s);}var m=document.getElementById('logged-out-modal');if(m){m.classList.remove('in','show');m.style.display='none';}}catch(e){}})();"

/**
 * Can run any number of times on one page: the script adds the style element only when no element
 * with its id exists yet, and it hides the logged-out modal again on every call.
 */
fun WebView.injectAppCss() {
    evaluateJavascript(APP_HIDE_JS, null)
}

// Чат: тоже без шапки/куков/popup, но без скрытия сайдбара.
private const val CHAT_HIDE_JS = "(function(){try{var id='la-chat-hide';if(!document.getElementById(id)){var s=document.createElement('style');s.id=id;s.textContent='#wo_header,.header-container,.cookie-bar,#logged-out-modal{display:none!important}';(document.head||document.documentElement).appendChild(s);}var m=document.getElementById('logged-out-modal');if(m){m.classList.remove('in','show');m.style.display='none';}}catch(e){}})();"

/**
 * Uses the same guard by id as injectAppCss but with its own id, so a page holds at most one copy
 * of each stylesheet; the sidebar selectors are not part of this one.
 */
fun WebView.injectChatCss() { evaluateJavascript(CHAT_HIDE_JS, null) }

@SuppressLint("SetJavaScriptEnabled")
fun authedWebView(ctx: Context, url: String, chatMode: Boolean = false): WebView {
    // The token is read once, when the WebView is built; this function does not write a token that
    // changes later into the cookie store.
    val token = Session.token.value
    val cm = CookieManager.getInstance(); cm.setAcceptCookie(true)
    // With a null or empty token no cookie is written, and whatever the cookie store already holds
    // for the site is used as is; flush pushes the new cookie to storage before the first request.
    if (!token.isNullOrEmpty()) {
        cm.setCookie(Net.base, "user_id=$token; path=/"); cm.flush()
    }
    return WebView(ctx).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
        settings.mediaPlaybackRequiresUserGesture = false
        // The default user agent stays as the prefix, and the marker follows after a space.
        settings.userAgentString = settings.userAgentString + " EldeToApp"
        // разрешаем сторонние куки
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
        // CSS внедряется и по завершении загрузки, и на каждом переходе по истории
        webViewClient = object : android.webkit.WebViewClient() {
            override fun onPageFinished(view: WebView, u: String?) {
                // chatMode picks the stylesheet, and that choice is fixed when the WebView is
                // built.
                if (chatMode) view.injectChatCss() else view.injectAppCss()
            }
            override fun doUpdateVisitedHistory(view: WebView, u: String?, isReload: Boolean) {
                if (chatMode) view.injectChatCss() else view.injectAppCss()
            }
        }
        webChromeClient = android.webkit.WebChromeClient()
        // загрузки файлов — через DownloadManager с cookies сессии
        setDownloadListener { dlUrl, _, contentDisposition, mimetype, _ ->
            try {
                val req = android.app.DownloadManager.Request(android.net.Uri.parse(dlUrl))
                // DownloadManager makes its own request outside the WebView, so the session
                // cookies for the download url are copied into a Cookie header; with no cookies
                // stored for that url, no header is added.
                val cookie = CookieManager.getInstance().getCookie(dlUrl)
                if (cookie != null) req.addRequestHeader("Cookie", cookie)
                req.setMimeType(mimetype)
                // The name comes from Content-Disposition when present, otherwise from the url and
                // mime type, and the file is saved under that name in the public Downloads folder.
                val name = android.webkit.URLUtil.guessFileName(dlUrl, contentDisposition, mimetype)
                req.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                req.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, name)
                val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
                dm.enqueue(req)
                android.widget.Toast.makeText(ctx, "Скачивается: $name", android.widget.Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                // Any exception while building or enqueuing the request ends here with a short
                // toast, and the error is not passed on.
                android.widget.Toast.makeText(ctx, "Не удалось скачать файл", android.widget.Toast.LENGTH_SHORT).show()
            }
        }
        // Runs after the cookie is set above, so the first request already carries the session.
        loadUrl(url)
    }
}

// Вкладка с сайтом: свой тонкий хедер и WebView на всю оставшуюся высоту.
@Composable
fun TabWebScreen(url: String, title: String) {
    val ctx = LocalContext.current
    // remember has no key, so the WebView is built once while the screen stays in composition, and
    // a later change of url is not loaded into it.
    val wv = androidx.compose.runtime.remember {
        // This tab uses the chat stylesheet, which leaves the site's sidebar visible.
        authedWebView(ctx, url, chatMode = true)
    }
    // «Назад» листает историю сайта; если её нет — ничего не происходит
    androidx.activity.compose.BackHandler(enabled = true) {
        // Because the handler is always enabled, back presses on this screen never reach outer
        // handlers, even at the start of history.
        if (wv.canGoBack()) wv.goBack()
    }
    Column(Modifier.fillMaxSize()) {
        // свой тонкий хедер с фирменным градиентом
        Row(
            Modifier.fillMaxWidth().background(brandGradient)
                .padding(start = 14.dp, top = 8.dp, end = 6.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            androidx.compose.foundation.Image(
                painter = androidx.compose.ui.res.painterResource(id = ru.eldeto.app.R.drawable.logo_wordmark),
                contentDescription = "EldeTo",
                modifier = Modifier.height(20.dp))
            androidx.compose.material3.Text("  ·  $title", color = Color.White.copy(alpha = 0.9f), fontWeight = FontWeight.SemiBold)
            // Takes all free width so the back and refresh buttons sit at the right edge.
            androidx.compose.foundation.layout.Spacer(Modifier.weight(1f))
            // Mirrors the system back handler: it only steps through history and never leaves the
            // tab.
            androidx.compose.material3.IconButton(onClick = { if (wv.canGoBack()) wv.goBack() }) { androidx.compose.material3.Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = Color.White) }
            androidx.compose.material3.IconButton(onClick = { wv.reload() }) { androidx.compose.material3.Icon(Icons.Filled.Refresh, "Обновить", tint = Color.White) }
        }
        // factory returns the remembered instance, so recomposition reuses the same WebView and
        // its history. It is destroyed when the screen leaves the composition.
        AndroidView(factory = { wv }, modifier = Modifier.fillMaxSize(), onRelease = { it.destroy() })
    }
}

// Полноэкранный WebView с авторизацией через cookie сессии и своей шапкой навигации.
@Composable
fun WebScreen(url: String, title: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // состояние кнопок «назад/вперёд», обновляется из WebViewClient
    var canBack by androidx.compose.runtime.remember { mutableStateOf(false) }
    var canFwd by androidx.compose.runtime.remember { mutableStateOf(false) }
    val wv = androidx.compose.runtime.remember {
        authedWebView(ctx, url).apply {
            // Replaces the client installed by authedWebView, so the chatMode branch there no
            // longer applies; this client always injects the app stylesheet and also refreshes
            // canBack and canFwd.
            webViewClient = object : android.webkit.WebViewClient() {
                override fun onPageFinished(v: WebView, u: String?) {
                    // Reading both flags in each callback keeps the toolbar in step after loads,
                    // reloads and in-page history changes.
                    canBack = v.canGoBack(); canFwd = v.canGoForward()
                    v.injectAppCss()
                }
                override fun doUpdateVisitedHistory(v: WebView, u: String?, isReload: Boolean) {
                    canBack = v.canGoBack(); canFwd = v.canGoForward()
                    v.injectAppCss()
                }
            }
        }
    }
    // «Назад»: если в WebView есть история — идём назад по сайту, иначе выходим с экрана
    androidx.activity.compose.BackHandler(enabled = true) {
        if (wv.canGoBack()) wv.goBack() else onBack()
    }
    Column(Modifier.fillMaxSize()) {
        // своя шапка: закрыть, назад/вперёд по истории, обновить, заголовок
        Row(
            Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Leaves the screen at once regardless of history, unlike the next button, which only
            // steps back inside the site.
            androidx.compose.material3.IconButton(onClick = onBack) {
                androidx.compose.material3.Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад")
            }
            // Disabled and tinted muted while canBack is false; onClick still checks canGoBack
            // because the flag changes only in the client callbacks.
            androidx.compose.material3.IconButton(
                onClick = { if (wv.canGoBack()) wv.goBack() },
                enabled = canBack
            ) { androidx.compose.material3.Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = if (canBack) brand else muted) }
            androidx.compose.material3.IconButton(
                onClick = { if (wv.canGoForward()) wv.goForward() },
                enabled = canFwd
            ) { androidx.compose.material3.Icon(Icons.AutoMirrored.Filled.ArrowForward, "Вперёд", tint = if (canFwd) brand else muted) }
            androidx.compose.material3.IconButton(onClick = { wv.reload() }) {
                androidx.compose.material3.Icon(Icons.Filled.Refresh, "Обновить")
            }
            // Kept to one ellipsized line so a long title never wraps the header row.
            androidx.compose.material3.Text(title, Modifier.padding(start = 4.dp, end = 8.dp),
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold, maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
        }
        // Same lifetime as in TabWebScreen: the remembered instance is reused across
        // recompositions and destroyed on release.
        AndroidView(factory = { wv }, modifier = Modifier.fillMaxSize(), onRelease = { it.destroy() })
    }
}
