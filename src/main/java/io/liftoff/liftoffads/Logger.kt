/*
 * Sends each message to the Android log at debug level.
 */
package io.liftoff.liftoffads

import android.util.Log

/**
 * Writes the library's messages to the Android log.
 */
object Logger {
    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }
}
