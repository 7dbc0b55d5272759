/*
 * Serializable response holding a single ok flag, which decodes as false when the key is absent.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable data class OkResp(val ok: Boolean = false)
