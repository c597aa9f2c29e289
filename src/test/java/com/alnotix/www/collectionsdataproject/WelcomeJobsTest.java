/*
 * Checks the launcher splash WelcomeActivity from its timed privacy dialog through the update
 * check to the next screen, and the guide pager shown after a first run. splash opens the activity
 * and idles until the privacy dialog is up; agree presses that dialog's positive button; next
 * waits for the splash to finish and returns the class it started. updateDialog sets
 * server.version and server.desc before agreeing, so the check finds a differing version, and
 * returns the dialog that replaces the privacy one. The SharedPrefs flag KEY_START_PRIVACY records
 * consent and KEY_START_MAIN records a finished guide, and the latter chooses MainActivity over
 * GuideActivity.
 */
package com.alnotix.www.collectionsdataproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alnotix.www.collectionsdataproject.activity.GuideActivity;
import com.alnotix.www.collectionsdataproject.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.collection.PrivacyDialog;
import app.collection.SharedPrefs;

/** Splash, privacy consent and update check (WelcomeActivity), and the first-run guide. */
public class WelcomeJobsTest extends AppTest {

    /** The launcher screen after its 2 s animation, with the privacy dialog up. */
    private WelcomeActivity splash() {
        // An ACTION_MAIN intent opens the splash the way a launcher would.
        WelcomeActivity splash = open(WelcomeActivity.class, new Intent(Intent.ACTION_MAIN));
        // 2200 ms passes the 2 s animation with a margin, so the privacy dialog exists before it
        // is read.
        idleFor(2200);
        AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(PrivacyDialog.TITLE, shadowOf(privacy).getTitle());
        return splash;
    }

    private static AlertDialog agree() {
        AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
        privacy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the click's handlers run before the caller checks dialogs or toasts.
        idleFor(50);
        return privacy;
    }

    private static String next(WelcomeActivity splash) {
        // The started intent is read only once the splash is finishing, so it is already recorded.
        waitFor(splash::isFinishing);
        return started(splash).getComponent().getClassName();
    }

    /** The stand-in's version differs: MessageDialog with its desc; the one that appears after privacy. */
    private AlertDialog updateDialog(WelcomeActivity splash) {
        // "2.0" differs from the app's own version, shown as "版本 1.0", and that difference is what
        // brings up the update dialog.
        server.version = "2.0";
        server.desc = "新增导出功能";
        AlertDialog privacy = agree();
        // The check answers after the click, so the test waits until a new dialog has replaced the
        // privacy one.
        waitFor(() -> ShadowDialog.getLatestDialog() != privacy);
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("下载最新版本", shadowOf(update).getTitle());
        assertEquals("新增导出功能", shadowOf(update).getMessage());
        assertEquals("版本 1.0", ((TextView) splash.findViewById(R.id.tv_welcome_version)).getText().toString());
        return update;
    }

    @Test
    public void decliningPrivacyStaysOnSplashAndNoNetworkMovesOnWithoutAsking() {
        WelcomeActivity splash = splash();
        AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
        privacy.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // A long idle after declining shows nothing happens later either: no finish, no start, no
        // request, and consent stays false.
        idleFor(3000);
        assertFalse(privacy.isShowing());
        assertFalse(splash.isFinishing());
        assertNull(started(splash));
        assertTrue(server.seen.isEmpty());
        assertFalse(SharedPrefs.getBoolean(splash, WelcomeActivity.KEY_START_PRIVACY));

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, agreeing toasts the no-network message and goes straight to the
        // guide without any request, yet consent is still stored.
        shadowOf(cm).setActiveNetworkInfo(null);
        WelcomeActivity offline = splash();
        agree();
        assertEquals("当前没有移动数据网络", ShadowToast.getTextOfLatestToast());
        assertEquals(GuideActivity.class.getName(), next(offline));
        assertTrue(SharedPrefs.getBoolean(offline, WelcomeActivity.KEY_START_PRIVACY));
        assertTrue(server.seen.isEmpty());
    }

    @Test
    public void upToDateAfterTheGuideOpensMain() {
        // With the guide already done, an up-to-date check leads to MainActivity. The first
        // recorded request is a POST whose JSON body starts with an "infor" object.
        SharedPrefs.putBoolean(app(), WelcomeActivity.KEY_START_MAIN, true);
        WelcomeActivity splash = splash();
        agree();
        assertEquals(MainActivity.class.getName(), next(splash));
        assertEquals("当前应用已经是最新版本", ShadowToast.getTextOfLatestToast());
        assertTrue(server.seen.get(0).startsWith("POST resource/collection.json {\"infor\":{"));
    }

