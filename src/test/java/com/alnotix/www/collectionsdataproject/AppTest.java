/*
 * Base class for the Robolectric UI tests, which gives each test its own CollectionsDataServer,
 * started before the test and closed after it. The app's network calls finish on real threads
 * while the main looper stays paused, so waitFor alternates moving the looper clock with short
 * real sleeps. The other helpers open activities, type, click, pull and press keys as a user
 * would, then read back toasts, started intents and the server's request log.
 */
package com.alnotix.www.collectionsdataproject;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;


import com.alnotix.www.collectionsdataproject.standin.CollectionsDataServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs each test against a fresh stand-in server, reached through the proxy settings. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Set by startServer before each test; subclasses seed and inspect its lists directly.
     */
    protected CollectionsDataServer server;

    @Before
    public void startServer() throws Exception {
        server = CollectionsDataServer.start();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, its clock moving on 50 ms a round, until the condition holds (the
     *  server and OkHttp run on real threads). */
    protected static void waitFor(BooleanSupplier condition) {
        // Wall-clock deadline, not the looper clock that idleFor moves, so a condition that never
        // holds fails after about ten seconds.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idleFor(50);
            // The condition is checked before the deadline, so one that turns true in the last
            // round still passes.
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                // The real sleep gives the server and HTTP threads time to post their results.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void idleFor(long millis) {
        // Advances the paused main looper's clock and runs every task that falls due in that span,
        // delayed posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** Waits until the toast with this text has been shown. */
    protected static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The activity this one started last, or null. */
    protected static Intent started(Activity activity) {
        // Each call takes the intent off the queue, so a second call returns the next start or
        // null.
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** A finger pulling a list down from its top and letting go. */
    protected static void pullDown(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
        // 39 move events in 20 px steps pull 780 px below the touch-down point, all with the same
        // timestamp.
        for (int y = 40; y <= 800; y += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 800, 0));
    }

    protected static void pressEnter(View edit) {
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // performClick returns false when no click listener is set, so a view that ignores clicks
        // fails with its resource name.
        assertTrue("not clickable: " + activity.getResources().getResourceEntryName(id), view.performClick());
    }

    /** A request to this host went through the https tunnel. */
    protected void assertHttps(String host) {
        // A logged CONNECT to port 443 means the client opened a tunnel for that host rather than
        // sending plain HTTP.
        assertTrue(host, server.seen.contains("CONNECT " + host + ":443 HTTP/1.1"));
    }
}
