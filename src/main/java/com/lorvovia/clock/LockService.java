/*
 * Runs a background service that shows a full-screen clock overlay above the lock screen and
 * removes it again. It reacts to screen, battery, date and user-present broadcasts, to proximity
 * and accelerometer readings, and to incoming calls. onCreate builds the overlay once and
 * onStartCommand registers the broadcast receiver. The receiver and onSensorChanged reread the
 * shared preferences on each event to choose the mode: plain screen-off toggling, proximity wake
 * or pick-up wake. Almost all state is static and shared by these callbacks. In the sensor modes,
 * the system screen-off timeout is replaced by the stored timeOut while the overlay shows and set
 * back to the value read in onCreate when it is removed.
 */
package com.lorvovia.clock;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;

public class LockService extends Service implements SensorEventListener{

    WindowManager.LayoutParams params;

    /**
     * The overlay and its child views are static, created once in onCreate and reused by every
     * later show; the receiver and sensor callbacks update them in place.
     */
    private static RelativeLayout view, digitalLayout, analogLayout, fadeLayout,
            batteryLayout;
    private static TextView dateText, dateText1, batteryTxt;
    private static Date date ;
    private static CharSequence dateString;
    private static Animation fadeOut;
    private static Sensor proxySensor = null;
    private static SensorManager sensorManager =null;
    private static Sensor acceSensor =null;

    /**
     * screenOffCount lets proximity mode show the overlay once per covering of the sensor, and a
     * far reading resets it. timeOut is the stored display time in milliseconds that replaces the
     * system timeout while the overlay shows.
     */
    private static int screenOffCount = 0, timeOut = 0,  count=0;
    /**
     * isShowing is set after each addView of the overlay and cleared with each
     * removeViewImmediate. Every add and remove in this class checks it first, so the two calls
     * stay paired.
     */
    private static boolean pickWake, proxyWake, serviceAct, proxyFar, isShowing=false;

    private static BroadcastReceiver mReceiver;
    PowerManager pm = null;
    private static PowerManager.WakeLock wakeLock, wlParial=null;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    private static boolean doubleTap= false;
    private static boolean timmerDone = false;
    private static boolean showBattery= false;
    /**
     * defaultTimeOut is the system screen-off timeout read once in onCreate and written back
     * whenever a sensor mode takes the overlay down. initialLevel is the battery level read in
     * onCreate and used when a later reading reports 0.
     */
    private static int defaultTimeOut, initialLevel, batteryLevel, status;
    private static boolean isCharging;
    private static LayoutInflater layoutInflater;
    private static ImageView battery_img;
    private static Intent battery;
    private static TypedArray batteryImgs;
    private WindowManager windowManager;
    private StateListener phoneStateListener;


    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // A full-screen system-level window: FLAG_SHOW_WHEN_LOCKED places it above the keyguard,
        // FLAG_TURN_SCREEN_ON lights the screen when it is added, and FLAG_NOT_FOCUSABLE keeps it
        // from taking key focus.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DIM_BEHIND |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        // FLAG_DIM_BEHIND is set, but a dim amount of 0 leaves whatever is behind undimmed.
        params.dimAmount=0.0f;
        params.gravity = Gravity.TOP;

        layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = (RelativeLayout) layoutInflater.inflate(
                R.layout.clocklayout, null);
        digitalLayout = view.findViewById(R.id.digitalLayout);
        analogLayout = view.findViewById(R.id.analogLayout);
        fadeLayout = view.findViewById(R.id.fadeLayout);
        editor= getSharedPreferences(getString(R.string.sharef_pre_name), Context.MODE_PRIVATE).edit();
        prefs= getSharedPreferences(getString(R.string.sharef_pre_name), Context.MODE_PRIVATE);
        // clockStyle true selects the analog layout, and false or missing selects the digital one;
        // the receiver repeats this choice on each broadcast.
        boolean clock= prefs.getBoolean("clockStyle", false);
        showBattery= prefs.getBoolean("showBattery", false);
        if(clock){
            digitalLayout.setVisibility(View.GONE);
            analogLayout.setVisibility(View.VISIBLE);
        }else{
            analogLayout.setVisibility(View.GONE);
            digitalLayout.setVisibility(View.VISIBLE);
        }