    @Test
    public void newerVersionDeclinedGoesOn() {
        WelcomeActivity splash = splash();
        AlertDialog update = updateDialog(splash);
        update.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleFor(50);
        assertFalse(update.isShowing());
        assertEquals(GuideActivity.class.getName(), next(splash));
        // Declining the update makes no request beyond the version check itself.
        assertEquals(1, server.seen.size());
    }

    @Test
    public void downloadedPackageWithoutThisAppsSignatureIsDeleted() {
        WelcomeActivity splash = splash();
        updateDialog(splash).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(50);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // apkFile, the download target, is collection.apk inside getFilesDir.
        assertEquals(new File(splash.getFilesDir(), "collection.apk"), splash.apkFile);
        waitForToast("联网下载数据失败");
        assertTrue(server.seen.contains("GET resource/collection.apk "));
        assertFalse(progress.isShowing());
        // After the GET of collection.apk, the saved package is gone, the progress dialog is
        // closed and the splash still moves on to the guide.
        assertFalse(splash.apkFile.exists());
        assertEquals(GuideActivity.class.getName(), next(splash));
    }

    @Test
    public void unreadableOrFailedUpdateCheckStillMovesOn() throws Exception {
        // A check body that cannot be read as expected still ends on the guide, with no toast
        // asserted. After server.close, the no-connection toast appears and the guide follows as
        // well.
        server.files.put("resource/collection.json", "<html>502 Bad Gateway</html>".getBytes());
        WelcomeActivity unreadable = splash();
        agree();
        assertEquals(GuideActivity.class.getName(), next(unreadable));

        server.close();
        WelcomeActivity offline = splash();
        agree();
        waitForToast("亲，请联网！");
        assertEquals(GuideActivity.class.getName(), next(offline));
    }

    @Test
    public void downloadThatFailsClosesTheProgressAndGoesOn() throws Exception {
        // the file cannot be written (a folder stands where it goes)
        WelcomeActivity unwritable = splash();
        AlertDialog first = updateDialog(unwritable);
        // Folders occupy both candidate paths, in the external files dir and in getFilesDir, so
        // writing collection.apk fails at either one.
        new File(unwritable.getExternalFilesDir(""), "collection.apk").mkdirs();
        new File(unwritable.getFilesDir(), "collection.apk").mkdirs();
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("联网下载数据失败");
        assertEquals(GuideActivity.class.getName(), next(unwritable));
        ShadowToast.reset();
        // the server cannot be reached
        WelcomeActivity splash = splash();
        AlertDialog update = updateDialog(splash);
        // Closing the server only after the dialog appears lets the check succeed while the
        // download cannot connect.
        server.close();
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(50);
        Dialog progress = ShadowDialog.getLatestDialog();
        waitForToast("联网下载数据失败");
        assertFalse(progress.isShowing());
        assertEquals(GuideActivity.class.getName(), next(splash));
    }

    @Test
    public void guidePagesMoveTheRedPointAndStartOpensMain() {
        GuideActivity guide = open(GuideActivity.class, new Intent());
        // Idling gives the pager and dots time to lay out, so getLeft returns real positions for
        // the spacing below.
        idleFor(100);
        ViewPager pager = guide.findViewById(R.id.guide_viewpager);
        LinearLayout dots = guide.findViewById(R.id.ll_point_group);
        View red = guide.findViewById(R.id.iv_red_point);
        View start = guide.findViewById(R.id.btn_start_main);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, dots.getChildCount());
        assertEquals(View.GONE, start.getVisibility());
        // The distance between the first two dots; the red point's leftMargin must equal page
        // times spacing, so page 3 gives 3 × spacing.
        int spacing = dots.getChildAt(1).getLeft() - dots.getChildAt(0).getLeft();
        assertTrue(spacing > 0);
        // The order 1, 3, 2, 3 covers a jump forward, a step back and a return to the last page,
        // so the start button is seen both to appear and to hide again.
        for (int page : new int[] {1, 3, 2, 3}) {
            pager.setCurrentItem(page, false);
            idleFor(50);
            assertEquals(page * spacing, ((RelativeLayout.LayoutParams) red.getLayoutParams()).leftMargin);
            assertEquals(page == 3 ? View.VISIBLE : View.GONE, start.getVisibility());
        }
        click(guide, R.id.btn_start_main);
        // Tapping start stores KEY_START_MAIN, which upToDateAfterTheGuideOpensMain presets to
        // reach MainActivity from the splash.
        assertTrue(SharedPrefs.getBoolean(guide, WelcomeActivity.KEY_START_MAIN));
        assertEquals(MainActivity.class.getName(), started(guide).getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }
}
