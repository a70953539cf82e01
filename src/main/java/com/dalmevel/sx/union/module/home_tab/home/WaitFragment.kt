/*
 * Fragment that shows only the fragment_wait layout and keeps the default BaseFragmentImpl
 * behavior.
 */
package com.dalmevel.sx.union.module.home_tab.home

import com.dalmevel.sx.union.R
import com.dalmevel.sx.union.base.BaseFragmentImpl

class WaitFragment : BaseFragmentImpl() {
    override fun getLayoutId(): Int = R.layout.fragment_wait
}
