package ru.eldeto.app.ui.screens

/** Результат загрузки настроек: строки, значения и ошибка. */
internal data class PrefsLoad(
    val ok: Boolean,
    val rows: List<PrefRowItem>,
    val values: Map<String, Boolean>,
    val errCode: String,
    val errMsg: String,
)
