/*
 * Robolectric tests of the app's launch path. The launcher intent starts MainActivity, which on
 * its first run makes the StatusCutter media and extras folders, sets a flag in the preferences
 * file opened with a null name, and restarts itself; that restart goes on to HomeActivity. The
 * static helpers here and grantStorage are also called by the other test classes in this package,
 * so changing them changes those tests too.
 */
package com.dorvitra.root.videostatuscutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The launcher activity's first and later launches, and the home screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** StatusCutter on external storage, which Robolectric makes anew for each test. */
    static File home(String sub) {
        // sub may be a nested relative path, such as extras/porter.mp4 in the other tests.
        return new File(Environment.getExternalStorageDirectory(), "StatusCutter/" + sub);
    }

    @Before
    public void grantStorage() {
        // Runs before each test here; other classes call it on a fresh instance because JUnit runs
        // only their own @Before methods.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Starts the activity that an intent names, as the system would. */
    static Activity start(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component: one without it fails with a
        // NullPointerException, and a non-Activity class makes asSubclass throw
        // ClassCastException.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start, resume and visible, so whatever the activity does in those
        // callbacks has already happened when this returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the AsyncTasks started so far, then runs what they posted to the main thread. */
    static void awaitTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its jobs one at a time in order, so the countdown runs only after
        // every task queued earlier has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // Fails the test rather than hanging when the tasks take more than 60 seconds.
        assertTrue(done.await(60, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertStarted(Activity from, Class<?> expected) {
        // Each getNextStartedActivity call removes one recorded start, and no start left gives
        // null and a NullPointerException here.
        assertEquals(expected.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstLaunchMakesFoldersAndFlagThenLaterLaunchesGoHome() throws Exception {
        Activity first = start(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dorvitra.root.videostatuscutter"));
        assertTrue(first instanceof MainActivity);
        assertTrue(home("media").isDirectory());
        assertTrue(home("extras").isDirectory());
        // Only the first launch is expected to make the folders and set this flag before it
        // restarts itself.
        assertTrue(first.getSharedPreferences((String) null, Activity.MODE_PRIVATE)
                .getBoolean("statuscutter_dorvitra_main_executed", false));
        // Robolectric records the relaunch but does not run it, so the test starts it by hand.
        Intent again = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        assertTrue(first.isFinishing());

        // With the flag now set, the second MainActivity goes straight on to HomeActivity and
        // finishes.
        Activity second = start(again);
        assertStarted(second, HomeActivity.class);
        assertTrue(second.isFinishing());
    }

    @Test
    public void homeShowsAdNoticeAndButtonAndMakesFolders() throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // Folder checks wait for queued background tasks, in case the folders are made off the
        // main thread.
        awaitTasks();
        assertTrue(home("media").isDirectory());
        assertTrue(home("extras").isDirectory());
        assertTrue(home.findViewById(R.id.adView).isShown());
        TextView notice = home.findViewById(R.id.txt_4_but);
        assertTrue(notice.isShown() && notice.getText().length() > 0);
        assertTrue(home.findViewById(R.id.crt_new_btn).isShown());
    }
}
