/*
 * Sensor settings screen opened from the main list. getButtonStatus reads the shared preferences
 * file to set two switch states (status[0], status[1]) and the timeout subtitle (subListItems[2]).
 * SeonsorAndClockAdapter shows these and writes the switches back itself. Tapping row 2 opens a
 * radio dialog of timeout labels; a choice stores both the label and its millisecond value from
 * setTimeout, then re-reads and refreshes the list. When the saved serviceAct flag is set,
 * LockService is started on start and resume, and the home arrow acts as back.
 */
package com.lorvovia.clock;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.Arrays;

public class SensorAndClockSelect extends AppCompatActivity {
    private static SharedPreferences.Editor editor;
    private static String[] listItems;
    private static String[] subListItems;
    /**
     * Only indexes 0 and 1 are set; the same array object is given to the adapter, which also
     * writes into it when a switch is toggled.
     */
    private static boolean[] status = new boolean[4];
    private static SharedPreferences prefs;
    private static boolean pickWake;
    private static boolean proxyWake;
    private static boolean serviceAct;
    private static SeonsorAndClockAdapter adapter;
    private static String[] timeOutList;
    private static String timeOutText;
    private static ListView list;
    private static AdView mAdView;
    /**
     * Of these request codes, only the write-settings code 1 is compared in onActivityResult.
     */
    private int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 1;
    private int MY_PERMISSIONS_REQUEST_SYSTEM_ALERT_WINDOW = 2;
    private int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 3;
    CheckPermissions checkPermissions = new CheckPermissions();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_and_clock_select);
        getSupportActionBar().setTitle(R.string.sensor);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        prefs = getSharedPreferences(getString(R.string.sharef_pre_name), MODE_PRIVATE);
        listItems = getResources().getStringArray(R.array.listItem_sensor);
        subListItems = getResources().getStringArray(R.array.subItems_sensor);
        timeOutList = getResources().getStringArray(R.array.timeout);
        list = findViewById(R.id.list_sensor);


        // Runs before the adapter is built so the switch states and subtitle already hold saved
        // values; false skips the notify, since adapter is not yet assigned on first creation.
        getButtonStatus(false);
        adapter = new SeonsorAndClockAdapter(this, listItems, subListItems, status);
        list.setAdapter(adapter);

        // Click event of listview items
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only row 2, the timeout row, reacts to taps; the other rows are driven by their
                // switches.
                if (position == 2) showRadioButtonDialog(position);
            }
        });

        // Ad mob initialization
        MobileAds.initialize(this, getString(R.string.admob_appId));
        mAdView = findViewById(R.id.sensor_adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

    }

    // Method for used on get button each button status
    private void getButtonStatus(boolean clockStatus) {
        pickWake = prefs.getBoolean("pickWake", false);
        proxyWake = prefs.getBoolean("proxyWake", false);
        // With nothing saved the subtitle shows the second timeout label, so the timeout array
        // needs at least two entries.
        timeOutText = prefs.getString("timeOutText", timeOutList[1]);
        // onStart and onResume use this value, which is refreshed only when getButtonStatus runs.
        serviceAct = prefs.getBoolean("serviceAct", false);

        if (pickWake) status[0] = true;
        else status[0] = false;

        if (proxyWake) status[1] = true;
        else status[1] = false;

        subListItems[2] = timeOutText;

        if (clockStatus)
            adapter.notifyDataSetChanged();
    }

    // Method for configure dialog box for screen off delay timeout
    private void showRadioButtonDialog(int position) {
        // A fresh editor is taken each time the dialog opens and is shared by its listener.
        editor = getSharedPreferences(getString(R.string.sharef_pre_name), MODE_PRIVATE).edit();
        final Dialog dialog = new Dialog(this, R.style.Dialog);
        dialog.setTitle(getString(R.string.select_display_off));

        dialog.setContentView(R.layout.radiobutton_dialog);
        final RadioGroup rg = dialog.findViewById(R.id.radio_group);
        // One radio button per timeout label; the one matching the current subtitle, ignoring
        // case, is checked before the listener exists, so opening the dialog saves nothing.
        for (int i = 0; i < timeOutList.length; i++) {
            RadioButton rb = new RadioButton(this);
            rb.setText(timeOutList[i]);
            rg.addView(rb);

            if (timeOutList[i].equalsIgnoreCase(subListItems[position])) {
                rg.check(rb.getId());
            }

        }

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {


            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int childCount = group.getChildCount();
                for (int x = 0; x < childCount; x++) {
                    RadioButton btn = (RadioButton) group.getChildAt(x);
                    if (btn.getId() == checkedId) {
                        subListItems[2] = btn.getText().toString();
                        editor.putString("timeOutText", btn.getText().toString());
                        // The label and its millisecond value are saved together, for example the
                        // label at index 2 stores 30000 under timeOut.
                        editor.putInt("timeOut", setTimeout(btn.getText().toString()));
                        editor.commit();
                        getButtonStatus(true);
                    }
                }

            }


        });

        dialog.show();
    }

    // Maps the selected timeout text to a timeout in milliseconds
    private int setTimeout(String screenOffTimeoutText) {
        int screenOffTimeout;
        // The label's position in timeOutList picks the value: 0 gives 5000 ms (5 s), 3 gives
        // 60000 (1 min), 7 gives 1800000 (30 min). A label not in the list (index -1) or past
        // index 7 gives -1.
        switch (Arrays.asList(timeOutList).indexOf(screenOffTimeoutText)) {
            case 0:
                screenOffTimeout = 5000;
                break;
            case 1:
                screenOffTimeout = 10000;
                break;
            case 2:
                screenOffTimeout = 30000;
                break;
            case 3:
                screenOffTimeout = 60000;
                break;
            case 4:
                screenOffTimeout = 120000;
                break;
            case 5:
                screenOffTimeout = 300000;
                break;
            case 6:
                screenOffTimeout = 600000;
                break;
            case 7:
                screenOffTimeout = 1800000;
                break;
            default:
                screenOffTimeout = -1;
                break;

        }
        return screenOffTimeout;

    }

    @Override
    public void onResume() {
        super.onResume();
        // onStart and onResume both run when the screen appears, so the start request can arrive
        // twice; starting an already running service does not create a second instance.
        if (serviceAct)
            startService(new Intent(SensorAndClockSelect.this, LockService.class));
    }

    @Override
    public void onStart() {
        super.onStart();
        if (serviceAct)
            startService(new Intent(SensorAndClockSelect.this, LockService.class));
    }


    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Settings.System.canWrite exists only from API 23; if writing is still not allowed after
        // returning, permission is asked again.
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_SETTINGS && !Settings.System.canWrite(this)) {
            checkPermissions.checkWritePermission(SensorAndClockSelect.this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action-bar home arrow behaves like the back button.
                super.onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);

                break;
        }
        return result;
    }

}
