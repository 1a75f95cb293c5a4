/*
 * Drives a flashlight screen: ViewRect's open and close callbacks switch the light off and on, and
 * a SeekBar chooses between a steady light (progress 0 or 1) and a strobe. Each on and off phase
 * of the strobe lasts progressBar + 21 ms. Flash calls go to MyCameraDeviceStateCallback (lamp21)
 * when version is true, and to Lamp below API 21. The strobe runs on a separate thread that
 * startRunning builds and stopRunning joins. onStart and onResume call lamp21.init() or
 * lamp.getCamera(), onPause and onStop stop the strobe and switch the light off, and a theme flag
 * saved in the activity's preferences recolours every view.
 */
package ixnotor.lamp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import broadcast_receiver.BatteryReceiver;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.concurrent.TimeUnit;

import lamp.Lamp;
import lamp.MyCameraDeviceStateCallback;

import view.ViewRect;

public class MainActivityNewView extends AppCompatActivity implements ViewRect.SlideListenerRect, SeekBar.OnSeekBarChangeListener  {

    private LinearLayout linearLayout;

    private ActionBar actionBar;

    ImageView imageView;
    private AdView mAdView;

    private ViewRect viewRect;

    /**
     * st is the strobe Runnable and t is its thread. startRunning sets both, stopRunning joins t
     * and sets it to null, and open() drops st so that close() knows to start a new strobe.
     */
    private StrobeRun st;

    private Thread t;

    public Lamp lamp;

    private SeekBar seekBar1;

    /**
     * True from startRunning until stopRunning; the start paths test it so that a second strobe
     * thread is not launched beside a running one.
     */
    private boolean workRun;

    private SharedPreferences sPref;

    private RelativeLayout relativeLayout;

    RelativeLayout.LayoutParams lParamsImage;

    /**
     * SeekBar progress, 0 to 100 after setMax(100). Values 0 and 1 mean a steady light, and the
     * strobe thread reads this field on every half-cycle.
     */
    public int progressBar= 0;

    public MyCameraDeviceStateCallback lamp21;

    private BatteryReceiver batteryReceiver;

    private boolean hasFlash;

    public AnimationDrawable mAnimationDrawable;

    final String TAG =  "Lamp";


    private MyTask myTask;

    /**
     * Set only on API 21 or later with CAMERA already granted at onCreate. When true, every flash
     * call goes through lamp21; otherwise it goes through lamp below API 21.
     */
    private boolean version = false;


    private final String SAVE_PREF = "SAVE";

