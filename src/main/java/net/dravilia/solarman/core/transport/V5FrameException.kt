package net.dravilia.solarman.core.transport

/** Thrown when a V5 frame is malformed. */
class V5FrameException(message: String) : RuntimeException(message)
