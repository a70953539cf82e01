/*
 * Throttled click handler that reads the current user's secondary org department and asks the
 * fragment to look up the H5 url for that station.
 */
package com.dalmevel.sx.union.module.home_tab.home

import android.view.View
import android.widget.Checkable
import com.dalmevel.sx.union.App
import com.dalmevel.sx.union.common.getLongTag
import com.dalmevel.sx.union.common.setLongTag

class OrgClickListener(
    private val target: View,
    private val interval: Long,
    private val fragment: HomeFragment,
) : View.OnClickListener {
    override fun onClick(v: View) {
        val now = System.currentTimeMillis()
        if (now - target.getLongTag() > interval || target is Checkable) {
            target.setLongTag(now)
            val info = App.getInstance().getCurrentUser()?.memberInfo
            val id: String? = info?.secondaryOrgDeptId
            val name: String? = info?.secondaryOrgDeptName
            // With no current user, no member info, or an empty id or name, the click only stores
            // its timestamp.
            if (!id.isNullOrEmpty() && !name.isNullOrEmpty()) {
                fragment.queryStationH5Url(id, name);
            }
        }
    }
}
