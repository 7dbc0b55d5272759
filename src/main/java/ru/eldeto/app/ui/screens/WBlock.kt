/*
 * Pairs a text string with a WKind value, compared by value equality.
 */
package ru.eldeto.app.ui.screens

internal data class WBlock(val kind: WKind, val text: String)
