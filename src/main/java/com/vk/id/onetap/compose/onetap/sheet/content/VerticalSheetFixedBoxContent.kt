/*
 * Captures a fixed layout choice, given by isCompact and isWide, along with the sign-in callbacks
 * and settings. It replays them into verticalSheetBoxContent through a Function2 over a Composer
 * and an Int. Unlike the width-driven wrapper, neither flag is computed here: both come from the
 * constructor. Every invocation therefore draws the same layout, with only the composer and its
 * mask varying.
 */
package com.vk.id.onetap.compose.onetap.sheet.content

import androidx.compose.runtime.Composer
import com.vk.id.AccessToken
import com.vk.id.VKIDAuthFail
import com.vk.id.auth.AuthCodeData
import com.vk.id.auth.VKIDAuthUiParams
import com.vk.id.onetap.common.OneTapOAuth
import com.vk.id.onetap.compose.onetap.sheet.OneTapScenario
import com.vk.id.onetap.compose.onetap.sheet.style.OneTapBottomSheetStyle
import kotlinx.coroutines.CoroutineScope

internal class VerticalSheetFixedBoxContent(
    private val isCompact: Boolean,
    private val isWide: Boolean,
    private val onAuth: (OneTapOAuth, AccessToken) -> Unit,
    private val onAuthCode: (AuthCodeData, isCompletion: Boolean) -> Unit,
    private val onFail: (OneTapOAuth, VKIDAuthFail) -> Unit,
    private val oAuths: Set<OneTapOAuth>,
    private val scenario: OneTapScenario,
    private val style: OneTapBottomSheetStyle,
    private val onAuthStatusChange: (OneTapBottomSheetAuthStatus) -> Unit,
    private val authParams: VKIDAuthUiParams,
    private val coroutineScope: CoroutineScope,
    private val fastAuthEnabled: Boolean,
    private val signInAnotherAccountButtonEnabled: Boolean,
    private val changed: Int,
    private val changed1: Int
) : Function2<Composer?, Int, Unit> {

    /**
     * The two constructor flags go first. p1 may be null and is passed on as p0, p2 becomes p1,
     * and the captured changed and changed1 masks are the ones from construction.
     */
    override fun invoke(p1: Composer?, p2: Int) {
        verticalSheetBoxContent(
            isCompact = isCompact,
            isWide = isWide,
            onAuth = onAuth,
            onAuthCode = onAuthCode,
            onFail = onFail,
            oAuths = oAuths,
            scenario = scenario,
            style = style,
            onAuthStatusChange = onAuthStatusChange,
            authParams = authParams,
            coroutineScope = coroutineScope,
            fastAuthEnabled = fastAuthEnabled,
            signInAnotherAccountButtonEnabled = signInAnotherAccountButtonEnabled,
            changed = changed,
            changed1 = changed1,
            p0 = p1,
            p1 = p2
        )
    }
}
