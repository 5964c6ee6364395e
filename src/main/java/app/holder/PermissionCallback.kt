/*
 * Sorts a permission request into one of the callback's outcomes without asking Android for
 * anything itself. Both request methods first call hasMissingPermission. When every permission is
 * granted, the callback gets onPermissionAlreadyGranted. Otherwise it gets
 * onPermissionPreviouslyDenied if any permission needs a rationale, and onNeedPermission if none
 * does. CHECKER is the same PermissionChecker object.
 */
package app.holder

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

interface PermissionCallback {
  fun onPermissionAlreadyGranted(requestCode: Int)
  fun onNeedPermission(permissions: Array<String>, requestCode: Int)
  fun onPermissionPreviouslyDenied(permissions: Array<String>, requestCode: Int)
  fun onPermissionsDenied(requestCode: Int, deniedPermissions: List<String>)

  object PermissionChecker {

    fun requestPermissionsFromActivity(
      activity: AppCompatActivity,
      permissions: Array<String>,
      permissionCallback: PermissionCallback,
      requestCode: Int
    ) {
      when (hasMissingPermission(activity, permissions)) {
        true -> {
          // One permission needing a rationale is enough. For example, with [CAMERA, CONTACTS],
          // where only CONTACTS needs one, the previously denied path is taken.
          val previouslyDenied: Boolean = permissions.any {
            ActivityCompat.shouldShowRequestPermissionRationale(
              activity, it
            )
          }
          if (previouslyDenied) {
            permissionCallback.onPermissionPreviouslyDenied(permissions, requestCode)
          } else {
            permissionCallback.onNeedPermission(permissions, requestCode)
          }
        }

        false -> permissionCallback.onPermissionAlreadyGranted(requestCode)
      }
    }

    fun requestPermissionsFromFragment(
      fragment: Fragment,
      permissions: Array<String>,
      permissionCallback: PermissionCallback,
      requestCode: Int
    ) {
      // A fragment with no context returns without calling the callback at all.
      val context = fragment.context ?: return
      when (hasMissingPermission(context, permissions)) {
        true -> {
          val previouslyDenied: Boolean = permissions
            .any { fragment.shouldShowRequestPermissionRationale(it) }
          if (previouslyDenied) permissionCallback.onPermissionPreviouslyDenied(
            permissions, requestCode
          )
          else permissionCallback.onNeedPermission(permissions, requestCode)
        }

        false -> permissionCallback.onPermissionAlreadyGranted(requestCode)
      }
    }

    fun hasMissingPermission(context: Context, permissions: Array<String>): Boolean {
      // Below API 23 (M), permissions are granted at install, so this reports none missing.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        permissions.forEach {
          if (ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED) {
            // Stops at the first permission not granted. An empty array reports none missing,
            // which leads to onPermissionAlreadyGranted.
            return true
          }
        }
      }
      return false
    }
  }

  companion object {
    val CHECKER: PermissionChecker = PermissionChecker
  }
}
