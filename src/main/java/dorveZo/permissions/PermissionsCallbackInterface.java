package dorveZo.permissions;

/**
 * Interface to simplify call android permission grant dialog by activity
 */
interface PermissionsCallbackInterface {
    /**
     * result is a PermissionStatus value from getValue(), from 0 to 3.
     */
    void permissionRequestCallback(int result);
}
