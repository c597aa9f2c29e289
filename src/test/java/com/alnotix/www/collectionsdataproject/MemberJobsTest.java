/*
 * Drives the group members screen and the screens it opens against one seeded group. It covers the
 * done and undone counts, paging and search, ticking and deleting members as the owner, one
 * finished member's answers beside the correct ones, the CSV export and the answer-status detail.
 * seed runs before every test: it signs in as the owner, adds the group, adds DONE (finished) then
 * UNDONE (unfinished), and adds three questions that each carry DONE's answer, keeping their ids
 * in questionIds in that order. Each test changes the server's lists before calling openMembers,
 * because every opened screen loads what the server holds at that moment.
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
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alnotix.www.collectionsdataproject.activity.ExportHistoryInformationDetailActivity;
import com.alnotix.www.collectionsdataproject.activity.GroupUserAnswerActivity;
import com.alnotix.www.collectionsdataproject.activity.GroupUserCheckQuestionActivity;
import com.alnotix.www.collectionsdataproject.activity.HistoryInformationDetailActivity;
import com.alnotix.www.collectionsdataproject.activity.TotalUserActivity;
import com.alnotix.www.collectionsdataproject.bean.HistoryInformation;
import com.alnotix.www.collectionsdataproject.bean.Person;
import com.alnotix.www.collectionsdataproject.bean.UserAndGroup;
import com.alnotix.www.collectionsdataproject.standin.CollectionsDataServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.collection.UserSession;

/** Issue 8: a group's members and their answers, export, the answer-status detail. */
public class MemberJobsTest extends AppTest {

    /**
     * OWNER signs in and owns the group; DONE is the only member with answers and is finished,
     * UNDONE is not, so counts and export cover exactly one person.
     */
    private static final String GROUP = "G8001", OWNER = "13800000001", DONE = "13900000001", UNDONE = "13900000002";
    /**
     * Filled by question in seed order, so indexes 0, 1 and 2 are the single-choice,
     * multiple-choice and fill-in questions whose ids the export test expects in its CSV rows.
     */
    private final List<Long> questionIds = new ArrayList<>();

    @Before
    public void seed() {
        // The signed-in uuid and phone match the group's uuid and userName below;
        // deleteNeedsTheOwnerAndTheConfirm later signs in as DONE to see delete refused.
        signIn("u-owner", OWNER);
        CollectionsDataServer.Group g = new CollectionsDataServer.Group();
        g.uuid = "u-owner";
        g.userName = OWNER;
        g.groupNumber = GROUP;
        g.groupName = "满意度调查";
        server.groups.add(g);
        // DONE is added first, so it is row 0 and server.members.get(0), which later tests change
        // by index.
        member(DONE, true);
        member(UNDONE, false);
        // the correct answers as QuestionActivity sends them, the member's as QuestionAdapter5 sends them
        question("1", "颜色？", "2", "[2]", "", "红", "绿", "蓝");
        // Multiple choice: the correct options as comma-separated numbers, the member's as a
        // bracketed list, both naming options 1 and 3.
        question("2", "水果？", "1,3", "[1, 3]", "", "苹果", "梨", "桃");
        // Fill-in: no correct answer, no options and an empty selected list, with free text
        // containing a comma that the export must quote.
        question("3", "意见？", "", "[]", "很好, 谢谢");
    }

