package com.obrilix.softphone

import androidx.compose.runtime.Composer
import com.obrilix.softphone.ui.AudioRoute
import com.obrilix.softphone.ui.CallUiState
import com.obrilix.softphone.ui.DiagSource

// Hands the captured arguments and the composer on to the restart function.
class InCallScreenLambda29(
    val state: CallUiState,
    val flag: Boolean,
    val onValue2: Function1<Boolean, Unit>,
    val onValue3: Function1<AudioRoute, Unit>,
    val onAction4: Function0<Unit>,
    val onAction5: Function0<Unit>,
    val onValue6: Function1<Boolean, Unit>,
    val onValue7: Function1<Boolean, Unit>,
    val onAction8: Function0<Unit>,
    val onValue9: Function1<Boolean, Unit>,
    val onValue10: Function1<String, Unit>,
    val onAction11: Function0<Unit>,
    val onValue12: Function1<String, Unit>,
    val onValue13: Function1<Char, Unit>,
    val onAction14: Function0<Unit>,
    val onAction15: Function0<Unit>,
    val onAction16: Function0<Unit>,
    val onAction17: Function0<Unit>,
    val onValue18: Function1<Boolean, Unit>,
    val onValue19: Function2<Any, Any, Unit>,
    val onAction20: Function0<Unit>,
    val onAction21: Function0<Unit>,
    val actions: GroupActions,
    val source: DiagSource,
    val extra24: Int,
    val extra25: Int,
    val extra26: Int,
) : Function2<Composer, Int, Unit> {

    /**
     * Every argument is positional and many share a type. Ten fields are Function0<Unit> and five
     * are Function1<Boolean, Unit>, so a reorder here would still compile but hand
     * callScreenRecompose the wrong callback. The composer and changed always go last, after
     * extra24 to extra26.
     */
    override fun invoke(composer: Composer, changed: Int) = callScreenRecompose(
        state, flag, onValue2, onValue3, onAction4, onAction5, onValue6, onValue7, onAction8, onValue9,
        onValue10, onAction11, onValue12, onValue13, onAction14, onAction15, onAction16, onAction17, onValue18,
        onValue19, onAction20, onAction21, actions, source, extra24, extra25, extra26, composer, changed
    )
}
