/*
 * Decodes a Boolean from JSON that may arrive as a true boolean, a number or a word, and always
 * encodes a plain boolean. Anything it cannot read decodes as false instead of throwing.
 */
package ru.eldeto.app.ui.screens

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

object LooseBool : KSerializer<Boolean> {
    override val descriptor = PrimitiveSerialDescriptor("LooseBool", PrimitiveKind.BOOLEAN)
    override fun serialize(encoder: Encoder, value: Boolean) = encoder.encodeBoolean(value)
    override fun deserialize(decoder: Decoder): Boolean {
        // Outside JSON decoding el is null, so the cast below fails and false is returned; arrays
        // and objects also return false there.
        val el = (decoder as? JsonDecoder)?.decodeJsonElement()
        val prim = el as? JsonPrimitive ?: return false
        // bool-примитив (false/true) → как есть
        prim.booleanOrNull?.let { return it }
        // число → 0 = false, любое другое = true
        prim.content.toDoubleOrNull()?.let { return it != 0.0 }
        // строка "true" (без учёта регистра) или "yes" → true
        val s = prim.content
        // Example: "TRUE" gives true, but "Yes" gives false because only "true" ignores case. JSON
        // null is a primitive with content "null" and also ends here as false.
        return s.equals("true", true) || s == "yes"
    }
}
