/*
 * Shows a more button and a close button in a container and, once applyState is called, turns into
 * a compact, draggable vertical strip. In the normal state the buttons handle clicks themselves,
 * and set gives the container a default light or dark background. applyState resizes and reorders
 * the container, pins the view to the end of its ConstraintLayout parent, strips the buttons'
 * click handling and sets compact. After that, onTouchEvent drags the view within the parent,
 * snaps it to the nearer side on release and turns short touches into calls to the stored
 * listeners. The background drawable follows the theme and the side: left, right, or center while
 * away from the edges.
 */
package com.garmevia.ui.view

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import garmevia.internal.common.extensions.bindView
import com.garmevia.garmevia.R
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class ActionButtonsView @JvmOverloads constructor(context: Context,
                                                  attrs: AttributeSet? = null,
                                                  defStyleAttr: Int = 0) : FrameLayout(
    context, attrs, defStyleAttr) {
    private var startX = 0f
    private var dragOffsetX = 0f
    private var startY = 0f
    private var dragOffsetY = 0f
    /**
     * The parent and the bounds below are lazy, so each is read once, on first use, and then kept.
     * First use is in onTouchEvent, after layout, when the sizes are non-zero. xMax and yMax are
     * the largest x and y that keep this view inside the parent, e.g. a parent 1080 wide and a
     * view 80 wide give xMax 1000.
     */
    private val parentView by lazy { parent as View }
    private val parentHeight by lazy { parentView.height }
    private val parentWidth by lazy { parentView.width }
    private val xMax by lazy { parentWidth - this.width }
    private val xMiddle by lazy { parentWidth / 2 }
    private val yMax by lazy { parentHeight - this.height }
    private val moreBtn by bindView<ImageView>(R.id.more_button)
    private val closeBtn by bindView<ImageView>(R.id.close_button)
    private val divider by bindView<View>(R.id.divider)
    private val container by bindView<LinearLayout>(R.id.container)
    /**
     * The listeners are kept here as well as on the buttons because compact mode removes the
     * buttons' own listeners, and onTouchEvent then calls these directly after a tap.
     */
    private var closeListener: ((View) -> Unit)? = null
    private var moreListener: ((View) -> Unit)? = null
    private var lightTheme: Boolean = false
    /**
     * compact turns true only in applyState and is never reset; it switches touch handling to
     * dragging and the background to side-dependent drawables.
     */
    private var compact: Boolean = false

    init {
        inflateLayout()
    }

    fun setOnMoreClickListener(listener: ((View) -> Unit)) {
        moreListener = listener
        moreBtn.setOnClickListener(listener)
    }

    fun setOnCloseClickListener(listener: ((View) -> Unit)) {
        closeListener = listener
        closeBtn.setOnClickListener(listener)
    }

    /**
     * Picks the left or right background for the half of the parent the position lies in, e.g.
     * with a parent 1080 wide xMiddle is 540, and a position of 600 gives the right drawable. A
     * value of 0 or less falls back to the view's current x, so a release at raw x 0 uses x.
     */
    private fun setFloatingActionButtonsBg(value: Float = 0f) {
        val currentValue = if (value > 0) {
            value
        } else {
            this.x
        }

        val drawableId = when {
            currentValue >= xMiddle -> {
                if (lightTheme) {
                    R.drawable.garmevia_ab_light_right
                } else {
                    R.drawable.garmevia_ab_dark_right
                }
            }

            else -> {
                if (lightTheme) {
                    R.drawable.garmevia_ab_light_left
                } else {
                    R.drawable.garmevia_ab_dark_left
                }
            }
        }

        container.setBackgroundResource(drawableId)
    }

    fun applyState() {
        compact = true
        this.layoutParams = ConstraintLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        container.apply {
            // The container gets a fixed size of 40 by 100 dp converted to pixels, e.g. at density
            // 2.0 it becomes 80 wide and 200 tall.
            layoutParams.height =
                (100 * Resources.getSystem().displayMetrics.density).toInt()
            layoutParams.width =
                (40 * Resources.getSystem().displayMetrics.density).toInt()
            // The children are removed and re-added in the order close, then more, so close sits
            // on top once the orientation turns vertical; the divider is not added back.
            removeView(moreBtn)
            removeView(closeBtn)
            removeView(divider)
            addView(closeBtn, 0)
            addView(moreBtn, 1)

            this@ActionButtonsView.requestLayout()
        }

        // A parent that is not a ConstraintLayout throws ClassCastException.
        val parentLayout = this.parent as ConstraintLayout
        // Constraining top and bottom to the parent centers the view vertically, and the end
        // constraint puts it against the parent's end edge; all three connections are keyed by
        // this view's id.
        val set = ConstraintSet()
        set.clone(parentLayout)
        container.orientation = LinearLayout.VERTICAL
        set.connect(
            id,
            ConstraintSet.TOP,
            parentLayout.id,
            ConstraintSet.TOP,
            0
        )
        set.connect(
            id,
            ConstraintSet.BOTTOM,
            parentLayout.id,
            ConstraintSet.BOTTOM,
            0
        )
        set.connect(
            id,
            ConstraintSet.END,
            parentLayout.id,
            ConstraintSet.END,
            0
        )
        set.applyTo(parentLayout)

        // With their listeners removed and clickable off, the buttons no longer consume touches,
        // so the events reach this view's onTouchEvent, which drags the view and dispatches taps
        // itself.
        moreBtn.setOnClickListener(null)
        closeBtn.setOnClickListener(null)
        moreBtn.isClickable = false
        closeBtn.isClickable = false
        set(lightTheme)
    }

    /**
     * Tint and background are applied in a posted runnable, so they run after pending layout; in
     * compact mode the side drawable then follows the view's current x.
     */
    fun set(lightTheme: Boolean) {
        this.lightTheme = lightTheme
        post {
            if (lightTheme) {
                moreBtn.imageTintList = ColorStateList.valueOf(Color.BLACK)
                closeBtn.imageTintList = ColorStateList.valueOf(Color.BLACK)
            } else {
                moreBtn.imageTintList = ColorStateList.valueOf(Color.WHITE)
                closeBtn.imageTintList = ColorStateList.valueOf(Color.WHITE)
            }

            if (compact) {
                setFloatingActionButtonsBg()
            } else {
                container.setBackgroundResource(
                    if (this.lightTheme) {
                        R.drawable.garmevia_ab_default_light
                    } else {
                        R.drawable.garmevia_ab_default_dark
                    }
                )
            }
        }
    }

    /**
     * Outside compact mode it returns false, leaving touches to the buttons. Returning true for
     * DOWN is what makes MOVE and UP arrive here; any other action, such as cancel, returns false.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!compact) {
            return false
        }

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Each offset is the view position minus the finger's screen position, so the view
                // keeps its distance to the finger while moving, e.g. x 100 and rawX 150 give -50,
                // and a finger at 400 moves x to 350.
                dragOffsetX = x - event.rawX
                dragOffsetY = y - event.rawY
                startX = x
                startY = y
            }

            MotionEvent.ACTION_MOVE -> {
                // Each new position is clamped to 0..xMax and 0..yMax, so the view stays inside
                // the parent.
                x = min(xMax.toFloat(), max(0f, event.rawX + dragOffsetX))
                y = min(yMax.toFloat(), max(0f, event.rawY + dragOffsetY))
                // The center background is shown only more than 30 px from both sides, e.g. a
                // parent 1080 wide and a container 80 wide give x between 30 and 970; nearer the
                // edges the previous background stays.
                if (parentWidth - container.width - 30 > x && x > 30) {
                    container.setBackgroundResource(
                        if (lightTheme) {
                            R.drawable.garmevia_ab_light_center
                        } else {
                            R.drawable.garmevia_ab_dark_center
                        }
                    )
                }
            }

            MotionEvent.ACTION_UP -> {
                // On release the view snaps to the nearer side over 250 ms, and every animation
                // frame re-picks the side background from the release point, read now because the
                // event is recycled once this call returns.
                val releaseX = event.rawX
                if (releaseX >= xMiddle) {
                    this.animate().x(xMax.toFloat()).setDuration(250).setUpdateListener {
                        setFloatingActionButtonsBg(releaseX)
                    }.start()
                } else {
                    this.animate().x(0f).setDuration(250).setUpdateListener {
                        setFloatingActionButtonsBg(releaseX)
                    }.start()
                }

                // a release close to the start point counts as a tap
                if (abs(x - startX) <= 16f
                            && abs(y - startY) <= 16f) {
                    // The snap animation has only been started, so x still holds the position at
                    // release, and moves of up to 16 px on each axis count as a tap. event.x and
                    // event.y are relative to this view and are matched against the children's hit
                    // rects, which are relative to the container; a tap on neither button calls
                    // nothing.
                    when (findChildAt(container, event.x, event.y)) {
                        moreBtn -> moreListener?.invoke(moreBtn)
                        closeBtn -> closeListener?.invoke(closeBtn)
                    }
                }
            }

            else -> {
                return false
            }
        }
        return true
    }

    fun inflateLayout() {
        inflate(context, R.layout.garmevia_action_buttons, this)
    }


    /**
     * Walks the children from last to first, so where hit rects overlap, the child drawn on top
     * wins. The floats are truncated to whole pixels, and null comes back when no child's hit rect
     * contains the point.
     */
    fun findChildAt(viewGroup: ViewGroup, x: Float, y: Float): View? {
        (viewGroup.childCount - 1 downTo 0)
            .map(viewGroup::getChildAt)
            .forEach { child ->
                val rect = Rect()
                child.getHitRect(rect)
                if (rect.contains(x.toInt(), y.toInt())) {
                    return child
                }
            }

        return null
    }


}
