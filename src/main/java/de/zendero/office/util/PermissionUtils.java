/*
 * Checks whether Bluetooth Low Energy can be used and, if not, tells the user about the first
 * missing requirement and offers the matching remedy. Requirements are tested in a fixed priority
 * order, so each call shows at most one dialog or permission request. A location permission
 * request uses REQUEST_CODE_LOCATION, so the activity's permission callback can recognise the
 * answer.
 */
package de.zendero.office.util;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import de.zendero.blueid.sdk.api.util.BtLeHelper;
import de.zendero.office.OfficeActivity;

import java.util.List;

public class PermissionUtils {

    public static final int REQUEST_CODE_LOCATION = 17493;

    private static final String TAG = "PermissionUtils";

    private OfficeActivity activity;

    public PermissionUtils(OfficeActivity activity) {
        this.activity = activity;
    }

    /**
     * onNeutralButton, if non-null, runs only when OK is pressed; the dialog stays cancelable, so
     * dismissing it another way skips the action.
     */
    private void showDialog(String title, String message, final Runnable onNeutralButton) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title).setMessage(message).setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(onNeutralButton != null) {
                    onNeutralButton.run();
                }
            }
        }).create().show();
    }

    /**
     * Returns true only when nothing is missing; otherwise it returns false at once while the
     * dialog or request goes on asynchronously, so a caller learns the outcome only from a later
     * call.
     */
    public boolean requirementsForBleFulfilled() {
        boolean allRequirementsFulfilled = false;
        List<BtLeHelper.BtLeRequirements> missingRequirements = BtLeHelper.getMissingRequirements(activity);
        Log.d(TAG, "missing requirements for BLE: " + missingRequirements);
        String title = "Command Execution";
        // Checked first; no remedy exists, so the dialog carries no action.
        if(missingRequirements.contains(BtLeHelper.BtLeRequirements.BTLE_NOT_SUPPORTED)) {
            showDialog(title, "Your device does not support Bluetooth Low Energy!", null);
        } else if(missingRequirements.contains(BtLeHelper.BtLeRequirements.MISSING_BLUETOOTH_PERMISSIONS)) {
            showDialog(title, "This app does not request permissions for android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN!", null);
        } else if(missingRequirements.contains(BtLeHelper.BtLeRequirements.BTLE_DEACTIVATED)) {
            showDialog(title, "Bluetooth is deactivated! When you click 'OK', you will be prompted to activate it.", new Runnable() {
                @Override
                public void run() {
                    // The system shows its own prompt to enable Bluetooth; its result is not
                    // awaited here.
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    activity.startActivity(enableBtIntent);
                }
            });
        } else if(missingRequirements.contains(BtLeHelper.BtLeRequirements.LOCATION_DEACTIVATED)) {
            showDialog(title, "Location is deactivated, but it's required to connect to Bluetooth devices! When you click 'OK', the Settings screen will be opened where you have to activate it.", new Runnable() {
                @Override
                public void run() {
                    Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    activity.startActivity(locationIntent);
                }
            });
        } else if(missingRequirements.contains(BtLeHelper.BtLeRequirements.MISSING_LOCATION_PERMISSIONS)) {
            // The explanation is shown first only when Android reports that the user has denied
            // before; otherwise the request goes straight to the system.
            if (activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                showDialog(title, "In order to connect to Bluetooth devices, this app needs the permission to access your location.\n\nYou will now be prompted to grant this permission.", new Runnable() {
                    @Override
                    public void run() {
                        activity.requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_LOCATION);
                    }
                });
            } else {
                activity.requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_LOCATION);
            }
        } else {
            allRequirementsFulfilled = true;
        }
        return allRequirementsFulfilled;

    }

}
