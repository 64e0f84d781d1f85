/*
 * Runs synchronization through the menu's sync item on an activated app. It checks that missing
 * images are downloaded, the mappings stored and the drawer adapter replaced, and that a refused
 * mapping request reports its response code.
 */
package de.zendero.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.support.v7.view.menu.MenuItemImpl;

import de.zendero.office.views.FragmentListAdapter;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends AppTest {

    @Test
    public void synchronizeFromTheMenuStoresMappingsDownloadsImagesAndRebuildsTheDrawer() throws Exception {
        startActivated();
        File icon = new File(activity.getFilesDir(), "close.svg");
        // The icon and the stored mappings are removed first, so their return can only come from
        // this synchronization.
        assertTrue(icon.delete());
        activity.removePreference(OfficeApplication.PREF_MAPPINGS);
        FragmentListAdapter before = drawer();

        ((MenuItemImpl) activity.getSyncItem()).invoke();
        idle();

        assertTrue(icon.exists());
        // a mapping without buttons is stored with the others
        assertTrue(new JSONObject(activity.getStringPreference(OfficeApplication.PREF_MAPPINGS)).has("lobby"));
        assertNotSame(before, drawer());
        assertEquals(4, drawer().getCount());
    }

    @Test
    public void aRefusedMappingRequestShowsItsResponseCode() {
        startActivated();
        // The stub server does not know this device id and answers 404.
        activity.setStringPreference(OfficeApplication.PREF_DEVICE_ID, "unknown");
        ((MenuItemImpl) activity.getSyncItem()).invoke();
        idle();
        assertEquals("The lock mappings could not be loaded (response code 404).", dialogMessage());
    }
}
