/*
 * Checks single runtime permissions for an activity and, when one is missing, starts the system
 * request for it with its own request code (100 coarse location, 101 fine location, 102 accounts,
 * 103 camera). A false return means the request was only started, not that the user refused. The
 * answer arrives later through the activity's onRequestPermissionsResult, matched by that code, so
 * the caller has to continue its action there.
 */
package nl.jaltetor.warehousemanagement;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionManager {

    /**
     * Calling this again while the permission is still missing starts a new request each time.
     */
    public static boolean hasLocationCoarsePermission(Activity activity){
        int permissionState = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, 100);

            return false;
        } else {
            return true;
        }
    }

    public static boolean hasLocationFinePermission(Activity activity){
        int permissionState = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 101);

            return false;
        } else {
            return true;
        }
    }

    public static boolean hasGetAccountsPermission(Activity activity){
        int permissionState = ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.GET_ACCOUNTS }, 102);

            return false;
        } else {
            return true;
        }
    }

    public static boolean hasCameraPermission(Activity activity){
        int permissionState = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.CAMERA }, 103);

            return false;
        } else {
            return true;
        }
    }

}
