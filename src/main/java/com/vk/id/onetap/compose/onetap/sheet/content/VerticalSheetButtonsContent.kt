/*
 * Bundles the arguments for verticalSheetButtons into an object that can be invoked as a
 * two-argument function over a Composer and an Int. The constructor fixes the callbacks, the
 * button text, the auth settings and both change masks. invoke then makes one forwarding call with
 * those values plus the composer and mask it is handed.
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
 * All fields are read-only and used only in invoke. buttonText and onDismiss are among them, which
 * sets this capture apart from the box-content wrappers.
 */
internal class VerticalSheetButtonsContent(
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
     * p1 may be null and is passed on as p0. p2 becomes the callee's p1, while changed and
     * changed1 are the masks fixed at construction.
     */
    override fun invoke(p1: Composer?, p2: Int) {
        verticalSheetButtons(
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
