/*
 * Serializable code and message pair; either field may be absent when decoded.
 */
package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

@Serializable data class SupportErr(val code: String = "", val msg: String = "")
