/*
 * Exports a task's answers to a CSV file in a strict chain of requests, where each request starts
 * from the previous response. requestMembers pages through the group's members and collects the
 * numbers of members not marked isUndo "2". After the last page it calls requestAnswers(0, 1),
 * which pages through each collected member's answers in turn and appends one row per answer to
 * rows. When the index passes the end of members, writeFile writes rows out. Any failed or
 * unparsable response stops the chain and shows 导出失败; a null response stops it silently.
 */
package com.alnotix.www.collectionsdataproject.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnotix.www.collectionsdataproject.R;
import com.alnotix.www.collectionsdataproject.base.BaseActivity;
import com.alnotix.www.collectionsdataproject.bean.Person;

import app.collection.UserSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 导出任务的答题结果：取出已做完的成员及其答案，写成CSV文件到应用的外部文件目录
 */
public class ExportHistoryInformationDetailActivity extends BaseActivity {

    public static final String MEMBER_URL = "http://www.server.example/collectionsData/UserAndGroupServlet";
    public static final String ANSWER_URL = "http://www.collector.example/collectionsData/GroupUserAnswerQuestionCollectionServlet";

    public ImageView backImage;
    public TextView groupNumberText;
    public TextView pathText;

    public String groupNumber;
    /** 已做完的成员号码. */
    public List<String> members = new ArrayList<String>();
    /** 导出的行. */
    public StringBuilder rows = new StringBuilder("成员,题目编号,题目,类型,作答,正确答案\n");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_history_information_detail);
        backImage = (ImageView) findViewById(R.id.iv_export_back);
        groupNumberText = (TextView) findViewById(R.id.tv_export_group_number);
        pathText = (TextView) findViewById(R.id.tv_export_path);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        groupNumber = getIntent().getStringExtra("groupNumber");
        // A missing or empty task number sends no request.
        if (TextUtils.isEmpty(groupNumber)) {
            pathText.setText("没有要导出的任务");
            return;
        }
        groupNumberText.setText("任务编号：" + groupNumber);
        pathText.setText("正在导出...");
        requestMembers(1);
    }

    private void post(String url, String body, i.h.a.a.e.d callback) {
        i.h.a.a.b.j()
                .a(url)
                .a(101)
                .b(body)
                .a(MediaType.parse("application/json; charset=utf-8"))
                .a()
                .b(callback);
    }

    /**
     * 请求组成员的一页，请求体同TotalUserActivity
     */
    private void requestMembers(final int page) {
        Person person = UserSession.getCurrentUser();
        Map<String, String> params = new HashMap<String, String>();
        params.put("uuid", person == null ? null : person.getUuid());
        params.put("phone", person == null ? null : person.getPhone());
        params.put("groupNumber", groupNumber);
        params.put("inputSearch", "");
        params.put("page_no", page + "");
        // infor is a nested JSON object, not a quoted string; page_no is sent as text.
        post(MEMBER_URL, "{\"infor\":" + new JSONObject(params) + "}", new ExportCallback() {
            @Override
            void onData(JSONObject object, JSONArray data) {
                for (int i = 0; data != null && i < data.length(); i++) {
                    JSONObject member = data.optJSONObject(i);
                    // isUndo为“2”的成员还没有做
                    if (member != null && !"2".equals(member.optString("isUndo"))) {
                        members.add(member.optString("userNumber"));
                    }
                }
                // For example, with totalPage "3", pages 1, 2 and 3 are fetched, and then the
                // answer phase starts. A missing totalPage counts as 1.
                if (page < totalPage(object)) {
                    requestMembers(page + 1);
                } else {
                    requestAnswers(0, 1);
                }
            }
        });
    }

    /**
     * 请求第index个成员答案的一页，请求体同GroupUserAnswerActivity
     */
    private void requestAnswers(final int index, final int page) {
        // This is the end of the chain; with no finished members, the file holds only the header
        // row.
        if (index >= members.size()) {
            writeFile();
            return;
        }
        // Held as final so the callback can tag each row with this member after the request
        // returns.
        final String userNumber = members.get(index);
        Person person = UserSession.getCurrentUser();
        Map<String, String> params = new HashMap<String, String>();
        params.put("uuid", person == null ? null : person.getUuid());
        params.put("userNumber", userNumber);
        params.put("groupNumber", groupNumber);
        params.put("order", "ASC");
        params.put("page", "" + page);
        post(ANSWER_URL, "{\"infor\":" + new JSONObject(params) + "}", new ExportCallback() {
            @Override
            void onData(JSONObject object, JSONArray data) {
                for (int i = 0; data != null && i < data.length(); i++) {
                    JSONObject answer = data.optJSONObject(i);
                    if (answer != null) {
                        appendRow(userNumber, answer);
                    }
                }
                if (page < totalPage(object)) {
                    requestAnswers(index, page + 1);
                } else {
                    // The next member always starts from page 1.
                    requestAnswers(index + 1, 1);
                }
            }
        });
    }

    private void appendRow(String userNumber, JSONObject answer) {
        String type = answer.optString("mtype");
        String typeName;
        String value;
        // mtype "3" is fill-in and uses inputValue; "1" is single choice; any other value is
        // labeled multiple choice, and its value comes from listSelect.
        if ("3".equals(type)) {
            typeName = "填空";
            value = answer.optString("inputValue");
        } else {
            typeName = "1".equals(type) ? "单选" : "多选";
            value = optionTexts(answer, answer.optString("listSelect"));
        }
        String[] cells = {userNumber, answer.optString("id"), answer.optString("title"), typeName, value,
                optionTexts(answer, answer.optString("selected"))};
        for (int i = 0; i < cells.length; i++) {
            if (i > 0) {
                rows.append(',');
            }
            rows.append(csv(cells[i]));
        }
        rows.append('\n');
    }

    /**
     * 把选项序号（如“1, 3”或“[2]”）换成选项文字
     */
    private String optionTexts(JSONObject answer, String indexes) {
        StringBuilder texts = new StringBuilder();
        // For example, "[1, 3]" becomes "1, 3", splits into "1" and " 3", and looks up answer1 and
        // answer3, joined by "；". An empty string gives one blank piece, which is skipped, and an
        // index with no matching key is dropped.
        for (String index : indexes.replace("[", "").replace("]", "").split(",")) {
            String key = "answer" + index.trim();
            if (!TextUtils.isEmpty(index.trim()) && answer.has(key)) {
                if (texts.length() > 0) {
                    texts.append("；");
                }
                texts.append(answer.optString(key));
            }
        }
        return texts.toString();
    }

    private String csv(String cell) {
        // For example, a"b becomes "a""b" in quotes; a cell with a comma or newline is also
        // quoted, so it stays one cell.
        if (cell.contains(",") || cell.contains("\"") || cell.contains("\n")) {
            return "\"" + cell.replace("\"", "\"\"") + "\"";
        }
        return cell;
    }

    private int totalPage(JSONObject object) {
        String totalPage = object.optString("totalPage");
        // A totalPage that is not a number throws here; this runs inside the callback's try, so
        // the export shows 导出失败.
        return TextUtils.isEmpty(totalPage) ? 1 : Integer.parseInt(totalPage);
    }

    private void writeFile() {
        // The name depends only on the task number, so a new export of the same task replaces the
        // old file.
        File file = new File(getExternalFilesDir(null), "export_" + groupNumber + ".csv");
        // try-with-resources closes the writer even if write fails; the text is encoded as UTF-8.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(rows.toString());
            // The count is the number of finished members, not the number of rows.
            pathText.setText("已导出" + members.size() + "人的答案到：" + file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            pathText.setText("导出失败！");
        }
    }

    /**
     * 解析分页响应；出错时提示服务器忙
     */
    public abstract class ExportCallback extends i.h.a.a.e.d {

        /**
         * data is null when the response has no "data" array; both overrides check for that before
         * looping.
         */
        abstract void onData(JSONObject object, JSONArray data);

        @Override
        public void a(Call call, Exception e, int id) {
            toastHelper.show("亲，服务器正忙！");
            pathText.setText("导出失败！");
        }

        @Override
        public void a(String response, int id) {
            // Returning here ends the chain, and the path text stays at 正在导出.
            if (response == null) {
                return;
            }
            try {
                JSONObject object = new JSONObject(response);
                // onData runs inside this try, so an exception in the next request's setup or in
                // parsing is also reported as 导出失败.
                onData(object, object.optJSONArray("data"));
            } catch (Exception e) {
                e.printStackTrace();
                pathText.setText("导出失败！");
            }
        }
    }
}
