/*
 * Robolectric tests for answering a group's questions, either as rows in UserPreviewActivity's
 * list or one at a time in AnswerActivity, against CollectionsDataServer. seed gives every test
 * the same state: a local signed-in Person, an owner and this user on the server, a group with
 * this user as a member, and four questions. Two of the questions are single choice, one is
 * multi-choice and one is fill-in. Tests submit answers through the views, then check
 * server.answers with assertAnswer and watch the member's finished flag.
 */
package com.alnotix.www.collectionsdataproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alnotix.www.collectionsdataproject.activity.AnswerActivity;
import com.alnotix.www.collectionsdataproject.activity.HistoryInformationActivity;
import com.alnotix.www.collectionsdataproject.activity.MainActivity;
import com.alnotix.www.collectionsdataproject.activity.UserPreviewActivity;
import com.alnotix.www.collectionsdataproject.bean.Person;
import com.alnotix.www.collectionsdataproject.standin.CollectionsDataServer;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.collection.SharedPrefs;

/** Issue 9, jobs 1 and 2: answering a group's questions in the list and one at a time. */
@Config(qualifiers = "h2000dp")
public class AnswerJobsTest extends AppTest {

    private static final String PHONE = "13800000001", GROUP = "G9001";
    /**
     * Tests wait on its finished flag to know that the last answer completed the group.
     */
    private CollectionsDataServer.Member member;
    private CollectionsDataServer.Question color, season, language, advice;

    /**
     * Clears local Person rows and the answer preference first, so state from an earlier test
     * cannot leak in, then seeds the server.
     */
    @Before
    public void seed() {
        DataSupport.deleteAll(Person.class);
        SharedPrefs.remove(app(), "answer");
        user("u-owner", "13900000009");
        user("u-me", PHONE);
        // The local signed-in user; its uuid matches the server user u-me and the member record.
        Person me = new Person();
        me.setUuid("u-me");
        me.setUsername(PHONE);
        me.setPhone(PHONE);
        me.save();
        CollectionsDataServer.Group g = new CollectionsDataServer.Group();
        g.uuid = "u-owner";
        g.userName = "13900000009";
        g.groupNumber = GROUP;
        g.groupName = "周末调查";
        server.groups.add(g);
        member = new CollectionsDataServer.Member();
        member.groupNumber = GROUP;
        member.userNumber = PHONE;
        member.uuid = "u-me";
        server.members.add(member);
        // The questions are added in the order the screens list them: color, season, language,
        // advice.
        color = question("1", "喜欢的颜色", "红", "绿", "蓝");
        season = question("1", "喜欢的季节", "春", "夏", "秋");
        language = question("2", "会的语言", "中文", "英文", "法文");
        advice = question("3", "一句建议");
    }

