/*
 * Helpers for views: a lazy child lookup, a shown-or-gone switch, and extra status bar flags for
 * an Activity's window.
 */
package garmevia.internal.common.extensions

import android.app.Activity
import android.view.View

/** Looks the child view up by id on first use and keeps it. */
fun <V : View> View.bindView(id: Int): Lazy<V> = lazy { findViewById<V>(id)!! }

fun setVisible(view: View, visible: Boolean) {
    // GONE, not INVISIBLE, so a hidden view gives up its layout space.
    view.visibility = if (visible) View.VISIBLE else View.GONE
}

/** Gives the status bar dark icons, for a light status bar colour. */
fun Activity.clearDarkStatusBar() {
    // Flags are ORed in, so flags already set stay set.
    window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
}
