/*
 * Covers the screens for groups the signed-in user has answered, and the review of those answers.
 * It lists, pages, searches and deletes on HistoryInformationActivity and on
 * HistoryInformationActivity22, which uses its own view ids, and reopens and resubmits answers on
 * UserAnswerActivity. seed() builds the same data for every test: an owner and the local user on
 * the server, three groups of which the user finished two, and the user's stored answers to the
 * first group's three questions. Row lookup and counting come from AnswerJobsTest.
 */
package com.alnotix.www.collectionsdataproject;

import static com.alnotix.www.collectionsdataproject.AnswerJobsTest.next;
import static com.alnotix.www.collectionsdataproject.AnswerJobsTest.row;
import static com.alnotix.www.collectionsdataproject.AnswerJobsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alnotix.www.collectionsdataproject.activity.HistoryInformationActivity;
import com.alnotix.www.collectionsdataproject.activity.HistoryInformationActivity22;
import com.alnotix.www.collectionsdataproject.activity.MainActivity;
import com.alnotix.www.collectionsdataproject.activity.UserAnswerActivity;
import com.alnotix.www.collectionsdataproject.bean.Person;
import com.alnotix.www.collectionsdataproject.standin.CollectionsDataServer;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 9, jobs 3 to 5: my answered groups (both screens) and my answers. */
@Config(qualifiers = "h2000dp")
public class HistoryJobsTest extends AppTest {

    /**
     * PHONE is the signed-in user; OWNER created every group and is shown as each row's initiator.
     */
    private static final String PHONE = "13800000001", OWNER = "13900000009";
    /**
     * Kept to check which membership a delete marked historyDeleted.
     */
    private CollectionsDataServer.Member weekend, yearly;
    /**
     * Kept so tests can find or add the answers to these questions.
     */
    private CollectionsDataServer.Question color, satisfied;

    @Before
    public void seed() {
        // Removes earlier Person rows, so the one saved below is the only local user.
        DataSupport.deleteAll(Person.class);
        user("u-owner", OWNER);
        user("u-me", PHONE);
        Person me = new Person();
        me.setUuid("u-me");
        me.setUsername(PHONE);
        me.setPhone(PHONE);
        me.save();
        // The user finished G9101 and G9102 but not G9103, so only the first two are listed.
        weekend = member(group("G9101", "周末调查"), PHONE, true);
        yearly = member(group("G9102", "年度评估"), PHONE, true);
        member(group("G9103", "未答任务"), PHONE, false);
        // A second member who also finished G9101.
        member("G9101", "13700000007", true);
        // my answers as QuestionAdapter5 sent them
        color = question("G9101", "1", "喜欢的颜色", "红", "绿", "蓝");
        // listSelect holds 1-based option positions: 绿 is the second option, so [2].
        answer(color, "绿", "[2]");
        // A multiple choice stores each chosen text followed by '=', with positions [1, 3]; the
        // free-text answer stores its text and [].
        answer(question("G9101", "2", "会的语言", "中文", "英文", "法文"), "中文=法文=", "[1, 3]");
        answer(question("G9101", "3", "一句建议"), "多组织活动", "[]");
        // No answer is seeded for this question, which leaves G9102 unanswered for the review
        // test.
        satisfied = question("G9102", "1", "满意吗", "是", "否");
    }

