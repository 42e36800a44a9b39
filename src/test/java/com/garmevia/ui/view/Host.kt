/*
 * Builds one resumed Activity whose content is a ConstraintLayout holding a GarmeviaAppBar, a
 * plain content view and an ActionButtonsView. Tests read views and constraints off these fields
 * and call idle to advance the main looper.
 */
package com.garmevia.ui.view

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import androidx.constraintlayout.widget.ConstraintLayout
import com.garmevia.garmevia.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A host Activity laid out as the README example: a ConstraintLayout holding the bar, content and buttons. */
class Host {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Constraints refer to the root by id, so it needs one.
     */
    val root = ConstraintLayout(activity).apply { id = View.generateViewId() }
    /**
     * Tests compare the content's topToBottom with R.id.app_bar.
     */
    val appBar = GarmeviaAppBar(activity).apply { id = R.id.app_bar }
    val content = View(activity).apply { id = View.generateViewId() }
    val buttons = ActionButtonsView(activity).apply { id = View.generateViewId() }

    init {
        root.addView(appBar, ConstraintLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // A height of 0 in ConstraintLayout means match constraints, so the content fills the
        // space its constraints allow.
        root.addView(content, ConstraintLayout.LayoutParams(MATCH_PARENT, 0))
        root.addView(buttons, ConstraintLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        activity.setContentView(root)
        // Runs the first layout pass, so sizes and positions are set before any test reads them.
        idle()
    }

    /** Runs posted work, layout passes and animations up to [millis] ahead. */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
