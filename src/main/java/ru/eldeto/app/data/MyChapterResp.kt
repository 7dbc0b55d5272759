/*
 * Pairs a success flag with one chapter; keys missing from decoded input fall back to defaults.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MyChapterResp(
    val ok: Boolean = false,
    val chapter: MyChapterFull = MyChapterFull()
)
