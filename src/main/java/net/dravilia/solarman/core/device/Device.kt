package net.dravilia.solarman.core.device

/**
 * The contract every inverter / battery model implements.
 */
interface Device {
    /** catalog id of the device type */
    val typeId: String

    /** human-friendly model name for logs/UI */
    val typeName: String

    /**
     * Read operations needed to populate [RegisterValues] for decode().
     */
    fun readGroups(): List<RegisterReadGroup>

    /**
     * Optional identity-block reads (brand/model/firmware/serial …).
     * Empty by default — adapters that can self-identify from the wire override this.
     */
    fun identityGroups(): List<RegisterReadGroup> = emptyList()

    /**
     * Decode the identity block from [registers]. Returns null when the device
     * does not publish one, or the read produced no usable data yet.
     */
    fun decodeIdentity(registers: RegisterValues): DeviceIdentity? = null

    /**
     * Compare a freshly-decoded [DeviceIdentity] against the adapter's own contract.
     * [IdentityMismatch.Unknown] is the default for adapters that don't carry a
     * variant registry.
     */
    fun classifyIdentity(identity: DeviceIdentity?): IdentityMismatch = IdentityMismatch.Unknown

    /**
     * Decode a full cycle's worth of registers into named [Sensor] points.
     */
    fun decode(registers: RegisterValues): List<Sensor>
}
