package ru.eldeto.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.eldeto.app.data.TopupTier

/** Тап по пакету: открывает страницу оплаты, затем обновляет баланс. */
internal fun onTopupTierClick(
    refresh: () -> Unit,
    tier: TopupTier,
    scope: CoroutineScope,
    processing: MutableState<String?>,
    error: MutableState<String?>,
    urlHandler: UriHandler,
    topupUrl: MutableState<String?>
) {
    // есть готовая страница оплаты — открываем её
    val url = topupUrl.value
    // A shared topupUrl wins over the tier's own link; this branch does not call refresh.
    if (url != null) {
        processing.value = tier.id
        scope.launch { runCatching { urlHandler.openUri(url) }.onFailure { error.value = it.message } ; processing.value = null }
        return
    }
    // у пакета есть своя ссылка оплаты — открываем; после возврата обновляем баланс
    if (tier.payUrl != null && tier.payToken != null) {
        // Needs both payUrl and payToken; otherwise the tap does nothing.
        processing.value = tier.id
        scope.launch {
            runCatching { urlHandler.openUri(tier.payUrl) }.onFailure { error.value = it.message }
            // Runs even if opening failed, since runCatching keeps the error.
            refresh()
            processing.value = null
        }
    }
}
