/*
 * Serializable record: id, kind with label and icon, title, body, image, show_to_readers (default
 * 1) and sort.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when fields are absent from the input.
 */
@Serializable
data class BiblioWorld(
    val id: Int = 0,
    val kind: String = "",
    val kind_label: String = "",
    val kind_icon: String = "",
    val title: String = "",
    val body: String = "",
    val image: String = "",
    val show_to_readers: Int = 1,
    val sort: Int = 0
)
