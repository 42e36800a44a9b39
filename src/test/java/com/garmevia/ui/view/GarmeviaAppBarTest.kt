/*
 * Robolectric tests for GarmeviaAppBar in the Host layout, with the content view set as its
 * anchor. Each test passes NavigationBarConfig values to set, then reads the bar's background
 * colour, the tint of the title and back button, the window's status bar colour and flags, and the
 * content view's constraints. Configs are partial: a null field keeps what an earlier set stored,
 * and several tests depend on that.
 */
package com.garmevia.ui.view

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.garmevia.garmevia.R
import garmevia.internal.data.models.NavigationBarConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GarmeviaAppBarTest {
    private val host = Host()
    private val bar = host.appBar
    private val window = host.activity.window
    private val toolbar = bar.findViewById<View>(R.id.toolbar)!!
    private val backBtn = bar.findViewById<ImageButton>(R.id.back_button)!!
    private val titleTV = bar.findViewById<TextView>(R.id.title)!!
    private val blue = Color.parseColor("#336699")
    /**
     * Re-read on each use, so assertions see the params as they stand after the latest set.
     */
    private val anchor get() = host.content.layoutParams as ConstraintLayout.LayoutParams

    init {
        // With an anchor, set moves the content's top constraint: below the bar when the bar is
        // opaque and shown, and to the root's top otherwise.
        bar.anchorView = host.content
    }

    /**
     * Assumes the bar's background is a ColorDrawable; the cast throws otherwise.
     */
    private fun background() = (bar.background as ColorDrawable).color

    /**
     * Kotlin's infix and binds tighter than !=, so the flag is masked before the comparison.
     */
    private fun lightStatusBar() = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0

    private fun assertTint(color: Int) {
        assertEquals(color, titleTV.currentTextColor)
        // The back button is tinted through an SRC_ATOP colour filter and the title through its
        // text colour.
        assertEquals(PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP), backBtn.colorFilter)
    }

    @Test
    fun backClickCallsListener() {
        var clicked: View? = null
        bar.setNavigationOnClickListener { clicked = it }
        backBtn.performClick()
        assertEquals(backBtn, clicked)
    }

    @Test
    fun opaqueBarAppliesConfigAndAnchorsContentBelow() {
        bar.set(NavigationBarConfig(backgroundColor = "#336699", foregroundColor = "#FFFFFF",
            showToolbar = true, showBackButton = true, title = "Inbox"))
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(toolbar.visibility, backBtn.visibility))
        assertEquals("Inbox", titleTV.text.toString())
        assertEquals(blue, background())
        assertTint(Color.WHITE)
        assertEquals(blue, window.statusBarColor)
        // Blue is dark, so the light-status-bar flag stays clear.
        assertEquals(false, lightStatusBar())
        assertEquals(R.id.app_bar, anchor.topToBottom)

        // Only showToolbar is given, so the title, background and back button keep their stored
        // values while the content moves up to the root's top.
        bar.set(NavigationBarConfig(showToolbar = false))
        assertEquals(View.GONE, toolbar.visibility)
        assertEquals(host.root.id, anchor.topToTop)
        assertEquals("Inbox", titleTV.text.toString())
        assertEquals(blue, background())
        assertEquals(View.VISIBLE, backBtn.visibility)
    }

    @Test
    fun configSetBeforeAttachIsAppliedOnAttach() {
        val late = GarmeviaAppBar(host.activity)
        val lateBack = late.findViewById<View>(R.id.back_button)!!
        // Before the bar is attached, set stores the config without touching the back button;
        // adding the bar to the root then applies the config.
        late.set(NavigationBarConfig(backgroundColor = "#336699", showToolbar = true, showBackButton = false))
        assertEquals(View.VISIBLE, lateBack.visibility)
        host.root.addView(late)
        assertEquals(View.GONE, lateBack.visibility)
        assertEquals(blue, (late.background as ColorDrawable).color)
    }

    @Test
    fun unreadableColourThrows() {
        assertThrows(IllegalArgumentException::class.java) {
            // Color.parseColor rejects this string with IllegalArgumentException, and set lets the
            // exception through.
            bar.set(NavigationBarConfig(backgroundColor = "blue-ish"))
        }
    }

    @Test
    fun transparentBarResetsStatusBar() {
        val config = NavigationBarConfig(transparentBar = true, showToolbar = true,
            backgroundColor = "#336699", toolbarColor = "#FF0000")
        bar.set(config)
        // A transparent bar tints with toolbarColor, leaves the status bar on the background
        // colour and lets the content start at the root's top, under the bar.
        assertEquals(Color.TRANSPARENT, background())
        assertTint(Color.RED)
        assertEquals(blue, window.statusBarColor)
        assertEquals(host.root.id, anchor.topToTop)

        // Only with statusTransparent does the status bar turn transparent as well.
        bar.statusTransparent = true
        bar.set(config)
        assertEquals(Color.TRANSPARENT, window.statusBarColor)

        // transparentBar is still stored, yet with scrollAlpha 0x80 the next set paints the stored
        // blue at that alpha: 0x80 as the top byte over 0x336699.
        bar.scrollAlpha = 0x80
        bar.set(NavigationBarConfig(darkStatus = true))
        assertEquals(0x80336699.toInt(), background())
    }

    @Test
    fun scrollAlphaFadesBackgroundAndSwitchesTint() {
        bar.set(NavigationBarConfig(backgroundColor = "#336699", foregroundColor = "#FFFFFF",
            toolbarColor = "#FF0000"))
        bar.scrollAlpha = 0x80
        bar.applyScrollAlpha()
        // Alpha 0x80 replaces the top byte of the stored blue in both the background and the
        // status bar, and the tint switches to toolbarColor.
        assertEquals(0x80336699.toInt(), background())
        assertEquals(0x80336699.toInt(), window.statusBarColor)
        assertTint(Color.RED)
        bar.scrollAlpha = 0xC8
        bar.applyScrollAlpha()
        assertEquals(0xC8336699.toInt(), background())
        // At 0xC8 the tint goes back to foregroundColor, so the switch lies between 0x80 and 0xC8.
        assertTint(Color.WHITE)
        // 0x100 is past the byte range, yet the result is the opaque blue that parseColor gave.
        bar.scrollAlpha = 0x100
        bar.applyScrollAlpha()
        assertEquals(blue, background())
    }

    @Test
    fun statusBarThemeFollowsBrightness() {
        bar.setStatusBarTheme(Color.WHITE)
        assertEquals(true, lightStatusBar())
        bar.setStatusBarTheme(Color.BLUE)
        assertEquals(false, lightStatusBar())
        // Clearing the light flag leaves LAYOUT_FULLSCREEN set.
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN,
            window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        bar.resetStatusBar()
        assertEquals(Color.WHITE, window.statusBarColor)

        // This bar is built on the application context, not an Activity, and its status bar calls
        // leave the Activity's window white.
        val outside = GarmeviaAppBar(RuntimeEnvironment.getApplication())
        outside.setStatusBarTheme(Color.WHITE)
        outside.setStatusBarColor(Color.RED)
        assertEquals(Color.WHITE, window.statusBarColor)
    }
}
