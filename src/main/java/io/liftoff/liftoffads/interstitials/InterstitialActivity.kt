package io.liftoff.liftoffads.interstitials

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import androidx.annotation.CallSuper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import io.liftoff.liftoffads.Ad
import io.liftoff.liftoffads.AdAction
import io.liftoff.liftoffads.AdError
import io.liftoff.liftoffads.AdErrors
import io.liftoff.liftoffads.AdFailure
import io.liftoff.liftoffads.EventBus
import io.liftoff.liftoffads.Logger
import io.liftoff.liftoffads.OpenUrlAction
import io.liftoff.liftoffads.UrlEvent
import io.liftoff.liftoffads.common.AdEventListener
import io.liftoff.liftoffads.common.Orientation
import io.liftoff.liftoffads.common.Timer
import schema.ads.model.core.Errors.ErrorCode
import schema.ads.model.core.reward.Reward
import java.net.URL

/**
 * Forwards every ad event to the EventBus found under the intent's "eventBusID" extra, and manages
 * the reward, countdown and auto-close timers for the subclass that shows the ad.
 */
abstract class InterstitialActivity : AppCompatActivity(), AdEventListener {
    /**
     * Checks that the [ad] has been loaded.
     *
     * If it has not, posts a [ErrorCode.FATAL_DATA_ERROR] failure to the eventbus, and dismisses
     */
    private fun checkAdReady(): Boolean {
        if (ad != null) {
            return true
        }
        // Post the failure before dismissing, so the DISMISS event comes after its cause.
        eventBus?.post(AdFailure(AdErrors.create(ErrorCode.FATAL_DATA_ERROR, "ad was not initialized")))
        dismiss()
        return false
    }

    /**
     * Whether or not the user has earned reward
     */
    private var rewardGranted: Boolean = false

    /**
     * Repeating timer that calls [onCountdownTick] every [tickIntervalMs]
     */
    var countdownTimer: Timer? = null
        private set

    /**
     * Timer that dismisses the activity after 5000ms.
     */
    var autoCloseTimer: Timer? = null
        private set

    /**
     * Timer that counts down for reward eligibility.
     *
     * If null, then no reward is earnable, and need not be checked further
     */
    var rewardTimer: Timer? = null
        private set

    /**
     * The interval between countdown ticks
     */
    private val tickIntervalMs = 500L

    /**
     * The total number of MS that a user must watch for reward eligibility
     *
     * Value of -1 indicates the value is unset.
     */
    private var rewardDelayMs: Long = -1L

    /**
     * How many MS remain on the countdown timer
     *
     * Value of -1 indicates the value is unset.
     */
    var countdownRemainingMs: Long = -1L
        private set

    /**
     * the ad, if there is one to show
     */
    var ad: Ad? = null
        private set

    /**
     * the eventbus that ad events are posted to
     */
    var eventBus: EventBus? = null
        private set

    /**
     * Callback when the user has earned a reward.
     *
     * Posts the reward event to the [eventBus]
     */
    private fun onRewardEarned() {
        // Guards against a second REWARD event if this is reached again after the reward was
        // granted.
        if (rewardGranted) {
            return
        }
        rewardGranted = true
        rewardTimer?.cancel()
        eventBus?.post(AdAction(AdAction.Kind.REWARD))
    }

    /**
     * Pauses the reward and countdown timers.
     */
    @CallSuper
    open fun pauseTimers() {
        // Once the reward is granted, its timer is already cancelled and is left alone.
        if (ad?.reward != null && !rewardGranted) {
            rewardTimer?.pause()
        }
        countdownTimer?.pause()
    }

    /**
     * Hides the system bars and resumes the reward and countdown timers.
     */
    @CallSuper
    open fun resumeTimers() {
        // The bars may have reappeared while paused or while the reward dialog was open, so they
        // are hidden again first.
        hideSystemBars()
        if (ad?.reward != null && !rewardGranted) {
            rewardTimer?.resume()
        }
        countdownTimer?.resume()
    }

    /**
     * Called when we are dismissing the activity. Perform any cleanup here
     */
    @CallSuper
    open fun dismiss() {
        // Cancel the timers before posting DISMISS, so no tick, reward or second dismiss fires
        // after it.
        countdownTimer?.cancel()
        rewardTimer?.cancel()
        autoCloseTimer?.cancel()
        // post a dismiss event
        eventBus?.post(AdAction(AdAction.Kind.DISMISS))
        finish()
    }

    /**
     * Request that the activity be closed.
     *
     * If no reward is pending, then this immediately calls [dismiss]. If it is
     * pending, then a dialog pops up allowing the user the option to stop watching
     * the video, or close the dialog and pop back into the video
     */
    fun requestClose() {
        val reward = ad?.reward
        // The dialog is shown only while a reward is still pending; otherwise close at once.
        if (reward != null && !rewardGranted) {
            showRewardDialog(reward)
        } else {
            dismiss()
        }
    }

