/*
 * Wraps a fixed set of One Tap bottom-sheet arguments in an object that can be called as a
 * function of a nullable Composer and an Int, so the sheet content can be passed around as a value
 * and rendered later. Each call forwards the stored values to OneTapBottomSheetInternal by name.
 */
package com.vk.id.onetap.compose.onetap.sheet

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.vk.id.AccessToken
import com.vk.id.VKIDAuthFail
import com.vk.id.auth.AuthCodeData
import com.vk.id.auth.VKIDAuthUiParams
import com.vk.id.onetap.common.OneTapOAuth
import com.vk.id.onetap.compose.onetap.sheet.style.OneTapBottomSheetStyle

/**
 * All fields are private read-only values captured at construction, so every invocation renders
 * with the same state, callbacks, style, OAuth set and auth settings.
 */
internal class OneTapBottomSheetInternalContent(
    private val modifier: Modifier,
    private val state: OneTapBottomSheetState,
    private val serviceName: String,
    private val scenario: OneTapScenario,
    private val autoHideOnSuccess: Boolean,
    private val onAuth: Function2<OneTapOAuth, AccessToken, Unit>?,
    private val onAuthCode: Function2<AuthCodeData, Boolean, Unit>?,
    private val onFail: Function2<OneTapOAuth, VKIDAuthFail, Unit>?,
    private val style: OneTapBottomSheetStyle,
    private val oAuths: Set<OneTapOAuth>,
    private val authParams: VKIDAuthUiParams,
    private val fastAuthEnabled: Boolean
) : Function2<Composer?, Int, Unit> {
    /**
     * Neither composer nor changed is passed on, so the outcome depends only on the captured
     * fields and not on the call-time arguments.
     */
    override operator fun invoke(composer: Composer?, changed: Int) {
        OneTapBottomSheetInternal(
            modifier = modifier, 
            state = state, 
            serviceName = serviceName, 
            scenario = scenario, 
            autoHideOnSuccess = autoHideOnSuccess, 
            onAuth = onAuth, 
            onAuthCode = onAuthCode, 
            onFail = onFail, 
            style = style, 
            oAuths = oAuths, 
            authParams = authParams, 
            fastAuthEnabled = fastAuthEnabled, 
            // the same flag also fills the following boolean parameter
            fastAuthEnabled
        )
    }
}
