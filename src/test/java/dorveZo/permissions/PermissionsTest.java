/*
 * Tests Permissions on a Robolectric activity. grantPermission takes a permission type number and
 * a callback that receives an int result. askForCameraAndAnswer catches the system request that
 * the plug-in starts for a result and feeds back the user's answer. The remaining tests check
 * answers given without asking the system, the status codes of permissionGranted, the app-op check
 * that runs on one manufacturer, and the settings intents.
 */
package dorveZo.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Integer> results = new ArrayList<Integer>();

    /** Asks for the camera and gives the system's answer to the request that the fragment made. */
    private void askForCameraAndAnswer(int... grantResults) {
        // Type 2 asks for the camera, and the result list serves as the callback.
        Permissions.grantPermission(activity, 2, results::add);
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(List.of(Manifest.permission.CAMERA),
                List.of(request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
        // The request code equals the permission type that was asked for.
        assertEquals(2, request.requestCode);
        // Replies as the system does, with the requested names and one result per name, where 0
        // means granted and -1 denied.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grantResults));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void asksTheSystemAndReportsItsAnswer() {
        askForCameraAndAnswer(0);
        askForCameraAndAnswer(-1);
        askForCameraAndAnswer();
        // Granted gives 0. Denied, or an empty results array, gives 1.
        assertEquals(List.of(0, 1, 1), results);
        // The fragment that made the request is gone after each answer, so repeated requests leave
        // none behind.
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void answersAtOnceWhenGrantedOrUnknown() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Type 1 is already granted here, and type 7 is answered at once without any request.
        Permissions.grantPermission(activity, 1, results::add);
        Permissions.grantPermission(activity, 7, results::add);
        ShadowLooper.idleMainLooper();
        // Both answers arrive without a system request: 0 for the granted type and 3 for type 7.
        assertEquals(List.of(0, 3), results);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void checksEachStatus() {
        // Type 0 covers WRITE_EXTERNAL_STORAGE. It reads 2 when the permission is missing and no
        // rationale applies, 1 when a rationale should show, and 0 once granted.
        assertEquals(2, Permissions.permissionGranted(activity, 0));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        assertEquals(1, Permissions.permissionGranted(activity, 0));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(0, Permissions.permissionGranted(activity, 0));
        // Type 3 reads 3 on this device whatever is granted.
        assertEquals(3, Permissions.permissionGranted(activity, 3));
    }

    /** Robolectric's noteOp always allows; this one answers with the mode that the test set. */
    @Implements(AppOpsManager.class)
    public static class ShadowAppOpsManagerWithModes extends ShadowAppOpsManager {
        @Implementation
        @Override
        protected int noteOp(int op, int uid, String packageName, String attributionTag, String message) {
            // checkOpNoThrow returns the mode stored by setMode, such as MODE_IGNORED for the
            // camera in checksTheAppOpFirstOnXiaomi.
            return checkOpNoThrow(op, uid, packageName);
        }
    }

    @Test
    @Config(shadows = ShadowAppOpsManagerWithModes.class)
    public void checksTheAppOpFirstOnXiaomi() {
        // The runtime permission is granted, so only the app op can make the result differ.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_CAMERA, android.os.Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_IGNORED);
        // Other manufacturers ignore the app op, so the granted permission gives 0.
        assertEquals(0, Permissions.permissionGranted(activity, 2));
        ShadowBuild.setManufacturer("Xiaomi");
        // With the manufacturer set to Xiaomi, the ignored camera op is checked first and the
        // status drops to 1.
        assertEquals(1, Permissions.permissionGranted(activity, 2));
    }

    @Test
    public void opensTheAppsAndTheLocationSettings() {
        Permissions.openAppSettings(activity);
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.getAction());
        assertEquals("package:" + activity.getPackageName(), app.getDataString());
        // Only FLAG_ACTIVITY_NEW_TASK is set; the check uses equality, so any extra flag fails it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, app.getFlags());
        Permissions.openLocationSettings(activity);
        Intent location = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, location.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, location.getFlags());
    }
}
