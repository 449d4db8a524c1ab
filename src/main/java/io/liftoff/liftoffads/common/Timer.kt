/*
 * Posts a callback to the main looper's handler and tracks how much of the interval is left. Pause
 * and resume carry that time across, and cancel ends the timer for good.
 */
package io.liftoff.liftoffads.common

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Runs [callback] on the main thread once [intervalMs] has passed, and again every [intervalMs]
 * if it [repeats]. Pausing keeps the time left, which the next resume runs out.
 */
class Timer(private val intervalMs: Long, private val repeats: Boolean, private val callback: () -> Unit) {
    private val handler = Handler(Looper.getMainLooper())
    private var remainingMs = intervalMs
    private var scheduledAt = 0L
    private var running = false

    /**
     * Set once cancelled, or once a timer that doesn't repeat has run.
     */
    private var done = false

    /**
     * The tick reschedules before it calls back, and a one-shot timer is marked done first. A
     * callback that pauses, cancels or resumes therefore sees the new state.
     */
    private val tick = Runnable {
        if (repeats) {
            remainingMs = intervalMs
            schedule()
        } else {
            running = false
            done = true
        }
        callback()
    }

    fun start() = resume()

    fun resume() {
        if (running || done) {
            return
        }
        running = true
        schedule()
    }

    fun pause() {
        if (!running) {
            return
        }
        handler.removeCallbacks(tick)
        // For example, a 1000 ms interval paused 300 ms after scheduling leaves 700 ms for the
        // next resume.
        remainingMs -= SystemClock.uptimeMillis() - scheduledAt
        running = false
    }

    fun cancel() {
        pause()
        done = true
    }

    private fun schedule() {
        scheduledAt = SystemClock.uptimeMillis()
        handler.postDelayed(tick, remainingMs)
    }
}
