package net.dravilia.solarman.core.device

/**
 * Result of comparing a freshly-decoded [DeviceIdentity] against the adapter's
 * own model-variant registry.
 *
 * [Unknown] is the default for adapters that don't carry a variant registry.
 */
sealed interface IdentityMismatch {
    /** Wire value matches the adapter's contract for this instance. */
    data object None : IdentityMismatch

    /** Adapter doesn't carry a variant registry, or the identity couldn't be classified. */
    data object Unknown : IdentityMismatch

    /** The wire [actualModel] isn't in the adapter's known-variant table at all. */
    data class Unrecognized(val actualModel: String) : IdentityMismatch

    /** Wire [actualModel] is a known variant of the same product line, but not the contracted one. */
    data class WrongVariant(val actualModel: String) : IdentityMismatch

    /** Wire [actualBrand] is a different manufacturer entirely. */
    data class NotExpectedBrand(val actualBrand: String) : IdentityMismatch
}
