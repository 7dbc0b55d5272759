/*
 * Holds one ranked author entry for kotlinx.serialization, where each property name is also its
 * serialized key, so snake_case names like avatar_w must match the data exactly.
 */
package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when a key is absent and fills in zero, 0.0
 * or an empty string instead of failing.
 */
@Serializable
data class TopAuthorItem(
    val rank:            Int    = 0,
    val id:              Int    = 0,
    val username:        String = "",
    val name:            String = "",
    val avatar:          String = "",
    val avatar_w:        Int    = 0,
    val avatar_h:        Int    = 0,
    val verified:        Int    = 0,
    val books:           Int    = 0,
    val views:           Int    = 0,
    val likes:           Int    = 0,
    val rating:          Double = 0.0,
    val rep:             Int    = 0
)
