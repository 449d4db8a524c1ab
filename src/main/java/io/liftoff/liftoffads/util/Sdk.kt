package io.liftoff.liftoffads.util

import android.os.Build

/**
 * The Android version that the library runs on.
 */
object Sdk {
    /**
     * Whether the running Android's API level is at least [level].
     */
    fun atLeast(level: Int) = Build.VERSION.SDK_INT >= level
}
