/*
 * Wraps the campaign actions of book_api.php. Each call builds a URL on Net.base, adds the session
 * token, fetches or posts through Net, and decodes the JSON reply into its response type. Reads
 * use GET, with the token as a query parameter and an optional cache-busting nonce. Writes post a
 * form whose access_token field carries the token.
 */
package ru.eldeto.app.ui.screens

import ru.eldeto.app.core.Session
import ru.eldeto.app.data.Net

internal object CampApi {
    private fun tok(): String = Session.token.value ?: ""
    /**
     * Leaves the parameter out entirely when the token is empty, so reads without a session send
     * no access_token.
     */
    private fun tokQ(): String =
        tok().takeIf { it.isNotEmpty() }?.let { "&access_token=$it" } ?: ""

    // Обход кеша (nonce > 0 → &_=nonce).
    private fun bust(nonce: Long) = if (nonce > 0) "&_=$nonce" else ""

    /**
     * With mine=false, nonce=0 and token abc, the URL ends in campaigns_list&access_token=abc.
     */
    suspend fun list(mine: Boolean, nonce: Long = 0): CampaignsResp = Net.json.decodeFromString(
        CampaignsResp.serializer(),
        Net.getString(
            Net.base + "book_api.php?action=campaigns_list" + (if (mine) "&mine=1" else "")
                + tokQ() + bust(nonce),
        ),
    )

    suspend fun get(id: Int, nonce: Long = 0): CampaignGetResp = Net.json.decodeFromString(
        CampaignGetResp.serializer(),
        Net.getString(Net.base + "book_api.php?action=campaign_get&id=$id" + tokQ() + bust(nonce)),
    )

    suspend fun pledge(id: Int, amountKop: Long): PledgeResp = Net.json.decodeFromString(
        PledgeResp.serializer(),
        Net.postForm(
            Net.base + "book_api.php?action=campaign_pledge",
            mapOf("id" to "$id", "amount" to "$amountKop", "access_token" to tok()),
        ),
    )

    /**
     * Every numeric argument is sent as its decimal string, and description is sent as given.
     */
    suspend fun create(
        bookId: Int,
        goalKop: Long,
        days: Int,
        description: String,
        quoteKop: Long,
    ): CampActionResp = Net.json.decodeFromString(
        CampActionResp.serializer(),
        Net.postForm(
            Net.base + "book_api.php?action=campaign_create",
            mapOf(
                "book_id" to "$bookId",
                "goal" to "$goalKop",
                "days" to "$days",
                "description" to description,
                "quote" to "$quoteKop",
                "access_token" to tok(),
            ),
        ),
    )

    suspend fun cancel(id: Int): CampActionResp = Net.json.decodeFromString(
        CampActionResp.serializer(),
        Net.postForm(
            Net.base + "book_api.php?action=campaign_cancel",
            mapOf("id" to "$id", "access_token" to tok()),
        ),
    )
}
