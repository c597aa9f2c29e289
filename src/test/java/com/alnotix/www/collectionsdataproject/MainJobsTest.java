/*
 * Exercises MainActivity signed out and signed in, against the in-memory server. signIn stores a
 * user both on the server and as the local Person, and join adds a group with one member row. Each
 * test opens the screen, then checks its views, the requests recorded in server.seen, and which
 * activity each click starts. The signed-out test also shows that nothing reaches the server
 * without a saved user. Dialog, permission and suggestion flows are driven through Robolectric
 * shadows, with idleFor and waitFor letting delayed and asynchronous work finish before the
 * assertions run.
 */
package com.alnotix.www.collectionsdataproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alnotix.www.collectionsdataproject.activity.CaptureActivity;
import com.alnotix.www.collectionsdataproject.activity.EnterGroupManagerActivity;
import com.alnotix.www.collectionsdataproject.activity.GroupManagerActivity;
import com.alnotix.www.collectionsdataproject.activity.HelpEnterGroupActivity;
import com.alnotix.www.collectionsdataproject.activity.HistoryInformationActivity;
import com.alnotix.www.collectionsdataproject.activity.MainActivity;
import com.alnotix.www.collectionsdataproject.activity.ProfileActivity;
import com.alnotix.www.collectionsdataproject.activity.SelfGroupManagerActivity;
import com.alnotix.www.collectionsdataproject.activity.UserInformationActivity;
import com.alnotix.www.collectionsdataproject.activity.UserPreviewActivity;
import com.alnotix.www.collectionsdataproject.bean.Person;
import com.alnotix.www.collectionsdataproject.standin.CollectionsDataServer;
import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.UUID;

import javax.imageio.ImageIO;

import app.collection.HelpDialog;

/** The home screen (MainActivity): signed out, signed in with its to-do list, its buttons, suggestions. */
public class MainJobsTest extends AppTest {

    /**
     * PHONE serves as username, login phone and member userNumber, which ties the to-do list and
     * the preview extras to this user.
     */
    private static final String PHONE = "13800000001";

    /** A signed-in user, known to the stand-in too, as ProfileActivity stores it after a login. */
    private Person signIn(String icon) {
        // icon may be null; the tests that don't check the avatar pass null.
        CollectionsDataServer.User user = new CollectionsDataServer.User();
        user.uuid = "uuid-" + PHONE;
        user.phone = PHONE;
        user.password = "123456";
        server.users.add(user);
        Person person = new Person();
        person.setUuid(user.uuid);
        person.setUsername(PHONE);
        person.setPhone(PHONE);
        person.setIcon(icon);
        person.save();
        return person;
    }

    /**
     * finished decides whether the group counts as a to-do; operate_time feeds the row's date
     * label, which shows it without seconds.
     */
    private void join(String number, String name, String phone, boolean finished) {
        CollectionsDataServer.Group group = new CollectionsDataServer.Group();
        group.groupNumber = number;
        group.groupName = name;
        server.groups.add(group);
        CollectionsDataServer.Member member = new CollectionsDataServer.Member();
        member.groupNumber = number;
        member.userNumber = phone;
        member.finished = finished;
        member.operate_time = "2024-05-06 07:08:09";
        server.members.add(member);
    }

