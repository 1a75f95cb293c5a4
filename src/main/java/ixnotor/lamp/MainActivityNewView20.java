/*
 * Drives the same flashlight screen as MainActivityNewView through Lamp alone, with no permission
 * check and no delayed start. ViewRect's open and close callbacks switch the light off and on. The
 * SeekBar picks either a steady light (progress 0 or 1) or a strobe thread whose on and off phases
 * each last progressBar + 21 ms. onStart calls getCamera, onResume relights the flash when the
 * rect is not open, onPause switches the light off and stops the strobe, and onStop calls
 * cameraOff. A theme flag kept in the activity's preferences recolours every view.
 */
package ixnotor.lamp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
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

import lamp.Lamp;

import view.ViewRect;

public class MainActivityNewView20 extends AppCompatActivity implements ViewRect.SlideListenerRect, SeekBar.OnSeekBarChangeListener  {

    private ActionBar actionBar;

    private LinearLayout linearLayout;

    private AdView mAdView;

    ImageView imageView;
    private ViewRect viewRect;

    /**
     * startRunning sets st and t together. stopRunning joins t and clears it, and open() clears st
     * so that close() can tell a new strobe is needed.
     */
    private StrobeRun st;

    private Thread t;

    public Lamp lamp;

    private SeekBar seekBar1;

    /**
     * True between startRunning and stopRunning; keeps onProgressChanged and onResume from
     * starting a second thread.
     */
    private boolean workRun;

    private SharedPreferences sPref;

    RelativeLayout.LayoutParams lParamsButton;

    RelativeLayout.LayoutParams lParamsImage;

    /**
     * Progress from 0 to 100. Values 0 and 1 mean a steady light; larger values are read by the
     * strobe on each half-cycle.
     */
    public int progressBar = 0;

    private RelativeLayout relativeLayout;

    private BatteryReceiver batteryReceiver;

    private boolean hasFlash;

    public AnimationDrawable mAnimationDrawable;

    final String TAG =  "Lamp";

    private final String SAVE_PREF = "SAVE";

    private boolean whiteBlack = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_new_view);
        mAdView = findViewById(R.id.adView1);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        hasFlash = getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        // Built before the flash check, so lamp exists even when onCreate returns at the dialog
        // below.
        lamp = new Lamp(hasFlash);

        if (!hasFlash) {
            AlertDialog alert = new AlertDialog.Builder(MainActivityNewView20.this).create();
            alert.setTitle(R.string.error);
            alert.setMessage(this.getString(R.string.devaises));
            alert.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            alert.show();
            // Skips all setup below, leaving viewRect, seekBar1 and batteryReceiver null. The
            // hasFlash test comes first in onResume's condition, so viewRect is not read then.
            return;
        }
        sPref = getPreferences(MODE_PRIVATE);
        whiteBlack = sPref.getBoolean(SAVE_PREF, false);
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

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Integer division: 720 pixels give 1, and widths under 480 give 0. The result is used as
        // imageView's max height and width.
        int widthScr = displaymetrics.widthPixels / 480;

        imageView = findViewById(R.id.imageView);
        imageView.setBackgroundResource(R.drawable.animation);
        relativeLayout = findViewById(R.id.relative);
        linearLayout = findViewById(R.id.linear);
        relativeInit(whiteBlack);

        lParamsImage = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        imageView.setMaxHeight(widthScr);
        imageView.setMaxWidth(widthScr);
        mAnimationDrawable = (AnimationDrawable) imageView.getBackground();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        batteryReceiver = new BatteryReceiver(imageView, mAnimationDrawable);
        registerReceiver (batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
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
        // setSplitTrack is available from API 21, the level after KITKAT_WATCH.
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
            // Clearing t turns later calls into no-ops until a new strobe starts.
            t = null;
        }
    }

    private void startRunning() {
        workRun = true;
        st = new StrobeRun();
        st.freq = progressBar;
        t = new Thread(st);
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }


    /**
     * Calls lamp.getCameraOnOff once, then alternates paramsON and paramsOFF with a sleep of
     * progressBar + 21 ms after each. For example, progress 100 gives 121 ms per phase, a 242 ms
     * cycle or about 4 flashes a second.
     */
    private class StrobeRun implements Runnable {
        /**
         * volatile so that the flag set by stopRunning on the main thread is visible to this loop.
         */
        volatile boolean stopRunning = false;
        int freq;
        @Override
        public void run() {
            lamp.getCameraOnOff();
            try {
                while (!stopRunning) {
                    lamp.setCameraParam(lamp.paramsON);
                    Thread.sleep(progressBar + 21);
                    lamp.setCameraParam(lamp.paramsOFF);
                    Thread.sleep(progressBar + 21);
                }
            } catch (Throwable ignored) {
                return;
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // With the rect not open: going to 1 stops any strobe and calls lamp.oN(). Going from
            // 1 to 30 starts a strobe. Going from 30 to 80 only lengthens the running thread's
            // next sleeps, from 51 ms to 101 ms.
            progressBar = progress;
            if (progressBar <= 1 && !viewRect.getOpen()) {
                stopRunning();
                lamp.oN();
            }
            if (progressBar > 1 && !viewRect.getOpen() && !workRun) {
                startRunning();
            }
        }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void open(){
        // Any strobe is joined before turnOffFlash, so it cannot switch the flash back on
        // afterwards.
        if (progressBar > 1) {
            stopRunning();
        }
        lamp.turnOffFlash();
        if(st != null){
            st = null;
        }
    }

    @Override
    public void close(){
        // A strobe starts only when open() has cleared st; at progress 0 or 1 the flash is turned
        // on steadily.
        if (progressBar > 1) {
            if(st == null){
                startRunning();
            }
        } else {
            lamp.turnOnFlash();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Joins any running strobe thread before the activity is gone.
        stopRunning();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only turnOffFlash runs here; cameraOff waits for onStop.
        lamp.turnOffFlash();
        stopRunning();
        // the receiver is never created on devices without a flash
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Relights when the rect is not open. With a speed above 1 and no strobe running, a new
        // strobe starts; otherwise lamp.oN() gives a steady light.
        if (hasFlash&&!viewRect.getOpen()) {
            viewRect.setState(false);
            lamp.getCamera();
            if (progressBar > 1 && !viewRect.getOpen() && !workRun) {
                startRunning();
            } else {
                    lamp.oN();
                }
            }
        registerReceiver (batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Calls lamp.getCamera on every start; onStop pairs it with cameraOff.
        lamp.getCamera();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The strobe is joined before cameraOff so its thread no longer calls into lamp.
        stopRunning();
        lamp.cameraOff();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The second menu item is checked when the saved flag is true.
        if (whiteBlack) {
            menu.getItem(1).setChecked(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // commit() stores the choice synchronously, then the theme is reapplied to every view
        // without recreating the activity.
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
        // Resends the state that onResume sets for a rect that is not open, after recolouring it.
        if(!viewRect.getOpen()) viewRect.setState(false);
        initSeekBar(whiteBlack);
        if (!whiteBlack) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#38383C")));
        } else{
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#C4C6C8")));
        }
        return true;
    }

    /**
     * ViewRect.SlideListenerRect callback; alpha values are not used here.
     */
    @Override
    public void alphaListener(int alpha) {
    }
}
