/*
 * Holds an import-preview reply: an ok flag, optional preview, usage counters, a limit defaulting
 * to 2, and an optional error.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ImportPreviewResp(
    val ok: Boolean = false,
    val preview: ImportPreview? = null,
    val used24: Int = 0,
    val limit: Int = 2,
    val left: Int = 0,
    val error: ApiErr? = null
)
