/*
 * A headless fragment that makes one runtime permission request and reports the result.
 * Permissions adds it to an activity. When the fragment starts, it asks for the permission mapped
 * from its permissionType and uses that type as the request code. It then turns the answer into a
 * PermissionStatus int for the callback and removes itself.
 */
package dorveZo.permissions;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.util.Log;

public final class FragmentExtended extends Fragment{

    private PermissionsCallbackInterface callbackInterface;

    private FragmentManager fragmentManager;
    private int permissionType;

    //tag for inner logs
    private static String tag = "Unity";

    public FragmentExtended(FragmentManager fragmentManager, int permissionType, PermissionsCallbackInterface callbackInterface) {
        this.fragmentManager = fragmentManager;
        this.permissionType = permissionType;
        this.callbackInterface = callbackInterface;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        Permissions.PermissionStatus permissionStatus = Permissions.PermissionStatus.DENIED;
        // Results for other request codes are ignored. Only the first grant result counts, so an
        // empty array, as when the dialog is cancelled, leaves the status DENIED.
        if (requestCode == this.permissionType) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                permissionStatus = Permissions.PermissionStatus.GRANTED;

            this.callbackInterface.permissionRequestCallback(permissionStatus.getValue());

            final FragmentTransaction transaction = this.fragmentManager.beginTransaction();
            transaction.remove(this);
            transaction.commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // An unknown type throws here, so the callback gets ERROR and no dialog is shown.
            this.requestPermissions(new String[]{Permissions.getPermissionStringFromType(this.permissionType)},
                    this.permissionType);
        } catch (Exception ex) {
            Log.w(tag, String.format("[dorveZo.permissions.FragmentExtended] Unable to request permission: %s",
                    ex.getMessage()));
            this.callbackInterface.permissionRequestCallback(Permissions.PermissionStatus.ERROR.getValue());
        }
    }
}
