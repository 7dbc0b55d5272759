/*
 * Serializable period option: a key plus display label, each defaulting empty.
 */
package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

@Serializable internal data class TopPeriod(val key: String = "", val label: String = "")
