/*
 * Keeps a process-wide map from string ids to buses, so the ad screen can find its host's bus by
 * the id in its intent. Posting calls each listener in turn, synchronously on the posting thread.
 */
package io.liftoff.liftoffads

/**
 * Carries ad events from the ad screen back to the player that showed the ad. Each bus is
 * registered under an id, which reaches the ad screen in its intent.
 */
class EventBus private constructor() {
    private val listeners = mutableListOf<(Any) -> Unit>()

    /**
     * Hears every event posted after this call.
     */
    fun listen(listener: (Any) -> Unit) {
        listeners.add(listener)
    }

    /**
     * Hands [event] to each listener, in the order they were added.
     */
    fun post(event: Any) {
        listeners.forEach { it(event) }
    }

    companion object {
        private val buses = mutableMapOf<String, EventBus>()

        /**
         * Creates a bus and registers it under [id].
         */
        fun create(id: String): EventBus = EventBus().also { buses[id] = it }

        /**
         * The bus registered under [id], or null if there is none.
         */
        operator fun get(id: String): EventBus? = buses[id]
    }
}
