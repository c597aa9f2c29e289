/*
 * Exercises the signed-in user page and the screens reached from it, checking screen text, toasts,
 * the session and the server's records. signIn seeds one account both in server.users and as a
 * saved local Person, then sets up MainActivity in main. userPage builds on signIn by clicking the
 * avatar and opening the intent MainActivity started. startedOf asserts the target class of each
 * started intent, and submit clears old toasts before a click, so waitForToast matches only what
 * that click produced. userPageSignedOut skips signIn entirely, and setPasswordRefusals opens its
 * form without going through the user page.
 */
package com.alnotix.www.collectionsdataproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alnotix.www.collectionsdataproject.activity.MainActivity;
import com.alnotix.www.collectionsdataproject.activity.PrivacyActivity;
import com.alnotix.www.collectionsdataproject.activity.ProfileActivity;
import com.alnotix.www.collectionsdataproject.activity.ProtocalActivity;
import com.alnotix.www.collectionsdataproject.activity.SetPasswordActivity;
import com.alnotix.www.collectionsdataproject.activity.UserInformationActivity;
import com.alnotix.www.collectionsdataproject.bean.Person;
import com.alnotix.www.collectionsdataproject.standin.CollectionsDataServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.collection.HelpDialog;
import app.collection.UserSession;

/** UserInformationActivity's jobs: user page, logout, set password, privacy, help centre. */
public class UserPageJobsTest extends AppTest {

    /**
     * Serves as phone number, username and the login name typed into both the set-password form
     * and the login form.
     */
    private static final String PHONE = "13812345678";

    /**
     * The server's row for the account; tests read its password and signedIn afterwards to see
     * what the server recorded.
     */
    private CollectionsDataServer.User user;
    /**
     * Kept as a controller, not an activity, so userPageAndLogout can pause and stop the home
     * screen and later restart and resume it.
     */
    private ActivityController<MainActivity> main;

    /** A signed-in user (the stand-in's row and the local Person), and the home screen. */
    private void signIn() {
        user = new CollectionsDataServer.User();
        user.uuid = "u1";
        user.phone = PHONE;
        user.password = "secret1";
        user.salt = "salt1";
        user.email = "me@mail.example";
        // Starts true so the logout test can check that the server cleared it.
        user.signedIn = true;
        server.users.add(user);
        Person me = new Person();
        me.setUuid(user.uuid);
        // The local record copies the server row's uuid, phone, email and salt, and uses the phone
        // as username, so both sides describe the same account.
        me.setUsername(PHONE);
        me.setPhone(PHONE);
        me.setEmail(user.email);
        me.setSalt(user.salt);
        me.save();
        // Set up only after both records exist, so the home screen is built with the account
        // already in place.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)).setup();
    }

    /** The user page, opened from the home screen's avatar. */
    private UserInformationActivity userPage() {
        signIn();
        click(main.get(), R.id.civ_user_icon);
        return open(UserInformationActivity.class, startedOf(main.get(), UserInformationActivity.class));
    }

    private static Intent startedOf(Activity from, Class<?> type) {
        Intent next = started(from);
        // Compares class names, so a wrong target fails with both names shown.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void submit(Activity a, int button, String expectedToast) {
        // Clearing first means the expected text must come from this click, not from a toast
        // already shown on the same screen.
        ShadowToast.reset();
        click(a, button);
        waitForToast(expectedToast);
    }

    @Test
    public void userPageAndLogout() {
        UserInformationActivity page = userPage();
        // Follows the lifecycle the user page imposes on the home screen, so the later restart and
        // resume show how it refreshes after logout.
        main.pause().stop();
        assertEquals(PHONE, text(page, R.id.tv_user_phone_number));
        assertEquals("me@mail.example", text(page, R.id.tv_user_email));
        View logout = page.findViewById(R.id.btn_user_logout_submit);
        assertEquals(View.VISIBLE, logout.getVisibility());
        submit(page, R.id.btn_user_logout_submit, "退出成功");
        // Logout completes after the toast, so the session is awaited before the cleared fields
        // and hidden button are checked.
        waitFor(() -> UserSession.getCurrentUser() == null);
        assertEquals("", text(page, R.id.tv_user_phone_number));
        assertEquals("", text(page, R.id.tv_user_email));
        assertEquals(View.GONE, logout.getVisibility());
        assertFalse(user.signedIn);
        assertHttps("www.collections.example");

        click(page, R.id.iv_user_back);
        assertTrue(page.isFinishing());
        // After coming back, the home screen shows no name, and tapping history only asks for
        // sign-in.
        main.restart().resume();
        assertEquals("", text(main.get(), R.id.tv_main_user_name));
        click(main.get(), R.id.rl_history_infor);
        assertEquals("请先登录！", ShadowToast.getTextOfLatestToast());
        // A newly opened home screen with nobody signed in starts ProfileActivity on its own,
        // without any click.
        MainActivity next = open(MainActivity.class, new Intent(app(), MainActivity.class));
        startedOf(next, ProfileActivity.class);
    }

