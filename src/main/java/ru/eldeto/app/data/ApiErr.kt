package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/** An error the server names: a code such as "auth", and a message for the user. */
@Serializable
data class ApiErr(val code: String = "", val msg: String = "")
