package com.torbedor.app.permission

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/** Runtime permissions: the part of pub.devrel:easypermissions 3.x that the app calls. */
object EasyPermissions {

    /** Told the result of a request through [onRequestPermissionsResult]. */
    interface PermissionCallbacks {
        fun onPermissionsGranted(requestCode: Int, perms: List<String>)

        fun onPermissionsDenied(requestCode: Int, perms: List<String>)
    }

    fun hasPermissions(context: Context, vararg perms: String): Boolean = perms.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Asks the system for perms through the activity; the answer comes to the activity's
     * onRequestPermissionsResult, which hands it to [onRequestPermissionsResult]. The rationale
     * is not shown: the callers explain the request in their own dialog before asking.
     */
    @Suppress("UNUSED_PARAMETER")
    fun requestPermissions(activity: Activity, rationale: String, requestCode: Int, vararg perms: String) {
        ActivityCompat.requestPermissions(activity, perms, requestCode)
    }

    /**
     * Splits the result into granted and denied permissions and tells every receiver that is a
     * [PermissionCallbacks]; a callback is skipped when its list would be empty.
     */
    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
        vararg receivers: Any
    ) {
        val granted = permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED }
        val denied = permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED }
        for (receiver in receivers) {
            if (receiver !is PermissionCallbacks) continue
            if (granted.isNotEmpty()) receiver.onPermissionsGranted(requestCode, granted)
            if (denied.isNotEmpty()) receiver.onPermissionsDenied(requestCode, denied)
        }
    }
}
