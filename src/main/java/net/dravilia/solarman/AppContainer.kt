package net.dravilia.solarman

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.dravilia.solarman.core.config.AppConfig
import net.dravilia.solarman.core.config.DeviceInstance
import net.dravilia.solarman.core.devices.GOODWE_ET_TYPE_ID
import net.dravilia.solarman.core.devices.registerBuiltinDeviceTypes
import net.dravilia.solarman.core.devices.registerGoodweEt
import net.dravilia.solarman.core.history.HistoryStore
import net.dravilia.solarman.core.history.InMemoryHistoryStore
import net.dravilia.solarman.core.logger.Log
import net.dravilia.solarman.core.manager.DeviceManager
import net.dravilia.solarman.core.transport.DemoTransport
import net.dravilia.solarman.core.transport.GoodweUdpConnection
import net.dravilia.solarman.core.transport.ModbusTransport
import net.dravilia.solarman.core.transport.SolarmanConnection

/**
 * Composition root for the app's process-lifetime objects (no DI framework - thin object).
 *
 * Owns:
 *  - A **process-lifetime [CoroutineScope]**: an app-open session outlives any Compose UI scope
 *    (dashboard / home screen) and must survive recomposition / tab switches.
 *  - [HistoryStore] (in-memory) and [DeviceManager], wired with a [ModbusTransport] per device.
 *  - The registered device types (`registerBuiltinDeviceTypes()` + the GoodWE ET entry).
 *  - The persisted [AppConfig], guarded by a mutex.
 *
 * Transport choice: a device instance whose alias is "demo" (case-insensitive) gets an
 * in-memory [DemoTransport], so the dashboard can be exercised when no inverter is reachable;
 * a "goodwe_et" device gets a [GoodweUdpConnection]; everything else a [SolarmanConnection].
 * Everything else about the demo device (alias, deviceType, ...) flows through the normal
 * config/factory path just like real devices.
 */
class AppContainer(context: Context) {

	/**
	 * SupervisorJob keeps one failing child coroutine from cancelling the others or the scope.
	 */
	val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
	val historyStore: HistoryStore = InMemoryHistoryStore()

	val deviceManager: DeviceManager = DeviceManager(
		history = historyStore,
		scope = appScope,
		transportFactory = { instance ->
			when {
				// Checked first, so an alias of "demo" wins over deviceType, and even a
				// "goodwe_et" device gets the demo transport.
				isDemo(instance) -> {
					Log.i(TAG, "demo transport for ${instance.alias} (${instance.id})")
					DemoTransport(moduleCount = instance.device.moduleCount)
				}

				instance.deviceType == GOODWE_ET_TYPE_ID -> {
					Log.i(TAG, "goodwe-udp transport for ${instance.alias} (${instance.id})")
					GoodweUdpConnection(host = instance.connection.host, port = instance.connection.port)
				}

				else -> {
					SolarmanConnection(
						host = instance.connection.host,
						port = instance.connection.port,
						loggerSerial = instance.connection.loggerSerial,
					)
				}
			}
		},
	)
	private val configRepository = ConfigRepository(context)
	private val configMutex = Mutex()
	private var config: AppConfig = AppConfig()

	@Volatile
	private var appForeground: Boolean = true

	init {
		// Registration runs synchronously before the load coroutine is launched, so the device
		// types are registered before setDevices is called.
		registerBuiltinDeviceTypes()
		registerGoodweEt()
		// Load the persisted config, then hand the foreground state and devices to the manager.
		appScope.launch {
			configMutex.withLock {
				config = configRepository.load()
				// appForeground is read inside the lock, so a foreground change made before the
				// config finished loading is still applied here, not lost.
				deviceManager.setAppActive(appForeground)
				deviceManager.setDevices(config.devices)
			}
		}
	}

	/** Records the foreground state and forwards it to the manager under the config lock. */
	fun onAppForegroundChanged(foreground: Boolean) {
		// The volatile write happens before launching, and each launched block reads the field
		// rather than the parameter, so even if launches run out of order the manager ends on the
		// latest state.
		appForeground = foreground
		appScope.launch {
			configMutex.withLock {
				deviceManager.setAppActive(appForeground)
			}
		}
	}

	/** Persists the device and syncs the manager under the config lock; returns an error message or null. */
	suspend fun addOrReplaceDevice(instance: DeviceInstance): String? = configMutex.withLock {
		Log.i(TAG, "addOrReplaceDevice: id=${instance.id} alias=${instance.alias} host=${instance.connection.host}:${instance.connection.port}")
		runCatching {
			// Removing by id and then appending keeps ids unique; a replaced device moves to the
			// end of the list.
			config = config.copy(devices = config.devices.filterNot { it.id == instance.id } + instance)
			configRepository.save(config)
			deviceManager.addOrReplace(instance)
		}.exceptionOrNull().also { failure ->
			if (failure != null) Log.e(TAG, "addOrReplaceDevice failed for ${instance.id}", failure)
		}?.let { it.message ?: it::class.simpleName ?: "unknown error" }
	}

	/** Pause/resume a device's poll loop, updating both the manager and the
	 *  persisted [AppConfig]. */
	suspend fun setDevicePaused(deviceId: String, paused: Boolean): String? = configMutex.withLock {
		Log.i(TAG, "setDevicePaused: $deviceId -> $paused")
		runCatching {
			// An unknown deviceId leaves the list unchanged, but the config is still saved and the
			// manager is still called.
			config = config.copy(devices = config.devices.map { if (it.id == deviceId) it.copy(paused = paused) else it })
			configRepository.save(config)
			deviceManager.setPaused(deviceId, paused)
		}.exceptionOrNull().also { failure ->
			if (failure != null) Log.e(TAG, "setDevicePaused failed", failure)
		}?.let { it.message ?: it::class.simpleName ?: "unknown error" }
	}

	/**
	 * Same contract as the other mutators: null on success, otherwise the failure message, falling
	 * back to the exception class name.
	 */
	suspend fun removeDevice(deviceId: String): String? = configMutex.withLock {
		Log.i(TAG, "removeDevice: id=$deviceId")
		runCatching {
			// Removing an unknown id is a no-op on the list; the save and the manager call still
			// happen.
			config = config.copy(devices = config.devices.filterNot { it.id == deviceId })
			configRepository.save(config)
			deviceManager.remove(deviceId)
		}.exceptionOrNull().also { failure ->
			if (failure != null) Log.e(TAG, "removeDevice failed for $deviceId", failure)
		}?.let { it.message ?: it::class.simpleName ?: "unknown error" }
	}

	/**
	 * The comparison ignores case, so "Demo" and "DEMO" also match.
	 */
	private fun isDemo(instance: DeviceInstance): Boolean =
		instance.alias.equals("demo", ignoreCase = true)

	private companion object {
		const val TAG = "Container"
	}
}
