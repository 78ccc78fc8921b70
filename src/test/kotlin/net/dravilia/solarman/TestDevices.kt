package net.dravilia.solarman

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import net.dravilia.solarman.core.config.ConnectionConfig
import net.dravilia.solarman.core.config.DeviceConfig
import net.dravilia.solarman.core.config.DeviceInstance
import net.dravilia.solarman.core.devices.GOODWE_ET_TYPE_ID
import net.dravilia.solarman.core.devices.PYLONTECH_FORCE_H2_TYPE_ID
import net.dravilia.solarman.core.manager.DeviceManager
import net.dravilia.solarman.core.manager.DeviceUpdate
import org.junit.Assert.assertNull
import stubs.InverterStub
import stubs.LoggerStub
import stubs.RegisterTable

/** Test helpers: the app under Robolectric, devices pointed at the stand-ins in stubs/. */
const val SERIAL = 2712345678L

fun app(): SolarmanApp = ApplicationProvider.getApplicationContext()

/**
 * Port 0 lets the stub bind a free port; read the real one back from its port property.
 */
fun batteryStub(port: Int = 0) = LoggerStub(SERIAL, RegisterTable.load("stubs/battery-registers.txt"), port)

fun inverterStub() = InverterStub(RegisterTable.load("stubs/inverter-registers.txt"))

/**
 * id is alias.lowercase(), so aliases that differ only in case give the same id.
 */
fun battery(port: Int, alias: String = "Battery", paused: Boolean = false) = DeviceInstance(
    id = alias.lowercase(),
    alias = alias,
    deviceType = PYLONTECH_FORCE_H2_TYPE_ID,
    connection = ConnectionConfig("127.0.0.1", port, SERIAL),
    device = DeviceConfig(moduleCount = 2, unitId = 1),
    intervalSeconds = 1,
    paused = paused,
)

fun inverter(port: Int) = DeviceInstance(
    "inverter", "Inverter", GOODWE_ET_TYPE_ID, ConnectionConfig("127.0.0.1", port, 0), DeviceConfig(1, 247), 1,
)

/** Adds (and persists) [instance] the way the Add screen does. */
fun addDevice(instance: DeviceInstance) = runBlocking { assertNull(app().container.addOrReplaceDevice(instance)) }

/**
 * Blocks up to 15 s until id has an update that meets condition, then returns that update;
 * otherwise withTimeout throws TimeoutCancellationException.
 */
fun DeviceManager.await(id: String, condition: (DeviceUpdate) -> Boolean): DeviceUpdate = runBlocking {
    withTimeout(15_000) { latestUpdates.first { it[id]?.let(condition) == true } }.getValue(id)
}

/**
 * Polls the semantics tree for up to 15 s; with substring = true, text inside a longer string also
 * counts.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = waitUntil(15_000) {
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
}

fun demo(id: String = "demo", alias: String = "demo") = DeviceInstance(
    id, alias, PYLONTECH_FORCE_H2_TYPE_ID, ConnectionConfig("127.0.0.1", 8899, 0), DeviceConfig(2, 1), 1,
)

/** A local port with nothing listening on it: connecting is refused. */
fun deadPort(): Int = java.net.ServerSocket(0).use { it.localPort }
