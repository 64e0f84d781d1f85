/*
 * Hosts the office app's screens: onCreate shows the business view if a user is stored in
 * preferences and the SDK reports it is initialized, and the login view otherwise. Views report
 * themselves through setActivatedView, and intents, sync menu clicks, view clicks and resume
 * handling are forwarded only while the business view is the current one. Intents can ask to
 * activate a region's fragment, and may also run its command. The work is posted to the UI
 * handler. Pause and resume are passed to OfficeApplication, which shares the same preferences
 * file with the helpers at the end.
 */
package de.zendero.office;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import de.zendero.blueid.sdk.api.BlueIDMobileDevice;
import de.zendero.blueid.sdk.api.SdkForAndroid;
import de.zendero.office.util.ImageCache;
import de.zendero.office.util.PermissionUtils;
import de.zendero.office.util.StringUtils;
import de.zendero.office.views.AbstractView;
import de.zendero.office.views.BusinessView;
import de.zendero.office.views.LoginView;

import java.lang.ref.WeakReference;

/**
 * Main entry point for Office App
 *
 */
public class OfficeActivity extends ActionBarActivity {

    /**
     * Incoming actions must carry a ";" suffix, and only the part before the first ";" is compared
     * with these constants.
     */
    public static final String ACTION_REGION_CHANGE = "de.zendero.blueid.office.regionChanged"; // region
    public static final String ACTION_OPEN = "de.zendero.blueid.office.open"; // region

    private static final String TAG = "OfficeApp";

    private MenuItem syncItem;
    private BlueIDMobileDevice sdk;
    private BusinessView businessView;
    /**
     * Stays null until a view calls setActivatedView. It decides whether intents, the sync item
     * and resume handling go to the business view.
     */
    private AbstractView activatedView = null;
    private Handler uiHandler;
    /**
     * Cleared when onCreate handled an intent, so that one following onPause does not report a
     * pause to the application.
     */
    private boolean pauseAllowed = true;
    private static final int VERSION_CODE_MARKER = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(null);
        ((OfficeApplication) getApplication()).setActivityReference(new WeakReference<>(this));

        // initialize image cache used when loading images
        ImageCache.initializeInstance(this);

        // hide the action bar of this activity
        getSupportActionBar().hide();
        sdk = SdkForAndroid.getInstance(this);
        businessView = new BusinessView(this);
        // Runnables posted here run on the main thread after the current callback returns, for
        // example after onCreate has finished.
        uiHandler = new Handler(getMainLooper());
        if (!StringUtils.isEmpty(getStringPreference(OfficeApplication.PREF_USER)) && sdk.isInitialized()) {
            businessView.activate();
            if (handleIntent(getIntent())) {
                // ignore the next pause
                pauseAllowed = false;
            }

        } else {
            // fresh start, ask user to activate device
            new LoginView(this).activate();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    private boolean handleIntent(Intent intent) {
        boolean isIntentHandled = false;
        // Clears the stored intent so that a later getIntent call does not hand back the same
        // request again.
        setIntent(null);
        if (activatedView != businessView) {
            Log.d(TAG, "intents only allowed in initialized mode");
        } else {
            String action = intent.getAction();
            if (action == null || !action.contains(";")) {
                Log.d(TAG, "unsupported action " + action);
            } else {
                // For example "de.zendero.blueid.office.open;42" is cut to
                // "de.zendero.blueid.office.open", which matches ACTION_OPEN.
                action = action.substring(0, action.indexOf(";"));
                if (!ACTION_REGION_CHANGE.equals(action) && !ACTION_OPEN.equals(action)) {
                    Log.d(TAG, "unsupported action " + action);
                } else {

                    final String region = intent.getStringExtra("region");
                    if (StringUtils.isEmpty(region)) {
                        Log.d(TAG, "no region specified");
                    } else {

                        // The open action activates the region's fragment and then runs its
                        // command. The region-change action only activates the fragment.
                        if (ACTION_OPEN.equals(action)) {
                            // directly open the lock
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    businessView.activateFragment(region, false);
                                    businessView.executeCommand();
                                }
                            });
                        } else {
                            // only activate the region's view
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    businessView.activateFragment(region, false);
                                }
                            });
                        }
                        // True only once a runnable has been posted. Unsupported actions, a
                        // missing region and a non-business view all leave it false.
                        isIntentHandled = true;
                    }
                }
            }
        }

        return isIntentHandled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PermissionUtils.REQUEST_CODE_LOCATION) {
            // Only the first result is checked. An empty result array counts as denied and shows
            // the toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // execute postponed command
                businessView.executePostponedCommandRunnable();
            } else {
                String msg = "Command cannot be executed because location permission was not granted";
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Getter for GUI handler
     */
    public Handler getUiHandler() {
        return uiHandler;
    }

    public MenuItem getSyncItem() {
        // Null until onCreateOptionsMenu has run.
        return syncItem;
    }

    public void setActivatedView(AbstractView activatedView) {
        this.activatedView = activatedView;
    }

    public BlueIDMobileDevice getSdk() {
        return sdk;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        syncItem = menu.findItem(R.id.synchronize);
        syncItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                businessView.synchronize();
                return true;
            }
        });
        // Menu creation can come after the business view was activated, so the item's state is
        // refreshed here once it exists.
        if (activatedView == businessView) {
            businessView.refreshSyncItem();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The business view gets the first chance. Only items it does not consume reach the
        // default handling.
        boolean handled = businessView.onOptionsItemSelected(item);
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        // Reset on the skipped pause, so only one pause is ever ignored per handled intent.
        if (pauseAllowed) {
            ((OfficeApplication) getApplication()).activityPaused();
        } else {
            // ignore one pause
            pauseAllowed = true;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The application is told about the resume whichever view is shown, but the business view
        // only when it is current.
        if (activatedView == businessView) {
            businessView.activityResumed();
        }
        ((OfficeApplication) getApplication()).activityResumed();
    }

    public void delegateClickToView(View view) {
        // Forwards to whichever view last registered through setActivatedView.
        activatedView.itemClicked(view);
    }

    /**
     * Helper method that allows all subviews to fold the soft-keyboard.
     */
    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

        // check if no view has focus:
        View v = getCurrentFocus();
        // The soft keyboard is hidden through a window token, so there is nothing to do when no
        // view has focus.
        if (v == null)
            return;

        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Called if initialization of app was done successfully
     */
    public void initializedSdk() {
        // Activation comes before synchronize, so the business view is in place before the sync
        // runs.
        businessView.activate();
        businessView.synchronize();
    }

    public String getStringPreference(String key) {
        // Returns null when the key has never been set. onCreate treats that as a fresh start.
        return getSharedPreferences(OfficeApplication.PREF_NAME, Context.MODE_MULTI_PROCESS).getString(key, null);
    }
    public void setStringPreference(String key, String value) {
        SharedPreferences.Editor prefs = getSharedPreferences(OfficeApplication.PREF_NAME, Context.MODE_MULTI_PROCESS).edit();
        prefs.putString(key, value);
        // apply writes in the background, so a read right afterwards in this process already sees
        // the new value.
        prefs.apply();
    }
    public void removePreference(String key) {
        SharedPreferences.Editor prefs = getSharedPreferences(OfficeApplication.PREF_NAME, Context.MODE_MULTI_PROCESS).edit();
        prefs.remove(key);
        prefs.apply();
    }
}
