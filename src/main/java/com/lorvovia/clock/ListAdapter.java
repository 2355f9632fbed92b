/*
 * Fills a settings list whose rows show a title, an optional subtitle and, on some rows, a switch,
 * and turns switch changes into stored preferences. getView binds each row from three parallel
 * arrays indexed by position and attaches a fresh listener. That listener writes a boolean to the
 * preference file named by R.string.sharef_pre_name and, for row 0, also starts or stops
 * LockService. The listener also updates the status array in place, so a later rebind shows the
 * last state.
 */
package com.lorvovia.clock;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

public class ListAdapter extends BaseAdapter {

    Context context;
    CheckPermissions checkPermissions = new CheckPermissions();
    MainActivity activity;
    SharedPreferences prefs;


    private static LayoutInflater inflater = null;
    /**
     * These arrays and the inflater are static, so every ListAdapter shares them and the newest
     * constructor call overwrites them. They are read at the same index, so subListItems and
     * status must be at least as long as listItems, whose length getCount returns.
     */
    private static String[] listItems;
    private static String[] subListItems;
    private static boolean[] status;
    public ListAdapter(MainActivity context, String[] listItems, String[] subListItems, boolean[] status) {
        this.context = context;
        this.activity = context;
        this.listItems = listItems;
        this.subListItems = subListItems;
        this.status = status;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }



    @Override
    public int getCount() {
        return listItems.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed, rather than row data; getItemId likewise uses the
        // position as the id.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return  position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ViewHolder holder;

        // A new row gets a fresh holder. A reused row takes the holder stored in its tag at the
        // end of an earlier getView call. The view lookups below run in both cases.
        if (convertView==null){
            convertView =inflater.inflate(R.layout.main_list_items,null);
            holder=new ViewHolder();
        }else {
            holder=(ViewHolder)convertView.getTag();
            convertView.setTag(holder);
        }

        holder.toggle =convertView.findViewById(R.id.listItemSwitch);
        holder.head =convertView.findViewById(R.id.headText);
        holder.subText=convertView.findViewById(R.id.subText);

        prefs= context.getSharedPreferences(context.getString(R.string.sharef_pre_name), Context.MODE_PRIVATE);
        // Rows 1 and 3 hide the switch, so status is never read for them. A reused row drops its
        // old listener first, so setChecked stores nothing.
        holder.toggle.setOnCheckedChangeListener(null);
        if (position==1 || position==3){
            holder.toggle.setVisibility(View.GONE);
        }else {
            holder.toggle.setVisibility(View.VISIBLE);
            holder.toggle.setChecked(status[position]);
        }
        holder.head.setText(listItems[position]);
        // A subtitle of "-", in any case, marks a row without one, so the subtitle view is hidden.
        if (subListItems[position].equalsIgnoreCase("-")){
            holder.subText.setVisibility(View.GONE);
        }else {
            holder.subText.setVisibility(View.VISIBLE);
            holder.subText.setText(subListItems[position]);
        }

        holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = context.getSharedPreferences(
                        context.getString(R.string.sharef_pre_name), Context.MODE_PRIVATE).edit();
                // Row 0 controls LockService. On Android 6.0 and later, switching it on without
                // overlay permission sets the switch back off. That call runs this same listener
                // again with isChecked false, which stores serviceAct false and stops the service
                // before the permission request is made.
                if (position == 0){

                    if (isChecked){
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!Settings.canDrawOverlays(context)) {
                                holder.toggle.setChecked(false);
                                checkPermissions.checkDrawPermission(activity);
                                notifyDataSetChanged();
                            }else {
                                editor.putBoolean("serviceAct", true);
                                context.startService(new Intent(context,LockService.class));
                            }
                        }else {
                            editor.putBoolean("serviceAct", true);
                            context.startService(new Intent(context,LockService.class));
                        }

                    }else {
                        editor.putBoolean("serviceAct", false);
                        context.stopService(new Intent(context,LockService.class));
                    }
                }else if(position==2){
                    if (isChecked){
                        editor.putBoolean("doubleTap", true);
                    }else {
                        editor.putBoolean("doubleTap",false);
                    }
                }else if (position==4){
                    if (isChecked){
                        editor.putBoolean("showBattery", true);
                    }else {
                        editor.putBoolean("showBattery",false);
                    }
                }
                // status follows the switch, so a redraw of the list keeps what was set here.
                status[position] = buttonView.isChecked();
                // commit writes synchronously, so the stored values are in place before the
                // listener returns.
                editor.commit();
            }
        });
            notifyDataSetChanged();
            convertView.setTag(holder);

        return convertView;
    }

    /**
     * Holds a row's three child views and is stored as the row's tag, so a reused row finds them.
     */
    public  class  ViewHolder{
        public Switch toggle;
        public TextView head;
        public TextView subText;
    }

}
