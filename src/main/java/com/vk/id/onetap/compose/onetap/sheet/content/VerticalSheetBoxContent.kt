/*
 * Wraps a set of sign-in callbacks and settings as a composable body that takes a width, so a
 * layout that measures its bounds can draw the one-tap button. invoke gets the width, the active
 * Composer and a change mask. It folds a width-change flag into that mask and skips the group when
 * the mask and the composer allow it. Otherwise it calls verticalSheetOneTapButton with every
 * captured value, isCompact fixed to false and isWide worked out from the captured
 * BoxWithConstraintsScope. Trace start and end calls surround that call only while a trace is
 * running.
 */
package com.vk.id.onetap.compose.onetap.sheet.content

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.Dp
import com.vk.id.AccessToken
import com.vk.id.VKIDAuthFail
import com.vk.id.auth.AuthCodeData
import com.vk.id.auth.VKIDAuthUiParams
import com.vk.id.onetap.common.OneTapOAuth
import com.vk.id.onetap.compose.onetap.sheet.OneTapScenario
import com.vk.id.onetap.compose.onetap.sheet.style.OneTapBottomSheetStyle
import kotlinx.coroutines.CoroutineScope

/**
 * Each constructor value is passed unchanged to verticalSheetOneTapButton on every non-skipped
 * invoke; boxWithConstraints is read only for its maxWidth.
 */
class VerticalSheetBoxContent(
    private val boxWithConstraints: BoxWithConstraintsScope,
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
) : Function3<Dp, Composer, Int, Unit> {

    override fun invoke(dp: Dp, composer: Composer, changed: Int) {
        var dirty = changed
        // Mark whether the width argument changed since the last composition
        if ((dirty and 6) == 0) {
            // This runs only when the caller left both bits of mask 6 unset. The composer then
            // compares dp.value with the value it stored last time, and records 4 for a change or
            // 2 for no change.
            dirty = dirty or if (composer.changed(dp.value)) 4 else 2
        }
        // The group is skipped only when dirty & 0x13 equals 18, so bit 16 must come from the
        // caller. For example, changed = 16 with an unchanged width gives dirty = 18 and skips.
        // changed = 0 gives dirty = 2 and composes the button again.
        if ((dirty and 0x13) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                // The trace key and label are fixed values passed to the trace API so this group
                // can be found in a trace.
                traceEventStart(
                    2067458192,
                    dirty,
                    -1,
                    "com.vk.id.onetap.compose.onetap.sheet.content.VerticalSheet.<anonymous>.<anonymous>.<anonymous> (SheetContentMain.kt:287)"
                )
            }
            // isWide is true when the given width is at most the box's maxWidth, so 320.dp in a
            // 360.dp box gives true. p1 = 6 is a fixed change mask for the callee.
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
                isCompact = false,
                isWide = dp <= boxWithConstraints.maxWidth,
                p0 = composer,
                p1 = 6
            )
            if (isTraceInProgress()) {
                // End the trace event only when one was started above, so start and end stay
                // paired.
                traceEventEnd()
            }
        }
    }
}
