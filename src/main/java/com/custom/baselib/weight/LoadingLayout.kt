/*
 * A FrameLayout that switches a page between error, loading and empty states. The constructor
 * reads three layout ids from the LoadingLayout styleable, falling back to default layouts. It
 * inflates them in the order error, loading, empty, so they become children 0, 1 and 2. Each show
 * method makes its child visible and hides all the others, and onFinishInflate hides every child
 * once XML inflation ends. The two click setters look up ids inside the empty and error layouts.
 */
package com.custom.baselib.weight

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.custom.baselib.R

/**
 *   @describe  页面状态管理
 */
class LoadingLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) :
    FrameLayout(context, attrs, defStyleAttr) {

    private var errorLayoutId = 0
    private var loadingLayoutId = 0
    private var emptyLayoutId = 0

    init {
        val typedArray =
            context.theme.obtainStyledAttributes(attrs, R.styleable.LoadingLayout, 0, 0)

        try {
            //获取子布局Id，未设置时使用默认布局
            errorLayoutId =
                typedArray.getResourceId(R.styleable.LoadingLayout_errorView, R.layout.layout_custom_error)
            loadingLayoutId =
                typedArray.getResourceId(R.styleable.LoadingLayout_loadingView, R.layout.layout_custom_loading)
            emptyLayoutId =
                typedArray.getResourceId(R.styleable.LoadingLayout_emptyView, R.layout.layout_custom_empty)
        } finally {
            // Recycled in finally, so the TypedArray is released even if reading an id throws.
            typedArray.recycle()
        }
        // The inflation order matters: the show methods assume error is child 0, loading is child
        // 1 and empty is child 2.
        val inflate = LayoutInflater.from(context)
        //加载子布局
        inflate.inflate(errorLayoutId, this, true)
        inflate.inflate(loadingLayoutId, this, true)
        inflate.inflate(emptyLayoutId, this, true)
    }

    /**隐藏所有子布局*/
    fun hideAll() {
        for (i in 0 until this.childCount) {
            this.getChildAt(i).visibility = View.GONE
        }
    }

    /**显示空数据页*/
    fun showEmpty() {
        for (i in 0 until this.childCount) {
            // Children declared in XML come after the three state views, so each show method hides
            // them as well.
            if (i == 2) {
                this.getChildAt(i).visibility = View.VISIBLE
            } else {
                this.getChildAt(i).visibility = View.GONE
            }
        }
    }

    /**显示网络出错页*/
    fun showError() {
        for (i in 0 until this.childCount) {
            if (i == 0) {
                this.getChildAt(i).visibility = View.VISIBLE
            } else {
                this.getChildAt(i).visibility = View.GONE
            }
        }
    }

    /**显示加载页*/
    fun showLoading() {
        for (i in 0 until this.childCount) {
            if (i == 1) {
                this.getChildAt(i).visibility = View.VISIBLE
            } else {
                this.getChildAt(i).visibility = View.GONE
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Runs after the XML children are added, so every child, state views and content alike,
        // starts hidden.
        for (i in 0 until this.childCount) {
            this.getChildAt(i).visibility = View.GONE
        }
    }

    fun setEmptyClickListener(onClickListener: OnClickListener) {
        // Throws if the empty layout has no LinearLayout with id empty_ll, which a custom
        // emptyView layout may lack.
        findViewById<LinearLayout>(R.id.empty_ll).setOnClickListener(onClickListener)
    }

    fun setErrorClickListener(onClickListener: OnClickListener) {
        findViewById<TextView>(R.id.error_tv).setOnClickListener(onClickListener)
    }
}
