/*
 * Adapter for the sensor settings list. Each row shows a title and a subtitle from the arrays
 * passed in and, except row 2, a switch set from status. The switches on rows 0 and 1 are disabled
 * when the device lacks an accelerometer or a proximity sensor respectively. Toggling one commits
 * pickWake or proxyWake to the shared preferences file and updates status. The arrays and inflater
 * live in static fields, so the most recently constructed adapter's data serves every instance.
 */
package com.lorvovia.clock;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

public class SeonsorAndClockAdapter extends BaseAdapter {
    @SuppressLint("StaticFieldLeak")
    private static LayoutInflater inflater;
    private static String[] listItems;
    private static String[] subListItems;
    private static boolean[] status;
    Context context;
    private static SharedPreferences prefs;


    /**
     * Keeps references to the caller's arrays; the context is later used for the inflater, the
     * package manager and preferences.
     */
    public SeonsorAndClockAdapter(SensorAndClockSelect main, String[] listItems1, String[] subListItems1, boolean[] status1) {
        context = main;
        listItems = listItems1;
        subListItems = subListItems1;
        status = status1;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getCount() {
        // The row count comes from listItems alone; subListItems needs an entry for every row, and
        // status for every row other than 2.
        return listItems.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not row data.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A row is inflated only when there is none to reuse; the three child views are still
        // looked up again on every call.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.main_list_items, null);
            holder = new ViewHolder();
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            convertView.setTag(holder);
        }
        holder.toggle = convertView.findViewById(R.id.listItemSwitch);
        holder.head = convertView.findViewById(R.id.headText);
        holder.subText = convertView.findViewById(R.id.subText);


        // Row 2 is a text-only row, so status[2] is never read. A reused row drops its old
        // listener first, so setChecked stores nothing.
        holder.toggle.setOnCheckedChangeListener(null);
        if(position==2){
            holder.toggle.setVisibility(View.GONE);
        }else {
            holder.toggle.setVisibility(View.VISIBLE);
            holder.toggle.setChecked(status[position]);
        }
        holder.head.setText(listItems[position]);
        holder.subText.setText(subListItems[position]);

        // Sensor features are queried on each getView call.
        PackageManager PM = context.getPackageManager();
        boolean proxySensor = PM.hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY);
        boolean accSensor = PM.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);

        // Re-enabled first because a reused row may have been disabled while it showed another
        // position.
        holder.toggle.setEnabled(true);
        if(!proxySensor && position==1){
            holder.toggle.setEnabled(false);
        }
        if(!accSensor && position==0){
            holder.toggle.setEnabled(false);
        }

        holder.toggle
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.sharef_pre_name), Context.MODE_PRIVATE).edit();
                        prefs = context.getSharedPreferences(context.getString(R.string.sharef_pre_name), Context.MODE_PRIVATE);

                        // Only positions 0 and 1 write a key; row 2's switch is hidden, so no
                        // other position toggles.
                        if (position == 0) {
                            if (isChecked) {
                                editor.putBoolean("pickWake", true);
                            } else {
                                editor.putBoolean("pickWake", false);
                            }
                        } else if (position == 1) {
                            if (isChecked) {
                                editor.putBoolean("proxyWake", true);

                            } else {
                                editor.putBoolean("proxyWake", false);
                            }

                        }
                        // status follows the switch, so a redraw of the row keeps what was set here.
                        status[position] = isChecked;
                        editor.commit();
                    }
                });

        notifyDataSetChanged();
        return convertView;
    }

    public class ViewHolder {
        public TextView head;
        public TextView subText;
        public Switch toggle;
    }
}
