/*
 * Describes a chapter response; missing JSON keys leave chapter and paywall null and nav an empty
 * NavInfo.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChapterResp(
    val ok: Boolean = false,
    val locked: Boolean = false,
    val chapter: ChapterContent? = null,
    val nav: NavInfo = NavInfo(),
    val paywall: Paywall? = null
)
