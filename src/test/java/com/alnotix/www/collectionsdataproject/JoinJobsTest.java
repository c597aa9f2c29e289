/*
 * Drives the two join screens against the in-memory server that the app talks to. signIn and group
 * seed a signed-in user and a two-question group, then each test types into fields, clicks, and
 * waits for a toast, a new member record or a started activity. requests counts calls to
 * EnterGroupManagerServlet, which shows which refusals are decided on the device before any
 * network call. Seeding must happen before a screen is opened: the first refusal test opens a
 * second screen after signing in rather than reusing the signed-out one.
 */
package com.alnotix.www.collectionsdataproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.alnotix.www.collectionsdataproject.activity.EnterGroupManagerActivity;
import com.alnotix.www.collectionsdataproject.activity.HelpEnterGroupActivity;
import com.alnotix.www.collectionsdataproject.activity.UserPreviewActivity;
import com.alnotix.www.collectionsdataproject.bean.Person;
import com.alnotix.www.collectionsdataproject.standin.CollectionsDataServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Joining a group by its number (EnterGroupManagerActivity) and helping another user join (HelpEnterGroupActivity). */
public class JoinJobsTest extends AppTest {

    private static final String ME = "13800000001";
    private static final String OTHER = "13900000002";
    private static final String GROUP = "20240001";

    /**
     * Registers ME twice, as a server user and as the locally saved Person; the uuid built as
     * "uuid-" plus the phone is what member records are later checked against.
     */
    private void signIn() {
        CollectionsDataServer.User user = new CollectionsDataServer.User();
        user.uuid = "uuid-" + ME;
        user.phone = ME;
        server.users.add(user);
        Person person = new Person();
        person.setUuid(user.uuid);
        person.setUsername(ME);
        person.setPhone(ME);
        person.save();
    }

    /** A group with two questions. */
    private void group() {
        CollectionsDataServer.Group group = new CollectionsDataServer.Group();
        group.groupNumber = GROUP;
        group.groupName = "课程反馈";
        server.groups.add(group);
        for (String title : new String[] {"第一题", "第二题"}) {
            CollectionsDataServer.Question q = new CollectionsDataServer.Question();
            q.groupNumber = GROUP;
            q.title = title;
            // Each question fills answer slots 0 and 1; the preview test checks only the titles,
            // in the order they were added here.
            q.answers[0] = "是";
            q.answers[1] = "否";
            server.questions.add(q);
        }
    }

    /**
     * Returns the first member of GROUP with that phone, or null when there is none, so waitFor
     * can poll it until the join is stored.
     */
    private CollectionsDataServer.Member member(String phone) {
        for (CollectionsDataServer.Member m : server.members) {
            if (m.groupNumber.equals(GROUP) && m.userNumber.equals(phone)) return m;
        }
        return null;
    }

    /**
     * Matches on the servlet name anywhere in the recorded request line, whatever the HTTP method.
     */
    private int requests() {
        return (int) server.seen.stream().filter(s -> s.contains("EnterGroupManagerServlet")).count();
    }

    /** Types the number, submits, and waits for the toast. */
    private void submit(EnterGroupManagerActivity screen, String number, String toast) {
        // Resetting first keeps waitForToast from matching the previous submit's toast, which
        // would otherwise pass at once.
        ShadowToast.reset();
        type(screen, R.id.et_enter_group_manager_number, number);
        click(screen, R.id.btn_enter_group_manager_submit);
        waitForToast(toast);
    }