    @Test
    public void answeredGroupsListedAndDeleted() {
        HistoryInformationActivity history = open(HistoryInformationActivity.class, new Intent(app(), HistoryInformationActivity.class));
        ListView list = list(history);
        // Only the two finished groups are listed.
        waitFor(() -> rows(list) == 2);
        View first = row(list, 0);
        assertEquals("周末调查", text(first, R.id.tv_item_history_isdo_content));
        assertEquals("任务编号：G9101", text(first, R.id.tv_item_history_isdo_number));
        assertEquals("发起人：" + OWNER, text(first, R.id.tv_item_history_isdo_person));
        assertTrue(text(first, R.id.tv_item_history_isdo_date).startsWith("(1/2)"));
        assertEquals("年度评估", text(row(list, 1), R.id.tv_item_history_isdo_content));
        // Building a row must not fire a data-change notification.
        bindsQuietly(history.adapter, list);

        click(history, R.id.tv_history_isdo_infor_manager);
        assertEquals("取消", text(history, R.id.tv_history_isdo_infor_manager));
        assertEquals(View.VISIBLE, history.findViewById(R.id.rl_select_all_history_infor).getVisibility());
        idleFor(100);
        // a tick left from an earlier manage mode is not deleted
        row(list, 1).findViewById(R.id.check_box_item_history_isdo_before).performClick();
        // Leaving and re-entering manage mode must drop the tick just set on the second row.
        click(history, R.id.tv_history_isdo_infor_manager);
        click(history, R.id.tv_history_isdo_infor_manager);
        idleFor(100);
        View box = row(list, 0).findViewById(R.id.check_box_item_history_isdo_before);
        assertEquals(View.VISIBLE, box.getVisibility());
        // Only the first row, G9101, is ticked when delete is pressed.
        box.performClick();
        click(history, R.id.btn_history_infor_delete);
        confirm();
        waitForToast("删除成功");
        waitFor(() -> rows(list) == 1);
        assertEquals("年度评估", text(row(list, 0), R.id.tv_item_history_isdo_content));
        // The server flags the membership instead of removing it, and the untouched membership
        // keeps its flag false.
        assertTrue(weekend.historyDeleted);
        assertFalse(yearly.historyDeleted);
    }

    @Test
    public void answeredGroupsPagedAndSearched() {
        // One row per page. weekend gets id 15 and yearly id 5, so the closing delete is checked
        // by id.
        server.pageSize = 1;
        weekend.id = 15;
        yearly.id = 5;
        HistoryInformationActivity history = open(HistoryInformationActivity.class, new Intent(app(), HistoryInformationActivity.class));
        PullToRefreshListView pull = history.findViewById(R.id.pull_refresh_list_history_information);
        ListView list = pull.getRefreshableView();
        waitFor(() -> rows(list) == 1);
        // a pull from the top loads the next page
        pullDown(pull);
        // Page two appends the second group below the first.
        waitFor(() -> rows(list) == 2 && !pull.isRefreshing());
        assertEquals("年度评估", text(row(list, 1), R.id.tv_item_history_isdo_content));
        // a search starts at its own first page, and a pull pages the search
        search(history, "G910");
        // The keyword matches both listed groups' numbers, so the search's first page shows one
        // row and a pull adds the second.
        waitFor(() -> rows(list) == 1);
        pullDown(pull);
        waitFor(() -> rows(list) == 2 && !pull.isRefreshing());
        // The request body carries the keyword and the page number, the page number as a string.
        assertTrue(server.seen.stream().anyMatch(s -> s.contains("\"inputSearch\":\"G910\"") && s.contains("\"page_no\":\"2\"")));

        search(history, "年度");
        waitFor(() -> rows(list) == 1 && "年度评估".equals(text(row(list, 0), R.id.tv_item_history_isdo_content)));
        // With no match, the no-data layout shows, the list is empty and the manage toggle is
        // hidden.
        search(history, "没有这个");
        View empty = history.findViewById(R.id.ll_nodata_cafe);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, rows(list));
        assertEquals(View.GONE, history.findViewById(R.id.tv_history_isdo_infor_manager).getVisibility());

