/*
 * A WebView whose clients carry the chatMode flag fixed when it was built.
 */
package ru.eldeto.app.ui.screens

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * WebView that always routes its client through [EarlyCssClient].
 */
internal class LaWebView(ctx: Context, private val chatMode: Boolean) : WebView(ctx) {
    override fun setWebViewClient(client: WebViewClient) {
        // A client that is already an EarlyCssClient is kept as is, so it is never wrapped twice.
        super.setWebViewClient(if (client is EarlyCssClient) client else EarlyCssClient(client, chatMode))
    }
}
