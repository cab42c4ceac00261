/*
 * Declares the composable for the main activity's content, taking status and account labels, the
 * incoming-call list, call and setup callbacks, the preference store and a control client. Its
 * body is empty, so it draws nothing and never invokes any of these callbacks.
 */
package com.obrilix.softphone

import androidx.compose.runtime.Composable

import com.obrilix.softphone.control.ControlClient
import com.obrilix.softphone.ui.DiagSource
import com.obrilix.softphone.ui.DialerSheet

import org.linphone.core.Call

@Composable
fun MainActivityContentLambda(
    statusLabel: String,
    statusPrimary: Boolean,
    accountLabel: String,
    pwrRequired: String,
    serverLabel: String,
    lastDialed: String,
    dialerSheet: DialerSheet,
    onAccept: (Call) -> Unit,
    onEnroll: () -> Unit,
    onDismissSetup: () -> Unit,
    onCall: () -> Unit,
    onSettings: () -> Unit,
    onReject: (Call) -> Unit,
    onSignOut: () -> Unit,
    prefs: PreferencesStore,
    incomingCalls: List<Call>,
    onMergeIncoming: (Call, Call) -> Unit,
    onFocus: () -> Unit,
    onDiag: () -> Unit,
    onActivateIncoming: (Call) -> Unit,
    controlClient: ControlClient?,
    isRegistered: Boolean,
    errorMessage: String,
    diagSource: DiagSource,
) {
}
