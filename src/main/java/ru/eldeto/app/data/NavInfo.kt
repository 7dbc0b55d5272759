package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/** Neighbouring chapters of the one being read; null where there is none. */
@Serializable
data class NavInfo(val prev_idx: Int? = null, val next_idx: Int? = null)
