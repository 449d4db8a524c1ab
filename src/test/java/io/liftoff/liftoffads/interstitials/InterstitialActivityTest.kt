/*
 * Drives the ad screen through its lifecycle under Robolectric and checks what it posts to a bus.
 * It covers how the countdown, reward and auto-close timers advance, and how the screen answers
 * close requests, ad callbacks and orientation changes. Screens get their bus id and ad as intent
 * extras, and fake time on the paused main looper is measured from when the last screen was built.
 */
package io.liftoff.liftoffads.interstitials

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.ActivityInfo.*
import android.os.Looper
import android.os.Parcel
import android.os.SystemClock
import android.view.View.*
import android.view.WindowInsetsController.*
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import io.liftoff.liftoffads.*
import io.liftoff.liftoffads.common.Orientation
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import schema.ads.model.core.Errors.ErrorCode
import schema.ads.model.core.reward.Reward
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InterstitialActivityTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty list and a
     * freshly registered bus.
     */
    private val events = mutableListOf<Any>()
    /**
     * The reward is posted after 2.0 s of resumed time; its four texts are the dialog's title,
     * message, negative button and positive button.
     */
    private val reward = Reward("Close?", "You lose the reward.", "Close", "Keep watching", 2.0)
    private val dismiss = AdAction(AdAction.Kind.DISMISS)
    private val rewarded = AdAction(AdAction.Kind.REWARD)
    private var openedAt = 0L

    @Before
    fun createBus() {
        EventBus.create("bus").listen { events.add(it) }
    }

    /**
     * Null extras let tests cover a missing bus id or ad; openedAt is read just after building and
     * is the zero point of runUntil.
     */
    private fun screen(ad: Ad? = Ad(1.2, reward), busId: String? = "bus") = Robolectric.buildActivity(
        AdScreenActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), AdScreenActivity::class.java)
            .putExtra("eventBusID", busId).putExtra("ad", ad)
    ).also { openedAt = SystemClock.uptimeMillis() }

    /** Runs the main looper until [ms] after the last screen was built. */
    private fun runUntil(ms: Long) =
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(openedAt + ms - SystemClock.uptimeMillis()))

    private fun dataError(message: String) = AdFailure(AdErrors.create(ErrorCode.FATAL_DATA_ERROR, message))

    @Test
    fun opensWithTheAdHandedThroughAParcel() {
        val parcel = Parcel.obtain()
        Ad(1.2, reward).writeToParcel(parcel, 0)
        // Rewinds to the start so the creator reads what was just written.
        parcel.setDataPosition(0)
        val activity = screen(Ad.CREATOR.createFromParcel(parcel)).setup().get()
        assertEquals(Ad(1.2, reward), activity.ad)
        // The 1.2 s close delay becomes 1200 ms, and no fake time has passed yet.
        assertEquals(1200L, activity.countdownRemainingMs)
        assertFalse(activity.isFinishing)
        assertEquals(emptyList<Any>(), events)
    }

    @Test
    fun withoutBusFinishesSilentlyAndWithoutAdFails() {
        // With a null or unregistered bus id there is nowhere to report, so the screen finishes
        // and the list stays empty.
        assertTrue(screen(busId = null).create().get().isFinishing)
        assertTrue(screen(busId = "unknown").create().get().isFinishing)
        assertEquals(emptyList<Any>(), events)
        val controller = screen(ad = null).create()
        assertTrue(controller.get().isFinishing)
        // With no ad, create has already posted a failure and a dismiss; these later lifecycle
        // steps add the "ad was not initialized" pair twice.
        controller.start().resume().pause()
        val missing = listOf(dataError("ad was not initialized"), dismiss)
        assertEquals(listOf(dataError("Unable to load ad from intent"), dismiss) + missing + missing, events)
    }

    @Test
    fun countdownAndRewardRunWhileResumed() {
        val controller = screen().setup()
        runUntil(500)
        // 500 ms of the 1200 ms countdown has run, leaving 700 ms.
        assertEquals(700L, controller.get().countdownRemainingMs)
        controller.pause()
        // While the screen is paused, 2500 ms pass without moving the countdown or firing the
        // reward, of which only 500 ms has run.
        runUntil(3000)
        assertEquals(700L, controller.get().countdownRemainingMs)
        assertEquals(emptyList<Any>(), events)
        val insets = controller.get().window.decorView.windowInsetsController!!
        // This sets a different behavior, so the check after resume shows that resuming hides the
        // bars again.
        insets.systemBarsBehavior = BEHAVIOR_DEFAULT
        controller.resume()
        assertEquals(BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, insets.systemBarsBehavior)
        runUntil(4400) // 1500 ms of reward time left, and resuming takes a frame
        assertEquals(0L, controller.get().countdownRemainingMs)
        assertEquals(emptyList<Any>(), events)
        runUntil(4600)
        // A pause and resume near the reward mark does not lose the reward; it is still posted by
        // 4990 ms.
        controller.pause().resume()
        runUntil(4990)
        assertEquals(listOf(rewarded), events)
    }

    @Test
    fun autoClosesAfterFiveSecondsAndStopsTheTimers() {
        // The 10 s countdown and the 6 s reward both outlast 5 s, so the dismiss at 5000 ms comes
        // from the auto-close alone.
        val controller = screen(Ad(10.0, reward.copy(delaySeconds = 6.0))).setup()
        runUntil(4999)
        assertEquals(emptyList<Any>(), events)
        runUntil(5000)
        assertEquals(listOf(dismiss), events)
        assertTrue(controller.get().isFinishing)
        val countdown = controller.get().countdownRemainingMs
        // After finishing, resuming restarts neither timer: there is no reward by 15 s, and the
        // countdown stays frozen.
        controller.pause().resume()
        runUntil(15_000)
        assertEquals(listOf(dismiss), events)
        assertEquals(countdown, controller.get().countdownRemainingMs)
    }

    /**
     * Opens a screen with a pending reward and asks to close. It checks that the dialog shows the
     * reward's texts, holds the dialog open past the 2000 ms reward time, then clicks the given
     * button.
     */
    private fun closeAndClick(button: Int): AdScreenActivity {
        val activity = screen().setup().get()
        activity.requestClose()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(reward.title, dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals(reward.message, dialog.findViewById<TextView>(android.R.id.message)!!.text)
        assertEquals(reward.negativeText, dialog.getButton(BUTTON_NEGATIVE).text)
        assertEquals(reward.positiveText, dialog.getButton(BUTTON_POSITIVE).text)
        runUntil(2500)
        // No reward has been posted by 2500 ms, so reward time does not run while the dialog is
        // up.
        assertEquals(emptyList<Any>(), events)
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun closeRequestWithPendingRewardAsksAndCloses() {
        // The negative button closes the ad: the screen finishes and posts only the dismiss, never
        // the reward.
        assertTrue(closeAndClick(BUTTON_NEGATIVE).isFinishing)
        runUntil(6000)
        assertEquals(listOf(dismiss), events)
    }

    @Test
    fun closeRequestWithPendingRewardAsksAndGoesBack() {
        // The positive button returns to the ad, which keeps running and posts the reward by 4800
        // ms.
        assertFalse(closeAndClick(BUTTON_POSITIVE).isFinishing)
        runUntil(4800)
        assertEquals(listOf(rewarded), events)
    }

    @Test
    fun closeRequestWithoutPendingRewardDismissesAtOnce() {
        screen(Ad(1.2)).setup().get().onCloseRequested()
        val activity = screen().setup().get()
        runUntil(2000)
        // The reward was posted at 2000 ms, so nothing is pending and the close dismisses without
        // a dialog.
        activity.requestClose()
        assertEquals(listOf(dismiss, rewarded, dismiss), events)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun forwardsAdEventsToTheBus() {
        val activity = screen().setup().get()
        val url = URL("https://localhost/ad")
        val error = AdErrors.create(ErrorCode.FATAL_DATA_ERROR, "bad creative")
        // Loaded URLs and browser requests are wrapped in events and an error is posted as it is.
        // A failure is posted, followed by a dismiss, and the screen finishes.
        activity.onUrlLoaded(url)
        activity.onOpenBrowser(url)
        activity.onAdError(error)
        activity.onAdFailed(AdFailure(error))
        assertSame(url, (events[0] as UrlEvent).url)
        assertSame(url, (events[1] as OpenUrlAction).url)
        assertEquals(AdAction.Target.BROWSER, (events[1] as OpenUrlAction).target)
        assertEquals(listOf(error, AdFailure(error), dismiss), events.drop(2))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun setsTheRequestedOrientationAndIgnoresBack() {
        val activity = screen().setup().get()
        // Each orientation maps to its sensor variant, and NONE and null both allow any sensor
        // orientation.
        activity.onSetOrientation(true, Orientation.LANDSCAPE)
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        activity.onSetOrientation(true, Orientation.PORTRAIT)
        assertEquals(SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.requestedOrientation)
        activity.onSetOrientation(true, Orientation.NONE)
        activity.onSetOrientation(true, null)
        assertEquals(SCREEN_ORIENTATION_SENSOR, activity.requestedOrientation)
        // Back is swallowed, so the ad screen does not finish.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
    }

    @Test
    @Config(sdk = [29])
    fun hidesTheSystemBarsWithImmersiveFlagsBeforeApi30() {
        val flags = SYSTEM_UI_FLAG_IMMERSIVE_STICKY or SYSTEM_UI_FLAG_HIDE_NAVIGATION or SYSTEM_UI_FLAG_FULLSCREEN
        // Masks with the expected flags, because the layout flags are set too.
        assertEquals(flags, screen().setup().get().window.decorView.systemUiVisibility and flags)
    }
}
