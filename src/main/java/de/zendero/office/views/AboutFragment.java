/*
 * Shows account and device details and a switch for background beacon scanning, and styles the
 * action bar once the view exists. onCreateView fills the labels from business view preferences
 * and sets the switch from the application's current scan flag. Taps reach itemClicked, which
 * opens a web page or runs the switch logic. Turning the switch on first checks Bluetooth Low
 * Energy availability, then asks for confirmation before the application stores the new mode.
 * Turning it off stores the mode at once. The businessView field must be set before the view is
 * created.
 */
package de.zendero.office.views;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import de.zendero.office.OfficeApplication;
import de.zendero.office.R;

public class AboutFragment extends AbstractBizFragment {

    private static final String TAG = "AboutFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View aboutView = inflater.inflate(R.layout.about_view, container, false);
        final Switch beaconSwitch = (Switch) aboutView.findViewById(R.id.switchBeaconScan);
        // The switch starts from the stored background scan flag, so reopening the screen shows
        // the last confirmed choice. The following labels show the user preference, the device id
        // with each '0' shown as 'Ø', the last sync date, and whether app shortcuts are supported.
        beaconSwitch.setChecked(businessView.getApplication().isBackgroundScanActivated());
        ((TextView) aboutView.findViewById(R.id.userName)).setText(businessView.getPreference(OfficeApplication.PREF_USER));
        ((TextView) aboutView.findViewById(R.id.deviceId)).setText(businessView.getPreference(OfficeApplication.PREF_DEVICE_ID).replace('0', '\u00D8'));
        ((TextView) aboutView.findViewById(R.id.lastSyncDate)).setText(businessView.getLastSyncDateAsString());
        ((TextView) aboutView.findViewById(R.id.supportAppShortcuts)).setText(this.areAppShortcutsSupported() ? "yes" : "no");
        return aboutView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Gives the action bar a solid blue background and the custom layout and hides the home
        // icon, the same steps as changeActionBar in the base class.
        ActionBar actionBar = businessView.getActionBar();
        actionBar.setBackgroundDrawable(businessView.getResources().getDrawable(R.color.zenderoSolidBlue));
        actionBar.setCustomView(R.layout.actionbar);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.show();
        // Reports to the business view that this fragment's view is ready.
        businessView.fragmentViewCreated();
    }

    /**
     * Runs after the switch has already flipped, so isChecked() gives the new state. Switching on
     * needs both Bluetooth checks to pass and a confirmation before the application stores the
     * mode. Switching off is stored without asking.
     */
    private void beaconSwitchToggled(final Switch beaconSwitch) {
        if (beaconSwitch.isChecked()) { // switchen an
            // isBTLESupported is checked first, so the BluetoothManager lookup in isBTLEUsable
            // only runs when that class exists.
            if (isBTLESupported() && isBTLEUsable()) { // Fenster und Dialog zum On schalten des Switches
                final AlertDialog alert = new AlertDialog.Builder(getActivity())
                        .setPositiveButton(R.string.about_scanFlag_warning_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The switch is still checked here, so this stores true and turns
                                // background scanning on.
                                businessView.getApplication().setBackgroundScanMode(beaconSwitch.isChecked());
                            }
                        })
                        .setNegativeButton(R.string.about_scanFlag_warning_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Only the switch is reset; the application's scan mode was not
                                // touched and keeps its previous value.
                                beaconSwitch.setChecked(false);
                            }
                        })
                        .setCancelable(false)
                        .setTitle(R.string.about_scanFlag_warning_title)
                        .setMessage(R.string.about_scanFlag_warning_text)
                        .create();
                // The dialog cannot be cancelled, so the user must pick one of the two buttons to
                // close it.
                alert.show();
            } else { // Fenster wenn geraet kein BTLE hat
                // Without usable BLE, the neutral button or cancelling resets the switch.
                final AlertDialog alert = new AlertDialog.Builder(getActivity())
                        .setNeutralButton(R.string.about_scanFlag_warning_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                beaconSwitch.setChecked(false);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                beaconSwitch.setChecked(false);
                            }
                        })
                        .setCancelable(true)
                        .setTitle(R.string.about_scanFlag_unsupported_title)
                        .setMessage(R.string.about_scanFlag_unsupported_text)
                        .create();
                alert.show();
            }
        } else {
            // Switching off needs no confirmation; isChecked() is false here, so scanning is
            // turned off right away.
            businessView.getApplication().setBackgroundScanMode(beaconSwitch.isChecked());
        }
    }

    /**
     * App shortcuts require API level 25 (N_MR1) or higher.
     */
    private boolean areAppShortcutsSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
    }

    /**
     * Probes for the BluetoothManager class at run time. The class exists from API 18 on, so older
     * platforms get false instead of failing when the class is used.
     */
    private boolean isBTLESupported() {
        try {
            Class.forName("android.bluetooth.BluetoothManager");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    //check adapter is available and enabled or not
    private boolean isBTLEUsable() {
        // Usable means the platform reports the BLE feature and the default Bluetooth adapter is
        // currently switched on.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        return (getActivity().getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && adapter.isEnabled());
    }

    /**
     * Dispatches clicks on this screen by view id: the link opens a web page and the switch runs
     * the toggle logic.
     */
    @Override
    public void itemClicked(View view) {
        switch (view.getId()) {
            case R.id.linkBlueID:
                Log.i(TAG, "open acme homepage");
                openWebsite("http://www.homepage.example");
                break;
            case R.id.switchBeaconScan:
                beaconSwitchToggled((Switch) view);
                break;
            default:
                Log.i(TAG, "unknown id");
                break;
        }
    }

    /**
     * This screen offers no commands, so this always returns null.
     */
    @Override
    public CommandRunnable getCommandRunnable(String command) {
        return null;
    }

    /**
     * Lets the system choose an activity that handles ACTION_VIEW for the parsed URL.
     */
    private void openWebsite(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    /**
     * The fragment is named by its constant tag, not by a secured object name.
     */
    @Override
    public String getFragmentName() {
        return TAG;
    }
}
