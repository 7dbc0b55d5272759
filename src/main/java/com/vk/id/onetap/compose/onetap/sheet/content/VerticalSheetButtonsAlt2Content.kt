/*
 * Holds every argument for verticalSheetButtonsAlt2, including the two change masks captured at
 * construction, so that composable call can be run later through a plain two-argument function.
 * Invoking it forwards the captured values by name and adds the Composer and Int given at invoke
 * time. No state is kept beyond the constructor values, so every invocation passes the same
 * captured arguments and only the composer and its mask differ.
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

/**
 * Same captured set as VerticalSheetButtonsAltContent, but the target is verticalSheetButtonsAlt2.
 * Keep the argument lists in step if any of these signatures changes.
 */
internal class VerticalSheetButtonsAlt2Content(
    private val onAuth: (OneTapOAuth, AccessToken) -> Unit,
    private val onAuthCode: (AuthCodeData, isCompletion: Boolean) -> Unit,
    private val onFail: (OneTapOAuth, VKIDAuthFail) -> Unit,
    private val oAuths: Set<OneTapOAuth>,
    private val buttonText: String,
    private val scenario: OneTapScenario,
    private val style: OneTapBottomSheetStyle,
    private val onDismiss: () -> Unit,
    private val onAuthStatusChange: (OneTapBottomSheetAuthStatus) -> Unit,
    private val authParams: VKIDAuthUiParams,
    private val coroutineScope: CoroutineScope,
    private val fastAuthEnabled: Boolean,
    private val signInAnotherAccountButtonEnabled: Boolean,
    private val changed: Int,
    private val changed1: Int
) : Function2<Composer?, Int, Unit> {

    /**
     * p1 may be null under this Function2 signature and is passed on as p0. p2 becomes the
     * callee's p1, while changed and changed1 stay the masks fixed at construction, not masks from
     * this call.
     */
    override fun invoke(p1: Composer?, p2: Int) {
        verticalSheetButtonsAlt2(
            onAuth = onAuth,
            onAuthCode = onAuthCode,
            onFail = onFail,
            oAuths = oAuths,
            buttonText = buttonText,
            scenario = scenario,
            style = style,
            onDismiss = onDismiss,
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
