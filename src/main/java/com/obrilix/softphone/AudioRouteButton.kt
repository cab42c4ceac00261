package com.obrilix.softphone

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.obrilix.softphone.ui.AudioRoute
import com.obrilix.softphone.ui.CallUiState

/**
 * The audio route control: shows the route in use and opens a menu of the routes SipManager
 * offers, with the current one checked. Phone is the earpiece, or the wired headset while one is
 * plugged in; Bluetooth is listed only while a headset is connected, since SipManager turns a
 * Bluetooth request without one into Phone.
 */
@Composable
fun AudioRouteButton(state: CallUiState, onRoute: (AudioRoute) -> Unit) {
    var open by remember { mutableStateOf(false) }
    val routes = buildList {
        add(Triple(AudioRoute.PHONE, "Phone", Icons.Filled.PhoneInTalk))
        add(Triple(AudioRoute.SPEAKER, "Speaker", Icons.AutoMirrored.Filled.VolumeUp))
        if (state.btName.isNotBlank()) add(Triple(AudioRoute.BLUETOOTH, state.btName, Icons.Filled.Bluetooth))
    }
    val current = routes.firstOrNull { it.first == state.route } ?: routes[0]
    Box {
        CallControl(current.third, current.second, on = state.route != AudioRoute.PHONE, onClick = { open = true })
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            routes.forEach { (route, name, icon) ->
                DropdownMenuItem(
                    text = { AudioRouteNameText(name, state, route) },
                    onClick = {
                        open = false
                        onRoute(route)
                    },
                    leadingIcon = { AudioRouteIcon(icon) },
                    trailingIcon = { AudioRouteSelectedCheck(state, route) },
                )
            }
        }
    }
}
