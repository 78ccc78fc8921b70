/*
 * Runs one background coroutine per device that reads Modbus register groups in a loop, decodes
 * them into sensors, stores sensors flagged for history and publishes status snapshots on a
 * replaying shared flow. The loop prepends the device's identity groups until a pass reaches the
 * identity decode, then reads only the regular groups. After a success it waits the configured
 * interval. After a failure it closes the transport and waits a capped, doubling backoff. Fields
 * such as the last sensors, last error and cached identity persist across passes, so every emitted
 * update, including Connecting, Error and Paused, carries them.
 */
package net.dravilia.solarman.core.manager

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

import net.dravilia.solarman.core.config.DeviceInstance
import net.dravilia.solarman.core.device.Device
import net.dravilia.solarman.core.device.DeviceIdentity
import net.dravilia.solarman.core.device.IdentityMismatch
import net.dravilia.solarman.core.device.RegisterValues
import net.dravilia.solarman.core.device.Sensor
import net.dravilia.solarman.core.history.HistoryStore
import net.dravilia.solarman.core.logger.Log
import net.dravilia.solarman.core.logger.PollPass
import net.dravilia.solarman.core.logger.PollTrace
import net.dravilia.solarman.core.logger.escapeLogTagComponent
import net.dravilia.solarman.core.logger.escapeQuotedLogValue
import net.dravilia.solarman.core.transport.ModbusTransport

/**
 * Polling loop for ONE device. Owns a single connection and runs on a
 * background coroutine until [stop] or [pause] is called. Pushes
 * [DeviceUpdate]s on [updates] for the UI to consume.
 *
 * - One connection per device, not per sensor; each cycle reads the device's
 *   register groups in order through the transport.
 * - On any error the connection is closed and the next cycle re-opens it.
 */
