/*
 * Holds two float coordinates that Leg uses for each endpoint.
 */
package net.dravilia.solarman.ui.flow

data class Anchor(val fx: Float, val fy: Float)
