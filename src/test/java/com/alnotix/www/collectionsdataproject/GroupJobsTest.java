/*
 * Drives the group screens against a seeded CollectionsDataServer: creating and renaming a group,
 * listing, paging, searching and deleting the signed-in owner's groups, adding a member by phone
 * from a row's dialog, and reading a group's detail. Every test starts signed in as OWNER. The
 * static signIn, group, row and text helpers are package-visible so other tests can build the same
 * data. Requests run on background threads, so server lists are read only after the toast that
 * ends each request.
 */
package com.alnotix.www.collectionsdataproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.alnotix.www.collectionsdataproject.activity.AddQuestionActivity;
import com.alnotix.www.collectionsdataproject.activity.GenerateCodeActivity;
import com.alnotix.www.collectionsdataproject.activity.GroupManagerActivity;
import com.alnotix.www.collectionsdataproject.activity.GroupUserCheckQuestionActivity;
import com.alnotix.www.collectionsdataproject.activity.HistoryGroupActivity;
import com.alnotix.www.collectionsdataproject.activity.HistoryGroupDetailActivity;
import com.alnotix.www.collectionsdataproject.activity.QuestionActivity;
import com.alnotix.www.collectionsdataproject.activity.TotalUserActivity;
import com.alnotix.www.collectionsdataproject.bean.Person;
import com.alnotix.www.collectionsdataproject.standin.CollectionsDataServer;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.collection.UserSession;

/** Issue 7: create and update a group, my groups (list, paging, search, delete, add a member), group detail. */
public class GroupJobsTest extends AppTest {

    /**
     * The signed-in owner; group() also uses this phone as every group's userName.
     */
    static final String OWNER = "13800000007", OWNER_UUID = "u-owner7";

    @Before
    public void signIn() {
        // JUnit runs AppTest.startServer first, so the server exists when the user is added.
        signIn(server, OWNER_UUID, OWNER);
    }

    /** The signed-in user: a Person row as the login stores it, and the stand-in's user. */
    static void signIn(CollectionsDataServer server, String uuid, String phone) {
        // Clearing the session first lets this be called again mid-test to switch users, as
        // groupRulesAndRefusals and the no-groups case do.
        UserSession.clear();
        Person person = new Person();
        person.setUuid(uuid);
        person.setPhone(phone);
        person.setUsername(phone);
        person.save();
        // Both sides get the same uuid and phone: the Person row for the app, the User for the
        // server.
        CollectionsDataServer.User user = new CollectionsDataServer.User();
        user.uuid = uuid;
        user.phone = phone;
        server.users.add(user);
    }

    static CollectionsDataServer.Group group(CollectionsDataServer server, String number, String name, String ownerUuid) {
        CollectionsDataServer.Group g = new CollectionsDataServer.Group();
        // uuid marks the owner, while userName stays OWNER's phone even for a group given another
        // owner uuid.
        g.uuid = ownerUuid;
        g.userName = OWNER;
        g.groupNumber = number;
        g.groupName = name;
        // The stored time has seconds and a fraction; the list is expected to show it to the
        // minute and the detail screen to the second.
        g.operate_time = "2024-05-06 07:08:09.0";
        server.groups.add(g);
        return g;
    }

    @Test
    public void createThenUpdateAGroup() {
        GroupManagerActivity screen = open(GroupManagerActivity.class, new Intent(app(), GroupManagerActivity.class));
        String shown = screen.groupNumberView.getText().toString();
        // The number is shown as three blocks of four digits, for example 1234 5678 9012, and is
        // sent with the spaces removed.
        assertTrue(shown, shown.matches("\\d{4} \\d{4} \\d{4}"));
        String number = shown.replace(" ", "");
        type(screen, R.id.et_group_manager_name, "周末调查");
        type(screen, R.id.et_register_email, "owner@example.com");
        click(screen, R.id.btn_register_submit);
        waitForToast("创建成功");
        // The server renames this same Group object later, so the update is checked on g.
        CollectionsDataServer.Group g = server.groups.get(0);
        assertEquals(number, g.groupNumber);
        assertEquals("周末调查", g.groupName);
        assertEquals("owner@example.com", g.email);
        assertEquals(OWNER_UUID, g.uuid);
        assertHttps("collections.example");
        // A second of looper time lets the screen swap the submit button for update and start
        // after the create succeeds.
        idleFor(1000);
        assertEquals(View.VISIBLE, screen.updateButton.getVisibility());
        assertEquals(View.VISIBLE, screen.startButton.getVisibility());
        assertEquals(View.GONE, screen.submitButton.getVisibility());

        type(screen, R.id.et_group_manager_name, "周日调查");
        click(screen, R.id.btn_register_update);
        waitForToast("修改成功");
        assertEquals("周日调查", g.groupName);

        click(screen, R.id.btn_register_start);
        // Start hands the created group's number to the question screen.
        Intent questions = started(screen);
        assertEquals(QuestionActivity.class.getName(), questions.getComponent().getClassName());
        assertEquals(number, questions.getStringExtra("groupNumber"));
        click(screen, R.id.tv_history_group);
        assertEquals(HistoryGroupActivity.class.getName(), started(screen).getComponent().getClassName());
    }

