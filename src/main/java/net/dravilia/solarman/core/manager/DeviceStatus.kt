/*
 * States a device can report; DeviceUpdate carries one as its status.
 */
package net.dravilia.solarman.core.manager

enum class DeviceStatus {
    Idle,
    Connecting,
    Ok,
    Error,
    Paused,
}
