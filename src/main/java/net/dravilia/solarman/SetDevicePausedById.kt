package net.dravilia.solarman

/** Flips the device's polling state; [paused] is its current state. */
suspend fun setDevicePaused(container: AppContainer, id: String, paused: Boolean) {
    // The stored state becomes the opposite of the passed-in current state.
    container.setDevicePaused(id, !paused)
}
