/*
 * Wraps one call to verticalSheetAuthAction as a no-argument function. The constructor captures
 * every argument, and each invoke forwards them unchanged, by name, so the call can be handed
 * around and run later.
 */
package com.vk.id.onetap.compose.onetap.sheet.content

import androidx.compose.runtime.MutableState
import com.vk.id.AccessToken
import com.vk.id.VKIDAuthFail
import com.vk.id.auth.AuthCodeData
import com.vk.id.auth.VKIDAuthUiParams
import com.vk.id.onetap.common.OneTapOAuth
import com.vk.id.onetap.compose.onetap.sheet.style.OneTapBottomSheetStyle
import kotlinx.coroutines.CoroutineScope

/**
 * Zero-argument action that defers verticalSheetAuthAction until invoked.
 */
class DeferredVerticalSheetAuthAction(
    private val coroutineScope: CoroutineScope,
    private val style: OneTapBottomSheetStyle,
    private val onAuth: (OneTapOAuth, AccessToken) -> Unit,
    private val onAuthStatusChange: (OneTapBottomSheetAuthStatus) -> Unit,
    private val authParams: VKIDAuthUiParams,
    private val fastAuthEnabled: Boolean,
    private val state: MutableState<Boolean>,
    private val onAuthCode: (AuthCodeData, Boolean) -> Unit,
    private val onFail: (OneTapOAuth, VKIDAuthFail) -> Unit
) : Function0<Unit> {

    /**
     * Every invoke repeats the call with the same captured values and the same coroutineScope, so
     * invoking twice runs the action twice.
     */
    override fun invoke() {
        // state is passed as the same MutableState instance, so writes made by the action are
        // visible to every holder of it.
        verticalSheetAuthAction(
            coroutineScope = coroutineScope,
            style = style,
            onAuth = onAuth,
            onAuthStatusChange = onAuthStatusChange,
            authParams = authParams,
            fastAuthEnabled = fastAuthEnabled,
            state = state,
            onAuthCode = onAuthCode,
            onFail = onFail
        )
    }
}
