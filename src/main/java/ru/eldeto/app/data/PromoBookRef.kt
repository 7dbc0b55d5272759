/*
 * Pairs an id with a title; defaults let either key be missing when decoded.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PromoBookRef(
    val id: Int = 0,
    val title: String = "",
)
