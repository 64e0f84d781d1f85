/*
 * Checks how the activity reacts to intents it receives while running or at start. Dynamic
 * shortcuts are published for the most used locks, and their intents open those locks.
 * Region-change intents are handled, and other intents are ignored. deliver pauses, passes the
 * intent and resumes, as a real delivery does, and run adds uses by pressing the first button.
 */
package de.zendero.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntentTest extends AppTest {

    private void run(int entry, int times) {
        pick(entry);
        for (int i = 0; i < times; i++) {
            click(R.id.btn1);
        }
    }

    /** Hands the intent to the running app, as the launcher or a notification does. */
    private void deliver(Intent intent) {
        controller.pause();
        controller.newIntent(intent);
        controller.resume();
        idle();
    }

    private static Intent intent(String action, String region) {
        return new Intent(action).putExtra("region", region);
    }

    @Test
    public void theMostUsedLocksBecomeShortcutsThatOpenThem() throws Exception {
        fulfilBleRequirements();
        startActivated();
        ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
        // With room for two shortcuts, and lock 0 used once, lock 1 twice and lock 2 three times,
        // Front door drops out.
        shadowOf(shortcuts).setMaxShortcutCountPerActivity(2);
        run(0, 1);
        run(1, 2);
        run(2, 3);

        List<ShortcutInfo> published = shortcuts.getDynamicShortcuts();
        assertEquals(2, published.size());
        assertEquals("Garage", published.get(0).getShortLabel());
        assertEquals("Office 2nd floor", published.get(1).getShortLabel());
        Intent open = published.get(1).getIntent();
        assertTrue(open.getAction().startsWith("de.zendero.blueid.office.open;"));

        pick(0);
        deliver(open);
        assertEquals("regionOG2", screen());
        // Opening through the shortcut counts as a fourth use of regionOG2, after the three button
        // presses.
        assertEquals(4, new JSONObject(activity.getStringPreference("launcher.shortcuts")).getJSONObject("regionOG2").getInt("count"));
    }

    @Test
    public void aRegionIntentOnlyShowsItsLockAtStartAndWhileRunning() {
        startActivated();
        pick(0);
        deliver(intent("de.zendero.blueid.office.regionChanged;1", "regionOG2"));
        assertEquals("regionOG2", screen());

        // A fresh activity started with the intent shows garage. Region intents add no count,
        // unlike shortcut intents, so the preference stays null.
        activity = Robolectric.buildActivity(OfficeActivity.class, intent("de.zendero.blueid.office.regionChanged;2", "garage")).setup().get();
        idle();
        assertEquals("garage", screen());
        assertNull(activity.getStringPreference("launcher.shortcuts"));
    }

    @Test
    public void intentsWithoutRegionOrOfAnotherActionAreIgnored() {
        startActivated();
        pick(0);
        // One intent lacks the region, one has another action, and one lacks the part after the
        // semicolon. None of them changes the screen.
        deliver(intent("de.zendero.blueid.office.open;1", null));
        deliver(intent("de.zendero.blueid.office.close;1", "garage"));
        deliver(intent("de.zendero.blueid.office.open", "garage"));
        assertEquals("frontDoor", screen());
        assertNull(activity.getStringPreference("launcher.shortcuts"));
    }
}
