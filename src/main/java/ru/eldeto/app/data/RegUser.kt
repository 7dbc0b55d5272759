/*
 * Serializable user record: defaults of 0 and empty strings cover fields missing from the input.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable data class RegUser(val id: Int = 0, val username: String = "", val name: String = "")
