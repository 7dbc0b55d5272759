package ru.eldeto.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Persists one toggle. Saves are serialised through [saveLock] so they run one at a time.
 * On a failed or rejected save the switch is reverted to [prev].
 */
internal suspend fun saveToggle(
    key: String,
    next: Boolean,
    prev: Boolean,
    saveLock: Mutex,
    busy: MutableState<Set<String>>,
    banner: MutableState<Banner?>,
    stored: MutableState<Map<String, Boolean>>,
    authRequired: MutableState<Boolean>,
) {
    // Exceptions from the save land in onFailure below instead of escaping.
    val result = runCatching {
        // Only the network call holds the lock; the state updates below run outside it.
        saveLock.withLock { NotifyPrefsApi.save(key, next) }
    }
    // Clear the busy mark even when the save threw, so the row is usable again.
    busy.value = busy.value - key

    result.onSuccess { fail ->
        if (fail == null) {
            banner.value = Banner("Сохранено", true)
        } else {
            stored.value = stored.value + (key to prev) // revert the switch
            // An "auth" error also raises the sign-in flag, on top of the revert.
            if (fail.first == "auth") authRequired.value = true
            banner.value = Banner(fail.second.ifBlank {
                "Не удалось сохранить. Попробуйте ещё раз"
            }, false)
        }
    }
    result.onFailure {
        stored.value = stored.value + (key to prev) // revert the switch on any exception
        banner.value = Banner(friendlyError(it), false)
    }
}
