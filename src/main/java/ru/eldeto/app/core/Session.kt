/*
 * Holds the access token in a StateFlow and persists it in the "session" DataStore. appContext
 * must be assigned before load, save or clear run, or the lateinit access throws. Save and clear
 * update the flow before writing to disk.
 */
package ru.eldeto.app.core

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

private val Context.dataStore by preferencesDataStore("session")

object Session {
    private val KEY_TOKEN = stringPreferencesKey("access_token")
    val token = MutableStateFlow<String?>(null)

    lateinit var appContext: Context

    // An empty string counts as logged out.
    val loggedIn get() = !token.value.isNullOrEmpty()

    suspend fun load() {
        // Reads one snapshot of the stored preferences. A missing key sets null.
        token.value = appContext.dataStore.data.first()[KEY_TOKEN]
    }

    suspend fun save(t: String) {
        token.value = t
        appContext.dataStore.edit { it[KEY_TOKEN] = t }
    }

    suspend fun clear() {
        token.value = null
        appContext.dataStore.edit { it.remove(KEY_TOKEN) }
    }

    /** Signing out forgets the saved token. */
    suspend fun logout() = clear()
}
