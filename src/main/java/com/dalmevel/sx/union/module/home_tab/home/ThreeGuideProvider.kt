package com.dalmevel.sx.union.module.home_tab.home

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.binioter.guideview.b_2
import com.dalmevel.sx.union.R

class ThreeGuideProvider(private val context: Context) : b_2 {

    override fun a(inflater: LayoutInflater?): View {
        // The passed inflater is ignored; the view is inflated from this provider's context with
        // no parent.
        return LayoutInflater.from(context).inflate(R.layout.layout_three_guide, null)
    }

    override fun getAnchor(): Int {
        return 2
    }

    override fun a(): Int {
        return 32
    }

    override fun getXOffset(): Int {
        return 0
    }

    override fun getYOffset(): Int {
        return 0
    }

}
