/*
 * Main settings screen that shows a list of options, a banner ad and a rate prompt. On creation it
 * loads the row titles and subtitles from resources and fills the static status flags and the
 * clock-style subtitle from saved preferences through getButtonStatus. It then hands these arrays
 * to ListAdapter. Tapping row 1 opens a radio dialog; the chosen style is committed to preferences
 * and re-read through getButtonStatus(true), which refreshes the list. Tapping row 3 opens
 * SensorAndClockSelect once the write-settings check passes. The options menu opens the preview, a
 * share sheet or the store page.
 */
package com.lorvovia.clock;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

public class MainActivity extends AppCompatActivity {

    private static SharedPreferences prefs1;
    /**
     * Opened on the file named by R.string.sharef_pre_name and reused by the clock-style dialog
     * for every choice it commits.
     */
    private static SharedPreferences.Editor editor;
    /**
     * Six slots, of which getButtonStatus sets indexes 0, 2 and 4; the same array object is given
     * to ListAdapter, so later writes show after notifyDataSetChanged.
     */
    private static boolean[] status = new boolean[6];
    private static ListAdapter adapter;
    private static String[] listItems;
    /**
     * Index 1 is overwritten with the current clock-style label, and the dialog compares its
     * buttons against that slot to preselect one.
     */
    private static String[] subListItems;
    private static String[] clockStyle;

    private static ArrayAdapter<String> arrayAdapter = null;


    private static boolean serviceAct = false;
    private static boolean clock;
    private static boolean doubleTap;
    private static boolean showBattery;
    /**
     * Of these request codes, only the overlay code 2 is compared in onActivityResult.
     */
    private int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 1;
    private int MY_PERMISSIONS_REQUEST_SYSTEM_ALERT_WINDOW = 2;
    private int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 3;
    private static ListView list;
    private static AdView mAdView;
    CheckPermissions checkPermissions = new CheckPermissions();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        listItems = getResources().getStringArray(R.array.listItemsMain);
        subListItems = getResources().getStringArray(R.array.subListItemsMain);
        clockStyle = getResources().getStringArray(R.array.clock_style);

        // Ad mob initialization
        MobileAds.initialize(this, getString(R.string.admob_appId));
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Both handles point at the same named file, so anything the dialog commits through editor
        // is visible to later reads through prefs1.
        editor = getSharedPreferences(getString(R.string.sharef_pre_name), MODE_PRIVATE).edit();
        prefs1 = getSharedPreferences(getString(R.string.sharef_pre_name), MODE_PRIVATE);

