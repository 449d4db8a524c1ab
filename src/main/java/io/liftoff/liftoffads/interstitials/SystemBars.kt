/*
 * Puts an activity's window into full-screen immersive display. It uses the insets-controller API
 * on API 30 and later, checked through Sdk.atLeast, and the older decor-view visibility flags
 * below that.
 */
package io.liftoff.liftoffads.interstitials

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import io.liftoff.liftoffads.util.Sdk

/**
 * Hides the system bars (navigation bar and status bar)
 */
fun Activity.hideSystemBars() {
    // use the non-deprecated methods, if we can
    if (Sdk.atLeast(Build.VERSION_CODES.R)) {
        // On API 30 and later, hide both bar types together through the insets controller; it is
        // null until the decor view is attached, and then nothing happens.
        val flags =
            WindowInsets.Type.navigationBars() or WindowInsets.Type.statusBars()
        window.decorView.windowInsetsController?.hide(flags)
        // A swipe shows the bars briefly, and they hide again afterwards.
        window.decorView.windowInsetsController?.systemBarsBehavior =
            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    } else {
        // Before API 30, sticky immersive mode re-hides the bars after a swipe, and the layout
        // flags keep content sized as if the bars were absent.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                // Assigning systemUiVisibility replaces every flag set earlier on the decor view
                // rather than adding to them.
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                // These two flags do the actual hiding; without an immersive flag, the system
                // clears HIDE_NAVIGATION on the next touch.
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN
    }
}
