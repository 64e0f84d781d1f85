/*
 * Keeps the beacon region monitoring for the app running across activity pauses. Region mappings
 * are loaded from shared preferences and reloaded whenever their key changes. When the device
 * supports BLE, the beacon manager is bound and registers the RegionMonitor as its monitor
 * notifier. Once the service reports a connection, every region in scanningRegions is monitored,
 * and setRegions replaces that set only while background scanning is switched on in preferences.
 * The activity forwards its pause and resume calls, so the monitor knows whether the UI is in
 * front.
 */
package de.zendero.office;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;

import de.zendero.office.util.RegionMonitor;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;

/**
 * Manages region monitoring of beacons.
 */
public class OfficeApplication extends Application implements BeaconConsumer {
    public static final String PREF_NAME = "de.zendero.blueid.office.pref";
    /**
     * Each key is PREF_NAME plus a suffix, e.g. "de.zendero.blueid.office.pref.user".
     */
    public static final String PREF_USER = PREF_NAME + ".user";
    public static final String PREF_SCREEN = PREF_NAME + ".screen";
    public static final String PREF_SCANFLAG = PREF_NAME + ".scanflag";
    public static final String PREF_DEVICE_ID = PREF_NAME + ".deviceid";
    public static final String PREF_MAPPINGS = PREF_NAME + ".mappings";

    private static final String TAG = "OfficeApplication";

    private BeaconManager beaconManager;
    private BackgroundPowerSaver backgroundPowerSaver;
    /**
     * Set in onBeaconServiceConnect. Until then setRegions only stores regions and does not start
     * or stop monitoring.
     */
    private boolean beaconManagerConnected = false;
    /**
     * The regions that start and stop monitoring loop over. It keeps the last accepted list, so
     * stopping affects exactly what was started.
     */
    private HashSet<Region> scanningRegions = new HashSet<Region>();
    private RegionMonitor regionMonitor = new RegionMonitor(this);
    private SharedPreferences sharedPrefs;
    /**
     * True after a start pass and false after a stop pass. Failures on single regions do not
     * change it.
     */
    private boolean regionsSet = false;
    // held here, as the preferences hold their listeners only weakly
    private OnSharedPreferenceChangeListener mappingsListener;

