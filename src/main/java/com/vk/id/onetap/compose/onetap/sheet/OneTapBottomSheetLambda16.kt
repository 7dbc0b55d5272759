/*
 * Captures the argument set for oneTapBottomSheetContent16, which adds an optional group id to the
 * usual sheet settings, and forwards it when called as a function of a Composer and an Int. Only
 * the composer and the Int supplied at invocation vary between calls; everything else is fixed
 * when the object is built.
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
 * oAuths comes before style here, unlike the internal-content wrapper; the named arguments below
 * keep each value matched to the right parameter whatever the order. groupId may be null.
 */
internal class OneTapBottomSheetLambda16(
    val modifier: Modifier,
    val state: OneTapBottomSheetState,
    val serviceName: String,
    val scenario: OneTapScenario,
    val autoHideOnSuccess: Boolean,
    val onAuth: Function2<OneTapOAuth, AccessToken, Unit>?,
    val onAuthCode: Function2<AuthCodeData, Boolean, Unit>?,
    val onFail: Function2<OneTapOAuth, VKIDAuthFail, Unit>?,
    val oAuths: Set<OneTapOAuth>,
    val style: OneTapBottomSheetStyle,
    val authParams: VKIDAuthUiParams,
    val fastAuthEnabled: Boolean,
    val groupId: Long?,
    val changed: Int,
    val changed1: Int,
    val changed2: Int
) : Function2<Composer, Int, Unit> {
    override operator fun invoke(composer: Composer, force: Int) {
        // The call-time Int is passed as force, after the three stored Ints.
        oneTapBottomSheetContent16(
            modifier = modifier, 
            state = state, 
            serviceName = serviceName, 
            scenario = scenario, 
            autoHideOnSuccess = autoHideOnSuccess, 
            onAuth = onAuth, 
            onAuthCode = onAuthCode, 
            onFail = onFail, 
            oAuths = oAuths, 
            style = style, 
            authParams = authParams, 
            fastAuthEnabled = fastAuthEnabled, 
            groupId = groupId, 
            changed = changed, 
            changed1 = changed1, 
            changed2 = changed2, 
            composer = composer, 
            force = force
        )
    }
}
