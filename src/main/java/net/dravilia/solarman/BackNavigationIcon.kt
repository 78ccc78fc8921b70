/*
 * Renders a back arrow only when the current screen is not the list; tapping it sets the shared
 * screen state back to Screen.List.
 */
package net.dravilia.solarman

import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun BackNavigationIcon(screenState: MutableState<Screen>) {
    // On the list screen nothing is emitted, so the slot stays empty.
    if (screenState.value !is Screen.List) {
        IconButton(onClick = { screenState.value = Screen.List }) {
            Icon(
                imageVector = androidx.compose.material.icons.Icons.Filled.ArrowBack,
                contentDescription = "Back",
            )
        }
    }
}
