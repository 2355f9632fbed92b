/*
 * Shows a full-screen preview of the clock screen. It reads the clock-style and battery flags from
 * the shared preferences file and shows either the analog or the digital layout. It fills the
 * battery row with fixed sample values and writes today's date into both date views. A double tap
 * anywhere closes it.
 */
package com.lorvovia.clock;

import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;

public class PreviewActivity extends AppCompatActivity {
    private static RelativeLayout digitalLayout;
    private static RelativeLayout analogLayout;
    private static RelativeLayout batteryLayout;
    private static CharSequence dateString;
    private static boolean clock;
    private static boolean showBattery;
    private static TypedArray imgs;
    private static TextView batteryTxt;
    private static ImageView battery_img;
    private static Date date;
    private static TextView dateText;
    private static TextView dateText1;
    private static SharedPreferences prefs;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clocklayout);
        // Hiding the action bar and adding FLAG_FULLSCREEN makes the preview cover the whole
        // display.
        getSupportActionBar().hide();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onAttachedToWindow();

        prefs = getSharedPreferences(getString(R.string.sharef_pre_name), MODE_PRIVATE);

        clock = prefs.getBoolean("clockStyle", false);
        showBattery = prefs.getBoolean("showBattery", false);

        digitalLayout = findViewById(R.id.digitalLayout);
        analogLayout = findViewById(R.id.analogLayout);
        // Exactly one of the two layouts stays visible: analog when clockStyle is true, digital
        // otherwise, including when the key is absent.
        if (clock) {
            digitalLayout.setVisibility(View.GONE);
            analogLayout.setVisibility(View.VISIBLE);
        } else {
            analogLayout.setVisibility(View.GONE);
            digitalLayout.setVisibility(View.VISIBLE);
        }

        batteryLayout = findViewById(R.id.battery_status);
        batteryTxt = findViewById(R.id.battery_text);
        battery_img = findViewById(R.id.battery_img);
        imgs = getResources().obtainTypedArray(R.array.battery_imgs);
        // Fixed sample values rather than a live reading: the drawable at index 5 of battery_imgs,
        // with 1 returned if that index holds no resource, and a label of 50%.
        int batteryLevel = 5;
        battery_img.setImageResource(imgs.getResourceId(batteryLevel, 1));
        // The TypedArray is released right after its one read and must not be touched again.
        imgs.recycle();
        int level = 50;
        batteryTxt.setText(level + "%");
        batteryTxt.setTextColor(Color.parseColor("#ffffff"));

        if (showBattery) {
            batteryLayout.setVisibility(View.VISIBLE);
        } else {
            batteryLayout.setVisibility(View.GONE);
        }

        // Create a new Date object
        date = new Date();

        // The pattern yields the abbreviated weekday, the full month name and a two-digit day,
        // taken once when the screen is created.
        dateString = DateFormat.format("EEE, MMMM dd", date.getTime());
        dateText = findViewById(R.id.date);
        dateText.setText(dateString);
        dateText1 = findViewById(R.id.date1);
        // Both date views get the same text, so whichever layout is visible shows it.
        dateText1.setText(dateString);


        View view = findViewById(android.R.id.content);

        // The listener sits on the content root, so taps anywhere count; single taps do nothing.
        view.setOnClickListener(new DoubleClickListener() {

            @Override
            public void onSingleClick(View v) {
            }

            @Override
            public void onDoubleClick(View v) {
                finish();
            }
        });
    }
}