        // an empty search lists all again; ids 15 and 5 ticked, 5 unticked: only 15 is deleted
        search(history, "");
        waitFor(() -> rows(list) == 1);
        // The pull brings back the second row so both groups can be ticked.
        pullDown(pull);
        waitFor(() -> rows(list) == 2);
        click(history, R.id.tv_history_isdo_infor_manager);
        idleFor(100);
        // Row 0 is weekend, id 15.
        row(list, 0).findViewById(R.id.check_box_item_history_isdo_before).performClick();
        View five = row(list, 1).findViewById(R.id.check_box_item_history_isdo_before);
        five.performClick();
        // Ticked then unticked, id 5 must not be sent.
        five.performClick();
        click(history, R.id.btn_history_infor_delete);
        confirm();
        waitForToast("删除成功");
        assertTrue(weekend.historyDeleted);
        assertFalse(yearly.historyDeleted);
    }

    @Test
    public void myAnswersFromAHistoryRowAndSubmittedAgain() {
        // Opens the review of G9101, the first history row.
        UserAnswerActivity answers = openAnswers(0);
        ListView list = ((PullToRefreshListView) answers.findViewById(R.id.refresh_list_view_mastermind)).getRefreshableView();
        waitFor(() -> rows(list) == 3);
        View radio = row(list, 0);
        // The title is prefixed with its position out of the question count.
        assertEquals("1/3. 喜欢的颜色", text(radio, R.id.tv_mastermind_question_title));
        assertTrue(checked(radio, R.id.rb_answer_mastermind_2));
        assertFalse(checked(radio, R.id.rb_answer_mastermind_1));
        // Answers in the review are read-only.
        assertFalse(radio.findViewById(R.id.rb_answer_mastermind_2).isEnabled());
        View boxes = row(list, 1);
        assertTrue(checked(boxes, R.id.cb_answer_mastermind_1) && checked(boxes, R.id.cb_answer_mastermind_3));
        assertFalse(checked(boxes, R.id.cb_answer_mastermind_2));
        assertEquals("多组织活动", text(row(list, 2), R.id.tv_item_question_answer_input_answer));
        // a row reused for a question with no answer, then for this one again
        String shown = answers.questions.get(0).getListSelect();
        // Rendering one row view with an empty selection and then the saved one checks that a
        // reused view is refilled rather than left with stale ticks.
        View reused = answers.adapter.getView(0, null, list);
        answers.questions.get(0).setListSelect("");
        answers.adapter.getView(0, reused, list);
        answers.questions.get(0).setListSelect(shown);
        assertTrue(checked(answers.adapter.getView(0, reused, list), R.id.rb_answer_mastermind_2));

        // the stand-in's copy went stale; submitting again (over https) stores what is shown
        CollectionsDataServer.Answer stored = answerTo(color);
        // The server's copy is altered to prove that the submit sends the answer shown and
        // overwrites the stored one.
        stored.value = "红";
        stored.listSelect = "[1]";
        radio.findViewById(R.id.btn_question_answer_preview_submit).performClick();
        waitForToast("提交成功");
        // After the submit the stored answer is back to type 1, value 绿 and selection [2].
        assertEquals("1 绿 [2]", stored.type + " " + stored.value + " " + stored.listSelect);
        // Both hosts were reached through https tunnels.
        assertHttps("www.survey.example");
        assertHttps("www.collections.example");
    }

    @Test
    public void anUnansweredLastQuestionIsNotSentAndTheReviewEndsOnceOneIsAccepted() {
        // Opens G9102, whose only question has no stored answer.
        UserAnswerActivity answers = openAnswers(1);
        ListView list = ((PullToRefreshListView) answers.findViewById(R.id.refresh_list_view_mastermind)).getRefreshableView();
        waitFor(() -> rows(list) == 1);
        list.performItemClick(null, 1, 0);
        View row = row(list, 0);
        assertFalse(checked(row, R.id.rb_answer_mastermind_1) || checked(row, R.id.rb_answer_mastermind_2));
        // Submitting with nothing chosen shows the select-a-value toast.
        row.findViewById(R.id.btn_question_answer_preview_submit).performClick();
        assertEquals("请选择值", ShadowToast.getTextOfLatestToast());
        // Two seconds of looper time show that the screen does not move on.
        idleFor(2000);
        assertNull(started(answers));
        // Still only the three seeded answers.
        assertEquals(3, server.answers.size());

        // Once an answer exists, submitting ends the review and returns to MainActivity.
        answer(satisfied, "是", "[1]");
        UserAnswerActivity again = openAnswers(1);
        ListView shown = ((PullToRefreshListView) again.findViewById(R.id.refresh_list_view_mastermind)).getRefreshableView();
        waitFor(() -> rows(shown) == 1);
        row(shown, 0).findViewById(R.id.btn_question_answer_preview_submit).performClick();
        waitForToast("问答结束");
        assertEquals(MainActivity.class.getName(), next(again).getComponent().getClassName());
    }

    @Test
    public void olderAnsweredGroupsScreenListsAndDeletes() {
        HistoryInformationActivity22 history = open(HistoryInformationActivity22.class, new Intent(app(), HistoryInformationActivity22.class));
        ListView list = list(history);
        waitFor(() -> rows(list) == 2);
        assertEquals("周末调查", text(row(list, 0), R.id.tv_item_history_infor_content));
        assertEquals("任务编号：G9102", text(row(list, 1), R.id.tv_item_history_infor_number));
        bindsQuietly(history.adapter, list);

        View manage = history.findViewById(R.id.tv_history_infor_manager);
        // The manage toggle appears only after the rows load.
        waitFor(() -> manage.getVisibility() == View.VISIBLE);
        click(history, R.id.tv_history_infor_manager);
        idleFor(100);
        // a tick left from an earlier manage mode is not deleted
        row(list, 0).findViewById(R.id.check_box_item_history_infor_before).performClick();
        click(history, R.id.tv_history_infor_manager);
        click(history, R.id.tv_history_infor_manager);
        idleFor(100);
        View box = row(list, 1).findViewById(R.id.check_box_item_history_infor_before);
        assertEquals(View.VISIBLE, box.getVisibility());
        // Row 1 is G9102, so yearly is the membership marked deleted.
        box.performClick();
        click(history, R.id.btn_history_infor_delete);
        confirm();
        waitForToast("删除成功");
        waitFor(() -> rows(list) == 1);
        assertEquals("周末调查", text(row(list, 0), R.id.tv_item_history_infor_content));
        assertTrue(yearly.historyDeleted);
        assertFalse(weekend.historyDeleted);
    }

    @Test
    public void olderAnsweredGroupsScreenPagesASearch() {
        // One row per page on this screen too.
        server.pageSize = 1;
        HistoryInformationActivity22 history = open(HistoryInformationActivity22.class, new Intent(app(), HistoryInformationActivity22.class));
        PullToRefreshListView pull = history.findViewById(R.id.pull_refresh_list_history_information);
        waitFor(() -> rows(pull.getRefreshableView()) == 1);
        pullDown(pull);
        waitFor(() -> rows(pull.getRefreshableView()) == 2 && !pull.isRefreshing());
        // a search starts at its own first page, and the next pull pages the search
        history.searchInput.setText("G910");
        pressEnter(history.searchInput);
        waitFor(() -> rows(pull.getRefreshableView()) == 1);
        pullDown(pull);
        waitFor(() -> rows(pull.getRefreshableView()) == 2);
        // This screen is expected to send the keyword and page fields next to each other, in that
        // order.
        assertTrue(server.seen.stream().anyMatch(s -> s.contains("\"inputSearch\":\"G910\",\"page_no\":\"2\"")));
        // an empty search lists all again
        history.searchInput.setText("");
        pressEnter(history.searchInput);
        // An empty keyword returns to a single first page.
        waitFor(() -> rows(pull.getRefreshableView()) == 1);
    }

    // ---- helpers ----

    /** UserAnswerActivity as a history row's arrow opens it. */
    private UserAnswerActivity openAnswers(int position) {
        // Loads the history list, clicks the given row's arrow and opens the answers screen from
        // the started intent.
        HistoryInformationActivity history = open(HistoryInformationActivity.class, new Intent(app(), HistoryInformationActivity.class));
        ListView list = list(history);
        waitFor(() -> rows(list) == 2);
        row(list, position).findViewById(R.id.rl_history_isdo_arrow).performClick();
        return open(UserAnswerActivity.class, started(history));
    }

    /** A finger pulling the list down from its top and letting go. */
    private static ListView list(Activity activity) {
        // Returns the ListView inside the pull-to-refresh list, which both history screens share
        // by id.
        return ((PullToRefreshListView) activity.findViewById(R.id.pull_refresh_list_history_information)).getRefreshableView();
    }

    private static void search(Activity activity, String keyword) {
        TextView edit = activity.findViewById(R.id.et_search_history_isdo_infor);
        // The search runs on Enter rather than on each text change.
        edit.setText(keyword);
        pressEnter(edit);
    }

    /** Binding a row tells the list of no data change. */
    static void bindsQuietly(ArrayAdapter<?> adapter, ListView list) {
        // An array cell lets the anonymous observer count the changes.
        int[] changes = {0};
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // Builds row 0 with no view to reuse; any data-change notification during binding would
        // raise the count.
        adapter.getView(0, null, list);
        assertEquals(0, changes[0]);
    }

    private static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Checks that this is the delete confirmation before accepting it.
        assertEquals("是否要删除！", org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean checked(View row, int id) {
        // CompoundButton covers both the radio buttons and the checkboxes.
        return ((CompoundButton) row.findViewById(id)).isChecked();
    }

    private CollectionsDataServer.Answer answerTo(CollectionsDataServer.Question q) {
        for (CollectionsDataServer.Answer a : server.answers) {
            // Matches by question id and returns the first answer found; the test fails when there
            // is none.
            if (a.questionId == q.id) {
                return a;
            }
        }
        throw new AssertionError("no answer to " + q.title);
    }

    private void user(String uuid, String phone) {
        CollectionsDataServer.User u = new CollectionsDataServer.User();
        u.uuid = uuid;
        u.phone = phone;
        server.users.add(u);
    }

    private String group(String number, String name) {
        CollectionsDataServer.Group g = new CollectionsDataServer.Group();
        g.uuid = "u-owner";
        g.userName = OWNER;
        g.groupNumber = number;
        g.groupName = name;
        server.groups.add(g);
        return number;
    }

    private CollectionsDataServer.Member member(String group, String phone, boolean finished) {
        CollectionsDataServer.Member m = new CollectionsDataServer.Member();
        m.groupNumber = group;
        m.userNumber = phone;
        // Only PHONE's membership gets the user's uuid u-me; anyone else is u-other.
        m.uuid = PHONE.equals(phone) ? "u-me" : "u-other";
        m.finished = finished;
        server.members.add(m);
        return m;
    }

    private CollectionsDataServer.Question question(String group, String type, String title, String... options) {
        CollectionsDataServer.Question q = new CollectionsDataServer.Question();
        q.uuid = "u-owner";
        q.groupNumber = group;
        q.type = type;
        q.title = title;
        // Options fill q.answers from index 0; more options than the array holds make arraycopy
        // throw.
        System.arraycopy(options, 0, q.answers, 0, options.length);
        server.questions.add(q);
        return q;
    }

    private void answer(CollectionsDataServer.Question q, String value, String listSelect) {
        CollectionsDataServer.Answer a = new CollectionsDataServer.Answer();
        // The answer takes its group and type from the question and belongs to the signed-in user.
        a.questionId = q.id;
        a.uuid = "u-me";
        a.groupNumber = q.groupNumber;
        a.userNumber = PHONE;
        a.type = q.type;
        a.value = value;
        a.listSelect = listSelect;
        server.answers.add(a);
    }
}
