/*
 * Captures the callbacks, auth settings and change masks that verticalSheetButtonsAlt needs, and
 * exposes them as a Function2 over a Composer and an Int. A caller stores this object and invokes
 * it when the sheet content must be drawn. Each invocation forwards the same captured values
 * together with the composer and mask it receives. Nothing is mutated after construction.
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
 * Same captured set as VerticalSheetButtonsContent and VerticalSheetButtonsAlt2Content, but it
 * calls verticalSheetButtonsAlt, so a change to one of these classes does not reach the others.
 */
internal class VerticalSheetButtonsAltContent(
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
     * The composer argument is nullable here and is passed on as p0, with p2 as p1. The captured
     * changed and changed1 go to the callee unchanged on every call, even if the arguments they
     * describe changed later.
     */
    override fun invoke(p1: Composer?, p2: Int) {
        verticalSheetButtonsAlt(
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
