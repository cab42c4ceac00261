package com.obrilix.softphone

import androidx.compose.runtime.Composer
import com.obrilix.softphone.ui.AudioRoute
import com.obrilix.softphone.ui.CallUiState

// Hands the captured arguments and the composer on to the restart function.
class InCallScreenLambda51(
    val state: CallUiState,
    val onAction1: Function0<Unit>,
    val onValue2: Function1<Boolean, Unit>,
    val onValue3: Function1<AudioRoute, Unit>,
    val onAction4: Function0<Unit>,
    val onValue5: Function1<Boolean, Unit>,
    val onValue6: Function1<String, Unit>,
    val onValue7: Function1<String, Unit>,
    val onAction8: Function0<Unit>,
    val onAction9: Function0<Unit>,
    val onAction10: Function0<Unit>,
    val onAction11: Function0<Unit>,
    val onValue12: Function1<Char, Unit>,
    val actions: GroupActions,
    val onAction14: Function0<Unit>,
    val extra15: Int,
    val extra16: Int,
) : Function2<Composer, Int, Unit> {

    /**
     * Order must match audioCallScreenRecompose. Its seven Function0<Unit> fields and two
     * Function1<String, Unit> fields are interchangeable to the type checker, so a swap would
     * compile yet misroute a handler.
     */
    override fun invoke(composer: Composer, changed: Int) = audioCallScreenRecompose(
        state, onAction1, onValue2, onValue3, onAction4, onValue5, onValue6, onValue7, onAction8, onAction9,
        onAction10, onAction11, onValue12, actions, onAction14, extra15, extra16, composer, changed
    )
}
