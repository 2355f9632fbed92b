/*
 * Launches MainActivity through the package's launch intent, runs it to a visible state and prints
 * the action bar title and one line per laid-out list row. Each line has the row title, then " | "
 * and the subtitle only when the subtitle is visible, then " [on]" or " [off]" only when the
 * switch is visible.
 */
package com.lorvovia.clock;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the app as its launcher does, through the manifest's launcher intent, and prints what the
 * main screen shows. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h900dp")
public class Start {

    @Test
    public void start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lorvovia.clock");
        // setup() creates, starts, resumes and shows the activity, so the list has laid out its
        // rows.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println(main.getSupportActionBar().getTitle());
        ListView list = main.findViewById(R.id.list);
        // Only laid-out children are printed; the tall screen qualifier gives the list room to lay
        // out every row.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView sub = row.findViewById(R.id.subText);
            Switch toggle = row.findViewById(R.id.listItemSwitch);
            System.out.println("- " + ((TextView) row.findViewById(R.id.headText)).getText()
                    + (sub.getVisibility() == View.VISIBLE ? " | " + sub.getText() : "")
                    + (toggle.getVisibility() == View.VISIBLE ? (toggle.isChecked() ? " [on]" : " [off]") : ""));
        }
    }
}