    /**
     * Show the dialog that asks the user if they want to close the video,
     * or un-pause the video
     */
    private fun showRewardDialog(reward: Reward) {
        // Stop reward time from accruing while the dialog is up; the continue button, or cancelling
        // the dialog, resumes it.
        pauseTimers()

        val builder = AlertDialog.Builder(this)
        builder.setTitle(reward.title)
        builder.setMessage(reward.message)

        // this is the button that closes the video
        builder.setNegativeButton(reward.negativeText) { _, _ ->
            Logger.log("InterstitialActivity", "Reward dialog close")
            // Closes without granting the reward.
            dismiss()
        }
        // close the dialog and continue playing the video
        builder.setPositiveButton(reward.positiveText) { _, _ ->
            Logger.log("InterstitialActivity", "Reward dialog continue")
            resumeTimers()
        }
        // tapping outside the dialog or pressing back also continues the video
        builder.setOnCancelListener { resumeTimers() }
        builder.show()
    }

    override fun onAdFailed(fail: AdFailure) {
        eventBus?.post(fail)
        dismiss()
    }

    override fun onUrlLoaded(url: URL) {
        eventBus?.post(UrlEvent(url))
    }

    override fun onOpenBrowser(url: URL) {
        eventBus?.post(
            OpenUrlAction(url, AdAction.Target.BROWSER)
        )
    }

    override fun onAdError(error: AdError) {
        eventBus?.post(error)
    }

    override fun onSetOrientation(enabled: Boolean?, orientation: Orientation?) {
        Logger.log(
            "InterstitialActivity",
            "onSetOrientationProperties"
        )
        if (orientation != null) {
            // The SENSOR variants also allow the reversed orientation. A null orientation leaves
            // the current setting in place.
            requestedOrientation = when (orientation) {
                Orientation.LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                Orientation.PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                Orientation.NONE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR
            }
        }
    }

    override fun onCloseRequested() {
        requestClose()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        Logger.log("InterstitialActivity", "onConfigurationChanged")
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.log("InterstitialActivity", "onCreate")
        super.onCreate(savedInstanceState)

        // we have to make sure that a valid eventbus was given to us. Otherwise, we don't
        // have a way to communicate with the player
        val id = intent.getStringExtra("eventBusID")
        eventBus = if (id != null) {
            EventBus[id]
        } else {
            null
        }
        // without an eventbus nothing can be posted back, so close the activity immediately
        if (eventBus == null) {
            // With no bus, dismiss posts nothing and only finishes.
            dismiss()
            return
        }

        // report a fatal data error if the intent carries no ad
        ad = intent.getParcelableExtra("ad")
        val theAd = ad
        if (theAd == null) {
            eventBus
                ?.post(
                    AdFailure(
                        AdErrors.create(
                            ErrorCode.FATAL_DATA_ERROR,
                            "Unable to load ad from intent"
                        )
                    )
                )
            dismiss()
            return
        }

        // setup the timers
        val reward = theAd.reward
        if (reward != null) {
            // Seconds converted to ms, e.g. 15 gives 15000.
            rewardDelayMs = (reward.delaySeconds * 1000).toLong()
            // One-shot timer, paused and resumed with the activity until the reward is granted.
            rewardTimer = Timer(rewardDelayMs, false, ::onRewardEarned)
        }
        countdownRemainingMs = (theAd.closeDelaySeconds * 1000).toLong()
        // Repeats every 500 ms. A close delay of 3 s gives 3000 ms, which reaches 0 after 6 ticks.
        countdownTimer = Timer(tickIntervalMs, true, ::onCountdownTick)

        // Dismisses 5000 ms after start; pauseTimers does not touch this timer.
        autoCloseTimer = Timer(5_000L, false) {
            dismiss()
        }
        autoCloseTimer?.start()
    }

    override fun onPause() {
        Logger.log("InterstitialActivity", "onPause")
        super.onPause()
        // Without an ad there are no timers; checkAdReady reports the failure and dismisses.
        if (!checkAdReady()) {
            return
        }
        pauseTimers()
    }

    override fun onResume() {
        Logger.log("InterstitialActivity", "onResume")
        super.onResume()
        if (!checkAdReady()) {
            return
        }
        resumeTimers()
    }

    /**
     * Overrides must call super, so the countdown keeps decreasing.
     */
    @CallSuper
    internal open fun onCountdownTick() {
        countdownRemainingMs -= tickIntervalMs
        // Clamped so the value never goes below 0, since -1 means unset. Starting at 1200: 700,
        // 200, then 0.
        if (countdownRemainingMs <= 0) {
            countdownRemainingMs = 0
        }
    }

    // block back presses
    override fun onBackPressed() {
    }
}
