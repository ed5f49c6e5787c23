package com.melrodor.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.melrodor.sdk.ICC_SDK;
import com.melrodor.sdk.SplashActivity;
import com.melrodor.sdk.util.ICC_Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the example as the launcher would: SplashActivity, then the example game activity, which
 * registers. Prints the SDK's log, the register result among it. Not a test:
 * mvn -q test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent next = null;
        // This waits at most 100 × 100 ms = 10 s; if nothing was started, next is null and the
        // print below throws.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        System.out.println("Splash started " + next.getComponent().getClassName());
        Robolectric.buildActivity(ExampleGameActivity.class, next).setup();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ICC_Logger.TAG)) {
            System.out.println(item.msg);
        }
        // Destroying the singleton keeps it from carrying over into later runs in the same JVM.
        ICC_SDK.getInstance().destroy();
    }
}
