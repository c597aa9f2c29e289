/*
 * Drives the question screens end to end under Robolectric and checks what reaches the shared
 * `server` fixture: `server.questions` for created or edited questions, `server.files` for
 * uploaded pictures and `server.answers` for preview answers. Before each test, one owner is
 * signed in and one group is seeded through GroupJobsTest helpers. The helpers at the bottom reach
 * screens the way the app does: openDetail builds the GroupManager extra from the seeded group,
 * checkIntent clicks the detail's look button and takes the started intent, and openUpdate uses a
 * row's update button. Inside each test the order of steps matters, because questions are asserted
 * by their index in `server.questions`, which follows the order of submission.
 */
package com.alnotix.www.collectionsdataproject;

import static com.alnotix.www.collectionsdataproject.GroupJobsTest.OWNER_UUID;
import static com.alnotix.www.collectionsdataproject.GroupJobsTest.row;
import static com.alnotix.www.collectionsdataproject.GroupJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.alnotix.www.collectionsdataproject.activity.AddQuestionActivity;
import com.alnotix.www.collectionsdataproject.activity.GroupUserCheckQuestionActivity;
import com.alnotix.www.collectionsdataproject.activity.HistoryGroupDetailActivity;
import com.alnotix.www.collectionsdataproject.activity.MainActivity;
import com.alnotix.www.collectionsdataproject.activity.PreviewActivity;
import com.alnotix.www.collectionsdataproject.activity.QuestionActivity;
import com.alnotix.www.collectionsdataproject.activity.UpdateCheckQuestionActivity;
import com.alnotix.www.collectionsdataproject.bean.GroupManager;
import com.alnotix.www.collectionsdataproject.standin.CollectionsDataServer;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import app.question.adapter.QuestionCollectionAdapter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** Issue 7: add questions (QuestionActivity, AddQuestionActivity), check, edit and delete them, preview. */
@Config(qualifiers = "h2000dp")
public class QuestionJobsTest extends AppTest {

    /**
     * Sent as the "groupNumber" extra. assertQuestion also expects it on every stored question.
     */
    private static final String GROUP = "200000000007";

