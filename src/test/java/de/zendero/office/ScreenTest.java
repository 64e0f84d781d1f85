/*
 * Checks the lock screens chosen from the drawer and that the chosen one comes back after a
 * restart. It checks what a screen shows from its mapping, and the pixel results of
 * ImageEffects.blurImage.
 */
package de.zendero.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import de.zendero.office.util.ImageEffects;
import de.zendero.office.views.FragmentView;
import de.zendero.office.views.FragmentViewTwoButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest extends AppTest {

    @Test
    public void aPickedEntryIsShownAndShownAgainAfterARestart() {
        startActivated();
        pick(1);
        assertTrue(shown() instanceof FragmentViewTwoButton);
        assertEquals("Garage", text(R.id.fragment_description));

        // A second activity, started after the first, again shows the Garage screen, so the choice
        // outlives the restart.
        start();
        idle();
        assertTrue(shown() instanceof FragmentViewTwoButton);
        assertEquals("Close", text(R.id.btn2_text_view));
    }

    @Test
    public void aLockScreenShowsItsMappingImagesAndMaintenanceButtons() {
        startActivated();
        pick(0);
        assertTrue(shown() instanceof FragmentView);
        assertEquals("Front door", text(R.id.fragment_description));
        assertEquals("Ground floor", text(R.id.fragment_detail));
        assertEquals("Open", text(R.id.btn1_text_view));
        assertNotNull(((ImageView) activity.findViewById(R.id.btn1_icon)).getDrawable());
        assertNotNull(((ImageView) activity.findViewById(R.id.background_image)).getDrawable());
        assertTrue(activity.findViewById(R.id.lowerField).getBackground() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mstr).getVisibility());

        pick(2);
        assertEquals("Office 2nd floor", text(R.id.fragment_description));
        // Office 2nd floor keeps the maintenance buttons invisible, so they still take up their
        // space in the layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.mstr).getVisibility());
    }

    @Test
    public void theBlurSpreadsEachPixelOverItsRadius() {
        // One row of five black pixels with a white one in the middle is blurred with radius 1.
        // Pixel 0 averages pixels 0 and 1, both black. Pixel 1 averages pixels 0 to 2, giving 255
        // / 3 = 85 in each colour channel, while alpha stays 255.
        Bitmap image = Bitmap.createBitmap(5, 1, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLACK);
        image.setPixel(2, 0, Color.WHITE);
        Bitmap blurred = ImageEffects.blurImage(RuntimeEnvironment.getApplication(), image, 1);
        assertEquals(Color.BLACK, blurred.getPixel(0, 0));
        assertEquals(Color.rgb(85, 85, 85), blurred.getPixel(1, 0));
        assertEquals(Color.rgb(85, 85, 85), blurred.getPixel(3, 0));
        // The source bitmap keeps its white pixel, because blurImage writes into a new bitmap.
        assertEquals(Color.WHITE, image.getPixel(2, 0));
    }
}
