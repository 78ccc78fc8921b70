/*
 * Drives the app end to end through its Compose UI under Robolectric, with MainActivity started by
 * the compose rule. Devices are added through the form or through helpers, and results are awaited
 * on screen or in the container's device manager. Tests that need answers open a local stub with
 * use, so it closes when the test ends. Others point at a dead or silent port to provoke errors
 * and waiting states. The After hook cancels the app scope, so polling started in one test does
 * not run on into the next.
 */
package net.dravilia.solarman

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import android.content.Intent
import android.content.pm.ProviderInfo
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performScrollToNode
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import net.dravilia.solarman.core.manager.DeviceStatus
import org.junit.Assert.assertFalse
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun stopPolling() = app().container.appScope.cancel()

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun startShowsEmptyListAndWritesSessionLog() {
        compose.onNodeWithText(app().getString(R.string.list_title)).assertExists()
        compose.onNodeWithContentDescription("Add device").assertExists()
        // single() also asserts that exactly one log file exists under filesDir/logs after start.
        val log = File(app().filesDir, "logs").listFiles()!!.single()
        assertTrue(log.readLines().first().contains("SESSION begin app=0.2.0"))
        // Calls the installed default handler directly, to check that an uncaught exception is
        // written into the same log file.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        assertTrue(log.readText().contains("uncaught on thread"))
        saveScreenshot(compose.activity, File("target/first-screen.png"))
    }

    @Test
    fun addBatteryValidatesSavesAndPolls(): Unit = batteryStub().use { stub ->
        compose.onNodeWithContentDescription("Add device").performClick()
        // The three required fields start empty and are each flagged.
        assertEquals(3, compose.onAllNodesWithText("Required").fetchSemanticsNodes().size)
        compose.onNodeWithText("Continue").assertIsNotEnabled()
        field("Name").performTextInput("Garage")
        field("Host").performTextInput("127.0.0.1")
        // The serial is checked step by step. "123" is too short, appending "45678901" gives 11
        // digits, which is reported as too large, and a leading "00" before SERIAL is too long.
        field("Logger serial").performTextInput("123")
        compose.onNodeWithText("Too short").assertExists()
        field("Logger serial").performTextInput("45678901")
        compose.onNodeWithText("Too large").assertExists()
        compose.onNodeWithText("Continue").assertIsNotEnabled()
        field("Logger serial").performTextClearance()
        field("Logger serial").performTextInput("00$SERIAL")
        compose.onNodeWithText("Too long").assertExists()
        field("Port").performTextClearance()
        field("Port").performTextInput("0")
        compose.onNodeWithText("1–65535").assertExists()
        field("Port").performTextClearance()
        field("Port").performTextInput("${stub.port}")
        field("Interval (s)").performTextClearance()
        // A cleared interval shows its range hint rather than "Required".
        compose.onNodeWithText("1–3600").assertExists()
        field("Interval (s)").performTextInput("1")
        field("Slave id").performTextClearance()
        field("Slave id").performTextInput("2")
        field("Logger serial").performTextClearance()
        field("Logger serial").performTextInput("$SERIAL")
        compose.onNodeWithText("Continue").assertIsEnabled()

        // A save error shows in a snackbar and keeps the form open.
        val config = File(app().filesDir, "config.json").apply { mkdirs() }
        // config.json was created as a directory above, so writing the file fails and the error
        // message, which names the path, appears.
        compose.onNodeWithText("Continue").performScrollTo().performClick()
        compose.waitForText("config.json", substring = true)
        compose.onNodeWithText("Continue").assertExists()

        config.delete()
        // Waits up to 15 s for the error snackbar to go away before saving again.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("config.json", substring = true).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Continue").performScrollTo().performClick()
        // This text appears only once the device is saved, listed and polled against the stub.
        compose.waitForText("SOC 76 %")
        compose.onNodeWithText("Garage").assertExists()
        // The match depends on the saved JSON having a space after each colon.
        assertTrue(config.readText().contains("\"alias\": \"Garage\""))
    }

    @Test
    fun listShowsRowsOpensDetailTogglesAndDeletes() {
        // The second device points at this port, and its connection error is expected in the list.
        val dead = deadPort()
        addDevice(demo())
        addDevice(battery(dead, alias = "Dead"))
        compose.waitForText("SOC", substring = true)
        compose.waitForText("Read error")
        compose.onNodeWithText("connect to 127.0.0.1:$dead failed", substring = true).assertExists()

        compose.onNodeWithText("Dead").performClick()
        // In the detail, the error text must appear exactly once.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("failed", substring = true).fetchSemanticsNodes().size == 1 }
        compose.onNodeWithContentDescription("Pause polling").performClick()
        compose.waitForText("Paused — tap play to resume")
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

        // The list has one Delete button per card, so the one whose card contains the text "demo"
        // is picked.
        compose.onNode(hasContentDescription("Delete") and hasAnyAncestor(hasText("demo"))).performClick()
        compose.onNodeWithText("Delete “demo” and its history?").assertExists()
        compose.onNode(hasText("Delete") and hasClickAction()).performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("demo").fetchSemanticsNodes().isEmpty() }
        // Deleting must clear both the device's stored history and its entry in config.json.
        assertTrue(app().container.historyStore.latest("demo").isEmpty())
        assertFalse(File(app().filesDir, "config.json").readText().contains("\"demo\""))
        compose.onNodeWithText("Dead").assertExists()
    }

    @Test
    fun batteryDetailShowsIdentityPackModulesAndToday(): Unit = batteryStub().use { stub ->
        addDevice(battery(stub.port))
        compose.waitForText("SOC 76 %")
        compose.onNodeWithText("Battery").performClick()
        // The identity line shows only the tail of the serial, after an ellipsis.
        compose.waitForText("Pylon Force-H2 · FW v1.2 · SN …00000001")
        compose.onNodeWithText("SOH 98 %").assertExists()
        compose.onAllNodesWithText("Discharging").assertCountEquals(2)
        compose.onNodeWithText("3.4 kWh").assertExists()
        compose.onNodeWithText("312 cycles", substring = true).assertExists()
        // The detail is a lazy list, so rows further down must be scrolled into composition before
        // they can be found.
        list().performScrollToNode(hasText("Module 1"))
        compose.onNodeWithText("3.312").assertExists()
        list().performScrollToNode(hasText("Values as reported by the battery's BMS", substring = true))

        list().performScrollToNode(hasText("Today"))
        compose.onNodeWithText("Today").performClick()
        // A chart title is the series key, two spaces and the latest value as a Double, so 76
        // reads "76.0".
        list().performScrollToNode(hasText("pack_soc  76.0"))
        compose.onNodeWithText("Module 0").assertDoesNotExist()
        list().performScrollToNode(hasText("module_1_delta", substring = true))
    }

    @Test
    fun demoDeviceShowsLivePackWithModulesAndCells() {
        addDevice(demo(alias = "Demo"))
        compose.waitForText("SOC", substring = true)
        compose.onNodeWithText("Demo").performClick()
        compose.waitForText("Pylon ForceHB_H2", substring = true)
        compose.onNodeWithText("Pack SOC").assertExists()
        list().performScrollToNode(hasText("Module 1"))
        compose.onAllNodesWithText("3.", substring = true).fetchSemanticsNodes().isNotEmpty().let(::assertTrue)
        // The demo reports 16 cells in series: only they carry a voltage.
        val sensors = app().container.deviceManager.await("demo") { it.sensors.isNotEmpty() }.sensors
        // Counts only module 0's cell voltage keys that hold a non-null value.
        assertEquals(16, sensors.count { it.key.matches(Regex("module_0_cell_\\d+_voltage")) && it.value != null })
    }

    @Test
    fun inverterDetailShowsEnergyFlow(): Unit = inverterStub().use { stub ->
        addDevice(inverter(stub.port))
        compose.waitForText("SOC 64 %")
        compose.waitForText("SOC 64 %")
        compose.onNodeWithText("Inverter").performClick()
        // The exact texts pin how the diagram formats the stub's readings, for example whole watts
        // as "820 W" and two-decimal kilowatts as "2.16 kW".
        compose.waitForText("Grid (export)")
        compose.onNodeWithText("820 W").assertExists()
        compose.onNodeWithText("2.16 kW").assertExists()
        compose.onNodeWithText("64% · charging").assertExists()
        compose.onNodeWithText("500 W").assertExists()
        compose.onNodeWithText("2.00 kW").assertExists()
        compose.onNodeWithText("Σ 3.48 kW").assertExists()
        compose.onNodeWithText("MPPT 2").assertExists()
        compose.onNodeWithText("L1  300 W").assertExists()
        compose.onNodeWithText("L3  650 W").assertExists()
    }

    @Test
    fun pauseResumeFromListDetailAndBackground() {
        val manager = app().container.deviceManager
        addDevice(demo())
        // A second demo under another id shows the background pause on a device the user has not
        // paused.
        addDevice(demo(id = "other", alias = "DEMO"))
        manager.await("demo") { it.status == DeviceStatus.Ok }
        compose.waitForText("SOC", substring = true)
        compose.onNode(hasContentDescription("Pause polling") and hasAnyAncestor(hasText("demo"))).performClick()
        manager.await("demo") { it.status == DeviceStatus.Paused && it.sensors.isNotEmpty() }
        // A fresh container reads the saved config, so demo starting paused there shows that the
        // user's pause persists. Its scope is cancelled right after, so it stops polling.
        val restarted = AppContainer(app())
        restarted.deviceManager.await("demo") { it.status == DeviceStatus.Paused }
        restarted.appScope.cancel()

        // The process going to the background and coming back, as ProcessLifecycleOwner reports it.
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        process.currentState = Lifecycle.State.RESUMED
        process.currentState = Lifecycle.State.CREATED
        // Dropping to CREATED pauses "other"; returning to RESUMED must set it polling again.
        manager.await("other") { it.status == DeviceStatus.Paused }
        process.currentState = Lifecycle.State.RESUMED
        manager.await("other") { it.status == DeviceStatus.Ok }
        // The background round trip must not resume a device the user paused.
        assertEquals(DeviceStatus.Paused, manager.latestUpdates.value.getValue("demo").status)

        compose.onNode(hasText("demo") and hasClickAction()).performClick()
        compose.waitForText("Pack SOC")
        compose.onNodeWithContentDescription("Resume polling").performClick()
        manager.await("demo") { it.status == DeviceStatus.Ok }
        compose.onNodeWithContentDescription("Pause polling").assertExists()
        // Resuming clears the stored flag, so config.json no longer holds "paused": true.
        assertFalse(File(app().filesDir, "config.json").readText().contains("\"paused\": true"))
    }

    @Test
    fun exportLogsSharesTheSessionLogOrShowsTheFailure() {
        // Creates the FileProvider with the same authority LogExporter passes to getUriForFile, so
        // the shared URI resolves here.
        val provider = ProviderInfo().apply {
            authority = "${app().packageName}.fileprovider"
            grantUriPermissions = true
        }
        Robolectric.buildContentProvider(FileProvider::class.java).create(provider)
        compose.onNode(unlabeledButton).performClick()
        compose.onNodeWithText("Export logs").performClick()
        // The chooser carries the send intent in EXTRA_INTENT. Reading its stream back checks that
        // the shared copy starts with the live log's first line.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val shared = app().contentResolver.openInputStream(uri)!!.reader().readText()
        assertTrue(shared.startsWith(File(app().filesDir, "logs").listFiles()!!.single().readLines().first()))

        // A plain file at cache/export stops the export folder from being created, so the next
        // export fails and its message is shown.
        File(app().cacheDir, "export").apply { deleteRecursively() }.writeText("not a folder")
        compose.onNode(unlabeledButton).performClick()
        compose.onNodeWithText("Export logs").performClick()
        compose.waitForText("Couldn't export logs: ", substring = true)
    }

    @Test
    fun backReturnsToListAndScreenSurvivesRecreation(): Unit = java.net.ServerSocket(0).use { silent ->
        compose.onNodeWithContentDescription("Add device").performClick()
        compose.onNodeWithText("Continue").assertExists()
        // On the add form the unlabelled button is the back arrow.
        compose.onNode(unlabeledButton).performClick()
        compose.onNodeWithText("Continue").assertDoesNotExist()

        addDevice(battery(silent.localPort, alias = "Silent"))
        compose.waitForText("Silent")
        compose.onNodeWithText("Silent").performClick()
        compose.waitForText("Waiting for first poll…")
        // Recreating the activity must keep the detail screen open.
        compose.activityRule.scenario.recreate()
        compose.waitForText("Waiting for first poll…")
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithContentDescription("Add device").assertExists()

        // The delete dialog is open when the activity is recreated and must come back afterwards.
        compose.onNodeWithContentDescription("Delete").performClick()
        compose.activityRule.scenario.recreate()
        compose.waitForText("Delete “Silent” and its history?")
    }

    /**
     * onNode requires exactly one scrollable node on screen.
     */
    private fun list() = compose.onNode(hasScrollAction())

    /** The one button without text or description: the back arrow, or the list's overflow menu. */
    private val unlabeledButton = hasClickAction() and
        /**
         * The matcher checks the merged node, so a button that wraps a described icon does not
         * match.
         */
        SemanticsMatcher("has no label") { SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config }

    /**
     * hasText also matches a text field's label. hasSetTextAction narrows the match to the
     * editable field, leaving out other nodes with the same text.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
}
