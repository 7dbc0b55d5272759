/*
 * Serializable amount-and-title pair; absent fields decode to 0 and an empty title.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TopupTier(val amount: Int = 0, val title: String = "")
