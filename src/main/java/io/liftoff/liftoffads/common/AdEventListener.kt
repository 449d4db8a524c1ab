/*
 * Callbacks that the ad's content makes. The ad screen answers these same calls and posts loaded
 * URLs, browser requests, errors and failures to its bus.
 */
package io.liftoff.liftoffads.common

import io.liftoff.liftoffads.AdError
import io.liftoff.liftoffads.AdFailure
import java.net.URL

/**
 * Hears the events of the ad while it is shown.
 */
interface AdEventListener {
    fun onAdFailed(fail: AdFailure)

    fun onUrlLoaded(url: URL)

    fun onOpenBrowser(url: URL)

    fun onAdError(error: AdError)

    fun onSetOrientation(enabled: Boolean?, orientation: Orientation?)

    fun onCloseRequested()
}