    /**
     * With pageSize 2, the list first holds two rows and the counter shows 2/4, that is rows held
     * over total. Answering a row removes it and loads page 2: 1 left plus 2 new gives 3 rows and
     * 3/4. Each later answer drops the count by one, down to 0 rows and the finish panel.
     */
    @Test
    public void answerInTheListFromTheHomeRow() {
        server.pageSize = 2;
        MainActivity home = open(MainActivity.class, new Intent(app(), MainActivity.class));
        RecyclerView todo = home.findViewById(R.id.recycler_undo_list);
        // One to-do row: the group this user has not finished.
        waitFor(() -> todo.getChildCount() == 1);
        todo.getChildAt(0).findViewById(R.id.ll_item_undo_list).performClick();
        UserPreviewActivity preview = open(UserPreviewActivity.class, started(home));
        TextView count = preview.findViewById(R.id.tv_question_count);
        ListView list = list(preview);
        waitFor(() -> rows(list) == 2 && "2/4".equals(count.getText().toString()));

        View row = row(preview, 0);
        // Row titles are numbered from the current top of the list, not by the question's original
        // position.
        assertEquals("1/4. 喜欢的颜色", text(row, R.id.tv_mastermind_question_title));
        row.findViewById(R.id.rb_answer_mastermind_2).performClick();
        row.findViewById(R.id.btn_item_question_answer_submit).performClick();
        // the answered row leaves and page 2 (the last two questions) is asked for
        waitFor(() -> rows(list) == 3 && text(row(list, 0), R.id.tv_mastermind_question_title).endsWith("喜欢的季节")
                && "3/4".equals(count.getText().toString()));
        // A single choice is recorded as the option text, with the option's number in brackets.
        assertAnswer(color, "1", "绿", "[2]");
        assertHttps("www.survey-host.example");

        // the same option number on the next single choice, in the row the answered one left
        CompoundButton second = row(preview, 0).findViewById(R.id.rb_answer_mastermind_2);
        second.performClick();
        assertTrue(second.isChecked());
        row(preview, 0).findViewById(R.id.btn_item_question_answer_submit).performClick();
        waitFor(() -> "2/4".equals(count.getText().toString()));
        assertAnswer(season, "1", "夏", "[2]");

        row = row(preview, 0);
        assertEquals("1/4. 会的语言", text(row, R.id.tv_mastermind_question_title));
        row.findViewById(R.id.cb_answer_mastermind_1).performClick();
        row.findViewById(R.id.cb_answer_mastermind_3).performClick();
        row.findViewById(R.id.btn_item_question_answer_submit).performClick();
        waitFor(() -> "1/4".equals(count.getText().toString()));
        // A multi-choice value joins each picked text followed by =, so options 1 and 3 give
        // 中文=法文= and [1, 3].
        assertAnswer(language, "2", "中文=法文=", "[1, 3]");

        row = row(preview, 0);
        assertEquals("1/4. 一句建议", text(row, R.id.tv_mastermind_question_title));
        ((TextView) row.findViewById(R.id.et_item_question_answer_input_answer)).setText("多组织活动");
        row.findViewById(R.id.btn_item_question_answer_submit).performClick();
        waitFor(() -> member.finished);
        // A fill-in stores the typed text with an empty pick list.
        assertAnswer(advice, "3", "多组织活动", "[]");
        assertEquals(View.VISIBLE, preview.findViewById(R.id.ll_finish_user_answer).getVisibility());
        assertEquals(0, rows(list));

        // After finishing, the preview starts the main screen, whose to-do list is now empty, and
        // the history screen shows the group by name.
        MainActivity back = open(MainActivity.class, next(preview));
        TextView status = back.findViewById(R.id.tv_undo_list_warning_status);
        waitFor(() -> "暂无任务".equals(status.getText().toString()));
        click(back, R.id.iv_history_infor);
        HistoryInformationActivity history = open(HistoryInformationActivity.class, started(back));
        ListView answered = ((PullToRefreshListView) history.findViewById(R.id.pull_refresh_list_history_information)).getRefreshableView();
        waitFor(() -> rows(answered) == 1);
        assertEquals("周末调查", text(row(answered, 0), R.id.tv_item_history_isdo_content));
    }

    /**
     * Only color is left, so the counter reads 1/1 and its submit is the group's last.
     */
    @Test
    public void listRefusesMissingChoiceAndKeepsTheRowTheStandInRefuses() {
        server.questions.remove(season);
        server.questions.remove(language);
        server.questions.remove(advice);
        UserPreviewActivity preview = openPreview();
        waitFor(() -> "1/1".equals(((TextView) preview.findViewById(R.id.tv_question_count)).getText().toString()));

        // the last question without a choice: refused, nothing sent, no finish
        row(preview, 0).findViewById(R.id.btn_item_question_answer_submit).performClick();
        // The missing-choice toast is shown on the click itself, before any request.
        assertEquals("请选择值", ShadowToast.getTextOfLatestToast());
        idleFor(1000);
        assertEquals(View.GONE, preview.findViewById(R.id.ll_finish_user_answer).getVisibility());
        assertTrue(server.answers.isEmpty());
        assertFalse(server.seen.toString().contains("FinishQuestionCollectionServlet"));

        // the owner deleted the question meanwhile: the stand-in refuses, the row stays
        server.questions.remove(color);
        row(preview, 0).findViewById(R.id.rb_answer_mastermind_1).performClick();
        row(preview, 0).findViewById(R.id.btn_item_question_answer_submit).performClick();
        waitForToast("提交失败");
        idleFor(1000);
        // The failed row keeps its place and title, and no finish is recorded.
        assertEquals("1/1. 喜欢的颜色", text(row(preview, 0), R.id.tv_mastermind_question_title));
        assertFalse(member.finished);
        HistoryJobsTest.bindsQuietly(preview.adapter, list(preview));
    }

