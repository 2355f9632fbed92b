/*
 * Tests MainActivity's settings list, its switches, the clock-style dialog, the sensor row, the
 * menu and the rate prompt under Robolectric. It also holds static helpers that the other test
 * classes reuse: prefs() reads the "ListItems" preferences that the screens and the service share;
 * row, toggle and text find views in a list row; clickRow and openChoices click a row and return
 * the radio group of the dialog it opens. Each test launches a fresh activity through
 * setupActivity, so it is created, started, resumed and visible before any assertion.
 */
package com.lorvovia.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import hotchemi.android.rate.AppRate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;

/**
 * A tall screen lets the list lay out every row, so each position has a child view that getChildAt
 * can return.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h900dp")
public class MainActivityTest {

    /**
     * This is the preference file that MainActivity, SensorAndClockSelect, PreviewActivity and
     * LockService all use, as the tests across these classes show.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ListItems", Context.MODE_PRIVATE);
    }

    static View row(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // getChildAt indexes the laid-out children, which matches the adapter position only while
        // the list is scrolled to the top.
        return list.getChildAt(position);
    }

    static void clickRow(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // Passes the position as both position and id, and hands the click to the list's
        // item-click listener as a user tap would.
        list.performItemClick(row(activity, listId, position), position, position);
    }

    static RadioGroup openChoices(Activity activity, int listId, int position) {
        clickRow(activity, listId, position);
        // The choices dialog is the most recent one shown, and its radio group holds one button
        // per option.
        return ShadowDialog.getLatestDialog().findViewById(R.id.radio_group);
    }

    /** Draws the row at position again into the given row view, as ListView does on scrolling. */
    static View redraw(Activity activity, int listId, int position, View rowView) {
        ListView list = activity.findViewById(listId);
        // The adapter may return the same view it was given, so callers should read state from the
        // returned view.
        return list.getAdapter().getView(position, rowView, list);
    }

    static TextView text(View row, int id) {
        return row.findViewById(id);
    }

    static Switch toggle(Activity activity, int listId, int position) {
        return row(activity, listId, position).findViewById(R.id.listItemSwitch);
    }

    private MainActivity launch() {
        return Robolectric.setupActivity(MainActivity.class);
    }

    @Test
    public void opensWithStoredStatesAndAd() {
        // Sets lock, battery and analog style, which rows 0, 4 and 1 must reflect on opening.
        prefs().edit().putBoolean("serviceAct", true).putBoolean("showBattery", true)
                .putBoolean("clockStyle", true).commit();
        MainActivity main = launch();
        String[] titles = main.getResources().getStringArray(R.array.listItemsMain);
        // The first five titles of listItemsMain appear in order as the row head texts.
        for (int i = 0; i < 5; i++) {
            assertEquals(titles[i], text(row(main, R.id.list, i), R.id.headText).getText().toString());
        }
        // Row 2, the double-tap row, has no subtitle, while row 1 shows the chosen clock style.
        assertEquals(View.GONE, text(row(main, R.id.list, 2), R.id.subText).getVisibility());
        assertEquals("Analog clock", text(row(main, R.id.list, 1), R.id.subText).getText().toString());
        assertTrue(toggle(main, R.id.list, 0).isChecked());
        assertFalse(toggle(main, R.id.list, 2).isChecked());
        assertTrue(toggle(main, R.id.list, 4).isChecked());
        // Row 3 opens the sensor screen and has no switch.
        assertEquals(View.GONE, toggle(main, R.id.list, 3).getVisibility());
        assertEquals("Ad", ((AdView) main.findViewById(R.id.adView)).getText().toString());
        // Reusing row 3's view, whose switch is hidden, for row 0 checks that the adapter makes
        // the switch visible again instead of keeping the old visibility.
        View reused = redraw(main, R.id.list, 0, row(main, R.id.list, 3));
        assertEquals("a reused row shows its switch", View.VISIBLE, reused.findViewById(R.id.listItemSwitch).getVisibility());
    }

    @Test
    public void lockSwitchWithOverlayAccessStartsAndStopsTheService() {
        // With overlay access granted, the lock switch writes serviceAct and starts or stops
        // LockService on each click.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = launch();
        toggle(main, R.id.list, 0).performClick();
        assertTrue(prefs().getBoolean("serviceAct", false));
        assertEquals(LockService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        toggle(main, R.id.list, 0).performClick();
        assertFalse(prefs().getBoolean("serviceAct", true));
        assertEquals(LockService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void lockSwitchWithoutOverlayAccessAsksForItUntilGranted() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity main = launch();
        // Turns on double tap first so the test can check that a refused lock switch leaves other
        // switches alone.
        toggle(main, R.id.list, 2).performClick();
        toggle(main, R.id.list, 0).performClick();
        // The lock switch is turned back off after the main looper runs, so the idle comes before
        // its state is checked.
        shadowOf(main.getMainLooper()).idle();
        assertFalse(toggle(main, R.id.list, 0).isChecked());
        assertFalse(prefs().getBoolean("serviceAct", false));
        assertTrue("other switches keep their state", prefs().getBoolean("doubleTap", false));
        assertTrue(toggle(main, R.id.list, 2).isChecked());
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        assertEquals("package:com.lorvovia.clock", asked.intent.getDataString());
        // Request code 2 is the overlay request that CheckPermissions sends and MainActivity
        // checks in onActivityResult.
        assertEquals(2, asked.requestCode);
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        // A cancelled result while access is still missing makes the activity ask again with the
        // same code.
        assertEquals(2, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void clockStyleDialogStoresTheChoiceAndUpdatesTheSubtitle() {
        MainActivity main = launch();
        // With clockStyle unset, the subtitle and the checked radio button at index 0 are the
        // digital clock.
        assertEquals("Digital clock", text(row(main, R.id.list, 1), R.id.subText).getText().toString());
        RadioGroup group = openChoices(main, R.id.list, 1);
        assertEquals(2, group.getChildCount());
        RadioButton digital = (RadioButton) group.getChildAt(0);
        assertEquals("Digital clock", digital.getText().toString());
        assertTrue(digital.isChecked());
        // Clicking a radio button stores clockStyle at once; the subtitle changes only after the
        // main looper runs.
        group.getChildAt(1).performClick();
        assertTrue(prefs().getBoolean("clockStyle", false));
        shadowOf(main.getMainLooper()).idle();
        assertEquals("Analog clock", text(row(main, R.id.list, 1), R.id.subText).getText().toString());
        digital.performClick();
        assertFalse(prefs().getBoolean("clockStyle", true));
    }

    @Test
    public void doubleTapAndBatterySwitchesStoreTheirFlags() {
        MainActivity main = launch();
        toggle(main, R.id.list, 2).performClick();
        toggle(main, R.id.list, 4).performClick();
        assertTrue(prefs().getBoolean("doubleTap", false));
        assertTrue(prefs().getBoolean("showBattery", false));
        toggle(main, R.id.list, 4).performClick();
        assertFalse(prefs().getBoolean("showBattery", true));
    }

    @Test
    public void sensorRowOpensTheSensorScreenOnlyWithWriteAccessAndASensor() {
        Context app = RuntimeEnvironment.getApplication();
        // With neither sensor present, clicking the sensor row starts nothing.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY, false);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, false);
        MainActivity main = clickSensorRow();
        assertNull(shadowOf(main).getNextStartedActivity());

        // One sensor is enough, and here write access is still granted by default, so the row
        // opens SensorAndClockSelect.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        main = clickSensorRow();
        assertEquals(SensorAndClockSelect.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Once write access is denied, the same click asks for it with request code 1 instead of
        // opening the sensor screen.
        denyWriteSettings();
        main = clickSensorRow();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        assertEquals("package:com.lorvovia.clock", asked.intent.getDataString());
        assertEquals(1, asked.requestCode);
    }

    static void denyWriteSettings() {
        Context app = RuntimeEnvironment.getApplication();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Setting the write-settings app op to MODE_ERRORED for this app's uid and package makes
        // the write-access check report no access.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
    }

    private MainActivity clickSensorRow() {
        MainActivity main = launch();
        clickRow(main, R.id.list, 3);
        return main;
    }

    @Test
    public void previewMenuOpensThePreview() {
        MainActivity main = launch();
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_preview));
        assertEquals(PreviewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareMenuSendsTheStoreLink() {
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.action_share);
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // The shared text is share_url, a space, and the store page address.
        assertEquals(main.getString(R.string.share_url) + " http://play.google.com/store/apps/details?id=com.lorvovia.clock",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateMenuOpensTheStoreAppElseTheWebStore() {
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.action_rate);
        // The first rate click opens the store app's scheme; nothing is checked for a resolver
        // yet.
        assertEquals("market://details?id=com.lorvovia.clock", shadowOf(main).getNextStartedActivity().getDataString());
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.lorvovia.clock")), browser);
        // With activity checking on, the store-scheme intent has no handler while the browser
        // resolves the web address, so the second click falls back to the web page.
        shadowOf(main.getApplication()).checkActivities(true);
        shadowOf(main).clickMenuItem(R.id.action_rate);
        assertEquals("http://play.google.com/store/apps/details?id=com.lorvovia.clock", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void ratePromptShowsOnceInstalledTwoDaysAndLaunchedTwice() throws Exception {
        // AppRate keeps the context it was first given; each test here is a new install.
        Field singleton = AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        // Setting a static field through reflection takes null as the target, and the value null
        // clears the instance.
        singleton.set(null, null);
        launch();
        // The first launch records the install date as now, so the two-day condition fails and no
        // dialog shows.
        assertNull(ShadowDialog.getLatestDialog());
        SharedPreferences rate = RuntimeEnvironment.getApplication().getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
        // 2 × 24 × 3600 × 1000 = 172,800,000 ms, and one second more puts the install just past
        // two days, so the second launch shows the prompt.
        rate.edit().putLong("android_rate_install_date", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L - 1000).commit();
        launch();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
