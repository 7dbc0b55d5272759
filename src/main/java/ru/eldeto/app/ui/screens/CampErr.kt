/*
 * Serializable error details; a missing code or msg field decodes as an empty string.
 */
package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

@Serializable data class CampErr(val code: String = "", val msg: String = "")