    @Override
    public void onCreate() {
        super.onCreate();

        sharedPrefs = getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);
        // Loaded once at start, then again through the listener below whenever PREF_MAPPINGS
        // changes.
        regionMonitor.loadMappingsFromPreferences(sharedPrefs);
        sharedPrefs.registerOnSharedPreferenceChangeListener(mappingsListener = new OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (PREF_MAPPINGS.equals(key)) {
                    Log.d(TAG, "shared preferences changed!");
                    regionMonitor.loadMappingsFromPreferences(sharedPreferences);
                }
            }
        });

        if (supportsBLE()) {
            try {
                Log.d(TAG, "start beacon manager");
                beaconManager = BeaconManager.getInstanceForApplication(this);
                // Binding is asynchronous. Monitoring begins only when onBeaconServiceConnect is
                // called.
                beaconManager.bind(this);
                beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
                beaconManager.setMonitorNotifier(regionMonitor);
                backgroundPowerSaver = new BackgroundPowerSaver(this);
                Log.d(TAG, "started beacon manager");
            } catch (Exception ex) {
                // Any failure here leaves the app running without beacon monitoring.
                Log.e(TAG, "failed to add beacon parser", ex);
            }
        }
    }

    public boolean isBackgroundScanActivated() {
        String prefScanFlag = sharedPrefs.getString(PREF_SCANFLAG, null);
        // A missing flag counts as off, so background scanning stays off until it is turned on
        // explicitly.
        return "ON".equals(prefScanFlag);
    }

    public void setBackgroundScanMode(boolean activated) {
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putString(PREF_SCANFLAG, activated ? "ON" : "OFF");
        edit.apply();
        // Switching on only stores the flag. Monitoring begins at the next setRegions or service
        // connection.
        if (supportsBLE() && !activated) {
            // stop scanning
            disableScanning();
        }
    }

    public Region getLastEnteredRegionAndCancelNotification() {
        // The notification is removed before the region is read.
        regionMonitor.removeNotification();
        return regionMonitor.getLastEnteredRegion();
    }

    public void activityPaused() {
        regionMonitor.setActivityPaused(true);
        // Forgets the last entered region whenever the activity goes to the background.
        regionMonitor.setLastEnteredRegion(null);
        if (supportsBLE()) {
            // if scanning is activated then re-bind the beacon manager in
            // background mode
            if (isBackgroundScanActivated()) {
                Log.d(TAG, "scanning was stopped, re-activating it in background mode");
                // Unbind, switch to background mode, then bind again, so the new mode takes
                // effect. The later connect callback restarts monitoring.
                beaconManager.unbind(this);
                beaconManager.setBackgroundMode(true);
                beaconManager.bind(this);
            }
        }
    }

    public void activityResumed() {
        regionMonitor.setActivityPaused(false);
    }

    /*
     * returns true if BLE is supported on the device
     */
    private boolean supportsBLE() {
        // Requires API level 18 or later and the BLE system feature. The SDK check comes first.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public void disableScanning() {
        if (supportsBLE()) {
            stopMonitoringBeacons();
            Log.d(TAG, "scanning disabled");
        }
    }

    /**
     * @return true if bluetooth scanning is active or false
     */
    public boolean isScanning() {
        // False on devices without BLE, even after a start pass.
        return supportsBLE() && regionsSet;
    }

    /**
     * Sets or refreshes all scannable regions
     * 
     * @param regions regions to monitor
     */
    public void setRegions(List<Region> regions) {
        Log.d(TAG, "set regions to " + regions);
        if (supportsBLE()) {
            // stop scanning
            if (beaconManagerConnected) {
                // Stops the old regions before the set is replaced, so none of them keep being
                // monitored.
                stopMonitoringBeacons();
            }
            // if monitoring is deactivated then do not refresh regions
            if (regions != null && isBackgroundScanActivated()) {
                // set regions
                scanningRegions.clear();
                scanningRegions.addAll(regions);
                // start scanning
                if (beaconManagerConnected) {
                    // If the service is not connected yet, the stored set is started later from
                    // onBeaconServiceConnect.
                    startMonitoringBeacons();
                }
            }
        }
    }

    private void startMonitoringBeacons() {
        for (Region region : scanningRegions) {
            try {
                Log.d(TAG, "start monitoring region " + region.getUniqueId());
                beaconManager.startMonitoringBeaconsInRegion(region);
            } catch (RemoteException e) {
                Log.e(TAG, "failed to start monitoring region '" + region.getUniqueId() + "'", e);
            }
        }
        // Set even when scanningRegions is empty or every start failed.
        regionsSet = true;
    }

    private void stopMonitoringBeacons() {
        for (Region region : scanningRegions) {
            try {
                Log.d(TAG, "stop monitoring region " + region.getUniqueId());
                beaconManager.stopMonitoringBeaconsInRegion(region);
            } catch (RemoteException e) {
                Log.e(TAG, "failed to stop monitoring region '" + region.getUniqueId() + "'", e);
            }
        }
        regionsSet = false;
    }

    @Override
    public void onBeaconServiceConnect() {
        Log.d(TAG, "beacon service connected!");
        beaconManagerConnected = true;
        // set scan interval to 2 minutes
        beaconManager.setBackgroundBetweenScanPeriod(120000L);
        try {
            // Needed so the already bound service picks up the new period.
            beaconManager.updateScanPeriods();
        } catch (RemoteException e) {
            Log.e(TAG, "failed to update scan periods", e);
        }

        // Runs on every connection, including the rebind after a pause, so the current set is
        // monitored again.
        startMonitoringBeacons();
    }

    public void setActivityReference(WeakReference<OfficeActivity> activity) {
        // Passed on as a weak reference, so the monitor does not keep a finished activity alive.
        regionMonitor.setActivityReference(activity);
    }
}
