/*
 * Runs one ad screen end to end in fake time. It prints each event its bus receives, the screen's
 * class and whether the screen finished. The ad's 2 s close delay and 3 s reward both fall inside
 * the six seconds idled, which also passes the 5 s auto-close that the tests expect.
 */
package io.liftoff.liftoffads.interstitials

import android.content.Intent
import android.os.Looper
import io.liftoff.liftoffads.Ad
import io.liftoff.liftoffads.EventBus
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import schema.ads.model.core.reward.Reward
import java.time.Duration

/**
 * Shows an ad as a host app does: a bus that prints what the ad screen posts, and the screen
 * started with the bus id and an ad, left to run until it closes itself.
 *
 * Run it with `mvn -B test -Dtest=ShowAdExample`.
 */
@RunWith(RobolectricTestRunner::class)
class ShowAdExample {
    @Test
    fun showAd() {
        EventBus.create("example").listen { println("event: $it") }
        val reward = Reward("Close the ad?", "You will lose your reward.", "Close", "Keep watching", 3.0)
        val intent = Intent(RuntimeEnvironment.getApplication(), AdScreenActivity::class.java)
            .putExtra("eventBusID", "example")
            .putExtra("ad", Ad(2.0, reward))
        val screen = Robolectric.buildActivity(AdScreenActivity::class.java, intent).setup().get()
        println("opened ${screen.javaClass.name}")
        // Advances the paused main looper by six seconds, running every timer that falls due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        println("finished: ${screen.isFinishing}")
    }
}
