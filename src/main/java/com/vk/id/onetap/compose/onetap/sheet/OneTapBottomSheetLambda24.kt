/*
 * Bundles the largest argument set, adding a snackbar host, optional text, action and result
 * callbacks, an optional group subscription style and a group id, and forwards it to
 * oneTapBottomSheetContent24 when called as a function of a Composer and an Int. The captured
 * values stay fixed, and only the composer and the force Int change from one call to the next.
 */
package com.vk.id.onetap.compose.onetap.sheet

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.vk.id.AccessToken
import com.vk.id.VKIDAuthFail
import com.vk.id.auth.AuthCodeData
import com.vk.id.auth.VKIDAuthUiParams
import com.vk.id.group.subscription.common.style.GroupSubscriptionStyle
import com.vk.id.onetap.common.OneTapOAuth
import com.vk.id.onetap.compose.onetap.sheet.style.OneTapBottomSheetStyle

/**
 * authParams is nullable in this class, while the other wrappers require a value, so null can
 * reach oneTapBottomSheetContent24 through here. snackbarHostState is the only one of the added
 * fields that cannot be null.
 */
internal class OneTapBottomSheetLambda24(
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
    val authParams: VKIDAuthUiParams?,
    val fastAuthEnabled: Boolean,
    val text: String?,
    val onAction: Function0<Unit>?,
    val onResult: Function1<*, Unit>?,
    val snackbarHostState: SnackbarHostState,
    val groupSubscriptionStyle: GroupSubscriptionStyle?,
    val groupId: Long?,
    val changed: Int,
    val changed1: Int,
    val changed2: Int
) : Function2<Composer, Int, Unit> {
    /**
     * onResult is typed with a star projection, so this class can only store and forward it; it
     * cannot call it with any argument itself.
     */
    override operator fun invoke(composer: Composer, force: Int) {
        oneTapBottomSheetContent24(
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
            text = text, 
            onAction = onAction, 
            onResult = onResult, 
            snackbarHostState = snackbarHostState, 
            groupSubscriptionStyle = groupSubscriptionStyle, 
            groupId = groupId, 
            changed = changed, 
            changed1 = changed1, 
            changed2 = changed2, 
            composer = composer, 
            force = force
        )
    }
}