    @Test
    public void membersWithTheirStatus() {
        TotalUserActivity members = openMembers();
        // With one finished and one unfinished member the header reads 1 undone, 1 done, 2 in all,
        // and having a finished member shows the export link.
        waitFor(() -> "未做：1，已做：1，共 2 个".equals(members.undoTotalText.getText().toString()));
        assertEquals(View.VISIBLE, members.exportText.getVisibility());
        assertEquals(View.GONE, members.emptyLayout.getVisibility());
        View done = row(members, 0), undone = row(members, 1);
        assertEquals("成员：" + DONE, text(done, R.id.tv_item_total_user_name));
        assertEquals("已做", text(done, R.id.tv_item_total_user_status));
        assertEquals("未做", text(undone, R.id.tv_item_total_user_status));

        // one who did not finish: nothing opens
        undone.findViewById(R.id.rl_total_user_arrow).performClick();
        // started returns null when nothing was launched, so the unfinished member's arrow opens
        // no screen.
        assertNull(started(members));
        done.findViewById(R.id.rl_total_user_arrow).performClick();
        Intent answers = started(members);
        assertEquals(GroupUserAnswerActivity.class.getName(), answers.getComponent().getClassName());
        // The answers screen gets the member and the group through one UserAndGroup parcelable.
        UserAndGroup picked = answers.getParcelableExtra("userAndGroup");
        assertEquals(DONE, picked.getUserName());
        assertEquals(GROUP, picked.getGroupNumber());
    }

    @Test
    public void noOneFinishedHidesTheExportAndAnEmptyGroupShowsItsEmptyState() {
        // Index 0 is DONE; unfinishing it leaves 0 done of 2, and with nobody finished the export
        // link stays hidden.
        server.members.get(0).finished = false;
        TotalUserActivity members = openMembers();
        waitFor(() -> "未做：2，已做：0，共 2 个".equals(members.undoTotalText.getText().toString()));
        assertEquals(View.GONE, members.exportText.getVisibility());

        // A second screen opened after clearing the members shows the empty layout and hides the
        // manage link.
        server.members.clear();
        TotalUserActivity empty = openMembers();
        waitFor(() -> empty.emptyLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, empty.managerText.getVisibility());
    }

    @Test
    public void pagingAndSearch() {
        // With pages of two, the three members arrive as a page of 2 and then a page of 1.
        server.pageSize = 2;
        member("13700000003", false);
        TotalUserActivity members = openMembers();
        waitFor(() -> members.userList.size() == 2);
        // pulling loads the next page, past the last one nothing is asked
        pullDown(members.refreshListView);
        waitFor(() -> members.userList.size() == 3 && !members.refreshListView.isRefreshing());
        assertEquals("13700000003", members.userList.get(2).getUserName());
        // asked snapshots the request count; a pull past the last page still shows and ends the
        // refresh but must send no request.
        int asked = server.seen.size();
        pullDown(members.refreshListView);
        assertTrue(members.refreshListView.isRefreshing());
        waitFor(() -> !members.refreshListView.isRefreshing());
        assertEquals(asked, server.seen.size());

        // Of the three members only UNDONE's number contains 0002, so the search returns one row.
        type(members, R.id.et_search_total_user_infor, "0002");
        pressEnter(members.findViewById(R.id.et_search_total_user_infor));
        waitFor(() -> members.userList.size() == 1);
        assertEquals(UNDONE, members.userList.get(0).getUserName());
        assertEquals("成员：" + UNDONE, text(row(members, 0), R.id.tv_item_total_user_name));

        // an empty search lists all again, from the first page
        type(members, R.id.et_search_total_user_infor, "");
        pressEnter(members.findViewById(R.id.et_search_total_user_infor));
        waitFor(() -> members.userList.size() == 2);
        // Exactly two requests since the snapshot: the 0002 search and the cleared search, which
        // lists from page one again and so shows two rows.
        assertEquals(asked + 2, server.seen.size());

        // a search of two pages: pulling asks the search's own second page
        member("13900000004", false);
        type(members, R.id.et_search_total_user_infor, "139");
        pressEnter(members.findViewById(R.id.et_search_total_user_infor));
        waitFor(() -> members.userList.size() == 2);
        pullDown(members.refreshListView);
        waitFor(() -> members.userList.size() == 3 && !members.refreshListView.isRefreshing());
        assertEquals("13900000004", members.userList.get(2).getUserName());
    }

