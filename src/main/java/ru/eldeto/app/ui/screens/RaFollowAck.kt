/*
 * File-private holder for an ok flag, nullable following and followers counts, and a message.
 */
package ru.eldeto.app.ui.screens

private data class RaFollowAck(val ok: Boolean, val following: Int?, val followers: Int?, val msg: String)
