/*
 * Static helpers that map an int type (0 to 2) to a manifest permission string, check that
 * permission's status, request it, and open system settings screens. Every result is a
 * PermissionStatus int, either returned or passed to a PermissionsCallbackInterface.
 * grantPermission answers at once when no dialog is needed. Otherwise it attaches a
 * FragmentExtended to the activity's fragment manager, and the fragment asks for the permission
 * and calls back later. permissionGranted reads the current state without prompting and uses an
 * app-ops based check on Xiaomi devices.
 */
package dorveZo.permissions;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.AppOpsManagerCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

/**
 * Helper function for:
 * <ul>
 * <li>checking for permission</li>
 * <li>requesting permission</li>
 * <li>opening App Permission Settings</li>
 * </ul>
 *
 */
public class Permissions {

    /**
     * These hold the fragment and manager from the latest request that needed a dialog. Each such
     * grantPermission call overwrites both.
     */
    public static FragmentExtended fragmentRequest;
    public static FragmentManager fragmentManager;

    //tag for inner logs
    private static String tag = "Unity";

    /**
     * For example, 2 gives CAMERA, while 5 is logged and thrown. Callers catch the exception and
     * report ERROR.
     */
    public static String getPermissionStringFromType(int permissionType) throws Exception {
        switch (permissionType) {
            case 0: // WRITE_EXTERNAL_STORAGE
                return android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
            case 1: // FINE_LOCATION
                return android.Manifest.permission.ACCESS_FINE_LOCATION;
            case 2: // CAMERA
                return android.Manifest.permission.CAMERA;
            default:
                Log.e(tag, "[dorveZo.permissions.Permissions] Error. Unknown permissionType " + permissionType);
                throw new Exception(String.format("Error. Unknown permissionType %d", permissionType));
        }
    }

    /**
     * Triggers the permission dialog for a given activity
     *
     * @param activity native android activity object from class UnityPlayerActivity / UnityPlayerNativeActivity
     * @param callbackInterface  class that informs unity by way of permissionRequestCallback function
     * @param permissionType     WRITE_EXTERNAL_STORAGE (0), FINE_LOCATION (1) or CAMERA (2)
     */
    public static void grantPermission(final Activity activity, final int permissionType,
                                       final PermissionsCallbackInterface callbackInterface) {
        // runtime permissions do not exist before API 23
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before API 23, permissions are granted at install time, so GRANTED is reported
            // without any check.
            Log.i(tag, "[dorveZo.permissions.Permissions] Build.VERSION.SDK_INT < 23 ("
                    + Build.VERSION.SDK_INT + ")");
            callbackInterface.permissionRequestCallback(Permissions.PermissionStatus.GRANTED.getValue());
            return;
        }

        try {
            final String permissionString = getPermissionStringFromType(permissionType);
            //Block permission request if possible (we have this permission)
            if (activity.checkCallingOrSelfPermission(permissionString) == PackageManager.PERMISSION_GRANTED) {
                callbackInterface.permissionRequestCallback(Permissions.PermissionStatus.GRANTED.getValue());
                return;
            }
            fragmentManager = activity.getFragmentManager();
            fragmentRequest = new FragmentExtended(fragmentManager, permissionType, callbackInterface);

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // A container id of 0 adds the fragment with no view. The commit is asynchronous, so
            // the request and its callback happen later, from the fragment's onStart and result
            // handler.
            transaction.add(0, fragmentRequest);
            transaction.commit();

        } catch (Exception ex) {
            Log.w(tag, String.format("[dorveZo.permissions.Permissions] Unable to request permission: %s",
                    ex.getMessage()));
            callbackInterface.permissionRequestCallback(Permissions.PermissionStatus.ERROR.getValue());
        }
    }

    /**
     * The app-ops mode is checked first. Any mode other than MODE_ALLOWED gives DENIED even if the
     * manifest permission is granted. A permission with no app-op gives GRANTED without further
     * checks.
     */
    private static int hasSelfPermissionForXiaomi(final Activity activity, final String permission) {
        final String op = AppOpsManagerCompat.permissionToOp(permission);
        if (op != null) {
            if (AppOpsManagerCompat.noteOp(activity, op, android.os.Process.myUid(),
                    activity.getPackageName()) != AppOpsManagerCompat.MODE_ALLOWED) {
                return Permissions.PermissionStatus.DENIED.getValue();
            } else {
                if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                    return Permissions.PermissionStatus.GRANTED.getValue();
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    return Permissions.PermissionStatus.BLOCKED_OR_NEVER_ASKED.getValue();
                }
            }
        } else {
            return Permissions.PermissionStatus.GRANTED.getValue();
        }
        // This is reached only when the op is allowed and the permission is not granted, but a
        // rationale would be shown.
        return Permissions.PermissionStatus.DENIED.getValue();
    }

    /**
     * This opens this app's detail page in system settings, built from a package URI.
     * FLAG_ACTIVITY_NEW_TASK starts it in its own task.
     */
    public static void openAppSettings(final Activity activity) {
        final Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", activity.getPackageName(), null));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
    }

    /**
     * This opens the system location settings. No package is set because the screen is
     * device-wide.
     */
    public static void openLocationSettings(final Activity activity) {
        final Intent i = new Intent();
        i.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
    }

    /**
     * Checks the status of a permission for a given activity
     *
     * @param activity           native android activity object from class UnityPlayerActivity /
     *                           UnityPlayerNativeActivity
     * @param permissionType     WRITE_EXTERNAL_STORAGE (0), FINE_LOCATION (1) or CAMERA (2)
     * @return Java constant for given permission (DENIED, GRANTED, BLOCKED_OR_NEVER_ASKED, ERROR)
     */
    public static int permissionGranted(final Activity activity, final int permissionType) {
        try {
            final String permissionString = Permissions.getPermissionStringFromType(permissionType);

            // From KitKat on, devices whose manufacturer matches case-insensitively take the
            // app-ops path and skip the checks below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if ("Xiaomi".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
                    return Permissions.hasSelfPermissionForXiaomi(activity, permissionString);
                }
            }

            if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), permissionString) !=
                    PackageManager.PERMISSION_GRANTED) {
                // Without a grant, a false rationale flag gives BLOCKED_OR_NEVER_ASKED, which
                // covers both never asked and denied with "don't ask again". The two cases cannot
                // be told apart here. A true rationale flag gives DENIED.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionString))
                    return Permissions.PermissionStatus.BLOCKED_OR_NEVER_ASKED.getValue();
                return Permissions.PermissionStatus.DENIED.getValue();
            }
            return Permissions.PermissionStatus.GRANTED.getValue();
        } catch (Exception ex) {
            Log.w(tag, String.format("[dorveZo.permissions.Permissions] Unable to request permission: %s",
                    ex.getMessage()));
            return Permissions.PermissionStatus.ERROR.getValue();
        }
    }

    /**
     * Permission statuses passed to the callback and returned as int values.
     */
    public enum PermissionStatus {
        /**
         * These numbers are the values the callback receives and permissionGranted returns, so a
         * receiver decoding them depends on the mapping 0 to 3.
         */
        GRANTED(0),
        DENIED(1),
        BLOCKED_OR_NEVER_ASKED(2),
        ERROR(3);

        private int value;

        private PermissionStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
