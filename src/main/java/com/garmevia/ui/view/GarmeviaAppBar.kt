/*
 * Applies a NavigationBarConfig to an app bar: toolbar and back button visibility, text and icon
 * colors, the bar background, and the host Activity's status bar color and icon shade. set stores
 * the config and calls applyState, which does nothing until onAttachedToWindow marks the view
 * initialized and applies the stored state. Depending on whether the bar is transparent,
 * applyState either constrains anchorView below the bar in the parent ConstraintLayout or pins it
 * to the parent's top through resetStatusBar. For a transparent bar with darkStatus,
 * applyScrollAlpha fades the background by scrollAlpha.
 */
package com.garmevia.ui.view

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.graphics.ColorUtils
import garmevia.internal.common.extensions.bindView
import garmevia.internal.common.extensions.clearDarkStatusBar
import garmevia.internal.common.extensions.setVisible
import garmevia.internal.data.models.NavigationBarConfig
import com.garmevia.garmevia.R

class GarmeviaAppBar @JvmOverloads constructor(context: Context,
                                              attrs: AttributeSet? = null,
                                              defStyleAttr: Int = 0) : FrameLayout(
    context, attrs, defStyleAttr) {
    private val toolbar by bindView<View>(R.id.toolbar)
    private val backBtn by bindView<ImageButton>(R.id.back_button)
    private val titleTV by bindView<TextView>(R.id.title)
    /**
     * anchorView is the sibling whose top is constrained either below the bar or to the parent's
     * top, depending on the state. scrollAlpha is the alpha read by applyScrollAlpha, with 0..255
     * fading and 256 or more leaving the bar opaque. statusTransparent makes resetStatusBar use a
     * transparent status bar instead of backgroundColor.
     */
    var anchorView: View? = null
    var scrollAlpha: Int = 0
    var statusTransparent: Boolean = false
    private var darkStatus: Boolean = false
    private var toolbarColor: Int = Color.BLACK
    private var backgroundColor: Int = Color.WHITE
    private var transparentBar: Boolean = false
    private var foregroundColor: Int = Color.BLACK
    private var showToolbar: Boolean = false
    private var showBackButton: Boolean = false
    private var initialized: Boolean = false

    init {
        inflate(context, R.layout.garmevia_appbar, this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        initialized = true
        applyState()
    }

    private fun setToolbarColor(color: Int) {
        titleTV.setTextColor(color)
        backBtn.setColorFilter(color)
    }

    fun setNavigationOnClickListener(listener: (View) -> Unit) {
        backBtn.setOnClickListener(listener)
    }

    /**
     * Each config field that is null keeps the stored value, so a partial config changes only what
     * it names. Color strings go through Color.parseColor, which throws IllegalArgumentException
     * on a string it cannot parse. The title is set at once, while everything else waits for
     * applyState.
     */
    fun set(navigationBar: NavigationBarConfig) {
        navigationBar.backgroundColor?.also { backgroundColor = Color.parseColor(it) }
        navigationBar.foregroundColor?.also { foregroundColor = Color.parseColor(it) }
        navigationBar.transparentBar?.also { transparentBar = it }
        navigationBar.darkStatus?.also { darkStatus = it }
        navigationBar.toolbarColor?.also { toolbarColor = Color.parseColor(it) }
        navigationBar.title?.also { titleTV.text = it }
        navigationBar.showToolbar?.also { showToolbar = it }
        navigationBar.showBackButton?.also { showBackButton = it }
        applyState()
    }

    fun applyState() {
        // Until initialized is true, set only stores values and nothing is applied. It turns true
        // when the view is attached to a window, which applies the stored values.
        if (!initialized) return
        setVisible(toolbar, showToolbar)
        setVisible(backBtn, showBackButton)
        // A transparent bar clears its own background, and resetStatusBar pins the anchor to the
        // parent's top, so nothing is placed below the bar; darkStatus adds the scroll-driven fade
        // on top of that.
        if (transparentBar) {
            setStatusBarTheme(backgroundColor)
            if (showToolbar) {
                setBackgroundColor(Color.TRANSPARENT)
                resetStatusBar()
                setToolbarColor(toolbarColor)
                if (darkStatus) {
                    applyScrollAlpha()
                }
            } else {
                resetStatusBar()
            }
        } else {
            // An opaque bar paints backgroundColor on itself and on the status bar and, with the
            // toolbar shown, places the anchor's top below the view with id app_bar. A parent that
            // is not a ConstraintLayout ends applyState there, because the return inside the
            // inline also leaves applyState.
            setBackgroundColor(backgroundColor)
            setStatusBarTheme(backgroundColor)
            setToolbarColor(foregroundColor)
            if (showToolbar) {
                setStatusBarColor(backgroundColor)
                anchorView?.also {
                    val parentLayout = parent as? ConstraintLayout ?: return
                    val constraintSet = ConstraintSet()
                    constraintSet.clone(parentLayout)
                    constraintSet.connect(
                            it.id,
                            ConstraintSet.TOP,
                            R.id.app_bar,
                            ConstraintSet.BOTTOM
                    )
                    constraintSet.applyTo(parentLayout)
                }
            } else {
                resetStatusBar()
            }
        }
    }

    /**
     * Pins the anchor's top to the parent's top, undoing the below-the-bar constraint from
     * applyState; the return inside the also lambda leaves this method when the parent is not a
     * ConstraintLayout.
     */
    fun resetStatusBar() {
        if (statusTransparent) {
            setStatusBarColor(Color.TRANSPARENT)
        } else {
            setStatusBarColor(backgroundColor)
        }
        anchorView?.also {
            val parentLayout = parent as? ConstraintLayout ?: return
            val constraintSet = ConstraintSet()
            constraintSet.clone(parentLayout)
            constraintSet.connect(
                    it.id, ConstraintSet.TOP, parentLayout.id, ConstraintSet.TOP
            )
            constraintSet.applyTo(parentLayout)
        }
    }

    /**
     * Does nothing when the context is not itself an Activity, e.g. a wrapper around one;
     * setStatusBarTheme behaves the same way.
     */
    fun setStatusBarColor(color: Int) {
        val window = (context as? Activity)?.window ?: return
        window.statusBarColor = color
    }

    fun setStatusBarTheme(color: Int) {
        val activity = (context as? Activity) ?: return
        // perceived brightness of the color, 0..1
        val brightness = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(
                color)) / 255
        // Blue 0x0000FF gives 0.114, so the icons go light, while white gives 1.0 and the icons
        // go dark.
        if (brightness < 0.5) {
            // On API 23 and up, layout fullscreen is added and only the light status bar flag is
            // cleared, keeping the other flags; below that, the flags are replaced by layout
            // fullscreen alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity.window.decorView.systemUiVisibility = (activity.window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            } else {
                activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
        } else {
            activity.clearDarkStatusBar()
        }
    }

    fun applyScrollAlpha() {
        // The color is first made opaque, then the mask replaces its alpha byte with scrollAlpha,
        // e.g. 0xFF2196F3 with scrollAlpha 0x80 gives 0x802196F3; a scrollAlpha of 0x100 or more
        // keeps it opaque.
        var color = ColorUtils.setAlphaComponent(backgroundColor, 0xFF)
        if (scrollAlpha < 0x100) {
            // use scrollAlpha as the alpha channel
            color = color and ((scrollAlpha shl 24) or 0xFFFFFF)
        }
        // Above 128 the bar is more than half opaque, so the title and back button switch to
        // foregroundColor and the status bar icons follow toolbarColor; at 128 or below, the two
        // colors swap roles.
        if (scrollAlpha > 128) {
            setToolbarColor(foregroundColor)
            setStatusBarTheme(toolbarColor)
        } else {
            setToolbarColor(toolbarColor)
            setStatusBarTheme(foregroundColor)
        }
        setBackgroundColor(color)
        setStatusBarColor(color)
    }


}
