/*
 * Shows a payment page in an in-app WebView under a branded header and detects a successful
 * payment from the page address. PaymentScreen builds one remembered WebView whose client routes
 * links and sets the paid flag, and whose chrome client feeds the progress bar. The shared
 * progress and paid state drive the header bar, the back key and the PaidOverlay drawn over the
 * page. isPaidUrl is checked on every history update and every finished page load, and paid is
 * never set back to false here.
 */
package ru.eldeto.app.ui.screens

import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted

// Экран оплаты во встроенном браузере: шапка с кнопкой назад, замком и заголовком,
// ниже WebView на весь экран. После успешной оплаты поверх показывается подтверждение.
@Composable
fun PaymentScreen(url: String, title: String, onDone: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    // Load percentage from onProgressChanged, from 0 to 100; it only decides whether the bar at
    // the top is visible and how full it is.
    var progress by remember { mutableStateOf(0) }
    var paid by remember { mutableStateOf(false) }

    // remember has no key, so the WebView and its clients are built once and reused across
    // recompositions, and a url passed in later is not loaded.
    val webView = remember {
        authedWebView(context, url).apply {
            webViewClient = object : WebViewClient() {
                // http/https остаются в WebView, прочие схемы (intent: и т.п.) открываем системой.
                override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                    val u = req.url.toString()
                    // A missing scheme becomes an empty string, so it goes to the else branch and
                    // is never loaded inside the WebView.
                    when (req.url.scheme ?: "") {
                        "http", "https" -> return false // остаёмся в WebView
                        else -> {
                            try {
                                // parseUri turns the intent: URI and its extras into an Intent;
                                // clearing the component and selector and adding BROWSABLE keeps
                                // the page from choosing a specific activity.
                                if (req.url.scheme == "intent") {
                                    val intent = android.content.Intent.parseUri(u, android.content.Intent.URI_INTENT_SCHEME)
                                    // Ссылка со страницы открывает только браузируемые активити, без явного компонента.
                                    intent.addCategory(android.content.Intent.CATEGORY_BROWSABLE)
                                    intent.component = null
                                    intent.selector = null
                                    // Если приложения с таким package нет, уходим на fallback-URL этой же формы.
                                    val pkg = intent.`package`
                                    // A package that has no launch intent on this device counts as
                                    // not installed; the page's browser_fallback_url is then
                                    // loaded in the same WebView rather than starting the intent.
                                    if (pkg != null && context.packageManager.getLaunchIntentForPackage(pkg) == null) {
                                        val fb = intent.getStringExtra("browser_fallback_url")
                                        if (!fb.isNullOrEmpty()) { view.loadUrl(fb); return true }
                                    }
                                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                                    context.startActivity(intent)
                                } else {
                                    // Other schemes, such as mailto: or tel:, are handed to the
                                    // system as an ACTION_VIEW intent; NEW_TASK is added because
                                    // the context is not guaranteed to be an Activity.
                                    context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, req.url)
                                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
                                }
                            } catch (e: Exception) {
                                // Ссылки нет в системе или схема сломана — берём fallback из intent:
                                try {
                                    // A failure from parseUri or startActivity (for example, when
                                    // no app handles the link) lands here; the fallback is loaded
                                    // only if the extra exists and is not empty, and otherwise the
                                    // link is dropped quietly.
                                    val fb = android.content.Intent.parseUri(u, android.content.Intent.URI_INTENT_SCHEME)
                                        .getStringExtra("browser_fallback_url")
                                    if (!fb.isNullOrEmpty()) view.loadUrl(fb)
                                } catch (_: Exception) {}
                            }
                            // Returning true means the WebView itself never tries to load a
                            // non-http link, whether it opened, fell back or failed.
                            return true
                        }
                    }
                }
                // Both callbacks run the same check, so a success address counts whether it
                // arrives through a history change or a finished page load.
                override fun doUpdateVisitedHistory(view: WebView, u: String?, isReload: Boolean) {
                    if (isPaidUrl(u)) paid = true
                    view.injectAppCss()
                }
                override fun onPageFinished(view: WebView, u: String?) {
                    if (isPaidUrl(u)) paid = true
                    view.injectAppCss()
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, p: Int) { progress = p }
            }
        }
    }
    // The WebView belongs to this screen, so it is destroyed when the screen leaves composition;
    // AndroidView only shows the remembered instance.
    DisposableEffect(Unit) { onDispose { webView.destroy() } }

    // «Назад» листает историю формы; после оплаты или в начале истории закрываем экран.
    BackHandler {
        // Once paid, Back closes the screen instead of going back into the payment form; with no
        // history left, it also closes.
        if (!paid && webView.canGoBack()) webView.goBack() else onBack()
    }

    Column(Modifier.fillMaxSize()) {
        // Шапка браузера: назад + замок + тайтл + плашка защищённого соединения.
        Row(
            Modifier.fillMaxWidth().background(brand)
                .padding(horizontal = 6.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The header arrow calls onBack directly, so it skips the WebView history that the
            // system Back key walks through.
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Закрыть оплату", tint = Color.White)
            }
            Icon(Icons.Filled.Lock, null, Modifier.size(16.dp), tint = Color.White.copy(alpha = .85f))
            Text(
                "  $title", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 2.dp),
            )
            Spacer(Modifier.weight(1f))
            Text("Защищённая оплата", color = Color.White.copy(alpha = .8f), fontSize = 12.sp,
                modifier = Modifier.padding(end = 10.dp))
        }
        // The bar is hidden at 0 (before loading) and at 100 (done); for example, p = 40 is shown
        // as 0.4 of the width.
        if (progress in 1..99) {
            LinearProgressIndicator(progress = { progress / 100f }, modifier = Modifier.fillMaxWidth(), color = brand)
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            AndroidView(factory = { webView }, modifier = Modifier.fillMaxSize())
            // Drawn after the AndroidView in the same Box, so the overlay covers the page and
            // blocks it once payment is detected.
            if (paid) PaidOverlay(onDone)
        }
    }
}

// Подтверждение оплаты: галочка на зелёном круге и кнопка возврата.
@Composable
private fun PaidOverlay(onDone: () -> Unit) {
    // An almost opaque surface colour hides the page under it while the confirmation is shown.
    Box(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface.copy(alpha = .97f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                Modifier.size(84.dp).clip(CircleShape).background(Color(0xFF34A853)),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.Check, "Успешно", Modifier.size(48.dp), tint = Color.White) }
            Spacer(Modifier.padding(top = 8.dp))
            Text("Оплата прошла", color = MaterialTheme.colorScheme.onSurface, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("Спасибо! Доступ открыт.", color = muted, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
            Spacer(Modifier.padding(top = 14.dp))
            // onDone is the only way out that this overlay offers; the system Back key still calls
            // onBack through PaymentScreen's BackHandler.
            Button(onClick = onDone, shape = RoundedCornerShape(12.dp), modifier = Modifier.width(200.dp),
                colors = ButtonDefaults.buttonColors(containerColor = brand)) { Text("Назад") }
        }
    }
}

// Успешный платёж: страница магазина с признаком успеха в адресе.
private fun isPaidUrl(u: String?): Boolean {
    if (u == null) return false
    // The check ignores case, so "Bought=1" also matches; a null address is never a success.
    val s = u.lowercase()
    // The address must contain the shop host, and then at least one success marker; for example,
    // ".../cart?bought=1" on that host returns true, while "bought=1" on any other host returns
    // false.
    if ("audioshop.example" !in s) return false
    return "bought=1" in s || "oplata-ok" in s || "oplata_ok" in s
}