    /**
     * Theme flag saved under SAVE_PREF; getBoolean defaults it to false when nothing is stored
     * yet.
     */
    private boolean whiteBlack = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_new_view);
        mAdView = findViewById(R.id.adView1);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Integer division: a 1080-pixel width gives 2, and any width under 480 gives 0. The
        // result caps both the height and the width of imageView.
        int widthScr = displaymetrics.widthPixels / 480;

        sPref = getPreferences(MODE_PRIVATE);
        whiteBlack = sPref.getBoolean(SAVE_PREF, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED) {
            version = true;
        }

        actionBar = getSupportActionBar();
        if (!whiteBlack) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#38383C")));
        } else{
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#C4C6C8")));
        }

        viewRect = findViewById(R.id.myViewRect);
        viewRect.setWhiteColor(whiteBlack);
        viewRect.setSlideListener(this);
        viewRect.setState(true);

        seekBar1 = findViewById(R.id.seekBar2);
        initSeekBar(whiteBlack);
        seekBar1.setOnSeekBarChangeListener(this);

        imageView = findViewById(R.id.imageView);
        imageView.setBackgroundResource(R.drawable.animation);

        relativeLayout = findViewById(R.id.relative);
        linearLayout = findViewById(R.id.linear);

        relativeInit(whiteBlack);

        lParamsImage = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        imageView.setMaxHeight(widthScr);
        imageView.setMaxWidth(widthScr);
        mAnimationDrawable = (AnimationDrawable) imageView.getBackground();

        // Read before the dialog below. Without a flash, onCreate returns there, so keep-screen-on
        // and the battery receiver are never set up.
        hasFlash = getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        if(version){//android 5.0 >=
            lamp21 = new MyCameraDeviceStateCallback(MainActivityNewView.this);
            try {
                // Failures from init are only printed; the screen stays up without a working
                // light.
                lamp21.init();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            lamp = new Lamp(hasFlash);
        }

        if (!hasFlash) {
            AlertDialog alert = new AlertDialog.Builder(MainActivityNewView.this).create();
            alert.setTitle(R.string.error);
            alert.setMessage(this.getString(R.string.devaises));
            alert.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            alert.show();
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        batteryReceiver = new BatteryReceiver(imageView, mAnimationDrawable);
        registerReceiver (batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Example with the rect not open: moving to 1 stops any strobe and turns the light on
        // steadily. Moving from 1 to 40 starts a strobe. Moving from 40 to 60 starts nothing,
        // since the running thread picks up the new value at its next sleep.
        progressBar = progress;
        if (progressBar <= 1 && !viewRect.getOpen()) {
            stopRunning();
            if(version){
                try {
                    lamp21.flashON();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                lamp.oN();
            }
        }
        if (progressBar > 1 && !viewRect.getOpen() && !workRun) {
            startRunning();
        }
    }

    private void initSeekBar(boolean whiteBlack){
        if(whiteBlack){
            seekBar1.setProgressDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.seek_bar, null));
            seekBar1.setMax(100);
            seekBar1.setThumb(ResourcesCompat.getDrawable(getResources(), R.drawable.circle, null));
        }else{
            seekBar1.setProgressDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.seek_bar_black, null));
            seekBar1.setMax(100);
            seekBar1.setThumb(ResourcesCompat.getDrawable(getResources(), R.drawable.circle_black, null));
        }
        // setSplitTrack exists from API 21, the first level above KITKAT_WATCH.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
            seekBar1.setSplitTrack(false);
    }

    private void relativeInit(boolean whiteBlack){
        if(!whiteBlack){
            relativeLayout.setBackgroundResource(R.color.colorRelativeBack);
            linearLayout.setBackgroundResource(R.color.colorRelativeBack);
        }else{
            relativeLayout.setBackgroundResource(R.color.colorRelativeWhite);
            linearLayout.setBackgroundResource(R.color.colorRelativeWhite);
        }
    }

    /**
     * This raises the flag, interrupts the thread's sleep and waits for the thread to end, so that
     * it cannot switch the light again after the caller does.
     */
    private void stopRunning() {
        workRun = false;
        if (t != null) {
            st.stopRunning = true;
            t.interrupt();
            try {
                t.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // With t cleared, later calls return at once until startRunning creates a new thread.
            t = null;
        }
    }

    private void startRunning() {
        // Does not stop an existing thread itself; callers test workRun or st first.
        workRun = true;
        st = new StrobeRun();
        st.freq = progressBar;
        t = new Thread(st);
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }


    /**
     * Switches the light off once, then alternates on and off with a sleep of progressBar + 21 ms
     * after each switch. For example, progress 50 gives 71 ms on and 71 ms off, a 142 ms cycle of
     * about 7 flashes a second.
     */
    private class StrobeRun implements Runnable {
        /**
         * volatile so that the value written by stopRunning on another thread is seen by the loop.
         */
        volatile boolean stopRunning = false;
        int freq;
        @Override
        public void run() {
            if(version){
                try {
                    lamp21.flashOff();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                lamp.getCameraOnOff();
            }
            try {
                while (!stopRunning) {
                    if(version){
                        lamp21.flashON();
                    }else {
                        lamp.setCameraParam(lamp.paramsON);
                    }
                    Thread.sleep(progressBar + 21);
                    if(version){
                        lamp21.flashOff();
                    }else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        lamp.setCameraParam(lamp.paramsOFF);
                    }
                    Thread.sleep(progressBar + 21);
                }
            } catch (Throwable ignored) {
                return;
            }
        }
    }

    @Override
    public void open(){
        // A strobe exists only when progressBar > 1. It is joined first so it cannot relight the
        // flash after the switch-off below.
        if (progressBar > 1) {
            stopRunning();
        }
        if(version){
            try {
                lamp21.flashOff();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            lamp.turnOffFlash();
        }
        if(st != null){
            st = null;
        }
    }

    @Override
    public void close(){
        // With a strobe speed set, a new strobe starts only when open() has cleared st; otherwise
        // the light goes on steadily.
        if (progressBar > 1) {
            if(st == null){
               startRunning();
            }
        } else {
            if(version){
                try {
                    lamp21.flashON();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                lamp.turnOnFlash();
            }
        }
    }

    /**
     * Waits 500 ms on a background thread, then starts the strobe (true) or switches the light on
     * through lamp21 (false), unless onPause cancelled it. onResume passes false only when version
     * is true.
     */
    class MyTask extends AsyncTask<Boolean, Void, Void> {
        protected Void doInBackground(Boolean... params) {
           try {
                TimeUnit.MILLISECONDS.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // cancel(true) from onPause interrupts the sleep, whose exception is only printed.
            // This check then keeps the task from touching the light.
            if (isCancelled()) return null;
            if(params[0]){
                // startRunning runs on the AsyncTask's background thread here, not on the main
                // thread.
                startRunning();
            }else {
                try {
                    lamp21.flashON();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Joins any strobe thread so it does not outlive the activity.
        stopRunning();
        if(myTask != null) {
            myTask = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(version){
            try {
                lamp21.flashOff();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Releases the camera2 device. init() runs again in onStart and onResume.
            lamp21.close();
        }else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            lamp.turnOffFlash();
        }
        stopRunning();
        // the receiver is never created on devices without a flash
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
        }
        if(myTask != null) {
            // Cancelling keeps a task that is still in its 500 ms wait from relighting the flash
            // after the screen is left.
            myTask.cancel(true);
            myTask = null;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        if(version){
            try {
                // Reopens the camera2 device that onPause closed.
                lamp21.init();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Relights only when the rect is not open. If a strobe speed is set and no strobe is
        // running, MyTask(true) starts one. Otherwise camera2 waits in MyTask(false), while Lamp
        // switches on at once with oN().
        if (hasFlash&&!viewRect.getOpen()) {
            viewRect.setState(false);
            if(!version && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                lamp.getCamera();
            }
            if (progressBar > 1 && !viewRect.getOpen() && !workRun) {
                myTask = new MyTask();
                myTask.execute(true);
            } else {
                if(version){
                    try {
                        myTask = new MyTask();
                        myTask.execute(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    lamp.oN();
                }
                }
            }
        registerReceiver (batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        super.onResume();
    }


    @Override
    protected void onStart() {
        super.onStart();
        if(version){
             try {
                 lamp21.init();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            lamp.getCamera();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Joined before the flash is switched off and lamp21.close() or cameraOff runs, so the
        // thread cannot reach the camera afterwards.
        stopRunning();
        if(version){
              try {
                  lamp21.flashOff();
              } catch (Exception e) {
                  e.printStackTrace();
              }
             lamp21.close();
        }else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            lamp.cameraOff();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Checks the second item of the inflated menu when the saved flag is true.
        if (whiteBlack) {
            menu.getItem(1).setChecked(true);
        }
        return super.onCreateOptionsMenu(menu);
    }



        @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // commit() writes the choice synchronously. The new theme is then applied to the layouts,
        // rect, SeekBar and action bar without recreating the activity.
        sPref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();

        switch (item.getItemId()){
           case R.id.menu_black:
              ed.putBoolean(SAVE_PREF, false);
              whiteBlack = false;
              ed.commit();
              break;
            case R.id.menu_white:
                ed.putBoolean(SAVE_PREF, true);
                whiteBlack = true;
                ed.commit();
                break;
        }
        if (item.isChecked()) item.setChecked(false);
        else item.setChecked(true);

        relativeInit(whiteBlack);
        viewRect.setWhiteColor(whiteBlack);
        // Repeats the setState(false) that onResume sends when the rect is not open, after the
        // rect's colour has changed.
        if(!viewRect.getOpen()) viewRect.setState(false);
        initSeekBar(whiteBlack);
        if (!whiteBlack) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#38383C")));
        } else{
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#C4C6C8")));
        }
        return true;
    }

    @Override
    public void alphaListener(int alpha) {
    }

    /**
     * SeekBar touch start and stop need no handling; onProgressChanged does all the work.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

}