    @Test
    public void userPageSignedOut() {
        // No signIn here, so the page opens with no current user: it toasts a sign-in request,
        // hides logout and leaves the fields empty.
        UserInformationActivity page = open(UserInformationActivity.class, new Intent(app(), UserInformationActivity.class));
        assertEquals("请先登录！", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, page.findViewById(R.id.btn_user_logout_submit).getVisibility());
        assertEquals("", text(page, R.id.tv_user_phone_number));
    }

    @Test
    public void setPassword() {
        UserInformationActivity page = userPage();
        click(page, R.id.ll_user_set_password);
        SetPasswordActivity set = open(SetPasswordActivity.class, startedOf(page, SetPasswordActivity.class));
        type(set, R.id.et_set_password_name, PHONE);
        type(set, R.id.et_set_password_old_pwd, "secret1");
        type(set, R.id.et_set_password_new_pwd, "better22");
        submit(set, R.id.btn_set_password_submit, "修改成功");
        assertTrue(set.isFinishing());
        // The server row now holds the new password. The login attempts below refuse the old one
        // and accept the new one, which shows the change reached the server the login uses.
        assertEquals("better22", user.password);
        assertHttps("www.data-server.example");
        // Changing the password keeps the same user in the session.
        assertEquals(PHONE, UserSession.getCurrentUser().getPhone());

        ProfileActivity login = open(ProfileActivity.class, new Intent(app(), ProfileActivity.class));
        type(login, R.id.et_login_name, PHONE);
        type(login, R.id.et_login_pwd, "secret1");
        // The login form's submit button has the id btn_register_submit.
        submit(login, R.id.btn_register_submit, "密码错误！");
        type(login, R.id.et_login_pwd, "better22");
        submit(login, R.id.btn_register_submit, "登录成功");
        assertTrue(login.isFinishing());
    }

    @Test
    public void setPasswordRefusals() {
        signIn();
        SetPasswordActivity set = open(SetPasswordActivity.class, new Intent(app(), SetPasswordActivity.class));
        // The form checks name, old password and new password in that order, one refusal per
        // submit, filling one more field each time.
        submit(set, R.id.btn_set_password_submit, "请输入用户名");
        type(set, R.id.et_set_password_name, PHONE);
        submit(set, R.id.btn_set_password_submit, "请输入旧密码");
        type(set, R.id.et_set_password_old_pwd, "wrong12");
        submit(set, R.id.btn_set_password_submit, "请输入新密码");
        // None of the empty-field refusals sent a request to UserSetPwdServlet; only a complete
        // form reaches the server.
        assertFalse(server.seen.stream().anyMatch(s -> s.contains("UserSetPwdServlet")));
        type(set, R.id.et_set_password_new_pwd, "better22");
        // With every field filled, the wrong old password is refused by the server: the form stays
        // open and the stored password is unchanged.
        submit(set, R.id.btn_set_password_submit, "旧密码错误！");
        assertFalse(set.isFinishing());
        assertEquals("secret1", user.password);
    }

    @Test
    public void privacy() {
        UserInformationActivity page = userPage();
        click(page, R.id.iv_metting_privacy);
        PrivacyActivity privacy = open(PrivacyActivity.class, startedOf(page, PrivacyActivity.class));
        // Each row holds the button to press, then the expected title and content resources. Row i
        // sends type i + 1, so service is "1" and infor is "2".
        int[][] cases = {
                {R.id.iv_privacy_service, R.string.protocal_service_title, R.string.protocal_service_content},
                {R.id.iv_privacy_infor, R.string.protocal_infor_title, R.string.protocal_infor_content}};
        for (int i = 0; i < cases.length; i++) {
            click(privacy, cases[i][0]);
            Intent intent = startedOf(privacy, ProtocalActivity.class);
            assertEquals(String.valueOf(i + 1), intent.getStringExtra("type"));
            ProtocalActivity protocal = open(ProtocalActivity.class, intent);
            assertEquals(app().getString(cases[i][1]), text(protocal, R.id.tv_protocal_title));
            assertEquals(app().getString(cases[i][2]), text(protocal, R.id.tv_protocal_content));
            click(protocal, R.id.iv_protocal_back);
            assertTrue(protocal.isFinishing());
        }
        click(privacy, R.id.iv_privacy_back);
        assertTrue(privacy.isFinishing());
    }

    @Test
    public void helpCentre() {
        UserInformationActivity page = userPage();
        click(page, R.id.ll_user_help_center);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(HelpDialog.TITLE, shadowOf(dialog).getTitle().toString());
        assertEquals(HelpDialog.MESSAGE, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the dismissal run before isShowing is read.
        idleFor(50);
        assertFalse(dialog.isShowing());
        // The help dialog's button only closes it; the page starts nothing.
        assertNull(started(page));
    }
}
