package net.dravilia.solarman

/** Flips the device's polling state; [currentlyPaused] is its current state. */
suspend fun setDevicePaused(container: AppContainer, id: String, currentlyPaused: Boolean) {
    // The stored state becomes the opposite of the passed-in current state.
    container.setDevicePaused(id, !currentlyPaused)
}
