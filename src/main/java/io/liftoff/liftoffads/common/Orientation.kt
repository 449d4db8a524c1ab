/*
 * NONE, like a null orientation, leaves the screen free to follow the sensor.
 */
package io.liftoff.liftoffads.common

/**
 * The screen orientation that an ad asks for.
 */
enum class Orientation {
    LANDSCAPE,
    PORTRAIT,
    NONE
}
