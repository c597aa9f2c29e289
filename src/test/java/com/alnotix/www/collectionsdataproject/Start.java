/*
 * Drives the app from its package's launch intent through the splash screen to the screen that
 * follows, printing each screen's visible texts on the way. run resolves each intent's component
 * to a class with launchedClass and builds that activity with Robolectric. It lets the clock pass
 * the splash delay, agrees to the privacy dialog, then follows the splash's next started intent
 * the same way. print walks the window's view tree through collect, so the output lists only
 * visible, non-empty TextViews in depth-first order.
 */
package com.alnotix.www.collectionsdataproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnotix.www.collectionsdataproject.activity.GuideActivity;

import app.collection.PrivacyDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: launches the manifest's launcher activity as the host would, goes
 * through the splash (privacy dialog agreed, update check answered by the stand-in server) and
 * prints what the screen it reaches shows.
 */
public class Start extends AppTest {

    @Test
    public void run() {
        // The package manager's launch intent names the manifest's launcher activity, so the
        // component launchedClass reads here is the one a home screen would start.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity splash = Robolectric.buildActivity(launchedClass(launch), launch).setup().get();
        print("started", splash);
        assertNotNull(splash.findViewById(R.id.rl_welcome_root));
        // Advancing 2200 ms runs the splash's timed step, so the privacy dialog is the latest
        // dialog when it is read below.
        idleFor(2200);
        AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("dialog: " + shadowOf(privacy).getTitle());
        assertEquals(PrivacyDialog.TITLE, shadowOf(privacy).getTitle().toString());
        privacy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The splash finishes only after consent and the update check. Waiting for isFinishing
        // first means getNextStartedActivity already holds the intent to follow.
        waitFor(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity reached = Robolectric.buildActivity(launchedClass(next), next).setup().get();
        print("reached", reached);
        assertEquals(GuideActivity.class, reached.getClass());
    }

    /**
     * Class.forName returns Class<?>, hence the unchecked cast. A class that cannot be found
     * becomes an AssertionError carrying the cause, so run needs no checked exception.
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> launchedClass(Intent intent) {
        ComponentName component = intent.getComponent();
        try {
            return (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void print(String what, Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        // Prints one line per screen, shaped like "reached: GuideActivity | text | text", with the
        // texts in tree order.
        System.out.println(what + ": " + activity.getClass().getSimpleName() + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        // The check comes before the recursion, so a GONE or INVISIBLE group drops its whole
        // subtree. A hidden layout holding a TextView adds nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
