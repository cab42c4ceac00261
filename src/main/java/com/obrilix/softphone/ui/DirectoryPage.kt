package com.obrilix.softphone.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrilix.softphone.DirectoryClient
import com.obrilix.softphone.DirectoryEntry
import com.obrilix.softphone.ui.theme.UcColors

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The company directory from DirectoryClient.search, searched as the query changes. Tapping a row
 * picks its extension (onSelect); its round button calls it (onCall).
 */
@Composable
fun DirectoryPage(baseUrl: String, onSelect: (String) -> Unit, onCall: (String) -> Unit) {
    val dir = remember { DirectoryClient() }
    val query = remember { mutableStateOf("") }
    var entries by remember { mutableStateOf<List<DirectoryEntry>>(emptyList()) }
    // search throws on network errors so that the message can be shown here.
    var error by remember { mutableStateOf<String?>(null) }

    // A failed run keeps the entries listed before it. A cancelled run (the query changed
    // meanwhile) changes nothing.
    suspend fun run(search: suspend (CoroutineScope) -> List<DirectoryEntry>?) {
        try {
            entries = withContext(Dispatchers.IO, search).orEmpty()
            error = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message ?: e.toString()
        }
    }

    // Each change of the query restarts this effect, cancelling the search still running. A blank
    // query lists the directory.
    LaunchedEffect(baseUrl, query.value) { run(DirectorySearch(dir, baseUrl, query)) }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Text(
            "Directory",
            color = UcColors.ink,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 14.dp, bottom = 8.dp),
        )
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Name or extension", color = UcColors.inkFaint) },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null, tint = UcColors.inkDim) },
            singleLine = true,
            colors = fieldColors(),
        )
        error?.let { msg -> Text(msg, color = UcColors.red, fontSize = 13.sp) }
        // The key and content type read the same list that the rows index into.
        val list = entries
        LazyColumn(Modifier.fillMaxSize()) {
            items(
                list.size,
                key = DirectoryPageKeyProvider({ (it as DirectoryEntry).extension }, list),
                contentType = DirectoryPageContentTypeProvider(DirectoryPageDefaultContentType(), list),
            ) { index -> DirectoryPageItemContent(list, index, onSelect, onCall) }
        }
    }
}
