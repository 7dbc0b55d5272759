/*
 * Clears the session; must be called from a coroutine.
 */
package ru.eldeto.app.ui.screens

import ru.eldeto.app.core.Session

internal suspend fun settingsSessionClear() { Session.clear() }