    @Test
    public void joiningByNumberOpensTheGroupsQuestions() {
        signIn();
        group();
        EnterGroupManagerActivity screen = open(EnterGroupManagerActivity.class, new Intent());
        assertEquals(ME, ((TextView) screen.findViewById(R.id.tv_enter_group_manager_user)).getText().toString());
        // The number is padded with spaces, yet member(ME) compares groupNumber exactly with
        // GROUP, so the join passes only if the screen trims the input.
        type(screen, R.id.et_enter_group_manager_number, " " + GROUP + " ");
        click(screen, R.id.btn_enter_group_manager_submit);
        waitFor(() -> member(ME) != null);
        assertEquals("uuid-" + ME, member(ME).uuid);
        assertHttps("www.data-server.example");
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = started(screen);
        assertEquals(UserPreviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(GROUP, next.getStringExtra("groupNumber"));
        assertEquals(ME, next.getStringExtra("userNumber"));

        // Builds the preview from the captured intent, so its groupNumber and userNumber extras
        // decide which questions load; 2 is the number seeded by group().
        UserPreviewActivity preview = Robolectric.buildActivity(UserPreviewActivity.class, next).setup().get();
        waitFor(() -> preview.collections.size() == 2);
        assertEquals("第一题", preview.collections.get(0).getTitle());
        assertEquals("第二题", preview.collections.get(1).getTitle());
    }

    @Test
    public void joinRefusesMembersUnknownGroupsEmptyNumbersAndSignedOutUsers() {
        // No Person is saved yet, so this screen refuses on the sign-in message.
        EnterGroupManagerActivity signedOut = open(EnterGroupManagerActivity.class, new Intent());
        submit(signedOut, GROUP, "请先登录！");

        signIn();
        group();
        CollectionsDataServer.Member already = new CollectionsDataServer.Member();
        already.groupNumber = GROUP;
        already.userNumber = ME;
        server.members.add(already);
        EnterGroupManagerActivity screen = open(EnterGroupManagerActivity.class, new Intent());
        submit(screen, "  ", "请输入任务编号");
        // The blank number is refused without a request; the existing-member and unknown-group
        // cases each send one, which gives the total of 2 below.
        assertEquals(0, requests());
        submit(screen, GROUP, "该用户已存在，请重新创建！");
        submit(screen, "99999999", "没有该组，请确认！");
        assertEquals(2, requests());
        assertEquals(1, server.members.size());
        // Idling gives any delayed navigation a chance to run before checking that none was
        // started.
        idleFor(500);
        assertNull(started(screen));
    }

    @Test
    public void helpingAnotherUserJoinAddsThemAndGoesBack() {
        signIn();
        group();
        HelpEnterGroupActivity screen = open(HelpEnterGroupActivity.class, new Intent());
        assertEquals(ME, ((TextView) screen.findViewById(R.id.tv_enter_group_manager_user)).getText().toString());
        type(screen, R.id.et_enter_group_manager_number, GROUP);
        type(screen, R.id.et_enter_group_manager_user_other, OTHER);
        click(screen, R.id.btn_enter_group_manager_submit_help);
        waitForToast("创建成功");
        // addedBy records the signed-in helper, and the helper is not made a member.
        assertEquals(ME, member(OTHER).addedBy);
        assertNull(member(ME));
        assertHttps("www.data-service.example");
        // The screen closes only after a delay: it is still open right after the toast and
        // finishing once 1000 ms have passed.
        assertFalse(screen.isFinishing());
        idleFor(1000);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void helpRefusesBadPhonesEmptyNumbersRepeatsAndUnknownGroups() {
        signIn();
        group();
        CollectionsDataServer.Member already = new CollectionsDataServer.Member();
        already.groupNumber = GROUP;
        already.userNumber = OTHER;
        server.members.add(already);
        HelpEnterGroupActivity screen = open(HelpEnterGroupActivity.class, new Intent());
        // The first three rows are refused on the device; only the last two reach the server, so
        // requests() counts 2. The unknown-group message here differs from the one
        // EnterGroupManagerActivity shows.
        String[][] cases = {
            // group number, other user's phone, message
            {"", OTHER, "请输入任务编号"},
            {GROUP, "12345678901", "手机号不对！"},
            {GROUP, "1390000000", "手机号不对！"},
            {GROUP, OTHER, "该用户已存在，请重新创建！"},
            {"99999999", OTHER, "没有该任务，请确认！"},
        };
        for (String[] c : cases) {
            ShadowToast.reset();
            type(screen, R.id.et_enter_group_manager_number, c[0]);
            type(screen, R.id.et_enter_group_manager_user_other, c[1]);
            click(screen, R.id.btn_enter_group_manager_submit_help);
            waitForToast(c[2]);
        }
        // requests() filters on EnterGroupManagerServlet, so this count shows the help screen
        // posts to that same servlet.
        assertEquals(2, requests());
        assertEquals(1, server.members.size());
    }
}
