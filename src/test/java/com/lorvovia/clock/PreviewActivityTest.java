/*
 * Launches PreviewActivity with setupActivity and checks that it draws the clock style, the date
 * and the battery from the shared preferences, hides the action bar and finishes on a double tap
 * of the content view. The second test covers the defaults when no preferences are set.
 */
package com.lorvovia.clock;

import static com.lorvovia.clock.MainActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {

    @Test
    public void showsTheChosenClockDateAndBatteryAndClosesOnDoubleTap() {
        prefs().edit().putBoolean("clockStyle", true).putBoolean("showBattery", true).commit();
        PreviewActivity preview = Robolectric.setupActivity(PreviewActivity.class);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.analogLayout).getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.digitalLayout).getVisibility());
        String today = DateFormat.format("EEE, MMMM dd", new Date()).toString();
        // Both date views, digital and analog, get today's date in the same "EEE, MMMM dd"
        // pattern.
        assertEquals(today, ((TextView) preview.findViewById(R.id.date)).getText().toString());
        assertEquals(today, ((TextView) preview.findViewById(R.id.date1)).getText().toString());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.battery_status).getVisibility());
        // With no battery broadcast sent, the preview shows 50% and battery_50 in the test
        // environment.
        assertEquals("50%", ((TextView) preview.findViewById(R.id.battery_text)).getText().toString());
        ImageView battery = preview.findViewById(R.id.battery_img);
        assertEquals(R.drawable.battery_50, shadowOf(battery.getDrawable()).getCreatedFromResId());
        assertFalse(preview.getSupportActionBar().isShowing());

        View screen = preview.findViewById(android.R.id.content);
        // Two clicks on the content view make a double tap; the first alone must not finish the
        // activity.
        screen.performClick();
        assertFalse("a single tap keeps the preview", preview.isFinishing());
        screen.performClick();
        assertTrue(preview.isFinishing());
    }

    @Test
    public void showsTheDigitalClockWithoutBatteryByDefault() {
        PreviewActivity preview = Robolectric.setupActivity(PreviewActivity.class);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.digitalLayout).getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.analogLayout).getVisibility());
        // Unlike the lock-screen overlay, which uses INVISIBLE, the preview hides the battery row
        // with GONE when showBattery is unset.
        assertEquals(View.GONE, preview.findViewById(R.id.battery_status).getVisibility());
    }
}
