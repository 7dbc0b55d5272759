/*
 * Serializable profile-save response; every field has a default, so decoding tolerates missing
 * keys, including avatar.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable data class ProfileSaveResp(val ok: Boolean = false, val e: String = "", val msg: String = "", val avatar: String = "")
