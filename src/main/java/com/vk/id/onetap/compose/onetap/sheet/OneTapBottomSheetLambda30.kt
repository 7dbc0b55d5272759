/*
 * Holds the base set of sheet arguments plus three Int values and forwards them to
 * oneTapBottomSheetContent30 when invoked as a function of a Composer and an Int. It carries no
 * extra fields beyond those the other wrappers share, and the call-time composer and Int are added
 * last.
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
 * Every property is a public val fixed at construction, so repeated invocations differ only in the
 * composer and Int passed in.
 */
internal class OneTapBottomSheetLambda30(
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
    val changed: Int,
    val changed1: Int,
    val changed2: Int
) : Function2<Composer, Int, Unit> {
    override operator fun invoke(composer: Composer, force: Int) {
        // Named arguments keep each stored value matched to its parameter; the invoke Int is
        // passed as force.
        oneTapBottomSheetContent30(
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
            changed = changed, 
            changed1 = changed1, 
            changed2 = changed2, 
            composer = composer, 
            force = force
        )
    }
}
