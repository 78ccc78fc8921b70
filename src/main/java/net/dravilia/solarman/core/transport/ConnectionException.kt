package net.dravilia.solarman.core.transport

/**
 * Thrown for transport-level failures; the optional cause keeps the underlying I/O error for
 * callers that log it.
 */
class ConnectionException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
