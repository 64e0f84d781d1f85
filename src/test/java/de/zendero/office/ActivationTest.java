/*
 * Checks activation from the login screen against the stub server. A valid user and TAN stores the
 * user, device id and mappings, synchronizes, and fills the drawer. An empty TAN, an unknown user
 * and an unreachable server each end in their own dialog.
 */
package de.zendero.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.zendero.office.views.FragmentListAdapter;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest extends AppTest {

    @Test
    public void activationStoresUserAndDeviceAndSynchronizes() {
        startActivated();
        assertEquals("alice", activity.getStringPreference(OfficeApplication.PREF_USER));
        assertNotNull(activity.getStringPreference(OfficeApplication.PREF_DEVICE_ID));
        assertNotNull(activity.getStringPreference(OfficeApplication.PREF_MAPPINGS));
        assertNotNull(activity.getSdk().getLastSynchronizationDate());
        FragmentListAdapter drawer = drawer();
        // The drawer holds three lock entries from the mappings plus About. The About label is
        // compared by resource id, the others by string.
        assertEquals(4, drawer.getCount());
        assertEquals("Front door", drawer.getItem(0).getLabelResString());
        assertEquals("Garage", drawer.getItem(1).getLabelResString());
        assertEquals("Office 2nd floor", drawer.getItem(2).getLabelResString());
        assertEquals(R.string.drawer_label_about, drawer.getItem(3).getLabelResId());
        assertTrue(new File(activity.getFilesDir(), "garage.svg").exists());
    }

    @Test
    public void anEmptyTanShowsTheInfoAndSendsNothing() {
        start();
        // A TAN of a single space counts as empty, so the check ignores surrounding blanks. The
        // user preference stays null and the SDK uninitialized.
        login("alice", " ");
        assertEquals("Please enter your TAN.", dialogMessage());
        assertNull(activity.getStringPreference(OfficeApplication.PREF_USER));
        assertTrue(!activity.getSdk().isInitialized());
    }

    @Test
    public void anUnknownUserIsRefusedAndTheStateCleared() {
        start();
        // Mappings stored beforehand show that a refused login removes them once the dialog is
        // confirmed.
        activity.setStringPreference(OfficeApplication.PREF_MAPPINGS, "{}");
        login("mallory", "4711");
        assertEquals("The username or the TAN is invalid.", dialogMessage());
        confirm();
        assertNull(activity.getStringPreference(OfficeApplication.PREF_MAPPINGS));
        assertTrue(!activity.getSdk().isInitialized());
    }

    @Test
    public void anUnreachablePortalReportsTheFailedBinding() {
        start();
        // With the stub server stopped, the login cannot reach it.
        server.stop();
        login("alice", "4711");
        assertEquals("The device could not be bound to the user.", dialogMessage());
    }
}
