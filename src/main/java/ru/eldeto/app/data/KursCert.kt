/*
 * Holds a course certificate decoded with kotlinx.serialization; every field has a default, so a
 * missing key decodes to an empty string or zero.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class KursCert(
    val number: String = "",
    val score: Int = 0,
    val issued: String = "",
    val url: String = ""
)
