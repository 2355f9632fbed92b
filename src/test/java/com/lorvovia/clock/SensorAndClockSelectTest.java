/*
 * Tests SensorAndClockSelect, the screen with the pick-up wake switch, the proximity wake switch
 * and the delay row, using the row helpers and prefs() from MainActivityTest. It checks the layout
 * on opening, switches disabled for a missing sensor, the flags and delay written to the shared
 * preferences, service starts when the lock is on, and a new request for write access when it is
 * still missing.
 */
package com.lorvovia.clock;

import static com.lorvovia.clock.MainActivityTest.openChoices;
import static com.lorvovia.clock.MainActivityTest.prefs;
import static com.lorvovia.clock.MainActivityTest.redraw;
import static com.lorvovia.clock.MainActivityTest.row;
import static com.lorvovia.clock.MainActivityTest.text;
import static com.lorvovia.clock.MainActivityTest.toggle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SensorAndClockSelectTest {

    private SensorAndClockSelect launch() {
        return Robolectric.setupActivity(SensorAndClockSelect.class);
    }

    @Test
    public void opensWithThreeRowsTheStoredDelayAndAd() {
        // The stored delay text is shown as the subtitle of row 2, whatever the list's default.
        prefs().edit().putString("timeOutText", "5 minutes").commit();
        SensorAndClockSelect sensor = launch();
        String[] titles = sensor.getResources().getStringArray(R.array.listItem_sensor);
        ListView list = sensor.findViewById(R.id.list_sensor);
        // The list must lay out exactly three rows.
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], text(row(sensor, R.id.list_sensor, i), R.id.headText).getText().toString());
        }
        assertEquals("5 minutes", text(row(sensor, R.id.list_sensor, 2), R.id.subText).getText().toString());
        assertEquals("Sensor settings", sensor.getSupportActionBar().getTitle().toString());
        assertEquals("Ad", ((AdView) sensor.findViewById(R.id.sensor_adView)).getText().toString());
    }

    @Test
    public void wakeSwitchesAreGreyedOutWithoutTheirSensor() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Each wake switch is enabled only when its sensor feature is present: row 0 needs the
        // accelerometer and row 1 the proximity sensor.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, false);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY, true);
        SensorAndClockSelect sensor = launch();
        assertFalse(toggle(sensor, R.id.list_sensor, 0).isEnabled());
        assertTrue(toggle(sensor, R.id.list_sensor, 1).isEnabled());
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY, false);
        sensor = launch();
        assertTrue(toggle(sensor, R.id.list_sensor, 0).isEnabled());
        assertFalse(toggle(sensor, R.id.list_sensor, 1).isEnabled());
    }

    @Test
    public void wakeSwitchesStorePickAndProximityWake() {
        SensorAndClockSelect sensor = launch();
        toggle(sensor, R.id.list_sensor, 0).performClick();
        // Drawing row 0 again into its own view must keep the switch checked, so the adapter has
        // to take the state from the preferences.
        redraw(sensor, R.id.list_sensor, 0, row(sensor, R.id.list_sensor, 0));
        assertTrue("drawing the row again keeps the switch", toggle(sensor, R.id.list_sensor, 0).isChecked());
        assertTrue(prefs().getBoolean("pickWake", false));
        assertFalse(prefs().getBoolean("proxyWake", false));
        toggle(sensor, R.id.list_sensor, 1).performClick();
        assertTrue(prefs().getBoolean("proxyWake", false));
        toggle(sensor, R.id.list_sensor, 0).performClick();
        assertFalse(prefs().getBoolean("pickWake", true));
    }

    @Test
    public void delayDialogStoresTheChoiceInMillisecondsByPosition() {
        SensorAndClockSelect sensor = launch();
        assertEquals("10 seconds", text(row(sensor, R.id.list_sensor, 2), R.id.subText).getText().toString());
        RadioGroup group = openChoices(sensor, R.id.list_sensor, 2);
        // Eight delay options, with index 1 (10 seconds) checked by default.
        assertEquals(8, group.getChildCount());
        assertTrue(((RadioButton) group.getChildAt(1)).isChecked());
        int[] millis = {5000, 10000, 30000, 60000, 120000, 300000, 600000, 1800000};
        // Clicks from the last option down, so the final click is on index 0 and the subtitle must
        // end as "5 seconds"; each click stores both the button text and the milliseconds at the
        // same index.
        for (int i = 7; i >= 0; i--) {
            RadioButton button = (RadioButton) group.getChildAt(i);
            button.performClick();
            assertEquals(button.getText().toString(), prefs().getString("timeOutText", null));
            assertEquals(millis[i], prefs().getInt("timeOut", 0));
        }
        // The subtitle is refreshed through the main looper, so it changes only after the idle.
        shadowOf(sensor.getMainLooper()).idle();
        assertEquals("5 seconds", text(row(sensor, R.id.list_sensor, 2), R.id.subText).getText().toString());
    }

    @Test
    public void startsTheServiceWhenOnAndGoesBackOnUp() {
        prefs().edit().putBoolean("serviceAct", true).commit();
        SensorAndClockSelect sensor = launch();
        // once on start, once on resume
        assertEquals(2, shadowOf(sensor).getAllStartedServices().size());
        assertEquals(LockService.class.getName(), shadowOf(sensor).getNextStartedService().getComponent().getClassName());
        // The up button, android.R.id.home, finishes the activity.
        shadowOf(sensor).clickMenuItem(android.R.id.home);
        assertTrue(sensor.isFinishing());
    }

    @Test
    public void comingBackWithoutWriteAccessAsksAgain() {
        MainActivityTest.denyWriteSettings();
        SensorAndClockSelect sensor = launch();
        // Stands in for the screen's own write-access request with code 1, so that the cancelled
        // result below reaches onActivityResult.
        sensor.startActivityForResult(new android.content.Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS), 1);
        ShadowActivity.IntentForResult first = shadowOf(sensor).getNextStartedActivityForResult();
        shadowOf(sensor).receiveResult(first.intent, Activity.RESULT_CANCELED, null);
        ShadowActivity.IntentForResult asked = shadowOf(sensor).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        assertEquals("package:com.lorvovia.clock", asked.intent.getDataString());
        // With access still denied, the result makes the screen ask again through CheckPermissions
        // with request code 1.
        assertEquals(1, asked.requestCode);
    }
}