    @Test
    public void groupRulesAndRefusals() {
        // Undoes the @Before sign-in, so both submit and the history link meet the login check.
        UserSession.clear();
        GroupManagerActivity screen = open(GroupManagerActivity.class, new Intent(app(), GroupManagerActivity.class));
        type(screen, R.id.et_group_manager_name, "组");
        type(screen, R.id.et_register_email, "a@b.c");
        click(screen, R.id.btn_register_submit);
        assertEquals("请先登录！", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.tv_history_group);
        assertEquals("请先登录！", ShadowToast.getTextOfLatestToast());
        // The refused history link started no activity.
        assertNull(started(screen));

        signIn();
        type(screen, R.id.et_group_manager_name, "");
        click(screen, R.id.btn_register_submit);
        assertEquals("请输入任务名称", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.et_group_manager_name, "组");
        type(screen, R.id.et_register_email, "");
        click(screen, R.id.btn_register_submit);
        assertEquals("请输入邮箱", ShadowToast.getTextOfLatestToast());
        // The empty name and the empty email are both caught on the device; no request reached the
        // server.
        assertTrue(server.seen.isEmpty());

        // an update of a group the stand-in doesn't hold is refused
        type(screen, R.id.et_register_email, "a@b.c");
        // The update request is sent, and the server's refusal of an unknown group shows the
        // failure toast without creating one.
        click(screen, R.id.btn_register_update);
        waitForToast("创建失败，查看服务器地址是否正确");
        assertTrue(server.groups.isEmpty());
    }

    @Test
    public void myGroupsArePagedSearchableAndEmptyWhenNone() {
        // Two rows per page: OWNER's three groups take two pages, and the group owned by u-other
        // never appears.
        server.pageSize = 2;
        group(server, "100000000001", "春季调查", OWNER_UUID);
        group(server, "100000000002", "夏季调查", OWNER_UUID);
        group(server, "100000000003", "秋季问卷", OWNER_UUID);
        group(server, "100000000004", "别人的组", "u-other");
        HistoryGroupActivity groups = open(HistoryGroupActivity.class, new Intent(app(), HistoryGroupActivity.class));
        // The first page holds OWNER's last two groups in reverse order of adding, so the third
        // one added leads.
        waitFor(() -> groups.groupList.size() == 2);
        assertHttps("www.collections.example");
        View first = row(groups.listView, 0);
        assertEquals("秋季问卷", text(first, R.id.tv_item_history_group_content));
        assertEquals("任务编号：100000000003", text(first, R.id.tv_item_history_group_number));
        assertEquals("创建时间：2024-05-06 07:08", text(first, R.id.tv_item_history_group_time));
        assertEquals(View.VISIBLE, groups.manageButton.getVisibility());
        assertEquals(View.GONE, groups.noDataLayout.getVisibility());

        pullDown(groups.listView);
        // The pull from the top appends page two, the one remaining group, rather than reloading
        // page one.
        waitFor(() -> groups.groupList.size() == 3 && !groups.listView.isRefreshing());
        assertEquals("春季调查", groups.groupList.get(2).getGroupName());
        // a search starts at its own first page, and a pull pages the search
        type(groups, R.id.et_search_history_group_infor, "10000000000");
        // The keyword is a prefix of every group number, so it matches all of OWNER's groups and
        // pages like the unfiltered list: two rows, then three after a pull.
        pressEnter(groups.searchInput);
        waitFor(() -> groups.groupList.size() == 2);
        pullDown(groups.listView);
        waitFor(() -> groups.groupList.size() == 3 && !groups.listView.isRefreshing());

        type(groups, R.id.et_search_history_group_infor, "夏季");
        pressEnter(groups.searchInput);
        // A name search narrows the list to the single matching group.
        waitFor(() -> groups.groupList.size() == 1);
        assertEquals("100000000002", groups.groupList.get(0).getGroupNumber());
        // an empty search lists all again
        type(groups, R.id.et_search_history_group_infor, "");
        // An empty keyword goes back to the first unfiltered page of two.
        pressEnter(groups.searchInput);
        waitFor(() -> groups.groupList.size() == 2);

        // A user with no groups gets the no-data layout and no manage button.
        signIn(server, "u-new", "13800000099");
        HistoryGroupActivity none = open(HistoryGroupActivity.class, new Intent(app(), HistoryGroupActivity.class));
        waitFor(() -> none.noDataLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, none.manageButton.getVisibility());
    }

