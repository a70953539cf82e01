// Stand-in for permissions.dispatcher.ktx (withPermissionsCheck): runs the action when every given permission is granted.
package permissions.dispatcher.ktx

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import permissions.dispatcher.PermissionRequest

fun FragmentActivity.withPermissionsCheck(
    vararg permissions: String,
    onShowRationale: ((PermissionRequest) -> Unit)? = null,
    onPermissionDenied: (() -> Unit)? = null,
    onNeverAskAgain: (() -> Unit)? = null,
    requiresPermission: () -> Unit
) {
    // Never asks the user, whereas PermissionsDispatcher would request any missing permission and
    // could call onShowRationale or onNeverAskAgain.
    if (permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) requiresPermission()
    else onPermissionDenied?.invoke()
}
