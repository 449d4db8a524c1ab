package io.liftoff.liftoffads.interstitials

/**
 * The ad screen that Android starts, with the [InterstitialActivity] extras "eventBusID" and "ad".
 */
class AdScreenActivity : InterstitialActivity()