    @Test
    public void deleteOnlyTheOwnersGroupsAfterTheConfirmDialog() {
        // Ids 5 and 15 identify OWNER's groups in the delete; the third group belongs to u-other.
        group(server, "100000000000", "我的旧组", OWNER_UUID).id = 5;
        group(server, "100000000001", "我的组", OWNER_UUID).id = 15;
        group(server, "100000000002", "别人的组", "u-other");
        // OWNER's membership makes u-other's group appear in OWNER's list, giving three rows with
        // it first.
        CollectionsDataServer.Member m = new CollectionsDataServer.Member();
        m.groupNumber = "100000000002";
        m.userNumber = OWNER;
        server.members.add(m);
        HistoryGroupActivity groups = open(HistoryGroupActivity.class, new Intent(app(), HistoryGroupActivity.class));
        waitFor(() -> groups.groupList.size() == 3);
        click(groups, R.id.tv_history_group_infor_manager);
        // Manage mode relabels its toggle to cancel and shows the select-all bar.
        assertEquals("取消", groups.manageButton.getText().toString());
        assertEquals(View.VISIBLE, groups.selectAllLayout.getVisibility());
        idleFor(50);

        // a group someone else owns: the delete button does nothing
        CheckBox others = row(groups.listView, 0).findViewById(R.id.check_box_item_history_group_before);
        assertEquals(View.VISIBLE, others.getVisibility());
        others.performClick();
        // Only u-other's group is ticked, so delete opens no confirm dialog.
        click(groups, R.id.btn_history_infor_delete);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // leaving the manage mode and coming back drops that tick
        click(groups, R.id.tv_history_group_infor_manager);
        click(groups, R.id.tv_history_group_infor_manager);
        idleFor(50);

        row(groups.listView, 1).findViewById(R.id.check_box_item_history_group_before).performClick();
        // id 5, scrolled to, ticked and unticked again leaves id 15 selected
        groups.listView.getRefreshableView().setSelection(3);
        // Selecting list position 3 scrolls the id 5 row into view, so its checkbox exists as a
        // child.
        CheckBox old = row(groups.listView, 2).findViewById(R.id.check_box_item_history_group_before);
        old.performClick();
        // The second click unticks id 5, leaving only id 15 to delete.
        old.performClick();
        click(groups, R.id.btn_history_infor_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否要删除！", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("删除成功");
        // Only id 15 went: the server keeps id 5 and u-other's group, and the list loses one row.
        assertEquals(2, server.groups.size());
        assertEquals("100000000002", server.groups.get(1).groupNumber);
        assertEquals(2, groups.groupList.size());
        assertEquals("别人的组", groups.groupList.get(0).getGroupName());
    }

    @Test
    public void aRowsPersonFieldAddsAMemberByPhone() {
        CollectionsDataServer.Group g = group(server, "100000000001", "我的组", OWNER_UUID);
        HistoryGroupActivity groups = open(HistoryGroupActivity.class, new Intent(app(), HistoryGroupActivity.class));
        waitFor(() -> groups.groupList.size() == 1);
        // The person field opens a dialog titled with the group's name, where a member's phone is
        // entered.
        row(groups.listView, 0).findViewById(R.id.tv_item_history_group_person).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("我的组", ((TextView) dialog.findViewById(R.id.tv_task_title)).getText().toString());
        TextView phone = dialog.findViewById(R.id.et_task_user_number);
        View sure = dialog.findViewById(R.id.tv_alert_dialog_sure);

        phone.setText("12345");
        sure.performClick();
        // A phone that is too short is rejected on the device without a request.
        assertEquals("手机号不对！", ShadowToast.getTextOfLatestToast());
        // The spaces are stripped, so the eleven digits are stored as the member's phone.
        phone.setText("139 0000 0007");
        sure.performClick();
        waitForToast("创建成功");
        assertHttps("www.server.example");
        // The dialog closes once the add succeeds.
        assertFalse(dialog.isShowing());
        assertEquals(1, server.members.size());
        assertEquals("13900000007", server.members.get(0).userNumber);
        assertEquals("100000000001", server.members.get(0).groupNumber);

        row(groups.listView, 0).findViewById(R.id.tv_item_history_group_person).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        ((TextView) again.findViewById(R.id.et_task_user_number)).setText("13900000007");
        again.findViewById(R.id.tv_alert_dialog_sure).performClick();
        // A phone that is already a member of the group is refused.
        waitForToast("该用户已存在，请重新创建！");
        // With the group gone from the server, the next add gets the no-such-group toast and no
        // member is added.
        server.groups.remove(g);
        ((TextView) again.findViewById(R.id.et_task_user_number)).setText("13900000008");
        again.findViewById(R.id.tv_alert_dialog_sure).performClick();
        waitForToast("没有该组，请确认！");
        assertEquals(1, server.members.size());
    }

    @Test
    public void groupDetailFromARow() {
        group(server, "100000000001", "我的组", OWNER_UUID);
        CollectionsDataServer.Member m = new CollectionsDataServer.Member();
        m.groupNumber = "100000000001";
        m.userNumber = "13900000001";
        server.members.add(m);
        HistoryGroupActivity groups = open(HistoryGroupActivity.class, new Intent(app(), HistoryGroupActivity.class));
        waitFor(() -> groups.groupList.size() == 1);
        // The row's arrow starts the detail screen; its intent is reused below to open a second
        // copy.
        row(groups.listView, 0).findViewById(R.id.rl_history_group_arrow).performClick();
        Intent toDetail = started(groups);
        HistoryGroupDetailActivity detail = open(HistoryGroupDetailActivity.class, toDetail);
        assertEquals("组 名：我的组", detail.tv_title_group_name.getText().toString());
        assertEquals("100000000001", detail.mTvGroupNumber.getText().toString());
        // The detail time keeps the seconds but drops the stored fraction.
        assertEquals("2024-05-06 07:08:09", detail.tv_create_time.getText().toString());
        // The person shown is the group's userName.
        assertEquals(OWNER, detail.tv_group_person.getText().toString());
        // The member count comes from a separate request, so the test waits for it.
        waitFor(() -> "(1人)用户".equals(detail.mTvTotalUser.getText().toString()));

        assertOpens(detail, R.id.tv_history_group_detail_add, AddQuestionActivity.class, "groupNumber", "100000000001");
        assertOpens(detail, R.id.tv_history_group_detail_look, GroupUserCheckQuestionActivity.class, "groupNumber", "100000000001");
        assertOpens(detail, R.id.rl_history_infor_detail_enter_person_infor, TotalUserActivity.class, "groupNumber", "100000000001");
        // The QR code screen receives the preview servlet address for this group number.
        assertOpens(detail, R.id.iv_group_qr_code, GenerateCodeActivity.class, "ipAdrress",
                "http://www.collections.example/collectionsData/PreviewQuestionCollectionServlet?groupNumber=100000000001");

        // no members: the members field opens nothing
        server.members.clear();
        // With the members cleared, a second detail screen from the same intent shows zero. The
        // members field still has a listener, because click() asserts that performClick returned
        // true, but it starts nothing.
        HistoryGroupDetailActivity empty = open(HistoryGroupDetailActivity.class, toDetail);
        waitFor(() -> "(0人)用户".equals(empty.mTvTotalUser.getText().toString()));
        click(empty, R.id.rl_history_infor_detail_enter_person_infor);
        assertNull(started(empty));
    }

    private static void assertOpens(Activity from, int id, Class<?> to, String extra, String value) {
        // started() takes the intent that click() just queued, so each call checks exactly one
        // start.
        click(from, id);
        Intent intent = started(from);
        assertEquals(to.getName(), intent.getComponent().getClassName());
        assertEquals(value, intent.getStringExtra(extra));
    }

    /** The row showing the adapter's item at this position. */
    static View row(PullToRefreshListView pull, int position) {
        // Idling first runs any pending layout so the rows exist as children.
        idleFor(10);
        ListView list = pull.getRefreshableView();
        // Child index is position plus header rows minus the first visible position; for example,
        // position 0 with one header row and no scrolling is child 1.
        return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
