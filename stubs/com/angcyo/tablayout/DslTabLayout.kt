// Stand-in for DslTabLayout (com.angcyo.tablayout): a row of tab views, one selected on click, with its config and indicator.
package com.angcyo.tablayout

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.angcyo.tablayout.delegate2.ViewPager2Delegate

open class DslTabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {
    var itemIsEquWidth = false
    var itemWidth = 0
    var drawIndicator = true
    val tabIndicator = DslTabIndicator()
    val tabLayoutConfig = DslTabLayoutConfig()
    var currentItemIndex = -1
        private set
    private var viewPagerDelegate: ViewPager2Delegate? = null
    private var contentWidth = 0

    init { setWillNotDraw(false) }

    fun configTabLayoutConfig(config: DslTabLayoutConfig.() -> Unit) {
        tabLayoutConfig.config()
        for (i in 0 until childCount) tabLayoutConfig.style(getChildAt(i), i == currentItemIndex)
    }

    fun setupViewPager(delegate: ViewPager2Delegate) { viewPagerDelegate = delegate }

    fun setCurrentItem(index: Int, notify: Boolean = true, fromUser: Boolean = false) {
        val view = getChildAt(index) ?: return
        val from = currentItemIndex
        val reselect = index == from
        if (reselect && !fromUser) return
        if (tabLayoutConfig.onSelectItemView(view, index, true, fromUser)) return
        currentItemIndex = index
        for (i in 0 until childCount) tabLayoutConfig.style(getChildAt(i), i == index)
        // The indicator jumps straight to the new tab here, while DslTabLayout itself animates it
        // across.
        scrollToCurrent()
        invalidate()
        if (notify) tabLayoutConfig.onSelectIndexChange(from, listOf(index), reselect, fromUser)
        viewPagerDelegate?.onSetCurrentItem(from, index, reselect, fromUser)
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        child.setOnClickListener { setCurrentItem(indexOfChild(it), true, true) }
        if (currentItemIndex !in 0 until childCount - 1) currentItemIndex = 0
        tabLayoutConfig.style(child, indexOfChild(child) == currentItemIndex)
    }

    override fun generateDefaultLayoutParams() = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val free = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        var total = 0
        var maxHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val w = if (itemIsEquWidth) free / childCount else itemWidth
            val ws = if (w > 0) MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY)
            else getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, child.layoutParams.width)
            child.measure(ws, getChildMeasureSpec(heightMeasureSpec, paddingTop + paddingBottom, child.layoutParams.height))
            total += child.measuredWidth
            maxHeight = maxOf(maxHeight, child.measuredHeight)
        }
        contentWidth = total + paddingLeft + paddingRight
        setMeasuredDimension(resolveSize(contentWidth, widthMeasureSpec), resolveSize(maxHeight + paddingTop + paddingBottom, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var x = paddingLeft
        val free = height - paddingTop - paddingBottom
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val top = paddingTop + (free - child.measuredHeight) / 2
            child.layout(x, top, x + child.measuredWidth, top + child.measuredHeight)
            x += child.measuredWidth
        }
        scrollToCurrent()
    }

    /**
     * This is the only scrolling in the stub, centring the selected tab; DslTabLayout also lets
     * the user drag and fling the tab row.
     */
    private fun scrollToCurrent() {
        val child = getChildAt(currentItemIndex) ?: return
        scrollTo(((child.left + child.right - width) / 2).coerceIn(0, maxOf(0, contentWidth - width)), 0)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val child = getChildAt(currentItemIndex) ?: return
        val drawable = tabIndicator.indicatorDrawable ?: return
        if (!drawIndicator) return
        val w = when (tabIndicator.indicatorWidth) {
            LayoutParams.MATCH_PARENT -> child.width
            LayoutParams.WRAP_CONTENT -> child.width - child.paddingLeft - child.paddingRight
            else -> tabIndicator.indicatorWidth
        }
        val h = tabIndicator.indicatorHeight
        val left = (child.left + child.right - w) / 2
        val top = if (tabIndicator.indicatorStyle and DslTabIndicator.INDICATOR_STYLE_TOP != 0) paddingTop else height - paddingBottom - h
        drawable.setBounds(left, top, left + w, top + h)
        drawable.draw(canvas)
    }
}

open class DslTabLayoutConfig {
    var onSelectIndexChange: (fromIndex: Int, selectIndexList: List<Int>, reselect: Boolean, fromUser: Boolean) -> Unit = { _, _, _, _ -> }
    var onSelectItemView: (itemView: View, index: Int, select: Boolean, fromUser: Boolean) -> Boolean = { _, _, _, _ -> false }
    var tabEnableTextColor = true
    var tabSelectColor = Color.BLACK
    var tabDeselectColor = Color.GRAY
    var tabEnableTextBold = false
    var tabUseTypefaceBold = false
    var tabEnableGradientScale = false
    var tabMinScale = 0.8f
    var tabMaxScale = 1.2f

    internal fun style(view: View, select: Boolean) {
        if (view is TextView) {
            if (tabEnableTextColor) view.setTextColor(if (select) tabSelectColor else tabDeselectColor)
            if (tabEnableTextBold && tabUseTypefaceBold) view.typeface = if (select) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            else if (tabEnableTextBold) view.paint.isFakeBoldText = select
            view.invalidate()
        }
        if (tabEnableGradientScale) {
            view.scaleX = if (select) tabMaxScale else tabMinScale
            view.scaleY = view.scaleX
        }
    }
}

class DslTabIndicator {
    companion object { const val INDICATOR_STYLE_TOP = 0x1 }
    var indicatorWidth = ViewGroup.LayoutParams.MATCH_PARENT
    var indicatorHeight = 6
    var indicatorDrawable: Drawable? = null
    var indicatorStyle = 0x2
}
