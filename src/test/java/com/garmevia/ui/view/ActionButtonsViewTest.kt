/*
 * Robolectric tests for ActionButtonsView, run inside the shared Host layout. JUnit builds a new
 * instance for each test, so every test gets a fresh Host, fresh views and an empty click list.
 * Each test either checks the wide, horizontal form as it is inflated, or calls compact() to
 * switch to the vertical form pinned to a side. It then sends raw MotionEvents and checks the
 * position, the background drawable and which listener fired.
 */
package com.garmevia.ui.view

import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.garmevia.garmevia.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActionButtonsViewTest {
    private val host = Host()
    private val view = host.buttons
    private val container = view.findViewById<LinearLayout>(R.id.container)!!
    private val moreBtn = view.findViewById<ImageView>(R.id.more_button)!!
    private val closeBtn = view.findViewById<ImageView>(R.id.close_button)!!
    private val divider = view.findViewById<View>(R.id.divider)!!
    /**
     * Both listeners append here, so one list records which buttons fired and in what order.
     */
    private val clicked = mutableListOf<View>()

    init {
        view.setOnMoreClickListener { clicked += it }
        view.setOnCloseClickListener { clicked += it }
    }

    /**
     * Reads the resource id Robolectric recorded when the container's background drawable was
     * loaded, so drawables can be compared by id.
     */
    private fun background() = shadowOf(container.background).createdFromResId

    /**
     * Events go straight to the view's own dispatchTouchEvent, so x and y are in its local pixels;
     * the result says whether the view handled the event.
     */
    private fun touch(action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    /**
     * Sizes and positions are only valid after a layout pass, hence the idle after applyState.
     */
    private fun compact() {
        view.applyState()
        host.idle()
    }

    @Test
    fun inflatesHorizontalButtons() {
        assertEquals(LinearLayout.HORIZONTAL, container.orientation)
        assertEquals(listOf(moreBtn, divider, closeBtn), (0..2).map(container::getChildAt))
    }

    @Test
    fun clickCallsListenerWithButton() {
        moreBtn.performClick()
        closeBtn.performClick()
        assertEquals(listOf<View>(moreBtn, closeBtn), clicked)
    }

    @Test
    fun themeTintsButtonsAndPaintsDefaultBackground() {
        view.set(true)
        host.idle()
        assertEquals(ColorStateList.valueOf(Color.BLACK), moreBtn.imageTintList)
        assertEquals(ColorStateList.valueOf(Color.BLACK), closeBtn.imageTintList)
        assertEquals(R.drawable.garmevia_ab_default_light, background())
        view.set(false)
        host.idle()
        assertEquals(ColorStateList.valueOf(Color.WHITE), moreBtn.imageTintList)
        assertEquals(R.drawable.garmevia_ab_default_dark, background())
    }

    @Test
    fun applyStatePinsVerticalFormToRightEdge() {
        compact()
        val density = Resources.getSystem().displayMetrics.density
        // The compact form is 40 by 100 dp, so the expected pixel sizes scale by the screen
        // density.
        assertEquals((40 * density).toInt(), container.width)
        assertEquals((100 * density).toInt(), container.height)
        assertEquals(LinearLayout.VERTICAL, container.orientation)
        // Close now comes above more, and the divider is detached from the container.
        assertEquals(listOf<View>(closeBtn, moreBtn), (0 until container.childCount).map(container::getChildAt))
        assertNull(divider.parent)
        val params = view.layoutParams as ConstraintLayout.LayoutParams
        assertEquals(listOf(host.root.id, host.root.id, host.root.id),
            listOf(params.topToTop, params.bottomToBottom, params.endToEnd))
        // x equal to root width minus view width puts the form flush against the right edge; y is
        // centred vertically.
        assertEquals((host.root.width - view.width).toFloat(), view.x)
        assertEquals((host.root.height - view.height) / 2f, view.y)
        assertEquals(R.drawable.garmevia_ab_dark_right, background())
        // The buttons lose clickability in this form; the tap test below shows that their
        // listeners still fire through the view's own touch handling.
        assertFalse(moreBtn.isClickable || closeBtn.isClickable)
    }

    @Test
    fun dragMovesWithinParentAndSnapsToNearerSide() {
        compact()
        val xMax = (host.root.width - view.width).toFloat()
        val yMax = (host.root.height - view.height).toFloat()
        val y = view.y
        touch(MotionEvent.ACTION_DOWN, 20f, 30f)
        // A move of -120 px from the down point at x 20 shifts the form from xMax to xMax - 120,
        // and y stays put because the finger stayed at 30.
        touch(MotionEvent.ACTION_MOVE, -100f, 30f)
        assertEquals(xMax - 120, view.x)
        assertEquals(y, view.y)
        // Away from both edges the centre background is used.
        assertEquals(R.drawable.garmevia_ab_dark_center, background())
        // Far outside the parent, both axes are clamped: x to 0 and y to yMax.
        touch(MotionEvent.ACTION_MOVE, -1000f, 1000f)
        assertEquals(0f, view.x)
        assertEquals(yMax, view.y)
        touch(MotionEvent.ACTION_MOVE, -200f, 30f)
        touch(MotionEvent.ACTION_UP, -200f, 30f)
        // The test allows 300 ms for the snap after release; at x 0 the left side is the nearer
        // one.
        host.idle(300)
        assertEquals(0f, view.x)
        assertEquals(R.drawable.garmevia_ab_dark_left, background())
        touch(MotionEvent.ACTION_DOWN, 20f, 30f)
        // An up 180 px right of the down point, with no move in between, still moves the form, and
        // it then snaps to the right edge.
        touch(MotionEvent.ACTION_UP, 200f, 30f)
        host.idle(300)
        assertEquals(xMax, view.x)
        assertEquals(R.drawable.garmevia_ab_dark_right, background())
        // Drags never count as clicks.
        assertEquals(emptyList<View>(), clicked)
    }

    @Test
    fun touchIsUnhandledInWideFormAndOnCancel() {
        // In the wide form the view does not consume touches, which leaves them to the buttons.
        assertFalse(view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20f, 20f, 0)))
        compact()
        assertFalse(touch(MotionEvent.ACTION_CANCEL, 20f, 30f))
    }

    @Test
    fun tapInCompactFormCallsListenerOfButtonUnderFinger() {
        compact()
        touch(MotionEvent.ACTION_DOWN, 20f, 30f)
        // Up lands 10 px from the down point on each axis and still counts as a tap on the close
        // button; the tap at y 80 hits more.
        touch(MotionEvent.ACTION_UP, 30f, 40f)
        touch(MotionEvent.ACTION_DOWN, 20f, 80f)
        touch(MotionEvent.ACTION_UP, 20f, 80f)
        assertEquals(listOf<View>(closeBtn, moreBtn), clicked)
    }
}
