/*
 * Returns one constant string pairing a product label with the platform.
 */
package net.dravilia.solarman.core

fun greeting(): String = "Zolar — Android"