    /**
     * Runs before every test, so each screen opens with a signed-in owner and exactly this group
     * present. openDetail reads `server.groups.get(0)` and relies on this group being the first
     * one.
     */
    @Before
    public void seed() {
        GroupJobsTest.signIn(server, OWNER_UUID, GroupJobsTest.OWNER);
        GroupJobsTest.group(server, GROUP, "题库", OWNER_UUID);
        // Grants the image-read permission in advance, so the picture taps in the tests run with
        // it already held.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    @Test
    public void questionActivityAddsTheThreeTypesWithAPicture() throws IOException {
        // Only the group number is passed. The question type defaults to single choice, because
        // the first question is stored with type "1" without any type radio being tapped.
        QuestionActivity screen = open(QuestionActivity.class, new Intent(app(), QuestionActivity.class).putExtra("groupNumber", GROUP));
        // The first pick returns a gallery entry that produces no upload. The second pick writes a
        // real PNG and waits until the file count grows by one.
        pickFromElsewhere(screen, R.id.rl_question_picture);
        pickPicture(screen, R.id.rl_question_picture);
        // Takes the first key of `server.files` as the uploaded path. This is only correct while
        // the map holds no other file at this point.
        String uploaded = server.files.keySet().iterator().next();
        type(screen, R.id.et_group_manager_question, "哪个颜色？");
        type(screen, R.id.et_single_input_answer_1, "红");
        type(screen, R.id.et_single_input_answer_2, "绿");
        // Option 2 is marked correct, so the stored `selected` is "2", the option number rather
        // than its text.
        tap(screen, R.id.rb_select_answer_2);
        submit(screen, R.id.btn_answer_question_submit, "提交成功");
        CollectionsDataServer.Question single = server.questions.get(0);
        assertQuestion(single, "1", "哪个颜色？", "2", "红", "绿");
        assertEquals(uploaded, single.imgUrl);
        // After a successful submit the title field is empty, so the next question starts from a
        // cleared form.
        assertEquals("", screen.questionTitleInput.getText().toString());
        // the same correct option on the next single choice after the reset
        type(screen, R.id.et_group_manager_question, "再选？");
        tap(screen, R.id.rb_select_answer_2);
        // The tapped radio must read as checked straight after the reset form is reused, before
        // anything is submitted.
        assertChecked(screen.getWindow().getDecorView(), true, R.id.rb_select_answer_2);
        submit(screen, R.id.btn_answer_question_submit, "提交成功");
        // No options were typed here, so no answers are passed and assertQuestion compares a
        // prefix of length zero.
        assertQuestion(server.questions.get(1), "1", "再选？", "2");

        // Switches the form to multiple choice. Its own option fields and check boxes are used
        // from here on.
        tap(screen, R.id.rb_answer_question_2);
        type(screen, R.id.et_group_manager_question, "水果？");
        type(screen, R.id.et_input_answer_question_1, "苹果");
        type(screen, R.id.et_input_answer_question_2, "石头");
        type(screen, R.id.et_input_answer_question_3, "桃");
        tap(screen, R.id.cb_multi_answer_1);
        tap(screen, R.id.cb_multi_answer_3);
        submit(screen, R.id.btn_answer_question_submit, "提交成功");
        // Check boxes 1 and 3 are stored as the comma-joined option numbers "1,3".
        assertQuestion(server.questions.get(2), "2", "水果？", "1,3", "苹果", "石头", "桃");
        // The multiple-choice question is stored with an empty picture path, even though a picture
        // was uploaded earlier on this screen.
        assertEquals("", server.questions.get(2).imgUrl);

        // The free-text type stores an empty `selected` and keeps the typed text as its single
        // answer.
        tap(screen, R.id.rb_answer_question_3);
        type(screen, R.id.et_group_manager_question, "意见？");
        type(screen, R.id.et_input_answer_question, "很好");
        submit(screen, R.id.btn_answer_question_submit, "提交成功");
        assertQuestion(server.questions.get(3), "3", "意见？", "", "很好");

        // The title is still empty after the last submit, so this submit only shows the prompt
        // toast and adds nothing. The count stays at 4.
        submit(screen, R.id.btn_answer_question_submit, "请输入问题");
        assertEquals(4, server.questions.size());
        // Preview leaves for the group's check list; assertOpensList checks both the target class
        // and the group extra.
        click(screen, R.id.btn_answer_question_preview);
        assertOpensList(screen);
    }

    @Test
    public void addQuestionFromTheDetailAddsTheThreeTypesWithAPicture() throws IOException {
        HistoryGroupDetailActivity detail = openDetail();
        // The add button starts AddQuestionActivity. `started(detail)` hands over that intent, so
        // the new screen gets exactly the extras the detail sent.
        click(detail, R.id.tv_history_group_detail_add);
        AddQuestionActivity screen = open(AddQuestionActivity.class, started(detail));
        // Submitting before anything is typed is refused with the prompt toast.
        submit(screen, R.id.btn_answer_question_add_submit, "请输入问题");
        pickFromElsewhere(screen, R.id.rl_question_picture_add);
        pickPicture(screen, R.id.rl_question_picture_add);
        String uploaded = server.files.keySet().iterator().next();
        type(screen, R.id.et_group_manager_question_add, "几点？");
        type(screen, R.id.et_single_input_answer_add_1, "八点");
        type(screen, R.id.et_single_input_answer_add_2, "九点");
        tap(screen, R.id.rb_select_answer_add_1);
        submit(screen, R.id.btn_answer_question_add_submit, "提交成功");
        assertQuestion(server.questions.get(0), "1", "几点？", "1", "八点", "九点");
        assertEquals(uploaded, server.questions.get(0).imgUrl);
        // AddQuestionActivity exposes no title field, so the title is read back through the view
        // tree.
        assertEquals("", text(screen.getWindow().getDecorView(), R.id.et_group_manager_question_add));
        // the same correct option on the next single choice; then none marked stores "0"
        type(screen, R.id.et_group_manager_question_add, "几号？");
        tap(screen, R.id.rb_select_answer_add_1);
        assertChecked(screen.getWindow().getDecorView(), true, R.id.rb_select_answer_add_1);
        submit(screen, R.id.btn_answer_question_add_submit, "提交成功");
        assertQuestion(server.questions.get(1), "1", "几号？", "1");
        // No correct option is tapped for this question, so the stored `selected` is "0" rather
        // than an empty string.
        type(screen, R.id.et_group_manager_question_add, "随便？");
        submit(screen, R.id.btn_answer_question_add_submit, "提交成功");
        assertQuestion(server.questions.get(2), "1", "随便？", "0");

        tap(screen, R.id.rb_answer_question_add_2);
        type(screen, R.id.et_group_manager_question_add, "周几？");
        type(screen, R.id.et_input_answer_question_add_1, "一");
        type(screen, R.id.et_input_answer_question_add_2, "二");
        // Only box 2 is ticked, so `selected` is just "2" with no comma.
        tap(screen, R.id.cb_multi_answer_add_2);
        submit(screen, R.id.btn_answer_question_add_submit, "提交成功");
        assertQuestion(server.questions.get(3), "2", "周几？", "2", "一", "二");

        tap(screen, R.id.rb_answer_question_add_3);
        type(screen, R.id.et_group_manager_question_add, "备注？");
        type(screen, R.id.et_input_answer_question_add, "无");
        submit(screen, R.id.btn_answer_question_add_submit, "提交成功");
        assertQuestion(server.questions.get(4), "3", "备注？", "", "无");
        click(screen, R.id.btn_answer_question_add_preview);
        assertOpensList(screen);
    }

    @Test
    public void checkShowsTheCorrectAnswersPagedThenOpensThePreview() {
        seedQuestions();
        // With two questions per page, the first load shows 2 of the 3 seeded questions. The count
        // label still shows the total of 3.
        server.pageSize = 2;
        GroupUserCheckQuestionActivity check = openCheck();
        PullToRefreshListView list = check.findViewById(R.id.refresh_list_view_group_user_check);
        waitFor(() -> rows(list) == 2);
        waitFor(() -> "3".equals(text(check.getWindow().getDecorView(), R.id.tv_group_user_check_question_count)));
        View single = row(list, 0), multi = row(list, 1);
        // Titles read as position/total, a full stop, then the title: "1/3. 颜色？" is the first of
        // three.
        assertEquals("1/3. 颜色？", text(single, R.id.tv_item_question_group_user_check_title));
        assertEquals("绿", text(single, R.id.rb_answer_group_user_check_2));
        assertChecked(single, false, R.id.rb_answer_group_user_check_1, R.id.rb_answer_group_user_check_3);
        assertChecked(single, true, R.id.rb_answer_group_user_check_2);
        // The first seeded question has an `imgUrl` with a matching entry in `server.files`, so
        // its picture view is shown.
        assertEquals(View.VISIBLE, single.findViewById(R.id.iv_question_item_question_group_user_check).getVisibility());
        assertChecked(multi, true, R.id.cb_answer_group_user_check_1, R.id.cb_answer_group_user_check_3);
        assertChecked(multi, false, R.id.cb_answer_group_user_check_2);
        assertFalse(list.isRefreshing());
        // The list request is expected over https on this host.
        assertHttps("www.data-server.example");

        // Pulling down fetches the second page, and the third row is appended after the first two.
        pullDown(list);
        waitFor(() -> rows(list) == 3);
        assertEquals("3/3. 意见？", text(row(list, 2), R.id.tv_item_question_group_user_check_title));
        // A text-type row shows the answer input field instead of options.
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.et_input_answer_group_user_check).getVisibility());
        // a reused row shows option 2 again after it showed a question with no answer
        QuestionCollectionAdapter adapter = (QuestionCollectionAdapter)
                ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter();
        // A view is made once, then rebound with an empty `selected` and then with "2". Option 2
        // must end up checked on the same reused view, so no checked state from the empty binding
        // may survive.
        View reused = adapter.getView(0, null, list);
        adapter.getItem(0).setSelected("");
        adapter.getView(0, reused, list);
        adapter.getItem(0).setSelected("2");
        assertChecked(adapter.getView(0, reused, list), true, R.id.rb_answer_group_user_check_2);