class DevicePoller(
    val instance: DeviceInstance,
    private val device: Device,
    private val transport: ModbusTransport,
    private val history: HistoryStore,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    /** Replays the latest update to new subscribers. */
    private val _updates = MutableSharedFlow<DeviceUpdate>(
        replay = 1,
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    // Read-only view of the flow. Because overflow drops the oldest entry instead of suspending,
    // emit never blocks the poll loop, even with slow collectors.
    val updates: SharedFlow<DeviceUpdate> = _updates.asSharedFlow()

    // Non-null only while a loop is running; start refuses a second launch, and stop and pause
    // reset it to null.
    private var job: Job? = null

    /**
     * Set once per poller instance, on the first cycle that successfully reads
     * all register groups from the device. The identity block is only read,
     * never written.
     */
    private var identityProbed = false
    private var cachedIdentity: DeviceIdentity? = null
    // Stays Unknown until an identity decode has run; it is sent with every update.
    private var cachedMismatch: IdentityMismatch = IdentityMismatch.Unknown

    private var lastError: String? = null
    private var lastSuccessAtMs: Long? = null
    // Kept through failures and pauses so Connecting, Error and Paused updates still show the last
    // good readings.
    private var lastSensors: List<Sensor> = emptyList()

    /** Exponential-backoff state for repeated failures. */
    private var backoffMs = MIN_BACKOFF_MS

    /** Tag used for every log line this poller emits. Includes the
     *  device alias so logs from multiple devices can be told apart.
     *  Per-pass begin / end lines are prefixed with PASS. */
    private val tag = "Poll[${escapeLogTagComponent(instance.alias)}]"

    fun start(scope: CoroutineScope) {
        if (job != null) {
            Log.d(tag, "start ignored — already running")
            return
        }
        Log.i(
            tag,
            "starting poller " +
                "(host=${escapeLogTagComponent(instance.connection.host)}:" +
                "${instance.connection.port}, " +
                "serial=${instance.connection.loggerSerial}, " +
                "unit=${instance.device.unitId}, " +
                "modules=${instance.device.moduleCount}, " +
                "interval=${instance.intervalSeconds}s)"
        )
        // A fresh start begins with the shortest retry delay, whatever earlier failures built up.
        backoffMs = MIN_BACKOFF_MS
        job = scope.launch { pollLoop() }
    }

    suspend fun stop() {
        Log.i(tag, "stopping")
        // Waiting for the loop to finish means no late update from it can follow the Idle update
        // emitted below.
        job?.cancelAndJoin()
        job = null
        // Errors from closing are ignored so that stopping always completes and emits.
        runCatching { transport.close() }
        // An empty list clears the sensor readings for subscribers, while lastError and
        // lastSuccessAtMs still carry their previous values.
        emit(DeviceStatus.Idle, emptyList())
    }

    /**
     * Pause: stop polling and close the connection, keeping the last sensor
     * values in the emitted update. The next [start] resumes from scratch.
     */
    suspend fun pause() {
        Log.i(tag, "pausing")
        job?.cancelAndJoin()
        job = null
        runCatching { transport.close() }
        emit(DeviceStatus.Paused, lastSensors)
    }

    private suspend fun pollLoop() {
        // For example, intervalSeconds = 30 gives 30000 ms between successful passes.
        val intervalMs = instance.intervalSeconds * 1000L
        var cycle = 0
        // Declared outside the try so both catch branches can log the current pass id.
        var passId = 0L
        while (coroutineContext.isActive) {
            cycle++
            val startMs = clock()
            passId = PollTrace.nextPassId()
            try {
                val needsIdentity = !identityProbed
                val identityGroups = if (!identityProbed)
                    device.identityGroups() else emptyList()
                // Identity groups come first, so on the probing pass their blocks are stored
                // before the regular ones.
                val groups = identityGroups + device.readGroups()
                val deviceName = escapeQuotedLogValue(instance.alias)
                Log.i(
                    tag,
                    "PASS $passId begin device=\"$deviceName\" " +
                        "unit=${instance.device.unitId} cycle=$cycle " +
                        "groups=${groups.size}"
                )
                emit(DeviceStatus.Connecting, lastSensors)
                // Reads and decoding run with a PollPass element in the coroutine context carrying
                // this pass id.
                val values = withContext(PollPass(passId)) {
                    val v = RegisterValues()
                    if (needsIdentity && identityGroups.isNotEmpty()) {
                        Log.d(tag, "pass=$passId includes identity probe " +
                            "(${identityGroups.size} group(s))")
                    }
                    // Groups are read one after another; the first read that throws ends the pass
                    // and jumps to the failure branch.
                    for (group in groups) {
                        Log.d(
                            tag,
                            "pass=$passId modbus read " +
                                "fc=${group.functionCode.code} " +
                                "start=${group.start} count=${group.count}"
                        )
                        val regs = transport.read(
                            instance.device.unitId,
                            group.functionCode,
                            group.start,
                            group.count,
                        )
                        v.setBlock(group.functionCode, group.start, regs)
                    }
                    // Identity is decoded once, from the first successful pass.
                    if (needsIdentity) {
                        // Decoded from the same RegisterValues that hold this pass's regular
                        // blocks.
                        cachedIdentity = device.decodeIdentity(v)
                        cachedMismatch = device.classifyIdentity(cachedIdentity)
                        // Set before device.decode runs, so later passes skip the identity groups
                        // even if this pass then fails during decoding.
                        identityProbed = true
                        cachedIdentity?.let { id ->
                            Log.i(
                                tag,
                                "identity: brand=${id.brand} model=${id.model} " +
                                    "fw=${id.firmwareVersion} sn=${id.serialNumber}"
                            )
                        } ?: Log.i(tag, "identity probe returned null — device " +
                            "didn't fill in the info block")
                        // Warns only on a concrete mismatch; None and Unknown are logged only
                        // through the update.
                        if (cachedMismatch !is IdentityMismatch.None &&
                            cachedMismatch !is IdentityMismatch.Unknown
                        ) {
                            Log.w(tag, "identity mismatch: $cachedMismatch")
                        }
                    }
                    // The block's last expression, so the decoded sensor list becomes values.
                    device.decode(v)
                }
                // Taken after decoding, so took covers the Connecting emit, all reads and the
                // decode.
                val now = clock()
                history.append(
                    instance.id,
                    now,
                    values.filter { it.history }.associate { it.key to it.value },
                )
                lastSuccessAtMs = now
                lastError = null
                lastSensors = values
                // Any success resets the retry delay, so the next failure waits 1000 ms again.
                backoffMs = MIN_BACKOFF_MS
                emit(DeviceStatus.Ok, values)
                val took = now - startMs
                // Used only for the log line below.
                val soc = values.firstOrNull { it.key == "pack_soc" }?.value
                val socStr = if (soc != null) "soc=$soc" else "no soc"
                Log.i(
                    tag,
                    "PASS $passId end ok reads=${groups.size} took=${took}ms " +
                        "sensors=${values.size} $socStr — sleeping ${intervalMs}ms"
                )
                // The delay sits inside the try, so cancellation while sleeping goes through the
                // CancellationException branch.
                delay(intervalMs)
            } catch (e: CancellationException) {
                Log.d(tag, "PASS $passId cancelled")
                // Rethrowing lets the coroutine end, so cancelAndJoin in stop and pause returns;
                // without it, the Throwable branch below would catch cancellation and keep
                // looping. That branch must stay after this one.
                throw e
            } catch (e: Throwable) {
                // Falls back to the exception class name when the message is null.
                lastError = e.message ?: e.javaClass.simpleName
                val took = clock() - startMs
                Log.w(
                    tag,
                    "PASS $passId end fail took=${took}ms " +
                        "error=${e.javaClass.simpleName}: ${e.message}",
                    e,
                )
                runCatching { transport.close() }
                emit(DeviceStatus.Error, lastSensors)
                // Sleep with exponential backoff before retrying.
                val sleep = backoffMs.coerceAtMost(intervalMs.coerceAtLeast(MIN_BACKOFF_MS))
                Log.d(tag, "backoff ${sleep}ms before next attempt")
                delay(sleep)
                // Doubled only after the sleep, so the first failure waits the minimum.
                backoffMs = (backoffMs * 2).coerceAtMost(MAX_BACKOFF_MS)
            }
        }
    }

    // Builds each update from the current shared fields, so it reflects any changes made before
    // the call.
    private suspend fun emit(status: DeviceStatus, sensors: List<Sensor>) {
        _updates.emit(
            DeviceUpdate(
                deviceId = instance.id,
                status = status,
                sensors = sensors,
                lastSuccessAtMs = lastSuccessAtMs,
                lastError = lastError,
                timeMs = clock(),
                identity = cachedIdentity,
                identityMismatch = cachedMismatch,
            )
        )
    }

    companion object {
        const val MIN_BACKOFF_MS = 1_000L
        const val MAX_BACKOFF_MS = 30_000L
    }
}
