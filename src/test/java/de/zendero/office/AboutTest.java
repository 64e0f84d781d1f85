/*
 * Drives the About screen, reached as drawer entry 3, through the AppTest helpers. It checks the
 * account details shown and the homepage link, then the background-scan switch with and without
 * Bluetooth Low Energy. Only the switch test calls fulfilBleRequirements, so the last test runs on
 * a device without usable BLE.
 */
package de.zendero.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Switch;

import de.zendero.office.views.AboutFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutTest extends AppTest {

    private boolean scanning() {
        return ((OfficeApplication) activity.getApplication()).isBackgroundScanActivated();
    }

    @Test
    public void aboutShowsUserDeviceSyncShortcutsAndOpensTheHomepage() {
        startActivated();
        pick(3);
        assertTrue(shown() instanceof AboutFragment);
        assertEquals("alice", text(R.id.userName));
        // The displayed device id is expected with every digit zero replaced by the letter Ø.
        assertEquals(activity.getStringPreference(OfficeApplication.PREF_DEVICE_ID).replace('0', 'Ø'), text(R.id.deviceId));
        // The shown date has whole seconds only, so the stored time is truncated to seconds before
        // comparing; for example, 12345 ms becomes 12000.
        assertEquals(activity.getSdk().getLastSynchronizationDate().getTime() / 1000 * 1000,
                new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm:ss").parse(text(R.id.lastSyncDate), new java.text.ParsePosition(0)).getTime());
        assertEquals("yes", text(R.id.supportAppShortcuts));

        click(R.id.linkBlueID);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.homepage.example", intent.getDataString());
    }

    @Test
    public void theScanSwitchAsksBeforeSwitchingOnAndSwitchesOffAtOnce() {
        fulfilBleRequirements();
        startActivated();
        pick(3);
        Switch scan = (Switch) activity.findViewById(R.id.switchBeaconScan);
        // Switching on only opens a confirmation, and scanning stays off until the positive button
        // is pressed. Switching off takes effect at once.
        click(R.id.switchBeaconScan);
        assertFalse(scanning());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(scanning());

        click(R.id.switchBeaconScan);
        assertFalse(scanning());

        click(R.id.switchBeaconScan);
        // Refusing the confirmation unchecks the switch again.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(scan.isChecked());
        assertFalse(scanning());
    }

    @Test
    public void withoutUsableBleTheSwitchExplainsAndResets() {
        startActivated();
        pick(3);
        Switch scan = (Switch) activity.findViewById(R.id.switchBeaconScan);
        click(R.id.switchBeaconScan);
        assertEquals("Bluetooth Low Energy is not available or switched off on this device.", dialogMessage());
        answer(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(scan.isChecked());
        assertFalse(scanning());

        // dismissed with back, the dialog resets the switch as well
        click(R.id.switchBeaconScan);
        // Cancelling stands for the back key, and idle runs the posted callbacks before the switch
        // is checked.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertFalse(scan.isChecked());
    }
}
