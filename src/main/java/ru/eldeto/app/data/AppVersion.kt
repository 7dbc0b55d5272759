/*
 * Describes an app version: code, name, APK URL and notes. Each field has a default, so missing
 * JSON keys decode to zero or empty.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AppVersion(
    val version_code: Int = 0,
    val version_name: String = "",
    val apk_url: String = "",
    val notes: String = "",
)
