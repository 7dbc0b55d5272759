package ru.eldeto.app.ui.screens

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.eldeto.app.data.Net

// Readers of the hand-parsed replies of NotifyPrefsApi.

/** A flag read as [LooseBool] reads it (true, 1, "1", "yes"); a missing one is false. */
internal fun flagOf(e: JsonElement?): Boolean = e != null && Net.json.decodeFromJsonElement(LooseBool, e)

/** The text of a string or number; null, an object or an array give "". */
internal fun textOf(e: JsonElement?): String = (e as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content.orEmpty()

/** The reply's `error` object as (code, msg); ("", "") when there is none. */
internal fun errorOf(o: JsonObject?): Pair<String, String> {
    val e = o?.get("error") as? JsonObject
    return textOf(e?.get("code")) to textOf(e?.get("msg"))
}