        date=new Date ();
        // The receiver formats the date text again on each broadcast, DATE_CHANGED among them.
        dateString = android.text.format.DateFormat.format("EEE, MMMM dd", date.getTime());
        dateText = view.findViewById(R.id.date);
        dateText.setText(dateString);
        dateText1 = view.findViewById(R.id.date1);
        dateText1.setText(dateString);
        // Fades from full opacity to none over 2000 ms and, with setFillAfter, stays transparent
        // once finished.
        fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(2000);
        fadeOut.setFillAfter(true);

        batteryLayout = view.findViewById(R.id.battery_status);
        batteryTxt= view.findViewById(R.id.battery_text);
        battery_img = view.findViewById(R.id.battery_img);

        // Read before any sensor mode changes the setting, so this is the value to restore; 0 if
        // the setting is absent.
        defaultTimeOut = android.provider.Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,0);
        if (showBattery){
            batteryLayout.setVisibility(View.VISIBLE);
            batteryImgs= getResources().obtainTypedArray(R.array.battery_imgs);
            BatteryManager bm = (BatteryManager) getSystemService(BATTERY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                initialLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            }else {
                // Before Android 5.0 the level comes from the sticky ACTION_BATTERY_CHANGED
                // intent, which registerReceiver returns for a null receiver without registering
                // anything.
                battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                initialLevel = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            }
            // The battery image array is indexed by tens: level 73 gives index 7, level 100 gives
            // index 10, and levels below 10 use index 0. The second argument of getResourceId is
            // only the fallback when the entry holds no resource.
            if (initialLevel >=10){
                battery_img.setImageResource(batteryImgs.getResourceId(initialLevel/10, initialLevel));
            }else if (initialLevel<10){
                battery_img.setImageResource(batteryImgs.getResourceId(0, initialLevel));
            }
            batteryTxt.setText(String.valueOf(initialLevel)+"%");
        }else {
            batteryLayout.setVisibility(View.INVISIBLE);
        }

        // Call-state events let an incoming call remove the overlay; onDestroy stops this
        // listening.
        phoneStateListener = new StateListener();
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        //checking double click for LockScreen
        view.setOnClickListener(new DoubleClickListener(){
            @Override
            public void onSingleClick(View v) {
            }

            @Override
            public void onDoubleClick(View v) {
                doubleTap= prefs.getBoolean("doubleTap", false);
                pickWake= prefs.getBoolean("pickWake", false);
                proxyWake= prefs.getBoolean("proxyWake", false);
                if (pickWake || proxyWake){
                    if(isShowing ){
                        android.provider.Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
                                defaultTimeOut);
                        windowManager.removeViewImmediate(view);
                        isShowing = false;
                    }
                }else if (doubleTap){
                    if(isShowing ){
                        windowManager.removeViewImmediate(view);
                        isShowing = false;
                    }
                }

            }
        });
        // Starts the pick-up filter at rest: both magnitude samples at standard gravity and no
        // accumulated change, so the first accelerometer reading is compared with 9.81.
        mAccel = 0.00f;
        mAccelCurrent = SensorManager.GRAVITY_EARTH;
        mAccelLast = SensorManager.GRAVITY_EARTH;
        // windowManager is set only here, and every addView and removeViewImmediate in the service
        // depends on it.
        windowManager=(WindowManager)getSystemService(WINDOW_SERVICE);

    }//onCreate()

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        prefs= getSharedPreferences(getString(R.string.sharef_pre_name), Context.MODE_PRIVATE);
        editor= getSharedPreferences(getString(R.string.sharef_pre_name), Context.MODE_PRIVATE).edit();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        // pm and sensorManager are first set here. The receiver that uses them is registered
        // below, so they exist before it can fire.
        pm=(PowerManager)getSystemService(POWER_SERVICE);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // A repeated start keeps the one receiver; a second would undo each screen off.
        if (mReceiver == null) {
            mReceiver = new LockIntentReceiver();
            registerReceiver(mReceiver, filter);
        }

        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver and clears the reference, so a later onStartCommand registers a
        // new one.
        if (mReceiver!=null){
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        sensorManager.unregisterListener(LockService.this);
        // If the overlay is still shown, it is removed and, in the sensor modes, the system
        // timeout is restored. When serviceAct, as last read from preferences, is true, the
        // service then starts itself again, so destroying it while the overlay shows does not end
        // it while the setting is on.
        if(isShowing){
            if (pickWake || proxyWake){
                android.provider.Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
                        defaultTimeOut);
            }
            windowManager.removeViewImmediate(view);
            isShowing = false;
            if (serviceAct){
                startService(new Intent(getApplicationContext(),LockService.class));
            }
        }

    }

    //Receiver for different actions for LockScreen
    public class LockIntentReceiver extends BroadcastReceiver {
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast rereads all settings, so changes made in the list take effect at the
            // next screen, battery or date event.
            editor= getSharedPreferences(getString(R.string.sharef_pre_name), Context.MODE_PRIVATE).edit();
            prefs= getSharedPreferences(getString(R.string.sharef_pre_name), Context.MODE_PRIVATE);
            showBattery= prefs.getBoolean("showBattery", false);
            pickWake = prefs.getBoolean("pickWake", false);
            proxyWake = prefs.getBoolean("proxyWake", false);
            serviceAct = prefs.getBoolean("serviceAct", false);
            proxyFar = prefs.getBoolean("proxyFar",false);
            timeOut = prefs.getInt("timeOut", 0);
            boolean clock= prefs.getBoolean("clockStyle", false);

            // Pick-up mode needs both sensors, and proximity mode alone needs only the proximity
            // sensor. With neither set, the static sensor fields keep what an earlier broadcast
            // assigned.
            if (pickWake){
                proxySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                acceSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }

            if (proxyWake && !pickWake){
                proxySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            }

            if (clock) {
                digitalLayout.setVisibility(View.GONE);
                analogLayout.setVisibility(View.VISIBLE);
            } else {
                analogLayout.setVisibility(View.GONE);
                digitalLayout.setVisibility(View.VISIBLE);
            }

            if (showBattery){
                batteryLayout.setVisibility(View.VISIBLE);
            }else {
                batteryLayout.setVisibility(View.INVISIBLE);
            }

            dateString = android.text.format.DateFormat.format("EEE, MMMM dd", new Date());
            dateText.setText(dateString);
            dateText1.setText(dateString);

            // A new dim wake lock is created on each broadcast; ACQUIRE_CAUSES_WAKEUP makes
            // acquiring it turn the screen on. Only the plain screen-off branch below acquires it,
            // for 1000 ms.
            wakeLock=pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK|
                            PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "My Tag");

            // Image index when not charging: level 45 gives 4 and level 7 gives 0. Charging uses
            // index 11 and full uses index 10, whatever the level. A level of 0 from the broadcast
            // is replaced by initialLevel.
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)){
                batteryImgs= getResources().obtainTypedArray(R.array.battery_imgs);
                status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                batteryLevel= intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                isCharging= status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL;
                if (batteryLevel==0){
                    batteryLevel= initialLevel;
                }
                if (batteryLevel>=10 && !isCharging){
                    battery_img.setImageResource(batteryImgs.getResourceId(batteryLevel/10, 1));
                }else if (batteryLevel<10 && !isCharging){
                    battery_img.setImageResource(batteryImgs.getResourceId(0, 0));
                }else if (isCharging && status==BatteryManager.BATTERY_STATUS_CHARGING){
                    battery_img.setImageResource(batteryImgs.getResourceId(11, 0));
                }else if (isCharging && status==BatteryManager.BATTERY_STATUS_FULL){
                    battery_img.setImageResource(batteryImgs.getResourceId(10, 0));
                }
                batteryTxt.setText(String.valueOf(batteryLevel)+"%");
            }else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)
                    && !pickWake && !proxyWake) {
                // Plain mode, with no sensor wake set: each screen-off flips the overlay. The
                // first adds it, and its FLAG_TURN_SCREEN_ON lights the screen. The next one,
                // while the overlay shows, removes it and holds the wake lock for a second, so the
                // screen comes on without the overlay.
                if (!isShowing) {
                    view.setKeepScreenOn(true);
                    windowManager.addView(view, params);
                    isShowing = true;
                }  else if ( isShowing ) {
                    isShowing = false;
                    windowManager.removeViewImmediate(view);
                    wakeLock.acquire(1000);
                    if (pickWake || proxyWake){
                        android.provider.Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
                                defaultTimeOut);
                    }
                }
            } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT) ) {
                // Unlocking removes the overlay; in the sensor modes it also stops sensor updates
                // and puts the system timeout back.
                if (isShowing) {
                    isShowing = false;
                    windowManager.removeViewImmediate(view);
                }
                if (pickWake || proxyWake){
                    sensorManager.unregisterListener(LockService.this);
                    android.provider.Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
                            defaultTimeOut);
                }
            }else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // Sensor modes: screen-off removes any overlay, restores the timeout and starts
                // sensor listening, so onSensorChanged shows the overlay later instead of this
                // receiver.
                if(isShowing){
                    isShowing=false; windowManager.removeViewImmediate(view); timmerDone=false;
                }
                android.provider.Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
                        defaultTimeOut);
                if (pickWake){
                    sensorManager.registerListener(LockService.this, proxySensor, SensorManager.SENSOR_DELAY_NORMAL);
                    sensorManager.registerListener(LockService.this, acceSensor, SensorManager.SENSOR_DELAY_NORMAL);
                }
                if (proxyWake){
                    sensorManager.registerListener(LockService.this, proxySensor, SensorManager.SENSOR_DELAY_NORMAL);
                }
            }
            // Checked apart from the chain above: once the screen is on, sensor updates stop until
            // the next screen-off registers them again.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
                if (pickWake || proxyWake){
                    sensorManager.unregisterListener(LockService.this);
                }
            }
        }//onReceive()
    }//LockIntentReceiver class

    /**
     * Pick-up filter state kept between accelerometer events. mAccelCurrent and mAccelLast are the
     * last two acceleration magnitudes, and mAccel is a decaying sum of their differences.
     */
    private static float[] mGravity;
    private static float mAccel;
    private static float mAccelCurrent;
    private static float mAccelLast;

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onSensorChanged(SensorEvent event) {
        // Each reading rereads the settings; here a missing timeOut defaults to 10000 ms, where
        // the receiver uses 0.
        KeyguardManager myKM = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        prefs= getSharedPreferences(getString(R.string.sharef_pre_name), Context.MODE_PRIVATE);
        pickWake = prefs.getBoolean("pickWake", false);
        proxyWake = prefs.getBoolean("proxyWake", false);
        serviceAct = prefs.getBoolean("serviceAct", false);
        proxyFar = prefs.getBoolean("proxyFar",false);
        timeOut = prefs.getInt("timeOut", 10000);
        view.setKeepScreenOn(false);
        batteryLayout = view.findViewById(R.id.battery_status);
        batteryTxt= view.findViewById(R.id.battery_text);
        battery_img = view.findViewById(R.id.battery_img);
        // Refreshes the battery row on each reading with the same image mapping as the receiver.
        // On Android 5.0 and later the level comes from BatteryManager, and only the charge status
        // comes from the sticky battery intent.
        if (showBattery){
            batteryLayout.setVisibility(View.VISIBLE);
            BatteryManager bm = (BatteryManager) getSystemService(BATTERY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                batteryLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                isCharging = status==BatteryManager.BATTERY_STATUS_CHARGING ||
                        status==BatteryManager.BATTERY_STATUS_FULL;
            }else {
                battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                batteryLevel = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                isCharging = status==BatteryManager.BATTERY_STATUS_CHARGING ||
                        status==BatteryManager.BATTERY_STATUS_FULL;
            }
            if (batteryLevel==0){
                batteryLevel= initialLevel;
            }
            if (batteryLevel>=10 && !isCharging){
                battery_img.setImageResource(batteryImgs.getResourceId(batteryLevel/10, 1));
            }else if (batteryLevel<10 && !isCharging){
                battery_img.setImageResource(batteryImgs.getResourceId(0, 0));
            }else if (isCharging && status==BatteryManager.BATTERY_STATUS_CHARGING){
                battery_img.setImageResource(batteryImgs.getResourceId(11, 0));
            }else if (isCharging && status==BatteryManager.BATTERY_STATUS_FULL){
                battery_img.setImageResource(batteryImgs.getResourceId(10, 0));
            }
            batteryTxt.setText(String.valueOf(batteryLevel)+"%");
        }else {
            batteryLayout.setVisibility(View.INVISIBLE);
        }

        wakeLock=pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK|
                        PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "My Tag");

        // Nothing is shown unless the keyguard is locked, so after unlock a reading only refreshes
        // the battery row.
        if (myKM.isKeyguardLocked()){
            // Pick-up mode uses proximity only to record whether the sensor is clear: a reading of
            // 0 stores proxyFar false, and any other value stores true. It is committed and read
            // back at the top of the next call, which is how the accelerometer branch sees it.
            if(event.sensor.getType()==Sensor.TYPE_PROXIMITY &&  pickWake && serviceAct ){
                if(event.values[0]==0){
                    editor.putBoolean("proxyFar", false);
                }else if(event.values[0]!=0){
                    editor.putBoolean("proxyFar", true);
                }
                editor.commit();
            }
            if (event.sensor.getType() == Sensor.TYPE_PROXIMITY && proxyWake && serviceAct){
                // Proximity mode shows the overlay when the sensor reads 0 while the screen is
                // off. screenOffCount stays above 0 after the first show until a non-zero reading
                // resets it, so one covering shows the overlay once. While it shows, the system
                // timeout is set to timeOut.
                if (event.values[0] == 0 ) {
                    if (!pm.isScreenOn()){
                        if (screenOffCount==0 && !isShowing){
                            windowManager.addView(view, params);
                            android.provider.Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
                                    timeOut);
                            isShowing=true;
                            screenOffCount++;
                            // The countdown only sets timmerDone once timeOut milliseconds have
                            // passed; its ticks do nothing.
                            new CountDownTimer(timeOut, 1000) {
                                public void onTick(long millisUntilFinished) {
                                }
                                public void onFinish() {
                                    timmerDone = true;
                                }
                            }.start();
                        }
                    }//if pm.isScreenOn()
                } else if (event.values[0] != 0) {
                    screenOffCount = 0;
                }
            }else  if (event.sensor.getType()==Sensor.TYPE_ACCELEROMETER && pickWake && serviceAct ){
                mGravity = event.values.clone();
                float x = mGravity[0];
                float y = mGravity[1];
                float z = mGravity[2];
                mAccelLast = mAccelCurrent;
                // Example: at rest the magnitude is about 9.81 and delta is near 0. A reading of
                // 10.5 gives delta 0.69, so mAccel goes from 0 to 0.69, above 0.5. If the next
                // reading is back at 9.81, delta is -0.69 and mAccel becomes 0.62 - 0.69 = -0.07.
                mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
                float delta = mAccelCurrent - mAccelLast;
                mAccel = mAccel * 0.9f + delta;
                // A lift counts only while proxyFar is stored true. The overlay is added only when
                // the screen is off and the overlay is not already shown, and the system timeout
                // is then replaced with timeOut, as in the proximity branch.
                if (mAccel > 0.5 && proxyFar){
                    if (!pm.isScreenOn() && !isShowing){
                        windowManager.addView(view, params);
                        android.provider.Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
                                timeOut);
                        isShowing=true;
                        new CountDownTimer(timeOut, 1000) {
                            public void onTick(long millisUntilFinished) {
                            }
                            public void onFinish() {
                                timmerDone=true;
                            }
                        }.start();
                    }
                }//if lifted
            }
        }//isKeyguardLocked
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * A ringing call removes the overlay if it is shown; other call states leave it as it is.
     */
    private class StateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    if (isShowing){
                        windowManager.removeViewImmediate(view);
                        isShowing= false;
                    }
                    break;

            }
        }
    }
}