    /**
     * Returns null when nothing was started, so tests can assert that a click led nowhere.
     */
    private static String startedClass(MainActivity main) {
        Intent next = started(main);
        return next == null ? null : next.getComponent().getClassName();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void signedOutOpensProfileAndRefusesHistory() {
        // With no saved Person, opening the screen starts ProfileActivity at once, leaves the name
        // blank and keeps ll_cafe visible.
        MainActivity main = open(MainActivity.class, new Intent());
        assertEquals(ProfileActivity.class.getName(), startedClass(main));
        assertEquals("", text(main.getWindow().getDecorView(), R.id.tv_main_user_name));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_cafe).getVisibility());
        click(main, R.id.rl_history_infor);
        assertEquals("请先登录！", ShadowToast.getTextOfLatestToast());
        assertNull(started(main));
        // An empty server.seen shows the history click was refused on the device and that no to-do
        // request was sent either.
        assertTrue(server.seen.isEmpty());
    }

    @Test
    public void signedInShowsUserAvatarAndUnfinishedGroups() throws Exception {
        // Setting the field to null makes Picasso build a new instance, tied to this test's app,
        // on its next use.
        Field picasso = Picasso.class.getDeclaredField("singleton"); // bound to an earlier test's app
        picasso.setAccessible(true);
        picasso.set(null, null);
        // A random path means the GET line matched below can only come from this test. The 8x8 PNG
        // gives Picasso real image bytes to decode, so the avatar can become a PicassoDrawable.
        String icon = "uploads/icon/" + UUID.randomUUID() + ".png";
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        server.files.put(icon, png.toByteArray());
        signIn("http://www.collect.example/collectionsData/" + icon);
        // Of these three groups, only the first is both unfinished and PHONE's. That is why the
        // adapter holds 1 item and the warning shows "1".
        join("100001", "问卷一", PHONE, false);
        join("100002", "已完成的问卷", PHONE, true);
        join("100003", "别人的问卷", "13900000009", false);

        MainActivity main = open(MainActivity.class, new Intent());
        assertNull(started(main));
        assertEquals(PHONE, text(main.getWindow().getDecorView(), R.id.tv_main_user_name));
        RecyclerView list = main.findViewById(R.id.recycler_undo_list);
        // The list and the avatar load asynchronously and separately, so each is waited for on its
        // own.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
        waitFor(() -> server.seen.contains("GET " + icon + " "));
        ImageView avatar = main.findViewById(R.id.civ_user_icon);
        waitFor(() -> avatar.getDrawable() != null && avatar.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
        // The to-do request is a POST to UnDoListServlet that carries the user's uuid rather than
        // the phone.
        assertTrue(server.seen.stream().anyMatch(s -> s.startsWith("POST UnDoListServlet") && s.contains("uuid-" + PHONE)));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("1", text(main.getWindow().getDecorView(), R.id.tv_undo_list_warning));
        assertEquals("待完成任务", text(main.getWindow().getDecorView(), R.id.tv_undo_list_warning_status));
        assertEquals(View.GONE, main.findViewById(R.id.ll_cafe).getVisibility());
        View row = list.getChildAt(0);
        assertEquals("问卷一", text(row, R.id.tv_list_title));
        assertEquals("任务编号：100001", text(row, R.id.tv_list_number));
        assertEquals("创建时间：2024-05-06 07:08", text(row, R.id.tv_list_startdate));

        // Clicking the row's inner layout starts the preview with the same two extras the join
        // screen sends after a successful join.
        assertTrue(row.findViewById(R.id.ll_item_undo_list).performClick());
        Intent preview = started(main);
        assertEquals(UserPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("100001", preview.getStringExtra("groupNumber"));
        assertEquals(PHONE, preview.getStringExtra("userNumber"));
    }

    @Test
    public void signedInWithNothingToDoShowsNoTasks() {
        signIn(null);
        MainActivity main = open(MainActivity.class, new Intent());
        // Waits for the request first, so the empty-state label is checked after the reply; the
        // list is then GONE and ll_cafe visible.
        waitFor(() -> server.seen.stream().anyMatch(s -> s.startsWith("POST UnDoListServlet")));
        waitFor(() -> "暂无任务".equals(text(main.getWindow().getDecorView(), R.id.tv_undo_list_warning_status)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_cafe).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.recycler_undo_list).getVisibility());
    }

    @Test
    public void buttonsOpenTheirScreens() {
        signIn(null);
        MainActivity main = open(MainActivity.class, new Intent());
        // Each row pairs a view id with the activity its click should start; three different views
        // all lead to the history screen.
        Object[][] buttons = {
            {R.id.rl_history_infor, HistoryInformationActivity.class},
            {R.id.iv_history_infor, HistoryInformationActivity.class},
            {R.id.tv_question_finish_warning, HistoryInformationActivity.class},
            {R.id.ll_main_group_manager, GroupManagerActivity.class},
            {R.id.civ_user_icon, UserInformationActivity.class},
            {R.id.ll_enter_group_manager, EnterGroupManagerActivity.class},
            {R.id.ll_enter_group_manager_helper, HelpEnterGroupActivity.class},
            {R.id.ll_self_group_manager, SelfGroupManagerActivity.class},
        };
        for (Object[] button : buttons) {
            click(main, (Integer) button[0]);
            assertEquals(((Class<?>) button[1]).getName(), startedClass(main));
        }

        // The help dialog shows HelpDialog.TITLE, and its positive button closes it after a short
        // idle.
        click(main, R.id.iv_user_help);
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(HelpDialog.TITLE, shadowOf(help).getTitle());
        help.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(50);
        assertFalse(help.isShowing());

        // scan: no camera permission -> asked; denied -> message; granted -> the scanner
        click(main, R.id.iv_code_scan);
        // With the permission not yet granted, the click starts the system permission request for
        // CAMERA instead of the scanner.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started(main).getAction());
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        String[] camera = {Manifest.permission.CAMERA};
        // Results are fed in directly with request code 1: a denial shows a toast and starts
        // nothing, and a grant starts CaptureActivity.
        main.onRequestPermissionsResult(1, camera, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("你拒绝了权限申请，可能无法打开相机扫码哟！", ShadowToast.getTextOfLatestToast());
        assertNull(started(main));
        main.onRequestPermissionsResult(1, camera, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(CaptureActivity.class.getName(), startedClass(main));
        // Once the app itself holds the permission, the click skips the request and starts the
        // scanner for a result with REQUEST_CODE_SCAN.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        click(main, R.id.iv_code_scan);
        assertEquals(MainActivity.REQUEST_CODE_SCAN, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void suggestionReachesTheServerAndEmptyOneIsNotSent() {
        signIn(null);
        MainActivity main = open(MainActivity.class, new Intent());
        // The message icon opens a dialog whose cancel view closes it; the suggestion row opens a
        // separate dialog.
        click(main, R.id.iv_user_message);
        Dialog cancelled = ShadowDialog.getLatestDialog();
        assertTrue(cancelled.findViewById(R.id.tv_alert_dialog_cancel).performClick());
        assertFalse(cancelled.isShowing());

        click(main, R.id.rl_suggestion_infor);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(R.id.et_suggestion_infor);
        // A message of only spaces is never sent: even after 2000 ms the dialog stays open and no
        // AppMsgServlet request appears.
        message.setText("   ");
        assertTrue(dialog.findViewById(R.id.tv_alert_dialog_sure).performClick());
        idleFor(2000);
        assertTrue(dialog.isShowing());
        assertFalse(server.seen.stream().anyMatch(s -> s.contains("AppMsgServlet")));

        // The inner space is removed before sending, so "希望 增加导出" is stored as "希望增加导出" under the
        // user's uuid; the dialog closes only after the thank-you toast.
        message.setText("希望 增加导出");
        assertTrue(dialog.findViewById(R.id.tv_alert_dialog_sure).performClick());
        waitFor(() -> server.suggestions.size() == 1);
        assertEquals("希望增加导出", server.suggestions.get(0).message);
        assertEquals("uuid-" + PHONE, server.suggestions.get(0).uuid);
        waitForToast("谢谢您的宝贵意见，我们会及时更新");
        assertFalse(dialog.isShowing());
    }
}
