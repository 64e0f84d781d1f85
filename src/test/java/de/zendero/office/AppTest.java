package de.zendero.office;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.zendero.office.views.AbstractBizFragment;
import de.zendero.office.views.FragmentListAdapter;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.StubServer;

/**
 * Runs the app against the stub server; background tasks run at once on the calling thread.
 */
public abstract class AppTest {

    protected StubServer server;
    protected OfficeActivity activity;
    protected ActivityController<OfficeActivity> controller;

    @Before
    public void startServer() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // appcompat 23 loads its tint drawables through the wrong class loader unless this ran once
        new ProgressBar(RuntimeEnvironment.getApplication());
        server = new StubServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected OfficeActivity start() {
        controller = Robolectric.buildActivity(OfficeActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Starts the app and activates it as alice. */
    protected OfficeActivity startActivated() {
        start();
        login("alice", "4711");
        return activity;
    }

    protected void login(String user, String tan) {
        ((EditText) activity.findViewById(R.id.userName)).setText(user);
        ((EditText) activity.findViewById(R.id.tan)).setText(tan);
        click(R.id.login);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Presses that button of the dialog in front. */
    protected static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /** Presses OK on the dialog in front. */
    protected static void confirm() {
        answer(AlertDialog.BUTTON_NEUTRAL);
    }

    /** Gives the app what a Bluetooth Low Energy connection needs. */
    protected static void fulfilBleRequirements() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Picks the drawer entry at that position of the adapter, as a tap on it does. */
    protected void pick(int position) {
        ListView list = (ListView) activity.findViewById(R.id.left_drawer);
        shadowOf(list).performItemClick(list.getHeaderViewsCount() + position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    protected Fragment shown() {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** @return the name of the screen shown */
    protected String screen() {
        return ((AbstractBizFragment) shown()).getFragmentName();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected FragmentListAdapter drawer() {
        return (FragmentListAdapter) ((HeaderViewListAdapter) ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter()).getWrappedAdapter();
    }
}
