/*
 * Serializable wrapper for one RvFull; absent keys fall back to the declared defaults.
 */
package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

@Serializable
private data class RvOneResp(
    val ok: Boolean = false, val e: String = "", val review: RvFull = RvFull()
)
