/*
 * Wraps the one-tap button as a composable body with no parameters beyond the Composer and change
 * mask. It draws the button in its compact, wide form. invoke first checks whether the composer
 * may skip the group. If not, it calls verticalSheetOneTapButton with every captured value,
 * isCompact and isWide both true, and a fixed mask of 54. Trace events surround the call only
 * while tracing is on.
 */
package com.vk.id.onetap.compose.onetap.sheet.content

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.vk.id.AccessToken
import com.vk.id.VKIDAuthFail
import com.vk.id.auth.AuthCodeData
import com.vk.id.auth.VKIDAuthUiParams
import com.vk.id.onetap.common.OneTapOAuth
import com.vk.id.onetap.compose.onetap.sheet.OneTapScenario
import com.vk.id.onetap.compose.onetap.sheet.style.OneTapBottomSheetStyle
import kotlinx.coroutines.CoroutineScope

/**
 * Every field is forwarded unchanged. Unlike the width-driven wrapper, no BoxWithConstraintsScope
 * is captured, because nothing here depends on measured size.
 */
class VerticalSheetOneTapButtonContent(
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
    private val signInAnotherAccountButtonEnabled: Boolean
) : Function2<Composer, Int, Unit> {

    /**
     * (changed & 3) == 2 holds only when the low two bits are exactly 2. So changed = 2 or 6 can
     * skip if the composer is skipping, while changed = 0, 1 or 3 always composes the button.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // Skip recomposition when nothing has changed
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                // The key and label are fixed values given to the trace API for this group.
                traceEventStart(
                    491526277,
                    changed,
                    -1,
                    "com.vk.id.onetap.compose.onetap.sheet.content.VerticalSheet.<anonymous>.<anonymous>.<anonymous> (SheetContentMain.kt:285)"
                )
            }
            // isCompact and isWide are both fixed to true here. p1 = 54 is a constant change mask
            // for the callee, not derived from changed.
            verticalSheetOneTapButton(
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
                isCompact = true,
                isWide = true,
                p0 = composer,
                p1 = 54
            )
            if (isTraceInProgress()) {
                // End the trace only if one was started, keeping start and end paired.
                traceEventEnd()
            }
        }
    }
}
