/*
 * Suspends the caller until Session.clear() has returned.
 */
package ru.eldeto.app.ui.screens

import ru.eldeto.app.core.Session

internal suspend fun clearSession() {
    Session.clear()
}
