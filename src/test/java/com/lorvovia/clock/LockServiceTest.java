/*
 * Drives LockService under Robolectric by starting it, sending system broadcasts and fake sensor
 * readings, then checking the clock overlay views held by the window manager and the screen-off
 * timeout in system settings. Before each test the phone is locked with the screen off, the
 * timeout is 15000 ms, and both a proximity sensor and an accelerometer are registered. The
 * preferences from MainActivityTest.prefs() pick the mode each test exercises. After each test the
 * service is destroyed and the default time zone is reset.
 */
package com.lorvovia.clock;

import static com.lorvovia.clock.MainActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private ServiceController<LockService> controller;

    @Before
    public void lockedPhoneWithScreenOff() {
        // 15000 ms is the baseline that the tests expect the service to put back whenever the
        // clock goes away after showing with a chosen timeout.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 15000);
        // A locked keyguard plus a non-interactive screen is the state in which the service is
        // expected to react to screen-off and sensor events.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        sensors().addSensor(proximity);
        sensors().addSensor(accelerometer);
    }

    @After
    public void stop() {
        // Tests that destroy the service themselves set controller to null, so it is not destroyed
        // a second time here.
        if (controller != null) controller.destroy();
        // Passing null makes TimeZone fall back to the JVM's own default, so a zone set by one
        // test does not carry into the next.
        TimeZone.setDefault(null);
    }

    private void start() {
        // Runs onCreate and then one start command with flags 0 and start id 1, which is what a
        // plain startService delivers.
        controller = Robolectric.buildService(LockService.class).create().startCommand(0, 1);
    }

    private ShadowSensorManager sensors() {
        return shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    }

    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        // Idling the main looper runs the registered receivers before the caller asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Readings reach every listener registered with the shadow sensor manager right away, so
     * assertions can follow directly.
     */
    private void sense(Sensor sensor, float... values) {
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
    }

    private List<View> overlays() {
        // The overlays are views added through WindowManager, and a removed view drops out of this
        // list, so an empty list means no clock is showing.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews();
    }

    private int timeout() {
        return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
    }

    private void doubleTap() {
        ((DoubleClickListener) shadowOf(overlays().get(0)).getOnClickListener()).lastClickTime = 0;
        overlays().get(0).performClick();
        overlays().get(0).performClick();
    }

    @Test
    public void plainModeShowsTheClockOnScreenOffUntilUnlockDoubleTapOrCall() {
        // With serviceAct set, screen-off shows the clock, and clockStyle true selects the analog
        // layout, as the visibility checks below confirm.
        prefs().edit().putBoolean("serviceAct", true).putBoolean("clockStyle", true).commit();
        // Etc zone names invert the sign, so Etc/GMT+12 is UTC−12 and the later Etc/GMT-14 is
        // UTC+14, which guarantees a different calendar date.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
        start();
        send(Intent.ACTION_SCREEN_OFF);
        assertEquals(1, overlays().size());
        View clock = overlays().get(0);
        assertEquals(View.VISIBLE, clock.findViewById(R.id.analogLayout).getVisibility());
        assertEquals(View.GONE, clock.findViewById(R.id.digitalLayout).getVisibility());
        // 26 hours ahead: the date has changed since the service started
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"));
        // The date-changed broadcast has to make the showing overlay re-read the date under the
        // new default zone, so date1 matches a fresh format of the current time.
        send(Intent.ACTION_DATE_CHANGED);
        assertEquals(DateFormat.format("EEE, MMMM dd", new Date()).toString(),
                ((TextView) clock.findViewById(R.id.date1)).getText().toString());
        // With showBattery unset the overlay keeps the battery row INVISIBLE, unlike the preview,
        // which uses GONE.
        assertEquals(View.INVISIBLE, clock.findViewById(R.id.battery_status).getVisibility());
        // A second screen-off while the clock is up removes it, so screen-off acts as a toggle.
        send(Intent.ACTION_SCREEN_OFF);
        assertTrue(overlays().isEmpty());

        send(Intent.ACTION_SCREEN_OFF);
        send(Intent.ACTION_USER_PRESENT);
        assertTrue(overlays().isEmpty());

        send(Intent.ACTION_SCREEN_OFF);
        doubleTap();
        // doubleTap is read when the tap happens, not when the clock is shown, so turning it on
        // afterwards makes the next double tap close the overlay.
        assertEquals("double tap is off", 1, overlays().size());
        prefs().edit().putBoolean("doubleTap", true).commit();
        doubleTap();
        assertTrue(overlays().isEmpty());

        send(Intent.ACTION_SCREEN_OFF);
        // An incoming ringing call must take the clock down at once, with no broadcast or looper
        // idle needed.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void aSecondStartStillShowsTheClockOnOneScreenOff() {
        start();
        // A second start command, start id 2, must not register a second receiver: one screen-off
        // still adds exactly one overlay and the next one removes it.
        controller.startCommand(0, 2);
        send(Intent.ACTION_SCREEN_OFF);
        assertEquals(1, overlays().size());
        send(Intent.ACTION_SCREEN_OFF);
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void batteryChangesSetTheImageAndPercentage() {
        prefs().edit().putBoolean("showBattery", true).commit();
        start();
        send(Intent.ACTION_SCREEN_OFF);
        View clock = overlays().get(0);
        assertEquals(View.VISIBLE, clock.findViewById(R.id.battery_status).getVisibility());
        // Battery at 57% shows battery_50.
        assertBattery(clock, 57, BatteryManager.BATTERY_STATUS_DISCHARGING, R.drawable.battery_50);
        // Battery at 5% shows battery_0.
        assertBattery(clock, 5, BatteryManager.BATTERY_STATUS_DISCHARGING, R.drawable.battery_0);
        // A charging status picks the charging image whatever the level.
        assertBattery(clock, 40, BatteryManager.BATTERY_STATUS_CHARGING, R.drawable.battery_charging);
        // A full status at 100% shows battery_100.
        assertBattery(clock, 100, BatteryManager.BATTERY_STATUS_FULL, R.drawable.battery_100);
    }

    private void assertBattery(View clock, int level, int status, int image) {
        // "level" and "status" are the values of BatteryManager.EXTRA_LEVEL and EXTRA_STATUS,
        // which the service reads from this broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("status", status));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(level + "%", ((TextView) clock.findViewById(R.id.battery_text)).getText().toString());
        ImageView battery = clock.findViewById(R.id.battery_img);
        // getCreatedFromResId tells which drawable resource was set on the image.
        assertEquals(image, shadowOf(battery.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void coveringTheProximitySensorShowsTheClockOnceWithTheChosenTimeout() {
        // Proximity wake with a chosen timeout of 30000 ms, which the service writes to the system
        // timeout while the clock shows.
        prefs().edit().putBoolean("serviceAct", true).putBoolean("proxyWake", true).putInt("timeOut", 30000).commit();
        start();
        send(Intent.ACTION_SCREEN_OFF);
        assertTrue("screen off alone shows nothing", overlays().isEmpty());
        // A far reading (5) then a near one (0) is the change that shows the clock; a repeated
        // near reading at 208 must not add a second overlay.
        sense(proximity, 5);
        sense(proximity, 0);
        assertEquals(1, overlays().size());
        assertEquals(30000, timeout());
        sense(proximity, 0);
        assertEquals(1, overlays().size());

        // Unlocking removes the clock, restores the 15000 ms baseline and unregisters the
        // service's sensor listener.
        send(Intent.ACTION_USER_PRESENT);
        assertTrue(overlays().isEmpty());
        assertEquals(15000, timeout());
        assertFalse(sensors().hasListener(controller.get()));

        send(Intent.ACTION_SCREEN_OFF);
        // Only a far-to-near change counts, so a near reading right after screen-off, with no far
        // reading since the last one, is ignored.
        sense(proximity, 0);
        assertTrue("still covered since the last time", overlays().isEmpty());
        sense(proximity, 5);
        sense(proximity, 0);
        assertEquals(1, overlays().size());
        // In proximity mode the double tap closes the clock even though doubleTap was never set in
        // this test, and it also restores the timeout.
        doubleTap();
        assertTrue(overlays().isEmpty());
        assertEquals(15000, timeout());

        // The sensor listener survives the double tap, so covering the sensor again brings the
        // clock back with the 30000 ms timeout.
        sense(proximity, 5);
        sense(proximity, 0);
        assertEquals(30000, timeout());
        // Screen-off while the proximity clock shows removes it and restores the baseline timeout.
        send(Intent.ACTION_SCREEN_OFF);
        assertTrue(overlays().isEmpty());
        assertEquals(15000, timeout());
        sense(proximity, 5);
    }

    private void lift() {
        // The lift gesture is a resting reading of one g on the z axis followed by a larger one of
        // 11 m/s².
        sense(accelerometer, 0, 0, SensorManager.GRAVITY_EARTH);
        sense(accelerometer, 0, 0, 11f);
    }

    @Test
    public void liftingThePhoneShowsTheClockOnlyWhileTheProximitySensorReadsFar() {
        prefs().edit().putBoolean("serviceAct", true).putBoolean("pickWake", true).putInt("timeOut", 60000).commit();
        start();
        send(Intent.ACTION_SCREEN_OFF);
        // The service stores the latest proximity state in the shared preferences as proxyFar,
        // false for a near reading.
        sense(proximity, 0);
        assertFalse(prefs().getBoolean("proxyFar", true));
        lift();
        // A lift while the sensor reads near, as in a pocket, shows nothing.
        assertTrue("in a pocket", overlays().isEmpty());
        sense(proximity, 5);
        assertTrue(prefs().getBoolean("proxyFar", false));
        // A single resting reading is not a lift, so no clock appears.
        sense(accelerometer, 0, 0, SensorManager.GRAVITY_EARTH);
        assertTrue("at rest", overlays().isEmpty());
        lift();
        assertEquals(1, overlays().size());
        assertEquals(60000, timeout());
    }

    @Test
    public void stoppingRemovesTheClockRestoresTheTimeoutAndStartsAgain() {
        prefs().edit().putBoolean("serviceAct", true).putBoolean("pickWake", true).putInt("timeOut", 60000).commit();
        start();
        send(Intent.ACTION_SCREEN_OFF);
        sense(proximity, 5);
        lift();
        assertEquals(1, overlays().size());
        // Destroying the service removes the overlay, restores the timeout and starts LockService
        // again, which the next started service confirms.
        controller.destroy();
        controller = null;
        assertTrue(overlays().isEmpty());
        assertEquals(15000, timeout());
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
