/*
 * Serializable profile counters; any key absent from the JSON decodes as zero.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MeStats(
    val books: Int = 0,
    val followers: Int = 0,
    val following: Int = 0,
    val is_author: Int = 0
)
