/*
 * Exercises polling without the UI. Devices are added through helpers, and results are read from
 * the container's device manager, history store, config file and session log. Each test waits on
 * manager state instead of sleeping, and the After hook cancels the app scope so no polling
 * outlives its test. The replay test runs the log replay entry point in a separate JVM and checks
 * its exit codes and output.
 */
package net.dravilia.solarman

import java.io.File
import java.util.Collections
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import net.dravilia.solarman.core.config.AppConfig
import net.dravilia.solarman.core.device.IdentityMismatch
import net.dravilia.solarman.core.manager.DeviceStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PollingJobsTest {
    private val container get() = app().container

    @After
    fun stopPolling() = container.appScope.cancel()

    @Test
    fun pollsBatteryThroughLoggerAndRecoversFromDeadLink() {
        val manager = container.deviceManager
        // Synchronised because the collector runs in the app scope while the test thread reads the
        // list.
        val statuses = Collections.synchronizedList(mutableListOf<DeviceStatus>())
        // Collection starts before the device is added, so the earliest statuses are caught.
        container.appScope.launch { manager.updates.collect { statuses += it.status } }
        val stub = batteryStub()
        addDevice(battery(stub.port))

        val ok = manager.await("battery") { it.status == DeviceStatus.Ok }
        assertEquals(listOf(DeviceStatus.Connecting, DeviceStatus.Ok), statuses.take(2))
        assertEquals(76.0, ok.sensors.single { it.key == "pack_soc" }.value)
        assertEquals(3.312, ok.sensors.single { it.key == "module_1_cell_6_voltage" }.value)
        assertEquals("Pylon", ok.identity!!.brand)
        assertEquals(2, ok.identity!!.modulesInSeries)
        assertEquals(IdentityMismatch.None, ok.identityMismatch)
        assertEquals(76.0, container.historyStore.query("battery", "pack_soc").last().value)

        // Closing the stub makes the next poll fail. The Error update must still carry the last
        // good sensor values.
        stub.close()
        val failed = manager.await("battery") { it.status == DeviceStatus.Error }
        assertTrue(failed.lastError!!.isNotEmpty())
        assertEquals(76.0, failed.sensors.single { it.key == "pack_soc" }.value)
        // A new stub on the same port must bring the device back to Ok with the error cleared,
        // without adding the device again.
        batteryStub(stub.port).use {
            manager.await("battery") { it.status == DeviceStatus.Ok && it.lastError == null }
        }
    }

    @Test
    fun configIsSavedReloadedOnStartAndBadFilesFailToLoad() {
        val repository = ConfigRepository(app())
        assertEquals(AppConfig(), repository.load())
        addDevice(demo())
        addDevice(inverter(port = 9))

        val restarted = AppContainer(app())
        // Any update for the inverter shows that the restarted container has loaded the saved
        // devices.
        restarted.deviceManager.await("inverter") { true }
        assertEquals(setOf("demo", "inverter"), restarted.deviceManager.instances().map { it.id }.toSet())
        restarted.appScope.cancel()

        val file = File(app().filesDir, "config.json")
        // An unknown config version must make load throw IllegalArgumentException.
        file.writeText(file.readText().replace("\"version\": 1", "\"version\": 2"))
        assertThrows(IllegalArgumentException::class.java) { repository.load() }
    }

    @Test
    fun replaysTheSessionLogOfAPoll() {
        batteryStub().use { stub ->
            addDevice(battery(stub.port))
            container.deviceManager.await("battery") { it.status == DeviceStatus.Ok }
            // The scope is cancelled inside use, before the stub closes, so the closed stub adds
            // no failed reads to the log.
            container.appScope.cancel()
        }
        val log = app().fileLogSink.file.apply { copyTo(File("target/session.log"), overwrite = true) }

        val clean = replay(log.path)
        assertEquals(0, clean.exitCode)
        assertTrue(clean.out, clean.out.contains("alias=\"Battery\" unit=1 reads=8 ok/0 failed sensors="))
        assertTrue(clean.out.contains("pack_soc=76.0% pack_voltage=105.6V pack_current=-12.34A"))

        val lines = log.readLines()
        // Removing the first "read ok" outcome line leaves a read without an outcome. Replay must
        // report it on stderr, starting with "line ", and exit with 1.
        val firstOutcome = lines.indexOfFirst { it.contains("] read ok pass=") }
        val broken = File(log.parentFile, "broken.log").apply { writeText((lines - lines[firstOutcome]).joinToString("\n")) }
        val withIssue = replay(broken.path)
        assertEquals(1, withIssue.exitCode)
        assertTrue(withIssue.err, withIssue.err.contains("has no logged outcome"))
        assertTrue(withIssue.err.startsWith("line "))

        // No argument and a missing file must both exit with 2.
        assertEquals(2, replay().exitCode)
        assertEquals(2, replay("no-such.log").exitCode)
    }

    private class Run(val exitCode: Int, val out: String, val err: String)

    /** Runs the replay command line in its own JVM, as a user does. */
    private fun replay(vararg args: String): Run {
        /**
         * Uses the running JVM's own java binary and class path, so the child process finds the
         * replay classes.
         */
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(
            listOf(java, "-cp", System.getProperty("java.class.path"), "net.dravilia.solarman.core.replay.ReplayMainKt") + args,
        ).start()
        val out = process.inputStream.bufferedReader().readText()
        val err = process.errorStream.bufferedReader().readText()
        return Run(process.waitFor(), out, err)
    }
}
