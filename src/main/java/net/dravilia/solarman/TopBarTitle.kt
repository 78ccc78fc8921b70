/*
 * Picks the top bar title text from the current screen and looks up the detail screen's device in
 * the shared device list.
 */
package net.dravilia.solarman

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import net.dravilia.solarman.core.manager.DeviceStatus
import net.dravilia.solarman.ui.DeviceRow

/** Dynamic titles for the three root screens; the detail title includes the device status. */
@Composable
fun TopBarTitle(screenState: MutableState<Screen>, devicesState: State<List<DeviceRow>>) {
    when (val screen = screenState.value) {
        is Screen.List -> Text("Zolar")
        is Screen.Add -> Text("Add device")
        is Screen.Detail -> {
            val row = devicesState.value.firstOrNull { it.id == screen.deviceId }
            // A device missing from the list still gets a title, falling back to the name "Device"
            // and Idle status.
            DetailTitle(row?.alias ?: "Device", row?.status ?: DeviceStatus.Idle)
        }
    }
}
