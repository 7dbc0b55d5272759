/*
 * Serializable profile response; every field has a default, so decoding succeeds when JSON keys
 * are missing.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ProfileResp(val ok: Boolean = false, val e: String = "", val msg: String = "", val user: MyProfile = MyProfile())
