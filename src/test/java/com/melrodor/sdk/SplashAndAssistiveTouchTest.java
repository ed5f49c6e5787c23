/*
 * Covers SplashActivity launched from the launcher: the image for portrait and landscape, the
 * delayed start of the declared game activity, and how a missing image or missing start_activity
 * meta-data is handled. It also covers SplashActivity started internally as the page host. Last,
 * it covers the floating ICC_AssistiveTouch button: a tap opens the center, a drag moves the
 * button and reports where it stops, and hiding it removes it from its parent.
 */
package com.melrodor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.melrodor.sdk.example.ExampleGameActivity;
import com.melrodor.sdk.util.ICC_AssistiveTouch;
import com.melrodor.sdk.util.ICC_AssistiveTouchListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SplashAndAssistiveTouchTest extends SdkTestBase {
    /**
     * Has no EXTRA_INTERNAL extra, so the splash takes its launcher path.
     */
    private static final Intent LAUNCH = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    private static Bitmap splashImage(SplashActivity splash) {
        // Null when no image could be loaded, as in missingImageOnlyWarns.
        BitmapDrawable drawable = (BitmapDrawable) splash._splashImageView.getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    @Test
    public void splashShowsThenStartsTheGameAndFinishes() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, LAUNCH).setup().get();
        assertEquals(0xFF1A3D7C, ((ColorDrawable) splash.getWindow().getDecorView().getBackground()).getColor());
        Bitmap image = splashImage(splash);
        // In Robolectric's default portrait configuration, the portrait image is taller than it is
        // wide.
        assertTrue(image.getHeight() > image.getWidth());

        Intent next = null;
        // Polls up to 80 times 100 ms, about 8 s. It keeps the first started intent, because
        // getNextStartedActivity removes what it returns.
        for (int i = 0; i < 80 && !splash.isFinishing(); i++) {
            Thread.sleep(100);
            if (next == null) {
                next = shadowOf(splash).getNextStartedActivity();
            }
        }
        assertEquals(ExampleGameActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void turningTheScreenShowsTheLandscapeImage() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, LAUNCH).setup();
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // After the orientation turns to landscape, the splash must show the wider image.
        controller.configurationChange(landscape);
        Bitmap image = splashImage(controller.get());
        assertTrue(image.getWidth() > image.getHeight());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void missingImageOnlyWarns() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, LAUNCH).setup().get();
        assertNull(splashImage(splash));
        boolean warned = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MELRODOR")) {
            warned |= item.msg.equals("Asset MELRODOR/res/drawable-xhdpi/splash_portrait.png not found");
        }
        assertTrue(warned);
    }

    @Test
    public void missingStartActivityThrows() {
        // Removes start_activity from SplashActivity's meta-data in Robolectric's package manager,
        // as if the manifest never declared it.
        for (ActivityInfo info : shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).activities) {
            if (info.name.equals(SplashActivity.class.getName())) {
                info.metaData.remove("start_activity");
            }
        }
        try {
            Robolectric.buildActivity(SplashActivity.class, LAUNCH).setup();
            // AssertionError is not a RuntimeException, so this escapes the catch below and fails
            // the test.
            throw new AssertionError("no exception");
        } catch (RuntimeException e) {
            assertEquals("Manifest main activity not declare start_activity", e.getMessage());
        }
    }

    @Test
    public void startedInternallyItShowsThePageAndStartsNothing() throws Exception {
        // With EXTRA_INTERNAL set, the splash only hosts the page: no image view, and the WebView
        // is placed in its _stage.
        Intent internal = new Intent().putExtra(ICC_Activity.EXTRA_INTERNAL, true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, internal).setup().get();
        assertNull(splash._splashImageView);
        assertEquals(splash._stage, webView().getParent());
        // Waits past any delayed start to show that none happens.
        Thread.sleep(1500);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; the coordinates are dispatched straight to this
        // view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void floatingButtonTapOpensTheCenterAndHides() {
        // Showing the button adds it to the game's content view.
        ICC_SDK.getInstance().setAssistiveTouchState(true);
        ICC_AssistiveTouch button = ICC_SDK_T.getInstance()._assistiveTouch;
        assertEquals(game.findViewById(android.R.id.content), button.getParent());
        // A down and an up at the same point count as a tap, which opens the center page.
        touch(button, MotionEvent.ACTION_DOWN, 5, 5);
        touch(button, MotionEvent.ACTION_UP, 5, 5);
        htmlActivity();
        assertEquals("window.MELRODOR_PASSPORT.center(1);", lastScript());

        // Hiding the button detaches it from its parent.
        ICC_SDK.getInstance().setAssistiveTouchState(false);
        assertNull(button.getParent());
    }

    @Test
    public void floatingButtonFollowsADragAndReportsWhereItStops() {
        final List<Point> moves = new ArrayList<>();
        // onTouch throws, so any drag that were taken for a tap would fail the test.
        ICC_AssistiveTouch button = new ICC_AssistiveTouch(game, new ICC_AssistiveTouchListener() {
            @Override
            public void onMoved(ICC_AssistiveTouch touch, Point point) {
                moves.add(point);
            }

            @Override
            public void onTouch(ICC_AssistiveTouch touch) {
                throw new AssertionError("a drag is no tap");
            }
        });
        button.show(game);
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        // The move is 100 by 50 from the down point, so a button starting at 0,0 should end at
        // (100, 50).
        touch(button, MotionEvent.ACTION_MOVE, 110, 60);
        touch(button, MotionEvent.ACTION_UP, 110, 60);
        assertEquals(100f, button.getX(), 0.5f);
        assertEquals(50f, button.getY(), 0.5f);
        // A single onMoved call, with the point where the drag stopped.
        assertEquals("[Point(100, 50)]", moves.toString());
        assertTrue(((ViewGroup) button.getParent()).getChildCount() > 0);
    }
}
