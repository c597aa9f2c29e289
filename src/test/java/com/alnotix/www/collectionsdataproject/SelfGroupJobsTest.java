/*
 * Covers self-hosted groups: testing a server address on two screens, answering a self-hosted
 * group's questions, and downloading and opening the help PDF. Before each test, the static server
 * address and the user session are cleared, a local Person is saved, and a user with the same uuid
 * and phone is added to `server`. Address tests are counted through the request bodies in
 * `server.seen`. A passing test stores the address in ApiUrls.SERVER_ADDRESS and shows a dialog
 * that joinDialog consumes. In SelfGroupPreviewActivity each accepted answer removes its row and
 * lowers the count label. row() scrolls to a question by title and waits until its view is laid
 * out.
 */
package com.alnotix.www.collectionsdataproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alnotix.www.collectionsdataproject.activity.MainActivity;
import com.alnotix.www.collectionsdataproject.activity.SelfGroupManagerActivity;
import com.alnotix.www.collectionsdataproject.activity.SelfGroupPreviewActivity;
import com.alnotix.www.collectionsdataproject.activity.ServerIPAddressActivity;
import com.alnotix.www.collectionsdataproject.activity.TestPDFActivity;
import com.alnotix.www.collectionsdataproject.bean.Person;
import com.alnotix.www.collectionsdataproject.standin.CollectionsDataServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.collection.ApiUrls;
import app.collection.UserSession;

/** Issue 10, jobs 3-6: self-hosted groups, the server address screen, answering, the help book. */
public class SelfGroupJobsTest extends AppTest {

    /**
     * Used as both username and phone. Answers are expected to carry it as `userNumber`.
     */
    private static final String PHONE = "13900000011";
    /**
     * The address the spare button fills in, and the one the server accepts as a working test
     * endpoint.
     */
    private static final String SPARE = "http://www.data-server.example/collectionsData/ServerIPTestServlet";

    @Before
    public void signIn() {
        // The address is static, so it is cleared before each test and no address from an earlier
        // test carries over.
        ApiUrls.SERVER_ADDRESS = "";
        UserSession.clear();
        Person me = new Person();
        me.setUuid("uuid11");
        me.setUsername(PHONE);
        me.setPhone(PHONE);
        me.save();
        CollectionsDataServer.User u = new CollectionsDataServer.User();
        u.uuid = "uuid11";
        u.phone = PHONE;
        // Adds the server-side user with the uuid and phone of the local Person saved above.
        server.users.add(u);
    }

    /**
     * Unlike QuestionJobsTest's helper, this sets no owner uuid and no correct option.
     */
    private CollectionsDataServer.Question question(String group, String type, String title, String... answers) {
        CollectionsDataServer.Question q = new CollectionsDataServer.Question();
        q.groupNumber = group;
        q.type = type;
        q.title = title;
        System.arraycopy(answers, 0, q.answers, 0, answers.length);
        server.questions.add(q);
        return q;
    }

