/*
 * Checks that an EasyPermissions request goes out through the activity and that its answer comes
 * back split into granted and denied permissions. AskingActivity hands the system's answer to
 * EasyPermissions, which reports to the activity's two callbacks, and the activity records each
 * report in calls. The test requests two permissions, grants only the camera, builds the answer
 * from what is now held, and feeds that answer back.
 */
package com.torbedor.app.permission

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_PHONE_STATE
import android.app.Activity
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EasyPermissionsTest {

    /** Hands the result on as MainActivity does. */
    class AskingActivity : Activity(), EasyPermissions.PermissionCallbacks {
        /**
         * Each callback adds a label with its request code and the permissions it got, so the test
         * can check both their order and their content.
         */
        val calls = mutableListOf<Pair<String, List<String>>>()

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this, "not a receiver")
        }

        override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
            calls += "granted $requestCode" to perms
        }

        override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
            calls += "denied $requestCode" to perms
        }
    }

    @Test
    fun requestGoesThroughTheActivityAndTheResultComesBackSplit() {
        val activity = Robolectric.buildActivity(AskingActivity::class.java).setup().get()
        assertFalse(EasyPermissions.hasPermissions(activity, CAMERA))

        EasyPermissions.requestPermissions(activity, "why", 7, CAMERA, READ_PHONE_STATE)
        // The shadow records the request's code and permissions; nothing answers the request until
        // the test calls back itself.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(7, request.requestCode)
        assertArrayEquals(arrayOf(CAMERA, READ_PHONE_STATE), request.requestedPermissions)

        // The user allows the camera only; the system answers with what is now held.
        shadowOf(activity.application).grantPermissions(CAMERA)
        // Example: CAMERA is now held and maps to PERMISSION_GRANTED; READ_PHONE_STATE is not and
        // maps to PERMISSION_DENIED.
        val answer = request.requestedPermissions.map {
            if (EasyPermissions.hasPermissions(activity, it)) PERMISSION_GRANTED else PERMISSION_DENIED
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answer.toIntArray())

        // Granted comes first, then denied, each with only its own permission and both under code
        // 7.
        assertEquals(listOf("granted 7" to listOf(CAMERA), "denied 7" to listOf(READ_PHONE_STATE)), activity.calls)
    }
}
