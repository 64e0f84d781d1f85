/*
 * Exercises background beacon monitoring through the AltBeacon library. BleApplication advertises
 * BLE and binds the real BeaconService before the app starts, and startScanning activates the app
 * and switches scanning on from About. The tests then call the monitor notifier directly to
 * simulate entering and leaving the office region. They check the screen shown, the monitored
 * regions and the notifications.
 */
package de.zendero.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.Collections;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.BeaconService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = BeaconTest.BleApplication.class)
public class BeaconTest extends AppTest {

    /** The app on a device with Bluetooth Low Energy, whose beacon service binds for real. */
    public static class BleApplication extends OfficeApplication {
        @Override
        public void onCreate() {
            // These steps run before super.onCreate so that the app already sees the BLE feature
            // and a bindable beacon service when it starts.
            shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            BeaconService service = Robolectric.setupService(BeaconService.class);
            // Robolectric answers a bind to BeaconService with the binder of the service set up
            // above.
            shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, BeaconService.class), service.onBind(new Intent()));
            super.onCreate();
        }
    }

    /**
     * The region the app is expected to monitor, and whose entry brings up the regionOG2 screen.
     */
    private final Region office = new Region("regionOG2", Identifier.parse("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6"), Identifier.fromInt(1), Identifier.fromInt(2));

    private BeaconManager beacons() {
        return BeaconManager.getInstanceForApplication(activity);
    }

    private MonitorNotifier monitor() {
        return beacons().getMonitoringNotifier();
    }

    private Notification[] notifications() {
        return shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().toArray(new Notification[0]);
    }

    /** Activates the app and switches background scanning on from About. */
    private void startScanning() {
        fulfilBleRequirements();
        startActivated();
        pick(3);
        click(R.id.switchBeaconScan);
        answer(AlertDialog.BUTTON_POSITIVE);
        // Pausing and resuming lets the activity start monitoring, which it does on resume while
        // scanning is switched on.
        controller.pause().resume();
        idle();
    }

    @Test
    public void resumingWithScanningOnMonitorsTheBeaconRegionsAndSwitchingOffStops() {
        startScanning();
        // Copying into a list makes the comparison independent of the collection type
        // getMonitoredRegions returns.
        assertEquals(Collections.singletonList(office), new java.util.ArrayList<>(beacons().getMonitoredRegions()));
        assertTrue(((OfficeApplication) activity.getApplication()).isScanning());

        pick(3);
        click(R.id.switchBeaconScan);
        assertTrue(beacons().getMonitoredRegions().isEmpty());
    }

    @Test
    public void anEnteredRegionShowsItsScreenInFront() {
        startScanning();
        monitor().didEnterRegion(office);
        idle();
        assertEquals("regionOG2", screen());
    }

    @Test
    public void anEnteredRegionWhilePausedIsNotifiedUntilLeftAndShownOnResume() {
        startScanning();
        // While paused, entering the region posts a notification with an Open action instead of
        // switching screens, and leaving removes it. Resuming after a new entry shows the screen
        // and clears the notification.
        controller.pause();
        monitor().didEnterRegion(office);
        Notification notification = notifications()[0];
        assertEquals("You are near Office 2nd floor", shadowOf(notification).getContentText());
        assertEquals("Open", notification.actions[0].title);
        monitor().didExitRegion(office);
        assertEquals(0, notifications().length);

        monitor().didEnterRegion(office);
        controller.resume();
        idle();
        assertEquals("regionOG2", screen());
        assertEquals(0, notifications().length);
    }
}
