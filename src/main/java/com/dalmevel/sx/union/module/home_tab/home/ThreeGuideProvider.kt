/*
 * Supplies a guide overlay component whose view is inflated from layout_three_guide, placed by
 * fixed anchor and fit-position constants with zero x and y offsets.
 */
package com.dalmevel.sx.union.module.home_tab.home

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.binioter.guideview.Component
import com.dalmevel.sx.union.R

class ThreeGuideProvider(private val context: Context) : Component {

    override fun getView(inflater: LayoutInflater?): View {
        // The inflater argument is ignored and a new one is taken from the constructor context,
        // and inflating with a null parent leaves the root's layout params unapplied.
        return LayoutInflater.from(context).inflate(R.layout.layout_three_guide, null)
    }

    override fun getAnchor(): Int {
        return 2
    }

    override fun getFitPosition(): Int {
        return 32
    }

    override fun getXOffset(): Int {
        return 0
    }

    override fun getYOffset(): Int {
        return 0
    }

}