    private void selfGroup(String number) {
        CollectionsDataServer.Group g = new CollectionsDataServer.Group();
        g.groupNumber = number;
        g.uuid = "owner";
        server.groups.add(g);
        // Besides adding the group, this records the number as `server.selfGroupNumber`.
        server.selfGroupNumber = number;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits for the connection dialog and returns its message. */
    private static String joinDialog() {
        // Resetting the shadow dialogs after reading makes the next call wait for a new dialog
        // instead of returning this one again.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("服务器连接成功", shadowOf(d).getTitle().toString());
        ShadowAlertDialog.reset();
        return shadowOf(d).getMessage().toString();
    }

    private long serverTests() {
        // Each address test that reaches the server adds one entry with the server-ip JSON body,
        // so checks that fail locally count zero.
        return server.seen.stream().filter(s -> s.contains("{\"server\":{\"ip\":")).count();
    }

    @Test
    public void selfHostedGroupAddressTestedThenEntered() {
        MainActivity main = open(MainActivity.class, new Intent(app(), MainActivity.class));
        click(main, R.id.ll_self_group_manager);
        SelfGroupManagerActivity self = open(SelfGroupManagerActivity.class, started(main));
        View submit = self.findViewById(R.id.btn_self_group_submit);
        // Submit stays hidden until an address test has passed.
        assertEquals(View.GONE, submit.getVisibility());

        click(self, R.id.btn_self_group_server_ip_test);
        // An empty address is refused at once with a toast, and no request is sent.
        assertEquals("请输入服务器地址", ShadowToast.getTextOfLatestToast());
        assertEquals(0, serverTests());

        type(self, R.id.et_self_group_manager_server_address, SPARE);
        click(self, R.id.btn_self_group_server_ip_test);
        String message = joinDialog();
        assertTrue(message, message.contains("服务器连接成功") && message.contains(SPARE));
        // The request body carries the typed address under server.ip.
        assertTrue(server.seen.contains("POST ServerIPTestServlet {\"server\":{\"ip\":\"" + SPARE + "\"}}"));
        assertEquals(View.VISIBLE, submit.getVisibility());
        assertEquals(SPARE, ApiUrls.SERVER_ADDRESS);

        click(self, R.id.btn_self_group_submit);
        Intent preview = started(self);
        assertEquals(SelfGroupPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The extra key is spelled "ipAdrress", and both screens use that spelling.
        assertEquals(SPARE, preview.getStringExtra("ipAdrress"));
    }

    @Test
    public void selfHostedGroupFailingAddresses() {
        SelfGroupManagerActivity self = open(SelfGroupManagerActivity.class, new Intent(app(), SelfGroupManagerActivity.class));
        View submit = self.findViewById(R.id.btn_self_group_submit);
        // not a URL
        type(self, R.id.et_self_group_manager_server_address, "192.168.1.9");
        click(self, R.id.btn_self_group_server_ip_test);
        assertEquals("请求地址不正确！", ShadowToast.getTextOfLatestToast());
        // no such path on the server (the toast above has the same text, so it goes first)
        ShadowToast.reset();
        type(self, R.id.et_self_group_manager_server_address, "http://www.data-server.example/collectionsData/Nothing");
        click(self, R.id.btn_self_group_server_ip_test);
        // An unknown path on the server fails only after the reply, so the toast has to be
        // awaited.
        waitForToast("请求地址不正确！");
        // a working address, then one whose server answers another status: the submit button goes
        type(self, R.id.et_self_group_manager_server_address, SPARE);
        click(self, R.id.btn_self_group_server_ip_test);
        joinDialog();
        assertEquals(View.VISIBLE, submit.getVisibility());
        // This path answers with another status, which gives the failure toast and hides submit
        // again. SERVER_ADDRESS keeps the last address that passed.
        type(self, R.id.et_self_group_manager_server_address, "http://www.data-server.example/collectionsData/EnterGroupManagerServlet");
        click(self, R.id.btn_self_group_server_ip_test);
        waitForToast("创建失败，查看服务器地址是否正确");
        waitFor(() -> submit.getVisibility() == View.GONE);
        assertEquals(SPARE, ApiUrls.SERVER_ADDRESS);
        // back keeps the last tested address
        click(self, R.id.img_self_group_back);
        assertEquals(SPARE, ApiUrls.SERVER_ADDRESS);
        assertTrue(self.isFinishing());
    }

    @Test
    public void serverAddressScreenTestsTheSpareAndATypedAddress() {
        ServerIPAddressActivity page = open(ServerIPAddressActivity.class, new Intent(app(), ServerIPAddressActivity.class));
        click(page, R.id.btn_server_ip_test);
        assertEquals("请输入服务器地址", ShadowToast.getTextOfLatestToast());

        // The spare button fills in the address and tests it immediately.
        click(page, R.id.btn_server_ip_spare);
        assertEquals(SPARE, text(page, R.id.et_server_ip_address));
        assertTrue(joinDialog().contains(SPARE));
        assertEquals(SPARE, ApiUrls.SERVER_ADDRESS);

        String typed = "http://www.self.example/collectionsData/ServerIPTestServlet";
        type(page, R.id.et_server_ip_address, typed);
        click(page, R.id.btn_server_ip_test);
        assertTrue(joinDialog().contains(typed));
        assertEquals(typed, ApiUrls.SERVER_ADDRESS);
        // Exactly two test requests were made, the spare and the typed address. The empty-address
        // click sent none.
        assertEquals(2, serverTests());

        type(page, R.id.et_server_ip_address, "not a url");
        click(page, R.id.btn_server_ip_test);
        assertEquals("请求地址不正确！", ShadowToast.getTextOfLatestToast());
        type(page, R.id.et_server_ip_address, "http://www.data-server.example/collectionsData/EnterGroupManagerServlet");
        click(page, R.id.btn_server_ip_test);
        waitForToast("创建失败，查看服务器地址是否正确");
        assertEquals(typed, ApiUrls.SERVER_ADDRESS);
    }

    /** The list row showing this question's title, scrolled to and laid out. */
    private static View row(SelfGroupPreviewActivity page, String title) {
        ListView shown = page.listView.getRefreshableView();
        for (int p = 0; p < page.collections.size(); p++) {
            // Selects every matching position offset by the header count, so the last match wins.
            // The wait below finds the laid-out child whose title ends with ". " plus the title.
            if (title.equals(page.collections.get(p).getTitle())) shown.setSelection(p + shown.getHeaderViewsCount());
        }
        // A one-element array lets the lambda hand the found view back.
        View[] found = new View[1];
        waitFor(() -> {
            ListView list = page.listView.getRefreshableView();
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = list.getChildAt(i).findViewById(R.id.tv_mastermind_question_title);
                if (t != null && t.getText().toString().endsWith(". " + title)) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private SelfGroupPreviewActivity openSelfGroup() {
        Intent intent = new Intent(app(), SelfGroupPreviewActivity.class).putExtra("ipAdrress", SPARE);
        return open(SelfGroupPreviewActivity.class, intent);
    }

    private CollectionsDataServer.Answer answerTo(CollectionsDataServer.Question q) {
        // The first stored answer for this question id, or null when none exists yet, which lets
        // waits poll for it.
        return server.answers.stream().filter(a -> a.questionId == q.id).findFirst().orElse(null);
    }

    @Test
    public void answerASelfHostedGroup() {
        selfGroup("S1");
        CollectionsDataServer.Question radio = question("S1", "1", "单选", "甲", "乙");
        CollectionsDataServer.Question again = question("S1", "1", "再选", "丙", "丁");
        CollectionsDataServer.Question check = question("S1", "2", "多选", "红", "绿", "蓝");
        CollectionsDataServer.Question fill = question("S1", "3", "填空");
        SelfGroupPreviewActivity page = openSelfGroup();
        waitFor(() -> "4".equals(text(page, R.id.tv_question_count)));
        // With questions present, the empty view stays hidden.
        assertEquals(View.GONE, page.findViewById(R.id.ll_self_group_cafe).getVisibility());
        assertEquals("1/4. 单选", ((TextView) row(page, "单选").findViewById(R.id.tv_mastermind_question_title)).getText().toString());

        View r = row(page, "单选");
        ((RadioButton) r.findViewById(R.id.rb_answer_mastermind_2)).setChecked(true);
        r.findViewById(R.id.btn_question_answer_preview_submit).performClick();
        waitForToast("提交成功");
        // Each accepted answer removes its row, and the count label drops from 4 to 3.
        waitFor(() -> "3".equals(text(page, R.id.tv_question_count)));
        CollectionsDataServer.Answer a = answerTo(radio);
        assertEquals("乙", a.value);
        assertEquals("[2]", a.listSelect);
        assertEquals(PHONE, a.userNumber);
        assertTrue(server.seen.stream().anyMatch(s -> s.startsWith("POST AnswerQuestionCollectionServlet")));

        // the same option number on the next single choice, in the row the answered one left
        RadioButton second = row(page, "再选").findViewById(R.id.rb_answer_mastermind_2);
        second.setChecked(true);
        assertTrue(second.isChecked());
        row(page, "再选").findViewById(R.id.btn_question_answer_preview_submit).performClick();
        waitFor(() -> "2".equals(text(page, R.id.tv_question_count)));
        assertEquals("丁", answerTo(again).value);

        r = row(page, "多选");
        ((CheckBox) r.findViewById(R.id.cb_answer_mastermind_1)).setChecked(true);
        ((CheckBox) r.findViewById(R.id.cb_answer_mastermind_3)).setChecked(true);
        r.findViewById(R.id.btn_question_answer_preview_submit).performClick();
        waitFor(() -> "1".equals(text(page, R.id.tv_question_count)));
        // Multiple-choice answers join the chosen texts, each followed by "=".
        assertEquals("红=蓝=", answerTo(check).value);
        assertEquals("[1, 3]", answerTo(check).listSelect);

        r = row(page, "填空");
        // the last row sent empty: refused, and the group does not end
        r.findViewById(R.id.btn_question_answer_preview_submit).performClick();
        assertEquals("请输入值", ShadowToast.getTextOfLatestToast());
        idleFor(500);
        assertEquals(View.GONE, page.findViewById(R.id.ll_finish_self_group_answer).getVisibility());
        ((TextView) r.findViewById(R.id.et_item_question_answer_input_answer)).setText("很好");
        r.findViewById(R.id.btn_question_answer_preview_submit).performClick();
        waitFor(() -> answerTo(fill) != null);
        assertEquals("很好", answerTo(fill).value);
        waitFor(() -> page.findViewById(R.id.ll_finish_self_group_answer).getVisibility() == View.VISIBLE);
        // After the finish panel shows, MainActivity is started.
        waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), started(page).getComponent().getClassName());
    }

    @Test
    public void selfGroupAnswerRulesAndRefusal() {
        selfGroup("S2");
        CollectionsDataServer.Question radio = question("S2", "1", "单选", "甲", "乙");
        question("S2", "2", "多选", "红", "绿");
        question("S2", "3", "填空");
        SelfGroupPreviewActivity page = openSelfGroup();
        waitFor(() -> "3".equals(text(page, R.id.tv_question_count)));
        // Each type refuses an empty submit with its own prompt, and no answer request is sent.
        row(page, "单选").findViewById(R.id.btn_question_answer_preview_submit).performClick();
        assertEquals("请选择值", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        row(page, "多选").findViewById(R.id.btn_question_answer_preview_submit).performClick();
        assertEquals("请选择值", ShadowToast.getTextOfLatestToast());
        row(page, "填空").findViewById(R.id.btn_question_answer_preview_submit).performClick();
        assertEquals("请输入值", ShadowToast.getTextOfLatestToast());
        assertTrue(server.seen.stream().noneMatch(s -> s.startsWith("POST AnswerQuestionCollectionServlet")));

        // the server no longer holds the question: refused, the row stays
        server.questions.remove(radio);
        View r = row(page, "单选");
        ((RadioButton) r.findViewById(R.id.rb_answer_mastermind_1)).setChecked(true);
        r.findViewById(R.id.btn_question_answer_preview_submit).performClick();
        waitForToast("提交失败");
        idleFor(500);
        assertEquals(3, page.collections.size());
        assertEquals(0, server.answers.size());

        // two rows sent before either reply: each reply takes its own row away
        server.questions.add(radio);
        View first = row(page, "单选"), second = row(page, "多选");
        ((RadioButton) first.findViewById(R.id.rb_answer_mastermind_1)).setChecked(true);
        ((CheckBox) second.findViewById(R.id.cb_answer_mastermind_1)).setChecked(true);
        first.findViewById(R.id.btn_question_answer_preview_submit).performClick();
        second.findViewById(R.id.btn_question_answer_preview_submit).performClick();
        waitFor(() -> page.collections.size() == 1 && server.answers.size() == 2);
        idleFor(500);
        assertEquals("填空", page.collections.get(0).getTitle());
        // Checks through HistoryJobsTest.bindsQuietly that the adapter still binds to the list
        // after both removals.
        HistoryJobsTest.bindsQuietly(page.answerAdapter, page.listView.getRefreshableView());
    }

    @Test
    public void selfGroupWithoutQuestionsShowsTheEmptyView() {
        selfGroup("S3");
        SelfGroupPreviewActivity page = openSelfGroup();
        // A group with no questions shows a count of 0 and the empty view.
        waitFor(() -> "0".equals(text(page, R.id.tv_question_count)));
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_self_group_cafe).getVisibility());
    }

    @Test
    public void helpBookIsDownloadedAndOpened() throws Exception {
        // The download folder is created under external storage before the button is clicked.
        File folder = new File(Environment.getExternalStorageDirectory(), "download");
        folder.mkdirs();
        TestPDFActivity page = open(TestPDFActivity.class, new Intent(app(), TestPDFActivity.class));
        click(page, R.id.btn);
        waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent view = started(page);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The PDF is fetched from the resource path on the server.
        assertTrue(server.seen.stream().anyMatch(s -> s.contains(" resource/helpBook.pdf")));
        File pdf = new File(folder, "helpBook.pdf");
        String saved = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.US_ASCII);
        // The saved file keeps its PDF header and trailer byte for byte.
        assertTrue(saved, saved.startsWith("%PDF-1.4") && saved.endsWith("%%EOF\n"));
        Uri uri = view.getData();
        // The viewer gets a content Uri with a read grant rather than a file path.
        assertEquals("content", uri.getScheme());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = page.getContentResolver().openInputStream(uri)) {
            assertNotNull(in);
            // Reading through the content resolver returns as many bytes as the saved file holds.
            assertEquals(pdf.length(), in.readAllBytes().length);
        }
    }
}
