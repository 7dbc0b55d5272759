/*
 * Describes one book record for kotlinx.serialization; every property has a default, so absent
 * keys decode as zero or empty values.
 */
package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

/**
 * Snake_case property names must match the serialized keys exactly, since no annotation renames
 * them.
 */
@Serializable
data class RvBook(val id: Int = 0, val slug: String = "", val title: String = "", val cover: String = "", val cover_w: Int = 0, val cover_h: Int = 0, val rating: Double = 0.0, val price: Double = 0.0, val is_free: Int = 0, val annotation_short: String = "", val author: RvUser = RvUser())
