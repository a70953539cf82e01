/*
 * Throttled click handler for the scan button. After a login check it opens the scanner, first
 * showing an explanation of the camera permission when permissions are missing.
 */
package com.dalmevel.sx.union.module.home_tab.home

import android.view.View
import android.widget.Checkable
import com.dalmevel.sx.union.common.getLongTag
import com.dalmevel.sx.union.common.setLongTag
import com.dalmevel.sx.union.utils.PermissionUtils

class ScanClickListener(
    private val target: View,
    private val interval: Long,
    private val fragment: HomeFragment,
) : View.OnClickListener {
    override fun onClick(v: View) {
        val now = System.currentTimeMillis()
        // With interval 500 and a stored time of 1000, a click at 1400 is dropped (400 is not over
        // 500) and a click at 1600 runs and stores 1600; Checkable targets always run.
        if (now - target.getLongTag() > interval || target is Checkable) {
            target.setLongTag(now)
            // The permission check and scanning happen only inside checkLogin's block.
            fragment.checkLogin {
                if (PermissionUtils.hasMissingPermissions(
                        fragment.activity,
                        PermissionUtils.CAMERA_PERMISSIONS
                    )
                ) {
                    // 打开权限说明dialog
                    fragment.showPermissionRationale(
                        "当您使用APP扫一扫时，需要访问相机权限和存贮权限，不授权上述权限，不影响APP其他功能使用。"
                    ) {
                        // 打开扫码页面
                        fragment.openScan()
                    }
                } else {
                    // 打开扫码页面
                    fragment.openScan()
                }
            }
        }
    }
}
