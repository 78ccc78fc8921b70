/*
 * Chooses the top bar's trailing actions from the current screen and reads device status from the
 * shared device list. Taps launch their work on the given coroutine scope, and a failed log export
 * is reported through the snackbar host.
 */
package net.dravilia.solarman

import android.content.Context

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import net.dravilia.solarman.core.manager.DeviceStatus
import net.dravilia.solarman.ui.DeviceRow

/** Top bar actions: a pause/resume toggle on the detail screen, the overflow menu with log export on the list. */
@Composable
fun RowScope.TopBarActions(
    scope: CoroutineScope,
    container: AppContainer,
    context: Context,
    screenState: MutableState<Screen>,
    devicesState: State<List<DeviceRow>>,
    snackbarHostState: SnackbarHostState,
) {
    when (val screen = screenState.value) {
        is Screen.Detail -> {
            val row = devicesState.value.firstOrNull { it.id == screen.deviceId }
            // Only an explicit Paused status counts as paused, so a missing row or any other
            // status shows the pause button.
            val paused = row?.status == DeviceStatus.Paused
            // setDevicePaused receives this captured value and writes its negation, so each tap
            // flips the state that the icon currently shows.
            IconButton(onClick = {
                scope.launch { setDevicePaused(container, screen.deviceId, paused) }
            }) {
                Icon(
                    imageVector = if (paused) Icons.Filled.PlayArrow else Icons.Filled.Pause,
                    contentDescription = if (paused) "Resume polling" else "Pause polling",
                )
            }
        }
        is Screen.List -> {
            OverflowMenu {
                // runCatching keeps an exception from building or starting the share intent out of
                // the click handler, and the snackbar is shown from a coroutine because
                // showSnackbar suspends.
                runCatching { context.startActivity(LogExporter.shareIntent(context)) }
                    .onFailure { e ->
                        scope.launch { snackbarHostState.showSnackbar("Couldn't export logs: ${e.message}") }
                    }
            }
        }
        is Screen.Add -> Unit
    }
}
