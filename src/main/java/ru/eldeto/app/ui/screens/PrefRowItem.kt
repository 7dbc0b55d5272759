package ru.eldeto.app.ui.screens

/** One notification kind on the «Что присылать» screen: its key on the site and its label. */
internal data class PrefRowItem(val key: String, val title: String)
