/*
 * Sends lock commands from the lock screens of the activated app against the stub server. It
 * checks what the user sees: vibration on success, dialogs for refusals and low battery, and the
 * button disabled while a dialog is open. It also checks the usage count kept for launcher
 * shortcuts. Each missing BLE requirement is covered, as is the location permission that is asked
 * for before a command and that runs the postponed command once granted.
 */
package de.zendero.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.os.Vibrator;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommandTest extends AppTest {

    private boolean vibrated() {
        return shadowOf(activity.getSystemService(Vibrator.class)).isVibrating();
    }

    @Test
    public void aSuccessfulCommandVibratesReenablesItsButtonAndIsCounted() throws Exception {
        fulfilBleRequirements();
        startActivated();
        pick(0);
        click(R.id.btn1);
        assertNull(dialogMessage());
        assertTrue(vibrated());
        assertTrue(activity.findViewById(R.id.btn1).isEnabled());
        // Each successful command adds one to the count of its lock. The count is stored as JSON
        // under the launcher.shortcuts preference, keyed by the region name.
        assertEquals(1, new JSONObject(activity.getStringPreference("launcher.shortcuts")).getJSONObject("frontDoor").getInt("count"));
    }

    @Test
    public void theSecondButtonSendsTheSecondCommandWhoseCode54ShowsTheBatteryNote() {
        fulfilBleRequirements();
        startActivated();
        pick(1);
        click(R.id.btn2);
        assertEquals("Low battery level, please change battery soon!", dialogMessage());
        // The button stays disabled while the battery note is open and is enabled again only after
        // the note is confirmed.
        assertFalse(activity.findViewById(R.id.btn2).isEnabled());
        confirm();
        assertTrue(vibrated());
        assertTrue(activity.findViewById(R.id.btn2).isEnabled());
    }

    @Test
    public void refusalsAndMissingTicketsShowTheirMessages() {
        fulfilBleRequirements();
        startActivated();
        pick(0);
        click(R.id.time);
        assertTrue(vibrated());
        click(R.id.mstr);
        assertEquals("The ticket was revoked.", dialogMessage());
        confirm();
        assertTrue(activity.findViewById(R.id.mstr).isEnabled());

        // After the SDK is destroyed, the app finds no ticket for Front door.
        activity.getSdk().destroy();
        click(R.id.btn1);
        assertEquals("There is no ticket for Front door.", dialogMessage());
    }

    @Test
    public void eachMissingBleRequirementShowsItsDialog() {
        // Without fulfilBleRequirements the device lacks the BLE feature. Each later block
        // restores every requirement and then removes just one, so only that dialog appears.
        startActivated();
        pick(0);
        click(R.id.btn1);
        assertEquals("Your device does not support Bluetooth Low Energy!", dialogMessage());

        fulfilBleRequirements();
        shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        click(R.id.btn1);
        confirm();
        // Confirming the dialog asks the system to enable Bluetooth.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());

        fulfilBleRequirements();
        shadowOf(activity.getSystemService(android.location.LocationManager.class)).setLocationEnabled(false);
        click(R.id.btn1);
        confirm();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(vibrated());
    }

    @Test
    public void aGrantedLocationPermissionRunsThePostponedCommandADeniedOneToasts() {
        fulfilBleRequirements();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        startActivated();
        pick(0);
        click(R.id.btn1);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code is fixed, and the same code and permissions are fed back to
        // onRequestPermissionsResult below.
        assertEquals(17493, request.requestCode);

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Command cannot be executed because location permission was not granted", ShadowToast.getTextOfLatestToast());
        assertFalse(vibrated());

        // A grant after the denial still runs the command that was waiting for the permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(vibrated());
    }
}
