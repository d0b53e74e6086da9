package iq.alkafeel.shamsalghary

import android.view.View
import androidx.appcompat.app.AppCompatActivity

/**
 * Sets sticky immersive mode on the activity's decor view, so call it only once the window exists.
 * The listener set here replaces any earlier one on that view.
 */
fun hideSystemUI(contex: AppCompatActivity) {
    // Sticky immersive mode: the content is laid out under the system bars
    // so it doesn't resize when they show and hide, and both the nav bar
    // and the status bar are hidden.
    contex.window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)

    val decorView = contex.window.decorView
    decorView.setOnSystemUiVisibilityChangeListener { visibility ->
        // The bars became visible again, so hide them once more.
        if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
            // Keep these flags identical to the ones above so the layout is the same after hiding
            // again.
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }
}
