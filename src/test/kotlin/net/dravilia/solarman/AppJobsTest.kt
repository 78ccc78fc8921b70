package net.dravilia.solarman

import androidx.compose.ui.test.assertIsNotEnabled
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
import androidx.startup.InitializationProvider
import java.io.File
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    /** Starts androidx.startup as the platform would, so ProcessLifecycleOwner follows the activity. */
    @get:Rule(order = 0)
    val processLifecycle = object : ExternalResource() {
        override fun before() {
            Robolectric.setupContentProvider(InitializationProvider::class.java, "net.dravilia.zolar.androidx-startup")
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun stopPolling() = app().container.appScope.cancel()

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun j1StartShowsEmptyListAndWritesSessionLog() {
        compose.onNodeWithText("Zolar").assertExists()
        compose.onNodeWithContentDescription("Add device").assertExists()
        val log = File(app().filesDir, "logs").listFiles()!!.single()
        assertTrue(log.readLines().first().contains("SESSION begin app=0.2.0"))
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        assertTrue(log.readText().contains("uncaught on thread"))
        saveScreenshot(compose.activity, File("target/first-screen.png"))
    }

    @Test
    fun j2AddBatteryValidatesSavesAndPolls() = batteryStub().use { stub ->
        compose.onNodeWithContentDescription("Add device").performClick()
        assertEquals(3, compose.onAllNodesWithText("Required").fetchSemanticsNodes().size)
        compose.onNodeWithText("Continue").assertIsNotEnabled()
        field("Name").performTextInput("Garage")
        field("Host").performTextInput("127.0.0.1")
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
        compose.onNodeWithText("1–3600").assertExists()
        field("Interval (s)").performTextInput("1")
        field("Slave id").performTextClearance()
        field("Slave id").performTextInput("2")
        field("Logger serial").performTextClearance()
        field("Logger serial").performTextInput("$SERIAL")
        compose.onNodeWithText("Continue").assertIsEnabled()

        // A save error shows in a snackbar and keeps the form open.
        val config = File(app().filesDir, "config.json").apply { mkdirs() }
        compose.onNodeWithText("Continue").performScrollTo().performClick()
        compose.waitForText("config.json", substring = true)
        compose.onNodeWithText("Continue").assertExists()

        config.delete()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("config.json", substring = true).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Continue").performScrollTo().performClick()
        compose.waitForText("SOC 76 %")
        compose.onNodeWithText("Garage").assertExists()
        assertTrue(config.readText().contains("\"alias\": \"Garage\""))
    }

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
}
