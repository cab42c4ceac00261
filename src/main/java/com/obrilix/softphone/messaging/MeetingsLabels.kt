package com.obrilix.softphone.messaging

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.obrilix.softphone.ui.theme.UcColors

// Fixed contents of the join panel's field and button and of the error row's button.
internal val meetingCodePlaceholder: @Composable () -> Unit = {
    Text("Code or link", color = UcColors.inkFaint, fontSize = 13.sp)
}
internal val joinButtonLabel: @Composable RowScope.() -> Unit = { Text("Join", fontSize = 13.sp) }
internal val dismissButtonLabel: @Composable RowScope.() -> Unit = { Text("Dismiss", color = UcColors.red) }