    @Test
    public void ownerDeletesAMember() {
        // Distinct ids for the two members; only id 15, UNDONE's, is left ticked for the delete.
        server.members.get(0).id = 5;
        server.members.get(1).id = 15;
        TotalUserActivity members = openMembers();
        waitFor(() -> members.userList.size() == 2);
        click(members, R.id.tv_total_user_infor_manager);
        // Manage mode shows the select-all bar and a checkbox on each row.
        assertEquals(View.VISIBLE, members.selectAllLayout.getVisibility());
        View box = row(members, 1).findViewById(R.id.check_box_item_total_user_before);
        assertEquals(View.VISIBLE, box.getVisibility());
        box.performClick();
        // id 5 ticked and unticked again leaves id 15 selected
        View five = row(members, 0).findViewById(R.id.check_box_item_total_user_before);
        five.performClick();
        five.performClick();
        // Delete asks first; only the positive button sends it.
        click(members, R.id.btn_history_infor_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否要删除！", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("删除成功");
        // The deleted member leaves both the screen's list and the server's, so DONE remains
        // alone.
        assertEquals(1, members.userList.size());
        assertEquals(DONE, members.userList.get(0).getUserName());
        assertEquals(1, server.members.size());
        assertEquals(DONE, server.members.get(0).userNumber);
    }

    @Test
    public void leavingTheManageModeDropsItsTicks() {
        TotalUserActivity members = openMembers();
        waitFor(() -> members.userList.size() == 2);
        // A tick is made, then manage mode is left and entered again; if that tick survived, both
        // members would be deleted below.
        click(members, R.id.tv_total_user_infor_manager);
        row(members, 0).findViewById(R.id.check_box_item_total_user_before).performClick();
        click(members, R.id.tv_total_user_infor_manager);
        click(members, R.id.tv_total_user_infor_manager);
        row(members, 1).findViewById(R.id.check_box_item_total_user_before).performClick();
        click(members, R.id.btn_history_infor_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("删除成功");
        // Only UNDONE, the row ticked after re-entering, is gone.
        assertEquals(1, server.members.size());
        assertEquals(DONE, server.members.get(0).userNumber);
    }

    @Test
    public void deleteNeedsTheOwnerAndTheConfirm() {
        TotalUserActivity members = openMembers();
        waitFor(() -> members.userList.size() == 2);
        click(members, R.id.tv_total_user_infor_manager);
        // Select-all ticks both members; the negative button cancels with a toast, and after a
        // short idle nothing has been removed on either side.
        members.selectAllBox.performClick();
        click(members, R.id.btn_history_infor_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitForToast("取消");
        idleFor(300);
        assertEquals(2, server.members.size());
        assertEquals(2, members.userList.size());

        // signed in as someone else, delete does not even ask
        UserSession.clear();
        signIn("u-other", DONE);
        // Drops the dialog from the first half so getLatestAlertDialog returns null unless this
        // second screen shows one.
        ShadowAlertDialog.reset();
        TotalUserActivity other = openMembers();
        waitFor(() -> other.userList.size() == 2);
        click(other, R.id.tv_total_user_infor_manager);
        row(other, 1).findViewById(R.id.check_box_item_total_user_before).performClick();
        click(other, R.id.btn_history_infor_delete);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, server.members.size());
    }

    @Test
    public void aMembersAnswersWithTheCorrectOnes() {
        TotalUserActivity members = openMembers();
        waitFor(() -> members.userList.size() == 2);
        // Row 0 is DONE, the finished member whose arrow opens the answers.
        row(members, 0).findViewById(R.id.rl_total_user_arrow).performClick();
        GroupUserAnswerActivity answers = open(GroupUserAnswerActivity.class, started(members));
        waitFor(() -> answers.answerList.size() == 3);

        // A null convertView builds a fresh row: the title carries its place out of the total, the
        // member's [2] ticks only radio 2, the unused fourth option is hidden, and the answer line
        // gives the correct answer 2.
        View single = answers.adapter.getView(0, null, answers.listView.getRefreshableView());
        assertEquals("1/3. 颜色？", text(single, R.id.tv_mastermind_question_title));
        assertTrue(checked(single, R.id.rb_answer_mastermind_2));
        assertFalse(checked(single, R.id.rb_answer_mastermind_1) || checked(single, R.id.rb_answer_mastermind_3));
        assertEquals(View.GONE, single.findViewById(R.id.rb_answer_mastermind_4).getVisibility());
        assertEquals("答案：2", text(single, R.id.tv_answer_selected));
        // the same row, reused for a question with no answer, then option 2 again
        answers.answerList.get(0).setListSelect("");
        answers.adapter.getView(0, single, answers.listView.getRefreshableView());
        answers.answerList.get(0).setListSelect("2");
        assertTrue(checked(answers.adapter.getView(0, single, answers.listView.getRefreshableView()), R.id.rb_answer_mastermind_2));

        // The multiple-choice row shows checkboxes labelled with option texts; the member's [1, 3]
        // ticks boxes 1 and 3 and leaves 2 clear.
        View multi = answers.adapter.getView(1, null, answers.listView.getRefreshableView());
        assertEquals(View.VISIBLE, multi.findViewById(R.id.ll_checkbox_answer_mastermind).getVisibility());
        assertEquals("梨", text(multi, R.id.cb_answer_mastermind_2));
        assertTrue(checked(multi, R.id.cb_answer_mastermind_1) && checked(multi, R.id.cb_answer_mastermind_3));
        assertFalse(checked(multi, R.id.cb_answer_mastermind_2));
        assertEquals("答案：1,3", text(multi, R.id.tv_answer_selected));

        // The fill-in row shows the member's text and hides both the radio group and the
        // correct-answer line.
        View input = answers.adapter.getView(2, null, answers.listView.getRefreshableView());
        assertEquals("很好, 谢谢", text(input, R.id.tv_item_question_answer_input_answer));
        assertEquals(View.GONE, input.findViewById(R.id.rg_layout_single_radioButton_mastermind).getVisibility());
        assertEquals(View.GONE, input.findViewById(R.id.tv_answer_selected).getVisibility());
        // a group with one question: a tap on its row
        server.questions.removeIf(q -> !"1".equals(q.type));
        GroupUserAnswerActivity one = open(GroupUserAnswerActivity.class, answers.getIntent());
        waitFor(() -> one.answerList.size() == 1);
        one.listView.getRefreshableView().performItemClick(null, 1, 0);
    }

    @Test
    public void exportWritesTheFinishedAnswers() throws Exception {
        server.pageSize = 2; // the answers come in two pages
        TotalUserActivity members = openMembers();
        waitFor(() -> members.exportText.getVisibility() == View.VISIBLE);
        // With pages of two the three answers arrive as 2 and then 1, so all three rows below
        // appear only if the second page is fetched.
        click(members, R.id.tv_total_user_export);
        ExportHistoryInformationDetailActivity export = open(ExportHistoryInformationDetailActivity.class, started(members));
        assertEquals("任务编号：" + GROUP, export.groupNumberText.getText().toString());
        // The export is written to export_<group>.csv in the app's external files directory.
        File file = new File(app().getExternalFilesDir(null), "export_" + GROUP + ".csv");
        waitFor(() -> export.pathText.getText().toString().startsWith("已导出"));
        assertEquals("已导出1人的答案到：" + file.getAbsolutePath(), export.pathText.getText().toString());
        // A header, then one row per question for DONE only, since UNDONE is unfinished, hence 1
        // person. Selected numbers become option text: [2] gives the second option and [1, 3]
        // joins the first and third with a full-width semicolon. The fill-in text is quoted for
        // its comma, and its empty correct answer leaves the last field blank.
        assertEquals("成员,题目编号,题目,类型,作答,正确答案\n"
                + DONE + "," + questionIds.get(0) + ",颜色？,单选,绿,绿\n"
                + DONE + "," + questionIds.get(1) + ",水果？,多选,苹果；桃,苹果；桃\n"
                + DONE + "," + questionIds.get(2) + ",意见？,填空,\"很好, 谢谢\",\n",
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        // Without a groupNumber extra the export screen has nothing to export and says so.
        ExportHistoryInformationDetailActivity none = open(ExportHistoryInformationDetailActivity.class,
                new Intent(app(), ExportHistoryInformationDetailActivity.class));
        assertEquals("没有要导出的任务", none.pathText.getText().toString());
    }

    @Test
    public void answerStatusDetailCountsAndOpensThisGroup() {
        // The detail screen gets the group through a HistoryInformation parcelable and its
        // position as a string; the total in its export label counts both members.
        HistoryInformation information = new HistoryInformation();
        information.setGroupNumber(GROUP);
        Intent intent = new Intent(app(), HistoryInformationDetailActivity.class);
        intent.putExtra("position", "0");
        intent.putExtra("historyInformation", information);
        HistoryInformationDetailActivity detail = open(HistoryInformationDetailActivity.class, intent);
        waitFor(() -> "(2人)导出".equals(detail.totalText.getText().toString()));

        // The look link opens the check screen for this group, which counts the three seeded
        // questions.
        click(detail, R.id.tv_history_infor_detail_look);
        Intent look = started(detail);
        assertEquals(GroupUserCheckQuestionActivity.class.getName(), look.getComponent().getClassName());
        Activity check = open(GroupUserCheckQuestionActivity.class, look);
        waitFor(() -> "3".equals(((TextView) check.findViewById(R.id.tv_group_user_check_question_count)).getText().toString()));

        // The person-info row opens the export for the same group, which again exports only DONE.
        click(detail, R.id.ll_history_infor_detail_enter_person_infor);
        ExportHistoryInformationDetailActivity export = open(ExportHistoryInformationDetailActivity.class, started(detail));
        waitFor(() -> export.pathText.getText().toString().startsWith("已导出1人的答案到："));
    }

    // ---- helpers ----

    private void signIn(String uuid, String phone) {
        // Clearing first drops any earlier sign-in; the phone doubles as the username.
        UserSession.clear();
        Person person = new Person();
        person.setUuid(uuid);
        person.setPhone(phone);
        person.setUsername(phone);
        person.save();
    }

    private void member(String phone, boolean finished) {
        // Appended to the server's list, so call order decides row order on screen.
        CollectionsDataServer.Member m = new CollectionsDataServer.Member();
        m.groupNumber = GROUP;
        m.userNumber = phone;
        m.finished = finished;
        server.members.add(m);
    }

    private void question(String type, String title, String correct, String doneSelect, String doneValue, String... options) {
        CollectionsDataServer.Question q = new CollectionsDataServer.Question();
        q.uuid = "u-owner";
        q.groupNumber = GROUP;
        q.type = type;
        q.title = title;
        q.selected = correct;
        // Options are copied into the question's preset answers array; more options than it holds
        // would throw.
        System.arraycopy(options, 0, q.answers, 0, options.length);
        server.questions.add(q);
        // The id is read once the question is in the server's list, and the answer below is tied
        // to the question by it.
        questionIds.add(q.id);
        CollectionsDataServer.Answer a = new CollectionsDataServer.Answer();
        a.questionId = q.id;
        a.groupNumber = GROUP;
        // Answers are seeded for DONE alone, so UNDONE has none.
        a.userNumber = DONE;
        a.type = type;
        a.listSelect = doneSelect;
        a.value = doneValue;
        server.answers.add(a);
    }

    /** As HistoryGroupDetailActivity opens it. */
    private static TotalUserActivity openMembers() {
        return open(TotalUserActivity.class, new Intent(app(), TotalUserActivity.class).putExtra("groupNumber", GROUP));
    }

    private static View row(TotalUserActivity members, int position) {
        // Builds a new row from the adapter's current data with no convertView; this is not the
        // view attached to the list, and clicks on its widgets are what the tests use.
        ListView list = members.refreshListView.getRefreshableView();
        return members.adapter.getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * RadioButton and CheckBox are both CompoundButton, so one cast reads either kind of option.
     */
    private static boolean checked(View view, int id) {
        return ((CompoundButton) view.findViewById(id)).isChecked();
    }
}
