package net.dravilia.solarman.core.manager

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import net.dravilia.solarman.core.config.DeviceInstance
import net.dravilia.solarman.core.device.Device
import net.dravilia.solarman.core.device.DeviceRegistry
import net.dravilia.solarman.core.history.HistoryStore
import net.dravilia.solarman.core.logger.Log
import net.dravilia.solarman.core.transport.ModbusTransport

/**
 * Orchestrates one [DevicePoller] per [DeviceInstance] and exposes a single combined
 * [updates] flow for all of them.
 *
 * Two independent concepts gate live polling:
 * - **Per-device pause** ([setPaused]): the user paused this device; the instance's
 *   `paused` flag is applied when its poller is started.
 * - **App-active** ([setAppActive]): leaving the active state pauses every
 *   non-user-paused device; returning resumes them.
 *
 * A device actually polls when `!userPaused && appActive`. On start the instance's
 * `paused` flag is applied: paused devices stay paused even though `appActive`
 * defaults to true.
 *
 * Devices are keyed by their [DeviceInstance.id]. Updates flow from the poller's
 * [DevicePoller.updates] SharedFlow into [updates] and [latestUpdates].
 */
class DeviceManager(
    private val history: HistoryStore,
    private val scope: CoroutineScope,
    private val deviceFactory: (DeviceInstance) -> Device = ::defaultDeviceFactory,
    private val transportFactory: (DeviceInstance) -> ModbusTransport,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // userPaused is mutable and only changed under mutex.
    private data class Running(
        val poller: DevicePoller,
        val forwardJob: Job,
        var userPaused: Boolean,
    )

    private val mutex = Mutex()
    private val pollers = ConcurrentHashMap<String, Running>()

    private var appActive: Boolean = true

    // With no replay, a collector only sees updates emitted after it subscribes. When 64 updates
    // are buffered for a slow collector, the oldest is dropped, so emit never suspends the
    // forwarders.
    private val _updates = MutableSharedFlow<DeviceUpdate>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val updates: SharedFlow<DeviceUpdate> = _updates.asSharedFlow()

    /**
     * Last [DeviceUpdate] seen for each device, keyed by device id.
     */
    private val _latestUpdates = MutableStateFlow<Map<String, DeviceUpdate>>(emptyMap())
    val latestUpdates: StateFlow<Map<String, DeviceUpdate>> = _latestUpdates.asStateFlow()

    // These readers touch pollers without the mutex; the concurrent map lets them read while
    // setDevices or remove change it.
    fun deviceIds(): Set<String> = pollers.keys.toSet()

    fun instances(): List<DeviceInstance> =
        pollers.values.map { it.poller.instance }

    fun instance(id: String): DeviceInstance? =
        pollers[id]?.poller?.instance

    /**
     * Reconcile running pollers with [instances]. Devices whose IDs no longer appear
     * are stopped; every target instance is then started, replacing any existing
     * poller with the same ID.
     */
    suspend fun setDevices(instances: List<DeviceInstance>) = mutex.withLock {
        Log.i(TAG, "setDevices: ${instances.size} target(s), currently ${pollers.size} running")
        val targetIds = instances.map { it.id }.toSet()
        // Iterating over a copy lets entries be removed from pollers inside the loop without a
        // ConcurrentModificationException.
        for ((id, running) in pollers.toMap()) {
            if (id in targetIds) continue
            Log.i(TAG, "setDevices: stopping removed device id=$id")
            running.forwardJob.cancelAndJoin()
            running.poller.stop()
            pollers.remove(id)
            _latestUpdates.update { it - id }
        }
        for (instance in instances) {
            startOrReplaceLocked(instance)
        }
    }

    /** Add a brand-new device, or replace an existing one (config edit). */
    suspend fun addOrReplace(instance: DeviceInstance) = mutex.withLock {
        Log.i(TAG, "addOrReplace: id=${instance.id} alias=${instance.alias}")
        startOrReplaceLocked(instance)
    }

    /** User toggles a device's pause state. */
    suspend fun setPaused(deviceId: String, paused: Boolean) = mutex.withLock {
        val running = pollers[deviceId] ?: return@withLock

        Log.i(TAG, "setPaused: id=$deviceId -> $paused")

        // The flag is stored even while the app is inactive, so setAppActive(true) later knows
        // whether to resume this device.
        running.userPaused = paused

        when {
            !paused && appActive -> running.poller.start(scope)
            paused -> running.poller.pause()
            else -> {
                // Unpaused but app still inactive — stay paused
            }
        }
    }

    /** App foreground state. Resumes all non-user-paused devices, or pauses them all. */
    suspend fun setAppActive(active: Boolean) = mutex.withLock {
        // Repeating the current state is a no-op, so start or pause is not called again on every
        // poller.
        if (appActive == active) return@withLock

        Log.i(TAG, "setAppActive: $active")

        appActive = active

        for (running in pollers.values) {
            // User-paused devices are skipped both ways: going inactive leaves them paused and
            // going active does not resume them.
            if (running.userPaused) continue

            if (active) {
                running.poller.start(scope)
            } else {
                running.poller.pause()
            }
        }
    }

    suspend fun remove(deviceId: String) = mutex.withLock {
        val running = pollers.remove(deviceId) ?: return@withLock

        Log.i(TAG, "remove: id=$deviceId")

        running.forwardJob.cancelAndJoin()
        running.poller.stop()
        // Drop any stored chart history for this device.
        history.clearDevice(deviceId)
        _latestUpdates.update { it - deviceId }
    }

    suspend fun stopAll() = mutex.withLock {
        Log.i(TAG, "stopAll: stopping ${pollers.size} poller(s)")

        for (running in pollers.values) {
            running.forwardJob.cancel()
            running.poller.stop()
        }

        pollers.clear()
        // Removed devices must leave latestUpdates, or consumers keep showing their last reading.
        _latestUpdates.value = emptyMap()
    }

    private suspend fun startOrReplaceLocked(instance: DeviceInstance) {
        // Tear down any existing poller for this id (config replace).
        pollers.remove(instance.id)?.let {
            Log.d(TAG, "replacing existing poller for id=${instance.id}")
            // Joining the old forwarder before the new one is registered keeps a late update from
            // the replaced poller from overwriting latestUpdates after the new poller's updates.
            it.forwardJob.cancelAndJoin()
            it.poller.stop()
        }

        val device = deviceFactory(instance)
        val transport = transportFactory(instance)
        val poller = DevicePoller(instance, device, transport, history, clock)
        // The forwarder is launched before the poller starts or pauses, so updates emitted right
        // after start reach the merged flows.
        val forward = scope.launch {
            poller.updates.collect { update ->
                _updates.emit(update)
                _latestUpdates.update { it + (update.deviceId to update) }
            }
        }

        // userPaused is seeded from the persisted flag, so the pause survives a later app-active
        // change.
        pollers[instance.id] = Running(
            poller = poller,
            forwardJob = forward,
            userPaused = instance.paused,
        )

        if (!instance.paused && appActive) {
            poller.start(scope)
        } else {
            val reason = if (instance.paused) "persisted config" else "app inactive"
            Log.i(TAG, "device ${instance.id} starts paused ($reason)")
            poller.pause()
        }
    }

    private companion object {
        const val TAG = "DeviceManager"
    }
}

/** Wires one logical device to its [Device] instance via the registry. */
private fun defaultDeviceFactory(instance: DeviceInstance): Device =
    DeviceRegistry.create(instance.deviceType, instance.device)