    /**
     * Both submits go out before either reply comes back. Each answer is stored with its own
     * choice, and the list ends empty once the group is finished.
     */
    @Test
    public void twoRowsSentBeforeEitherReplyBothLeaveAndTheGroupEnds() {
        server.questions.remove(language);
        server.questions.remove(advice);
        UserPreviewActivity preview = openPreview();
        waitFor(() -> rows(list(preview)) == 2);
        View first = row(preview, 0), second = row(preview, 1);
        first.findViewById(R.id.rb_answer_mastermind_1).performClick();
        second.findViewById(R.id.rb_answer_mastermind_3).performClick();
        first.findViewById(R.id.btn_item_question_answer_submit).performClick();
        second.findViewById(R.id.btn_item_question_answer_submit).performClick();
        waitFor(() -> member.finished);
        assertAnswer(color, "1", "红", "[1]");
        assertAnswer(season, "1", "秋", "[3]");
        assertEquals(0, rows(list(preview)));
    }

    /**
     * With no questions, the empty-state view appears, and the sample field that opens
     * AnswerActivity stays hidden.
     */
    @Test
    public void aGroupWithoutQuestionsShowsTheEmptyState() {
        server.questions.clear();
        UserPreviewActivity preview = openPreview();
        View empty = preview.findViewById(R.id.ll_user_preview_no_data);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, preview.findViewById(R.id.et_content_sample).getVisibility());
    }

    @Test
    public void answerOneAtATime() {
        // A picture path relative to the server; the list screen turns it into the full
        // collectionsData address that AnswerActivity then holds.
        color.imgUrl = "uploads/color.png";
        AnswerActivity answer = openAnswer();
        assertEquals("1/4. 喜欢的颜色", text(answer, R.id.tv_question));
        assertEquals("1/4", text(answer, R.id.tv_questions_total));
        assertEquals("蓝", text(answer, R.id.rb_single_radioButton_answer_3));
        assertEquals(View.GONE, answer.findViewById(R.id.cb_answer_1).getVisibility());
        assertEquals(View.GONE, answer.findViewById(R.id.et_input_answer).getVisibility());
        // the picture's address as the list screen completed it
        assertEquals("http://www.collector.example/collectionsData/uploads/color.png", answer.currentQuestion.getImgUrl());

        // The arrows move between questions without submitting anything.
        click(answer, R.id.iv_next_question);
        idleFor(1000);
        assertEquals("2/4. 喜欢的季节", text(answer, R.id.tv_question));
        click(answer, R.id.iv_pre_question);
        idleFor(1000);
        assertEquals("1/4. 喜欢的颜色", text(answer, R.id.tv_question));

        answer.findViewById(R.id.rb_single_radioButton_answer_3).performClick();
        click(answer, R.id.btn_question_answer_submit);
        waitForToast("提交成功");
        assertAnswer(color, "1", "蓝", "[3]");
        assertHttps("www.survey-host.example");
        // the next question is the one after the answered one, none is skipped
        idleFor(1000);
        assertTrue(text(answer, R.id.tv_question).endsWith("喜欢的季节"));
        // the same option number again: ticked and stored
        answer.findViewById(R.id.rb_single_radioButton_answer_3).performClick();
        assertTrue(((CompoundButton) answer.findViewById(R.id.rb_single_radioButton_answer_3)).isChecked());
        click(answer, R.id.btn_question_answer_submit);
        waitFor(() -> server.answers.size() == 2);
        // Option 3 of season is 秋, which shows the answer went to season and not to color again.
        assertAnswer(season, "1", "秋", "[3]");
        waitFor(() -> text(answer, R.id.tv_question).endsWith("会的语言"));
        assertEquals(View.VISIBLE, answer.findViewById(R.id.cb_answer_1).getVisibility());
        assertEquals(View.GONE, answer.findViewById(R.id.rb_single_radioButton_answer_1).getVisibility());
        answer.findViewById(R.id.cb_answer_2).performClick();
        click(answer, R.id.btn_question_answer_submit);
        waitFor(() -> server.answers.size() == 3);
        // Only option 2 is ticked, giving 英文= and [2].
        assertAnswer(language, "2", "英文=", "[2]");
        waitFor(() -> text(answer, R.id.tv_question).endsWith("一句建议"));
        assertEquals(View.VISIBLE, answer.findViewById(R.id.et_input_answer).getVisibility());
        type(answer, R.id.et_input_answer, "多组织活动");
        click(answer, R.id.btn_question_answer_submit);

        waitFor(() -> member.finished);
        assertAnswer(advice, "3", "多组织活动", "[]");
        assertEquals(View.VISIBLE, answer.findViewById(R.id.ll_finish_answer).getVisibility());
        // Once finished, the screen starts MainActivity.
        assertEquals(MainActivity.class.getName(), next(answer).getComponent().getClassName());
    }

    @Test
    public void oneAtATimeRefusesMissingChoiceAndKeepsTheQuestionTheStandInRefuses() {
        // with nothing saved yet the next arrow does not fail
        click(open(AnswerActivity.class, new Intent(app(), AnswerActivity.class)), R.id.iv_next_question);
        // A submit with no choice is refused locally with the valid-value toast. After the
        // question is removed on the server, a submit fails, the question stays and no activity is
        // started.
        AnswerActivity answer = openAnswer();
        click(answer, R.id.btn_question_answer_submit);
        assertEquals("请选择有效值", ShadowToast.getTextOfLatestToast());
        idleFor(500);
        assertTrue(server.answers.isEmpty());

        server.questions.remove(color);
        answer.findViewById(R.id.rb_single_radioButton_answer_1).performClick();
        click(answer, R.id.btn_question_answer_submit);
        waitForToast("提交失败");
        idleFor(1000);
        assertEquals("1/4. 喜欢的颜色", text(answer, R.id.tv_question));
        assertTrue(server.answers.isEmpty());
        assertNull(started(answer));
    }

    // ---- helpers ----

    private UserPreviewActivity openPreview() {
        // The extras identify the group and the answering user.
        Intent intent = new Intent(app(), UserPreviewActivity.class);
        intent.putExtra("groupNumber", GROUP);
        intent.putExtra("userNumber", PHONE);
        return open(UserPreviewActivity.class, intent);
    }

    /** AnswerActivity as the list screen's sample field opens it. */
    private AnswerActivity openAnswer() {
        // Waits for the sample field to appear, since an empty group keeps it hidden, then clicks
        // it and opens the activity it starts.
        UserPreviewActivity preview = openPreview();
        View sample = preview.findViewById(R.id.et_content_sample);
        waitFor(() -> sample.getVisibility() == View.VISIBLE);
        click(preview, R.id.et_content_sample);
        return open(AnswerActivity.class, started(preview));
    }

    private static ListView list(Activity activity) {
        // The inner ListView of the pull-to-refresh wrapper, which holds the rows plus any header
        // or footer views.
        return ((PullToRefreshListView) activity.findViewById(R.id.refresh_list_view_mastermind_user_preview)).getRefreshableView();
    }

    private static View row(Activity activity, int position) {
        return row(list(activity), position);
    }

    static View row(ListView list, int position) {
        // Converts an adapter position to a child index by adding the header views and subtracting
        // the first visible position; with one header and first visible 0, row 0 is child 1. Only
        // laid-out children can be reached this way, and the 2000dp-tall screen configured on this
        // class keeps these short lists fully laid out.
        return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    static int rows(ListView list) {
        // The adapter count includes header and footer views, so a count of 4 with one header and
        // one footer means 2 rows.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Waits for the next activity this one starts. */
    static Intent next(Activity activity) {
        // A one-slot array is used because the lambda can only capture effectively final locals;
        // it holds the last intent the wait saw.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = started(activity)) != null);
        return next[0];
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Checks the first recorded answer for the question. Type, value and pick list are compared as
     * one string so a mismatch shows all three, and a missing answer fails with the server's
     * request log.
     */
    private void assertAnswer(CollectionsDataServer.Question q, String type, String value, String listSelect) {
        for (CollectionsDataServer.Answer a : server.answers) {
            if (a.questionId == q.id) {
                assertEquals(PHONE, a.userNumber);
                assertEquals(GROUP, a.groupNumber);
                assertEquals(type + " " + value + " " + listSelect, a.type + " " + a.value + " " + a.listSelect);
                return;
            }
        }
        throw new AssertionError("no answer to " + q.title + ": " + server.seen);
    }

    /**
     * A server user with only uuid and phone; no test here logs in, so no password is needed.
     */
    private void user(String uuid, String phone) {
        CollectionsDataServer.User u = new CollectionsDataServer.User();
        u.uuid = uuid;
        u.phone = phone;
        server.users.add(u);
    }

    /**
     * Copies the options into q.answers from slot 0. Unlisted slots keep their defaults, and more
     * options than the array holds make arraycopy throw.
     */
    private CollectionsDataServer.Question question(String type, String title, String... options) {
        CollectionsDataServer.Question q = new CollectionsDataServer.Question();
        q.uuid = "u-owner";
        q.groupNumber = GROUP;
        q.type = type;
        q.title = title;
        System.arraycopy(options, 0, q.answers, 0, options.length);
        server.questions.add(q);
        return q;
    }
}
