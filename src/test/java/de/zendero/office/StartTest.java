/*
 * Starts the activity with no prior activation and checks that the login screen shows user name
 * and TAN fields and an Activate button.
 */
package de.zendero.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs without AppTest, so no stub server is started.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshStartShowsTheLoginScreen() {
        OfficeActivity activity = Robolectric.setupActivity(OfficeActivity.class);
        assertNotNull(activity.findViewById(R.id.userName));
        assertNotNull(activity.findViewById(R.id.tan));
        assertEquals("Activate", ((Button) activity.findViewById(R.id.login)).getText().toString());
    }
}
