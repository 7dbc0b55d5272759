/*
 * Holds one referral link record decoded from JSON, including its click and bind counters.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when a key is absent.
 */
@Serializable
data class RefLink(
    val id: Int = 0,
    val code: String = "",
    val target_url: String = "",
    val publish_url: String = "",
    val created: String = "",
    val active_until: String = "",
    val active: Int = 0,
    val clicks: Int = 0,
    val binds: Int = 0
)
