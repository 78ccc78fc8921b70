package net.dravilia.solarman.core.device

/**
 * Holds every known device type, keyed by its `typeId`.
 */
object DeviceRegistry {
    private val factories = mutableMapOf<String, (Any?) -> Device>()

    fun register(typeId: String, factory: (params: Any?) -> Device) {
        // Registering an existing typeId replaces the earlier factory.
        factories[typeId] = factory
    }

    fun isKnown(typeId: String): Boolean = typeId in factories

    fun list(): List<String> = factories.keys.toList()

    /** Instantiate a device, passing [config] to its factory. */
    fun create(typeId: String, config: Any?): Device =
        factories[typeId]?.invoke(config)
            ?: throw IllegalArgumentException("unknown device type: $typeId")

    /** Drop all registrations. */
    fun clear() {
        factories.clear()
    }
}
