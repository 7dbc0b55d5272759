/*
 * Serializable error payload: empty-string defaults let either field be absent when decoding.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable data class RegError(val code: String = "", val msg: String = "")