        // Finish opens PreviewActivity for the same group.
        click(check, R.id.tv_group_user_check_question_finish);
        Intent preview = started(check);
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(GROUP, preview.getStringExtra("groupNumber"));
    }

    @Test
    public void editSavesTitleOptionsCorrectAnswerAndPicture() throws IOException {
        seedQuestions();
        // The controller is kept so the check activity can be paused and resumed after the edit
        // screen closes.
        ActivityController<GroupUserCheckQuestionActivity> controller =
                Robolectric.buildActivity(GroupUserCheckQuestionActivity.class, checkIntent()).setup();
        GroupUserCheckQuestionActivity check = controller.get();
        PullToRefreshListView list = check.findViewById(R.id.refresh_list_view_group_user_check);
        waitFor(() -> rows(list) == 3);

        UpdateCheckQuestionActivity multi = openUpdate(check, list, 1);
        assertTrue(multi.multiChoiceTypeRadio.isChecked());
        assertEquals("苹果", multi.inputAnswer1.getText().toString());
        assertTrue(multi.multiOptionBox1.isChecked() && multi.multiOptionBox3.isChecked() && !multi.multiOptionBox2.isChecked());
        // The free-text answer comes back whole, including its inner comma.
        UpdateCheckQuestionActivity textual = openUpdate(check, list, 2);
        assertTrue(textual.inputTypeRadio.isChecked());
        assertEquals("很好, 谢谢", textual.inputAnswer.getText().toString());

        UpdateCheckQuestionActivity edit = openUpdate(check, list, 0);
        assertEquals("颜色？", edit.titleInput.getText().toString());
        assertEquals("蓝", edit.singleOptionInput3.getText().toString());
        assertTrue(edit.optionRadio2.isChecked());
        pickFromElsewhere(edit, R.id.rl_update_question_picture);
        pickPicture(edit, R.id.rl_update_question_picture);
        // The new upload is the one key that differs from the seeded picture path.
        String uploaded = server.files.keySet().stream().filter(k -> !k.equals("uploads/q1.png")).findFirst().get();
        type(edit, R.id.et_group_manager_update_question, "颜色改？");
        type(edit, R.id.et_single_input_answer_3, "紫");
        // Option 3 becomes the correct one, so `selected` changes from "2" to "3".
        tap(edit, R.id.rb_select_answer_3);
        click(edit, R.id.btn_answer_question_submit);
        // A successful save finishes the edit screen, and the stored question can only be checked
        // after that.
        waitFor(edit::isFinishing);
        CollectionsDataServer.Question q = server.questions.get(0);
        // Options 1 and 2 keep their seeded text, and only option 3 is replaced.
        assertQuestion(q, "1", "颜色改？", "3", "红", "绿", "紫");
        assertEquals(uploaded, q.imgUrl);

        // back on the list it starts itself again, on the same group
        controller.pause().resume();
        Intent again = started(check);
        assertEquals(GroupUserCheckQuestionActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(GROUP, again.getStringExtra("groupNumber"));
        // The fresh list shows the edited title in the first row.
        GroupUserCheckQuestionActivity reloaded = open(GroupUserCheckQuestionActivity.class, again);
        PullToRefreshListView relist = reloaded.findViewById(R.id.refresh_list_view_group_user_check);
        waitFor(() -> rows(relist) == 3);
        assertEquals("1/3. 颜色改？", text(row(relist, 0), R.id.tv_item_question_group_user_check_title));
    }

    @Test
    public void deleteOverHttpsRemovesTheQuestion() {
        seedQuestions();
        GroupUserCheckQuestionActivity check = openCheck();
        PullToRefreshListView list = check.findViewById(R.id.refresh_list_view_group_user_check);
        waitFor(() -> rows(list) == 3);
        // The id is read before the delete, because the question disappears from the list
        // afterwards.
        long id = server.questions.get(0).id;
        row(list, 0).findViewById(R.id.btn_question_answer_item_question_group_user_check_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否要删除！", shadowOf(confirm).getMessage().toString());
        // Only the positive button of the confirmation dialog sends the delete.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("删除成功");
        assertHttps("www.questions.example");
        assertTrue(server.questions.stream().noneMatch(q -> q.id == id));
        // The row is removed locally. The next row is renumbered 1, while the total in its title
        // still reads 3.
        assertEquals(2, rows(list));
        assertEquals("1/3. 水果？", text(row(list, 0), R.id.tv_item_question_group_user_check_title));
    }

    @Test
    public void previewAnswersEachTypeAndEndsOnTheHomeScreen() {
        seedQuestions();
        // A page size of two means answering a row leaves one row on the first page, which makes
        // the list fetch the next page.
        server.pageSize = 2;
        PreviewActivity preview = open(PreviewActivity.class,
                new Intent(app(), PreviewActivity.class).putExtra("groupNumber", GROUP));
        PullToRefreshListView list = preview.findViewById(R.id.refresh_list_view_mastermind);
        waitFor(() -> rows(list) == 2);
        waitFor(() -> "3".equals(text(preview.getWindow().getDecorView(), R.id.tv_preview_question_count)));
        View single = row(list, 0);
        assertEquals("1/3. 颜色？", text(single, R.id.tv_mastermind_question_title));
        // Submitting with no option chosen is refused with the select prompt, and nothing is sent.
        submit(single, R.id.btn_question_answer_preview_submit, "请选择值");
        single.findViewById(R.id.rb_answer_mastermind_2).performClick();
        submit(single, R.id.btn_question_answer_preview_submit, "提交成功");
        // A single-choice answer stores the option text as `value` and the option number as the
        // list "[2]".
        assertAnswer(0, server.questions.get(0), "绿", "[2]");
        assertHttps("www.quizserver.example");
        // one left of the first page: the next page comes
        waitFor(() -> rows(list) == 2);
        assertEquals("1/3. 水果？", text(row(list, 0), R.id.tv_mastermind_question_title));

        View multi = row(list, 0);
        multi.findViewById(R.id.cb_answer_mastermind_1).performClick();
        multi.findViewById(R.id.cb_answer_mastermind_3).performClick();
        submit(multi, R.id.btn_question_answer_preview_submit, "提交成功");
        // A multiple-choice answer joins the chosen option texts, each followed by "=", and lists
        // the numbers as "[1, 3]".
        assertAnswer(1, server.questions.get(1), "苹果=桃=", "[1, 3]");
        waitFor(() -> rows(list) == 1);
        // a tap on the one row left
        list.getRefreshableView().performItemClick(null, 1, 0);

        View textual = row(list, 0);
        submit(textual, R.id.btn_question_answer_preview_submit, "请输入值");
        // Typed through the activity because this is the only answer input on screen.
        type(preview, R.id.et_item_question_answer_input_answer, "不错");
        submit(textual, R.id.btn_question_answer_preview_submit, "提交成功");
        // A text answer stores the typed text and an empty selection list.
        assertAnswer(2, server.questions.get(2), "不错", "[]");
        // When the last question is answered, the finish panel shows and the list is hidden.
        waitFor(() -> preview.findViewById(R.id.ll_finish_preview).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        // After the idle time, the preview moves on to MainActivity.
        idleFor(1500);
        assertEquals(MainActivity.class.getName(), started(preview).getComponent().getClassName());
    }

    // ---- helpers ----

    private void seedQuestions() {
        // Only the first question gets a picture, and its file is stored so the check list can
        // load it.
        question("1", "颜色？", "2", "红", "绿", "蓝").imgUrl = "uploads/q1.png";
        server.files.put("uploads/q1.png", png());
        question("2", "水果？", "1,3", "苹果", "梨", "桃");
        // The text question's single answer contains a comma.
        question("3", "意见？", "", "很好, 谢谢");
    }

    /**
     * Appends a question owned by the signed-in owner in this group. It returns the question so
     * callers can set more fields.
     */
    private CollectionsDataServer.Question question(String type, String title, String selected, String... answers) {
        CollectionsDataServer.Question q = new CollectionsDataServer.Question();
        q.uuid = OWNER_UUID;
        q.groupNumber = GROUP;
        q.type = type;
        q.title = title;
        q.selected = selected;
        // Copies the given answers into `q.answers` from index 0. Passing more answers than
        // `q.answers` holds throws ArrayIndexOutOfBoundsException.
        System.arraycopy(answers, 0, q.answers, 0, answers.length);
        server.questions.add(q);
        return q;
    }

    /**
     * Builds the GroupManager extra field by field from the first seeded group. The detail screen
     * receives it together with a position of "0".
     */
    private HistoryGroupDetailActivity openDetail() {
        GroupManager g = new GroupManager();
        CollectionsDataServer.Group seeded = server.groups.get(0);
        g.setId(seeded.id);
        g.setUuid(seeded.uuid);
        g.setGroupName(seeded.groupName);
        g.setGroupNumber(seeded.groupNumber);
        g.setUserName(seeded.userName);
        g.setOperate_time(seeded.operate_time);
        return open(HistoryGroupDetailActivity.class, new Intent(app(), HistoryGroupDetailActivity.class)
                .putExtra("position", "0").putExtra("groupManager", g));
    }

    /** The check list as the group detail's "look" opens it. */
    private Intent checkIntent() {
        HistoryGroupDetailActivity detail = openDetail();
        click(detail, R.id.tv_history_group_detail_look);
        // Returns the intent the look button started, so callers open the check list with the
        // detail's own extras.
        return started(detail);
    }

    private GroupUserCheckQuestionActivity openCheck() {
        return open(GroupUserCheckQuestionActivity.class, checkIntent());
    }

    private UpdateCheckQuestionActivity openUpdate(Activity check, PullToRefreshListView list, int position) {
        // Clicks the update button of the row at this position. The started intent must target
        // UpdateCheckQuestionActivity before it is opened.
        row(list, position).findViewById(R.id.btn_question_answer_item_question_group_user_check_update).performClick();
        Intent intent = started(check);
        assertEquals(UpdateCheckQuestionActivity.class.getName(), intent.getComponent().getClassName());
        return open(UpdateCheckQuestionActivity.class, intent);
    }

    private static void assertOpensList(Activity from) {
        Intent intent = started(from);
        assertEquals(GroupUserCheckQuestionActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(GROUP, intent.getStringExtra("groupNumber"));
    }

    /** Taps the picture area and answers with a gallery picture kept elsewhere: nothing is uploaded. */
    private void pickFromElsewhere(Activity screen, int id) {
        // Registers the Gallery provider under the "media" authority, so the returned MediaStore
        // Uri is resolved through it.
        Robolectric.setupContentProvider(AccountJobsTest.Gallery.class, "media");
        int before = server.files.size();
        click(screen, id);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "404")));
        // Gives the screen time to act on the result. Then the file count must be unchanged.
        idleFor(100);
        assertEquals(before, server.files.size());
    }

    /** Taps the picture area, answers the pick intent with an image file and waits for its upload. */
    private void pickPicture(Activity screen, int id) throws IOException {
        // The current file count also names the cache file, so two picks in one test write
        // different files.
        int before = server.files.size();
        click(screen, id);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        File file = new File(app().getCacheDir(), "picked-" + before + ".png");
        java.nio.file.Files.write(file.toPath(), png());
        // Toasts are cleared first, so the upload toast that is awaited can only come from this
        // pick.
        ShadowToast.reset();
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitForToast("上传成功");
        assertEquals(before + 1, server.files.size());
    }

    private static byte[] png() {
        try {
            // An 8x8 RGB image encoded as PNG. An IOException becomes an AssertionError, so
            // callers need no checked exception.
            BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A radio button or check box: no click listener, so performClick answers false. */
    private static void tap(Activity screen, int id) {
        // The return value is ignored here, unlike in submit.
        screen.findViewById(id).performClick();
    }

    private static void submit(Activity screen, int id, String toast) {
        submit(screen.getWindow().getDecorView(), id, toast);
    }

    /**
     * The submit button must have a click listener, because performClick has to return true.
     * Clearing toasts first means only the toast from this click is awaited.
     */
    private static void submit(View parent, int id, String toast) {
        ShadowToast.reset();
        assertTrue(parent.findViewById(id).performClick());
        waitForToast(toast);
    }

    private static void assertQuestion(CollectionsDataServer.Question q, String type, String title, String selected, String... answers) {
        assertEquals(GROUP, q.groupNumber);
        assertEquals(OWNER_UUID, q.uuid);
        assertEquals(type, q.type);
        assertEquals(title, q.title);
        assertEquals(selected, q.selected);
        // Only the first `answers.length` entries of `q.answers` are compared, and later entries
        // are ignored.
        assertEquals(Arrays.asList(answers), Arrays.asList(q.answers).subList(0, answers.length));
    }

    /**
     * Answers are checked by their index in `server.answers`, which follows the order of
     * submission.
     */
    private void assertAnswer(int index, CollectionsDataServer.Question q, String value, String listSelect) {
        CollectionsDataServer.Answer a = server.answers.get(index);
        assertEquals(q.id, a.questionId);
        assertEquals(GroupJobsTest.OWNER, a.userNumber);
        assertEquals(value, a.value);
        assertEquals(listSelect, a.listSelect);
    }

    private static void assertChecked(View row, boolean checked, int... ids) {
        for (int id : ids) {
            assertEquals(checked, ((CompoundButton) row.findViewById(id)).isChecked());
        }
    }

    /**
     * Counts data rows only: list headers and footers are subtracted from the ListView count.
     */
    private static int rows(PullToRefreshListView pull) {
        ListView list = pull.getRefreshableView();
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }
}
