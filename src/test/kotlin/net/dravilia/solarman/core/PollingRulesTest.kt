/*
 * Runs the device poller and manager in virtual time so that retry timing can be asserted exactly.
 * CountingTransport fails a set number of reads, then answers with zeros, noting each read's
 * virtual start time and address. The poller and manager get the test scheduler's time as their
 * clock, and both run in backgroundScope, so the test advances their loops. The manager test
 * checks that a user pause outlasts the app leaving the foreground and returning.
 */
package net.dravilia.solarman.core

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import net.dravilia.solarman.core.config.ConnectionConfig
import net.dravilia.solarman.core.config.DeviceConfig
import net.dravilia.solarman.core.config.DeviceInstance
import net.dravilia.solarman.core.devices.PYLONTECH_FORCE_H2_TYPE_ID
import net.dravilia.solarman.core.devices.PylontechForceH2Config
import net.dravilia.solarman.core.devices.createPylontechForceH2
import net.dravilia.solarman.core.devices.registerBuiltinDeviceTypes
import net.dravilia.solarman.core.history.InMemoryHistoryStore
import net.dravilia.solarman.core.manager.DeviceManager
import net.dravilia.solarman.core.manager.DevicePoller
import net.dravilia.solarman.core.manager.DeviceStatus
import net.dravilia.solarman.core.modbus.ReadFunctionCode
import net.dravilia.solarman.core.transport.ConnectionException
import net.dravilia.solarman.core.transport.DemoTransport
import net.dravilia.solarman.core.transport.ModbusTransport
import org.junit.Assert.assertEquals
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class PollingRulesTest {
    /**
     * The 11 here matches the 11_000 ms cap on retry gaps in the backoff test.
     */
    private fun instance(id: String, paused: Boolean = false) = DeviceInstance(
        id, id, PYLONTECH_FORCE_H2_TYPE_ID, ConnectionConfig("127.0.0.1", 8899, 1), DeviceConfig(1, 1), 11, paused,
    )

    /** Answers every read with zeros after [failures] failed reads, noting when each read starts. */
    private class CountingTransport(private val scope: TestScope, private var failures: Int) : ModbusTransport {
        // Pairs of (virtual time in ms, start address) in the order the reads happened.
        val reads = mutableListOf<Pair<Long, Int>>()

        override suspend fun read(unitId: Int, fc: ReadFunctionCode, start: Int, count: Int): IntArray {
            reads += scope.testScheduler.currentTime to start
            // The post-decrement lets exactly the first failures reads throw. Int.MAX_VALUE never
            // runs out within a test.
            if (failures-- > 0) throw ConnectionException("link down")
            return IntArray(count)
        }

        override fun close() {}
    }

    /**
     * One module keeps the read plan small; the trailing lambda is the poller's clock.
     */
    private fun TestScope.poller(transport: ModbusTransport) = DevicePoller(
        instance("battery"), createPylontechForceH2(PylontechForceH2Config(1)), transport, InMemoryHistoryStore(),
    ) { testScheduler.currentTime }

    @Test
    fun failedPassesBackOffDoublingUpToTheInterval() = runTest {
        // Every read fails, so the gaps between reads show the backoff schedule.
        val transport = CountingTransport(this, failures = Int.MAX_VALUE)
        poller(transport).start(backgroundScope)
        advanceTimeBy(50_000)
        val gaps = transport.reads.map { it.first }.zipWithNext { a, b -> b - a }
        // The gaps double 1 s, 2 s, 4 s, 8 s; the next 16 s is capped at the 11 s interval.
        assertEquals(listOf(1_000L, 2_000L, 4_000L, 8_000L, 11_000L, 11_000L), gaps.take(6))
    }

    @Test
    fun identityIsProbedUntilOnePassSucceedsThenNeverAgain() = runTest {
        // Only the very first read fails, so the first pass fails and the second succeeds.
        val transport = CountingTransport(this, failures = 1)
        val poller = poller(transport)
        poller.start(backgroundScope)
        advanceTimeBy(30_000)
        // 0x1000 is the first identity word. It is read at 0 ms (failed), again after the 1 s
        // backoff (succeeded), and never during the next 29 s.
        val identityReads = transport.reads.filter { it.second == 0x1000 }.map { it.first }
        assertEquals(listOf(0L, 1_000L), identityReads)
        // replayCache holding one update shows the poller keeps only the latest status.
        assertEquals(DeviceStatus.Ok, poller.updates.replayCache.single().status)
    }

    @Test
    fun userPauseOutlastsTheAppGoingToTheBackgroundAndBack() = runTest {
        // Runs before the manager is built, so the type id used by instance() is registered.
        registerBuiltinDeviceTypes()
        val manager = DeviceManager(
            history = InMemoryHistoryStore(),
            scope = backgroundScope,
            transportFactory = { DemoTransport(1) { testScheduler.currentTime } },
            clock = { testScheduler.currentTime },
        )
        fun status(id: String) = manager.latestUpdates.value.getValue(id).status
        // runCurrent starts the pollers; one more second lets the running device finish a pass
        // with the demo transport.
        manager.setDevices(listOf(instance("running"), instance("stored-paused", paused = true)))
        runCurrent()
        advanceTimeBy(1_000)
        assertEquals(DeviceStatus.Ok, status("running"))
        assertEquals(DeviceStatus.Paused, status("stored-paused"))

        // While the app is inactive, the user unpauses one device and pauses the other. The
        // unpaused device must still report Paused until the app is active again.
        manager.setAppActive(false)
        manager.setPaused("stored-paused", false)
        manager.setPaused("running", true)
        runCurrent()
        assertEquals(DeviceStatus.Paused, status("stored-paused"))

        // After returning, only the user's choice counts: the unpaused device runs and the newly
        // paused one stays Paused.
        manager.setAppActive(true)
        advanceTimeBy(1_000)
        assertEquals(DeviceStatus.Ok, status("stored-paused"))
        assertEquals(DeviceStatus.Paused, status("running"))
    }
}
