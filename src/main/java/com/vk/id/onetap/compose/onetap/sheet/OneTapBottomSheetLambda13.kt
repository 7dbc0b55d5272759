/*
 * Stores every argument that oneTapBottomSheetContent13 needs, including an extra Boolean and
 * three Int values, and replays them when invoked as a function of a Composer and an Int. The
 * Composer and Int given at call time are added after the stored values, so one instance can be
 * invoked repeatedly with a fresh composer while the rest of the call stays fixed.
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
 * The properties are public vals, so any holder of the instance can read back the captured
 * arguments, but none of them can be reassigned.
 */
internal class OneTapBottomSheetLambda13(
    val modifier: Modifier,
    val state: OneTapBottomSheetState,
    val serviceName: String,
    val scenario: OneTapScenario,
    val autoHideOnSuccess: Boolean,
    val onAuth: Function2<OneTapOAuth, AccessToken, Unit>?,
    val onAuthCode: Function2<AuthCodeData, Boolean, Unit>?,
    val onFail: Function2<OneTapOAuth, VKIDAuthFail, Unit>?,
    val style: OneTapBottomSheetStyle,
    val oAuths: Set<OneTapOAuth>,
    val authParams: VKIDAuthUiParams,
    val fastAuthEnabled: Boolean,
    val additionalFlag: Boolean,
    val changed: Int,
    val changed1: Int,
    val changed2: Int
) : Function2<Composer, Int, Unit> {
    override operator fun invoke(composer: Composer, force: Int) {
        // The invoke argument reaches the target as force, while the three stored Ints are passed
        // unchanged as changed, changed1 and changed2.
        oneTapBottomSheetContent13(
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
            additionalFlag = additionalFlag, 
            changed = changed, 
            changed1 = changed1, 
            changed2 = changed2, 
            composer = composer, 
            force = force
        )
    }
}
