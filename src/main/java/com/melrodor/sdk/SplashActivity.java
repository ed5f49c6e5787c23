/*
 * Shows a full-screen splash image, then after a delay starts the activity named in this
 * activity's meta-data and finishes itself. The image is chosen from app assets by screen type and
 * orientation. onCreate records both values, sets the window background, draws the image and
 * starts a timer thread. onConfigurationChanged redraws for the new orientation. When
 * getIsInternal() is true, both methods skip the visual work and no switch is scheduled. The timer
 * thread is kept in a field so onDestroy can interrupt it.
 */
package com.melrodor.sdk;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melrodor.sdk.deviceInfo.ICC_Device;
import com.melrodor.sdk.util.ICC_Logger;

import java.io.IOException;
import java.io.InputStream;

public class SplashActivity extends ICC_Activity {

    /**
     * Screen-type segment of the asset path, read once in onCreate from ICC_Device and never
     * updated afterwards.
     */
    protected String _splashScreenType;
    /**
     * Always either landscape or portrait; it is refreshed on each configuration change so
     * refreshSplash loads the matching image.
     */
    protected String _splashOrientation;
    /**
     * Created on the first refresh and added to _stage once; later refreshes only swap its bitmap.
     */
    protected ImageView _splashImageView;
    protected Thread _switchThread;

    /**
     * The first %s is the screen type and the second is the orientation, so type T in landscape
     * gives MELRODOR/res/drawable-T/splash_landscape.png.
     */
    public static final String SPLASH_PATH_FORMAT = "MELRODOR/res/drawable-%s/splash_%s.png";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any orientation other than landscape, including undefined, is treated as portrait.
        _splashOrientation = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
        _splashScreenType = new ICC_Device(this).getScreenType();

        if (getIsInternal()) {
            return;
        }

        // The colour comes from the background_color meta-data int and falls back to white when
        // the key or the meta-data is missing.
        getWindow().setBackgroundDrawable(new ColorDrawable(optMataDataInt("background_color", Color.WHITE)));

        refreshSplash();

        delaySwitchActivity();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        _splashOrientation = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";

        if (getIsInternal()) {
            return;
        }

        refreshSplash();
    }

    private void refreshSplash() {

        String picturePath = String.format(SPLASH_PATH_FORMAT, _splashScreenType, _splashOrientation);

        if (_splashImageView == null) {
            _splashImageView = new ImageView(this);
            _splashImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            _splashImageView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            _stage.addView(_splashImageView);
        }

        Bitmap bitmap = getImageFromAssets(picturePath);

        // A missing or undecodable asset keeps whatever bitmap is already shown, so rotating to an
        // orientation without its own image leaves the previous picture.
        if(bitmap == null){
            return;
        }

        _splashImageView.setImageBitmap(bitmap);
    }

    /**
     * Returns null when the asset cannot be opened, which is logged as a warning, or when
     * BitmapFactory cannot decode it; the stream is closed in every case and close errors are
     * ignored.
     */
    private Bitmap getImageFromAssets(String picturePath) {
        Bitmap bitmap = null;
        AssetManager am = getResources().getAssets();  //获取asset管理者
        InputStream ais = null;
        try {
            ais = am.open(picturePath);
            bitmap = BitmapFactory.decodeStream(ais);
        } catch (IOException e) {
            ICC_Logger.warn(String.format("Asset %s not found", picturePath));
        } finally {
            if (ais != null) {
                try {
                    ais.close();
                } catch (IOException e) {}
            }
        }

        return bitmap;
    }


    /**
     * Resolves start_activity as a fully qualified class name and schedules the switch after
     * duration_seconds, default 3. A missing, empty or unloadable name throws RuntimeException,
     * which in onCreate fails the activity's creation.
     */
    public void delaySwitchActivity() {

        String activityName = getMataDataString("start_activity");

        if (TextUtils.isEmpty(activityName)) {
            throw new RuntimeException("Manifest main activity not declare start_activity");
        }

        Class<?> startActivityClazz;
        try {
            startActivityClazz = Class.forName(activityName);
        } catch (Exception e) {
            throw new RuntimeException(String.format("%s not found.", activityName));
        }


        // The cast to long comes before the multiplication so large second counts cannot overflow
        // int; for example, 3 gives 3000 ms.
        long delayMilliseconds = (long) optMataDataInt("duration_seconds", 3) * 1000;

        ICC_Logger.info(String.format("Start %s on %d milliseconds after", activityName, delayMilliseconds));
        delaySwitchActivity(startActivityClazz, delayMilliseconds);
    }

    /**
     * Returns null on any failure, including the case where the activity declares no meta-data and
     * metaData is null.
     */
    public String getMataDataString(String key) {
        try {
            ActivityInfo activityInfo = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            return activityInfo.metaData.getString(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Bundle.getInt also returns defaultValue when the key is absent or holds a non-int value.
     */
    public int optMataDataInt(String key, int defaultValue) {
        try {
            ActivityInfo activityInfo = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            return activityInfo.metaData.getInt(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Everything here runs off the main thread: sleep, start the target without animation as
     * single-top, set RESULT_OK, wait 5000 ms, then finish.
     */
    public void delaySwitchActivity(final Class<?> startActivityClazz, final long milliSeconds) {

        _switchThread = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(milliSeconds);
                    Intent intent = new Intent(getApplicationContext(), startActivityClazz);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                SplashActivity.this.setResult(RESULT_OK);
                try {
                    sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                SplashActivity.this.finish();
            }
        };
        _switchThread.start();
    }

    @Override
    protected void onDestroy() {
        // A splash that is left before its delay ends starts no activity.
        if (_switchThread != null) {
            _switchThread.interrupt();
        }
        super.onDestroy();
    }


}
