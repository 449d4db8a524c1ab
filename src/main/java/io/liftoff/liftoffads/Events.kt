/*
 * Defines the values the ad screen posts to its bus: errors, failures, loaded URLs, user actions
 * and requests to open a URL. As data classes they compare by value, which the tests rely on when
 * they match posted events.
 */
package io.liftoff.liftoffads

import schema.ads.model.core.Errors.ErrorCode
import java.net.URL

/**
 * An error while showing an ad.
 */
data class AdError(val code: ErrorCode, val message: String)

/**
 * Makes [AdError]s.
 */
object AdErrors {
    fun create(code: ErrorCode, message: String) = AdError(code, message)
}

/**
 * The ad failed with [error] and can't be shown.
 */
data class AdFailure(val error: AdError)

/**
 * The ad loaded [url].
 */
data class UrlEvent(val url: URL)

/**
 * Something the user did, or earned, on the ad screen.
 */
data class AdAction(val kind: Kind) {
    /**
     * What the action is.
     */
    enum class Kind {
        REWARD,
        DISMISS
    }

    /**
     * Where a URL is to be opened.
     */
    enum class Target {
        BROWSER
    }
}

/**
 * The ad asks to open [url] in [target].
 */
data class OpenUrlAction(val url: URL, val target: AdAction.Target)
