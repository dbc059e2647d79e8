/*
 * Covers how the app starts. It checks the application and Core's context, and the splash screen's
 * 1500 ms wait before it starts UnityPlayerActivity. It also checks the splash's requested
 * orientation and image for each screenOrientation value, the count of process-lifecycle observers
 * across a recreated game, and Core's OBB and storage paths. idle moves only the main looper's
 * clock, which lets the delay be probed one millisecond before 1500 ms and again at 1500 ms.
 * Recorded starts are cleared before each fresh splash, so a start left from host's own launch
 * cannot satisfy a later check.
 */
package com.misarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.misarel.cupid.core.Core;
import com.misarel.cupid.gp.CupidMainApplication;
import com.misarel.hei.android.HeSDKBuilder;
import com.misarel.hei.android.HeSplashActivity;
import com.misarel.host.Host;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/** The app starts from the manifest, the splash hands over to the game, Core answers. */
public class StartTest extends AppCase {

    @Test
    public void splashStartsTheConfiguredMainActivityAfterOneAndAHalfSeconds() throws Exception {
        // host has already started the splash and the game, so the splash is finishing and the
        // game is UnityPlayerActivity.
        assertTrue(host.app instanceof CupidMainApplication);
        assertSame(host.app, Core.applicationContext);
        assertTrue(host.splash.isFinishing());
        assertEquals(UnityPlayerActivity.class, host.game.get().getClass());

        // Clears the starts recorded while host launched, so the null checks below see only this
        // splash's starts.
        shadowOf(host.app).clearNextStartedActivities();
        ActivityController<HeSplashActivity> launched = Robolectric.buildActivity(HeSplashActivity.class, launchIntent())
                .create().start().postCreate(null).resume();
        // The delay counts from resume, so idling to resumed + 1499 stops exactly one millisecond
        // short of 1500.
        long resumed = SystemClock.uptimeMillis();
        Activity splash = launched.visible().get();
        idle(resumed + 1499 - SystemClock.uptimeMillis());
        // Back pressed during the wait neither starts the game nor finishes the splash.
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
        // The last millisecond reaches 1500 ms; the game then starts and the splash finishes.
        idle(1);
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        ActivityController<HeSplashActivity> left = Robolectric.buildActivity(HeSplashActivity.class, launchIntent()).setup();
        idle(1000);
        left.pause().stop(); // the user leaves before the delay, and comes back
        // The clock runs on to 2000 ms in total while the splash is stopped, with no start, so the
        // delay does not fire while stopped.
        idle(1000);
        assertNull(shadowOf(left.get()).getNextStartedActivity());
        left.restart().resume();
        // After the splash resumes, a full 1500 ms more gives one start. The second null check
        // shows that the game is not started twice.
        idle(1500);
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(left.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    @Test
    public void splashFollowsTheConfiguredOrientation() throws Exception {
        // 'upside' is not a known value. It still gives a sensor orientation, but shows no image.
        String[][] cases = { // screenOrientation, requested orientation, image shape
                {"landscape", "" + ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, "wide"},
                {"portrait", "" + ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, "tall"},
                {"sensor", "" + ActivityInfo.SCREEN_ORIENTATION_SENSOR, "tall"}, // the device stands upright
                {"upside", "" + ActivityInfo.SCREEN_ORIENTATION_SENSOR, "none"},
        };
        for (String[] c : cases) {
            // Sets the private field on the builder singleton, so the next splash reads this
            // value.
            ReflectionHelpers.setField(HeSDKBuilder.getInstance(), "screenOrientation", c[0]);
            shadowOf(host.app).clearNextStartedActivities();
            Activity splash = Host.start(launchIntent()).get();
            assertEquals(c[0], Integer.parseInt(c[1]), splash.getRequestedOrientation());
            ViewGroup layout = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
            ImageView image = (ImageView) layout.getChildAt(0);
            BitmapDrawable shown = (BitmapDrawable) image.getDrawable();
            // Shape comes from the bitmap's sides: width 200 and height 100 read as wide, while
            // equal sides read as tall.
            String shape = shown == null ? "none" : shown.getBitmap().getWidth() > shown.getBitmap().getHeight() ? "wide" : "tall";
            assertEquals(c[0], c[2], shape);
            // an unknown value starts the game at once; the others wait for the delay
            assertEquals(c[0], c[0].equals("upside"), shadowOf(splash).getNextStartedActivity() != null);
            idle(1500);
            // After 1500 ms the known values have started the game; 'upside', which started at
            // once, records no second start.
            assertEquals(c[0] + ": one start", !c[0].equals("upside"), shadowOf(splash).getNextStartedActivity() != null);
        }
    }

    @Test
    public void aRecreatedGameKeepsOneForegroundObserver() throws Exception {
        // The observer count before the game is destroyed and started again must equal the count
        // after, so the recreate leaves no extra observer.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        int observers = process.getObserverCount();
        host.game.pause().stop().destroy();
        // host.game is replaced so that any later use points at the new activity.
        host.game = Host.start(new Intent(host.app, UnityPlayerActivity.class));
        assertEquals(observers, process.getObserverCount());
    }

    @Test
    public void coreAnswersObbNamesAndPaths() throws Exception {
        // The name is the 'main.1.' prefix, then the package name, then '.obb'.
        assertEquals("main.1.com.misarel.cupid.gp.obb", Core.GetObbFileName());
        assertEquals("", Core.GetObbDir()); // no shared storage yet
        File shared = ShadowEnvironment.addExternalDir("emulated"); // the device's shared storage and an SD card
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File card = new File(host.app.getCacheDir(), "card");
        // A removable, mounted volume under the cache dir; it is the path getExtendedMemoryPath
        // must return below.
        shadowOf(host.app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("card", card,
                "SD card", UserHandle.SYSTEM, Environment.MEDIA_MOUNTED).setIsRemovable(true).build());

        // The OBB directory is Android/obb/<package> under the shared storage root.
        File obbDir = new File(shared, "Android/obb/com.misarel.cupid.gp");
        assertEquals(obbDir.getPath(), Core.GetObbDir());
        assertTrue(Core.MakeObbDir());
        assertTrue(Core.HasObbDir());
        assertEquals(obbDir.getPath() + "/main.1.com.misarel.cupid.gp.obb", Core.GetObbFilePath());
        assertFalse(Core.HasObbFile());
        // Creating the file at GetObbFilePath turns HasObbFile true, so HasObbFile looks at that
        // exact path.
        assertTrue(new File(Core.GetObbFilePath()).createNewFile());
        assertTrue(Core.HasObbFile());
        assertEquals(card.getPath(), Core.getExtendedMemoryPath());
        assertTrue(Core.HasPermissionExternalReadWrite());
    }

    /**
     * The package's launcher intent, used to start the splash.
     */
    private Intent launchIntent() {
        return host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
    }

    /** Moves only the main looper's clock on. */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