        PackageManager PM = this.getPackageManager();
        // Sensor presence is checked once here; row 3 opens the sensor screen only when at least
        // one of the proximity sensor or the accelerometer exists, otherwise the tap does nothing.
        final boolean proxySensor = PM.hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY);
        final boolean accSensor = PM.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
        list = findViewById(R.id.list);


        // Must run before the adapter is built so status and subListItems[1] already hold saved
        // values; false skips notifyDataSetChanged, since adapter is not yet assigned on first
        // creation.
        getButtonStatus(false);
        adapter = new ListAdapter(this, listItems, subListItems, status);
        list.setAdapter(adapter);

        // Click event of listview items
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Row 1 is the clock-style row; other positions except 3 are ignored here.
                if (position == 1) showRadioButtonDialog(position);
                else if (position == 3) {
                    // Settings.System.canWrite exists only from API 23, so below that only the
                    // sensor check decides.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Without write permission the request goes to checkPermissions and the
                        // sensor screen is not opened; the user has to tap the row again
                        // afterwards.
                        if (!Settings.System.canWrite(MainActivity.this)) {
                            checkPermissions.checkWritePermission(MainActivity.this);
                        } else if (proxySensor || accSensor) {
                            startActivity(new Intent(getApplicationContext(), SensorAndClockSelect.class));
                        }
                    } else if (proxySensor || accSensor) {
                        startActivity(new Intent(getApplicationContext(), SensorAndClockSelect.class));
                    }
                }
            }
        });


        // Rate dialog code
        AppRate.with(this)
                .setInstallDays(2)
                .setLaunchTimes(2)
                .setRemindInterval(2)
                .setShowLaterButton(true)
                .setDebug(false)
                .setOnClickButtonListener(new OnClickButtonListener() {
                    // triggered when the user clicked a button.
                    @Override
                    public void onClickButton(int which) {
                    }
                })
                .monitor();
        // The dialog appears only once the thresholds configured just above are met: installed at
        // least 2 days, launched at least 2 times, and a 2-day remind interval.
        AppRate.showRateDialogIfMeetsConditions(this);
    }


    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the overlay request is handled: if drawing over other apps is still not allowed,
        // permission is asked again and the list redrawn.
        if (requestCode == MY_PERMISSIONS_REQUEST_SYSTEM_ALERT_WINDOW && !Settings.canDrawOverlays(this)) {
            checkPermissions.checkDrawPermission(MainActivity.this);
            adapter.notifyDataSetChanged();
        }
    }


    // Method for get toggle buttons status
    private void getButtonStatus(boolean clockStatus) {
        // "ListItems" is the file named by sharef_pre_name, where the list and the dialog store.
        SharedPreferences prefs = getSharedPreferences("ListItems", MODE_PRIVATE);
        // Each missing key reads as false, so a fresh install shows every switch off.
        serviceAct = prefs.getBoolean("serviceAct", false);
        clock = prefs.getBoolean("clockStyle", false);
        doubleTap = prefs.getBoolean("doubleTap", false);
        showBattery = prefs.getBoolean("showBattery", false);

        if (serviceAct) status[0] = true;
        else status[0] = false;

        // The saved flag is mapped to a label: true gives the analog_clock text, false or absent
        // gives digital_clock.
        if (clock) subListItems[1] = getString(R.string.analog_clock);
        else subListItems[1] = getString(R.string.digital_clock);

        if (doubleTap) status[2] = true;
        else status[2] = false;

        if (showBattery) status[4] = true;
        else status[4] = false;

        // Only the dialog callback passes true, because by then the adapter exists.
        if (clockStatus)
            adapter.notifyDataSetChanged();
    }


    // Method for show radio button dialog
    private void showRadioButtonDialog(int position) {
        final Dialog dialog = new Dialog(this, R.style.Dialog);
        dialog.setTitle(getString(R.string.select_clock_style));

        dialog.setContentView(R.layout.radiobutton_dialog);
        final RadioGroup rg = dialog.findViewById(R.id.radio_group);
        // One radio button per clock_style entry; the listener is attached only after this loop,
        // so the preselecting check below writes nothing to preferences.
        for (int i = 0; i < clockStyle.length; i++) {
            RadioButton rb = new RadioButton(this);
            rb.setText(clockStyle[i]);
            rg.addView(rb);

            if (clockStyle[i].equalsIgnoreCase(subListItems[position])) {
                // RadioGroup gives a generated id to a child added without one, so rb.getId() is
                // usable for check.
                rg.check(rb.getId());
            }

        }

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {


            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int childCount = group.getChildCount();
                // Buttons have no fixed ids, so the checked one is found by scanning the group's
                // children for checkedId.
                for (int x = 0; x < childCount; x++) {
                    RadioButton btn = (RadioButton) group.getChildAt(x);
                    if (btn.getId() == checkedId) {
                        subListItems[1] = btn.getText().toString();
                        // Only an exact, case-insensitive match with the analog_clock label stores
                        // true; any other label, such as the digital one, stores false.
                        if (btn.getText().toString().equalsIgnoreCase(getString(R.string.analog_clock))) {
                            editor.putBoolean("clockStyle", true);

                        } else {
                            editor.putBoolean("clockStyle", false);

                        }
                        // commit saves synchronously, before the subtitle and list are refreshed;
                        // the dialog itself stays open.
                        editor.commit();
                        getButtonStatus(true);
                    }
                }

            }


        });

        dialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main_actions, menu);
        menu.findItem(R.id.action_preview);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.action_preview:
                Intent preview = new Intent(getApplicationContext(), PreviewActivity.class);
                // NEW_TASK is added to the preview intent even though it is started from an
                // activity context.
                preview.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(preview);
                result = true;
                break;
            case R.id.action_share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The shared text is the share_url string, a space, then the store page URL built
                // from the fixed package id.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_url) + " " + "http://play.google.com/store/apps/details?id=" + "com.lorvovia.clock");
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                result = true;
                break;
            case R.id.action_rate:
                // The market scheme is tried first so an installed store app handles the link.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY keeps the store screen out of the back stack, and NEW_DOCUMENT with
                // MULTIPLE_TASK opens it in its own task.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    // When no app handles the market scheme, the same page is opened as a web URL
                    // built from getPackageName.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                result = true;
                break;

            default:
                // Items this menu does not own fall through to the superclass result.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

}
