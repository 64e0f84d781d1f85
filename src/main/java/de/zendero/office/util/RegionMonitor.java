/*
 * Receives beacon region enter and exit events and routes them either to the running activity or
 * to a status-bar notification. It tracks which regions are currently active, so repeated enter
 * events for a region already inside are ignored. It remembers the last entered region, so leaving
 * that region clears the notification. setActivityReference must be called before the first enter
 * event, which dereferences it, and the activity reports its state through setActivityPaused.
 * Mappings loaded from preferences supply the location text for notifications.
 */
package de.zendero.office.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import de.zendero.office.OfficeActivity;
import de.zendero.office.OfficeApplication;
import de.zendero.office.R;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONObject;

public class RegionMonitor implements MonitorNotifier {

    private static final String TAG = "RegionMonitor";

    /**
     * Every region notification shares this ID, so a new one replaces the previous one and a
     * single cancel removes it.
     */
    private static final int REGION_NOTIFICATION_ID = 583278593;

    private OfficeApplication application;

    /**
     * Weak, so the monitor does not keep a destroyed activity alive; a cleared reference is
     * treated like a paused activity.
     */
    private WeakReference<OfficeActivity> activityReference;

    private Region lastEnteredRegion;

    /**
     * Regions entered and not yet exited; membership relies on Region equality.
     */
    private Set<Region> activeRegions = new HashSet<>();

    private boolean activityPaused;

    private JSONObject mappings;

    public RegionMonitor(OfficeApplication application) {
        this.application = application;
    }

    @Override
    public void didEnterRegion(Region region) {
        Log.d(TAG, "entered beacon region " + region.getUniqueId());
        // Updated even for an already active region, so the notification stays tied to the most
        // recent enter.
        lastEnteredRegion = region;
        if(!activeRegions.contains(region)) {
            activeRegions.add(region);
            OfficeActivity activity = activityReference.get();
            // Either case falls back to a notification, which appears only when mappings are
            // loaded.
            if(activityPaused || activity == null) {
                Log.d(TAG, "view is paused or activity GC'd, show notification " + hashCode());
                showNotificationForRegion(region);
            } else {
                Log.d(TAG, "send region intent to activity");
                // Calls onNewIntent directly with the same kind of intent that tapping the
                // notification would deliver.
                activity.onNewIntent(getIntent(region, OfficeActivity.ACTION_REGION_CHANGE));
            }
        } else {
            Log.d(TAG, "region already in active regions");
        }
    }

    @Override
    public void didExitRegion(Region region) {
        Log.d(TAG, "left beacon region " + region.getUniqueId());
        activeRegions.remove(region);
        // Only leaving the last entered region cancels the notification; leaving an older region
        // leaves it in place.
        if(region.equals(lastEnteredRegion)) {
            removeNotification();
            lastEnteredRegion = null;
        }
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {

    }

    private void showNotificationForRegion(Region region) {
        try {
            if(mappings != null) {
                // optJSONObject returns null for an unmapped region, and the resulting
                // NullPointerException is caught below as a Throwable, so no notification appears.
                String location = mappings.optJSONObject(region.getUniqueId()).optString("description");

                Intent intent = getIntent(region, OfficeActivity.ACTION_REGION_CHANGE);
                NotificationCompat.Action viewAction =
                        new NotificationCompat.Action(R.drawable.notification_wear_view, "View", getPendingIntent(intent));

                int openIconResource = "regionOG2".equals(region.getUniqueId()) ? R.drawable.action_office : R.drawable.action_garage;
                Intent intentOpen = getIntent(region, OfficeActivity.ACTION_OPEN);
                NotificationCompat.Action openAction =
                        new NotificationCompat.Action(openIconResource, "Open", getPendingIntent(intentOpen));

                // Open appears on the phone and on wearables, View only on wearables; tapping the
                // notification body uses the view intent.
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(application)
                                .setSmallIcon(R.drawable.notification_blueid)
                                .setContentTitle(application.getResources().getString(R.string.notification_title))
                                .setContentText(application.getResources().getString(R.string.notification_region, location))
                                .setAutoCancel(true)
                                .addAction(openAction)
                                .extend(new NotificationCompat.WearableExtender()
                                        .addAction(openAction)
                                        .addAction(viewAction)
                                )
                                .setContentIntent(getPendingIntent(intent));

                NotificationManager mNotificationManager =
                        (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(REGION_NOTIFICATION_ID, mBuilder.build());
            }
        } catch (Throwable t) {
            Log.e(TAG, "failed to add notification", t);
        }
    }

    public void removeNotification() {
        NotificationManager manager = (NotificationManager)application.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(REGION_NOTIFICATION_ID);
    }

    private PendingIntent getPendingIntent(Intent intent) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(application);
        // Adds OfficeActivity's declared parent activities, so Back from a notification moves up
        // through them.
        stackBuilder.addParentStack(OfficeActivity.class);
        stackBuilder.addNextIntent(intent);
        // All pending intents use request code 0; their distinct, timestamped actions keep them
        // apart, because pending intents match on action.
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Intent getIntent(Region region, String action) {
        Intent resultIntent = new Intent(application, OfficeActivity.class);
        resultIntent.setAction(action + ";" + System.currentTimeMillis());
        resultIntent.putExtra("region", region.getUniqueId());
        return resultIntent;
    }

    public void setActivityReference(WeakReference<OfficeActivity> activityReference) {
        this.activityReference = activityReference;
    }

    public Region getLastEnteredRegion() {
        return lastEnteredRegion;
    }

    public void setLastEnteredRegion(Region lastEnteredRegion) {
        this.lastEnteredRegion = lastEnteredRegion;
    }

    /**
     * Returns the live set, not a copy, so callers share state with the monitor.
     */
    public Set<Region> getActiveRegions() {
        return activeRegions;
    }

    public void setActiveRegions(Set<Region> activeRegions) {
        this.activeRegions = activeRegions;
    }

    public void setActivityPaused(boolean activityPaused) {
        this.activityPaused = activityPaused;
    }

    /**
     * A missing or unparsable value leaves mappings null, which turns off region notifications.
     */
    public void loadMappingsFromPreferences(SharedPreferences pref) {
        String mappingsJson = pref.getString(OfficeApplication.PREF_MAPPINGS, null);
        if(mappingsJson != null) {
            try {
                mappings = new JSONObject(mappingsJson);
            } catch (Exception e) {
                Log.e(TAG, "failed to load mappings from shared preferences", e);
                mappings = null;
            }
        } else {
            mappings = null;
        }
    }
}
