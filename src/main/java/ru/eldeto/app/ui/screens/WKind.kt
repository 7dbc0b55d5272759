/*
 * Lists the three kinds of wiki content block: HEAD, PARA and ITEM.
 */
package ru.eldeto.app.ui.screens

internal enum class WKind { HEAD, PARA, ITEM }
