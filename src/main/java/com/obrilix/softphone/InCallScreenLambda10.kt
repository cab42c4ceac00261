package com.obrilix.softphone

import androidx.compose.runtime.Composer
import com.obrilix.softphone.ui.AudioRoute
import com.obrilix.softphone.ui.CallUiState

// Hands the captured arguments and the composer on to the restart function.
class InCallScreenLambda10(
    val state: CallUiState,
    val flag: Boolean,
    val onAction2: Function0<Unit>,
    val onValue3: Function1<Boolean, Unit>,
    val onValue4: Function1<AudioRoute, Unit>,
    val onValue5: Function1<Boolean, Unit>,
    val onAction6: Function0<Unit>,
    val onValue7: Function1<Boolean, Unit>,
    val onPair8: Function2<Any, Any, Unit>,
    val onAction9: Function0<Unit>,
    val onAction10: Function0<Pair<Int, Int>>,
    val actions: GroupActions,
    val onAction12: Function0<Unit>,
    val extra13: Int,
    val extra14: Int,
) : Function2<Composer, Int, Unit> {

    /**
     * Arguments are positional, so this order must match videoStageRecompose's parameter list.
     * Swapping two same-typed callbacks, such as onAction2 and onAction6, would still compile but
     * wire up the wrong handler.
     */
    override fun invoke(composer: Composer, changed: Int) = videoStageRecompose(
        state, flag, onAction2, onValue3, onValue4, onValue5, onAction6, onValue7, onPair8, onAction9,
        onAction10, actions, onAction12, extra13, extra14, composer, changed
    )
}
