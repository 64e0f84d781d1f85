// Stand-in (stubs/, see README) for the lock SDK's BLE helper, which can't be had here: only what the app calls.
package de.zendero.blueid.sdk.api.util;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BtLeHelper {

    public enum BtLeRequirements {
        BTLE_NOT_SUPPORTED,
        MISSING_BLUETOOTH_PERMISSIONS,
        BTLE_DEACTIVATED,
        LOCATION_DEACTIVATED,
        MISSING_LOCATION_PERMISSIONS
    }

    /**
     * Checks the device and the app for what a Bluetooth Low Energy connection needs.
     */
    public static List<BtLeRequirements> getMissingRequirements(Context context) {
        List<BtLeRequirements> missing = new ArrayList<>();
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            missing.add(BtLeRequirements.BTLE_NOT_SUPPORTED);
        }
        if (!requestsPermissions(context, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)) {
            missing.add(BtLeRequirements.MISSING_BLUETOOTH_PERMISSIONS);
        }
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            missing.add(BtLeRequirements.BTLE_DEACTIVATED);
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null || !locationManager.isLocationEnabled()) {
            missing.add(BtLeRequirements.LOCATION_DEACTIVATED);
        }
        if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            missing.add(BtLeRequirements.MISSING_LOCATION_PERMISSIONS);
        }
        return missing;
    }

    private static boolean requestsPermissions(Context context, String... permissions) {
        try {
            String[] requested = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            return requested != null && Arrays.asList(requested).containsAll(Arrays.asList(permissions));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
