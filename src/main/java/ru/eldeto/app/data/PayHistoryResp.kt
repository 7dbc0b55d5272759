/*
 * Serializable payment history response; missing ok or items decode as false or empty.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable data class PayHistoryResp(val ok: Boolean=false, val items: List<PayHistoryItem> = emptyList())
