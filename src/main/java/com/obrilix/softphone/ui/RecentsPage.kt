package com.obrilix.softphone.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect

import com.obrilix.softphone.CallHistoryStore
import com.obrilix.softphone.ui.theme.UcColors

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The local call log, newest first as CallHistoryStore.list gives it. Tapping a row fills its
 * number (onSelect); its round button redials it (onCall).
 */
@Composable
fun RecentsPage(onSelect: (String) -> Unit, onCall: (String) -> Unit) {
    val context = LocalContext.current
    val store = remember { CallHistoryStore(context) }
    var entries by remember { mutableStateOf(store.list()) }
    // Calls end while the app shows the call screen, so the log is read again on every return.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { entries = store.list() }
    val fmt = remember { SimpleDateFormat("MMM d, HH:mm", Locale.getDefault()) }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Text(
            "Recents",
            color = UcColors.ink,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 14.dp, bottom = 8.dp),
        )
        if (entries.isEmpty()) Text("No calls yet.", color = UcColors.inkDim, fontSize = 13.sp)
        // The key and content type read the same list that the rows index into.
        val list = entries
        LazyColumn(Modifier.fillMaxSize()) {
            items(
                list.size,
                key = RecentsPageKeyProvider({ (it as CallHistoryStore.Entry).startedAt }, list),
                contentType = RecentsPageContentTypeProvider(RecentsPageDefaultContentType(), list),
            ) { index ->
                RecentsItemContent(
                    list,
                    index,
                    onPick = { RecentsPickAction(onSelect, it)() },
                    onDial = { RecentsDialAction(onCall, it)() },
                    fmt = fmt,
                )
            }
        }
    }
}
