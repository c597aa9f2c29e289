/*
 * Lets a user compose one question of three kinds (single choice, multiple choice or free text),
 * optionally attach a gallery picture, and submit it as a JSON body. bindViews wires every
 * control. The type radio group sets questionType and swaps the visible answer area, and the
 * submit button routes through submitQuestionByType to one of three payload builders that all end
 * in postQuestion. A picked picture is previewed and uploaded, and a successful upload response
 * stores imageUrl, which every later submission embeds. That means the upload reply must arrive
 * before submit for the picture to be included. A successful submit response clears the form
 * through resetForm.
 */
package com.alnotix.www.collectionsdataproject.activity;

import okhttp3.Call;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.alnotix.www.collectionsdataproject.R;
import com.alnotix.www.collectionsdataproject.base.BaseActivity;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.collection.UserSession;
import i.h.a.a.d.g_2;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Request;
import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

/*
 创建问题，一共有单选，问答，多选为一体，包括问题标题，形式，答案，上传图片四个模块
 */
public class AddQuestionActivity extends BaseActivity {

    public ImageView backImage;
    /**
     * Request code handed to the gallery picker, and the only code onActivityResult acts on.
     */
    public int requestPickCode = 1;
    public int requestCodeSecond = 2;
    /**
     * Holds the three question-type buttons; its checked button decides questionType and which
     * answer area is shown.
     */
    public RadioGroup answerTypeGroup;
    public RelativeLayout picturePickerLayout;
    public ImageView pictureImage;
    public EditText questionTitleInput;
    public RadioButton selectAnswerButton1;
    public RadioButton selectAnswerButton2;
    public RadioButton selectAnswerButton3;
    public RadioButton selectAnswerButton4;
    public RadioButton selectAnswerButton5;
    public RadioButton selectAnswerButton6;
    public RadioButton selectAnswerButton7;
    public RadioButton selectAnswerButton8;
    public CheckBox multiAnswerBox1;
    public CheckBox multiAnswerBox2;
    public CheckBox multiAnswerBox3;
    public CheckBox multiAnswerBox4;
    public CheckBox multiAnswerBox5;
    public CheckBox multiAnswerBox6;
    public CheckBox multiAnswerBox7;
    public CheckBox multiAnswerBox8;
    /**
     * Holds the single-choice marks; the checked button's number becomes selectedAnswerIndex.
     */
    public RadioGroup answerGroup;
    /**
     * Option texts for single choice, paired by number with selectAnswerButton1..8 and sent under
     * the keys answer1..answer8.
     */
    public EditText singleAnswerInput1;
    public EditText singleAnswerInput2;
    public EditText singleAnswerInput3;
    public EditText singleAnswerInput4;
    public EditText singleAnswerInput5;
    public EditText singleAnswerInput6;
    public EditText singleAnswerInput7;
    public EditText singleAnswerInput8;
    /**
     * Option texts for multiple choice, paired by number with multiAnswerBox1..8; when box N is
     * checked, N is added to the selected list.
     */
    public EditText multiAnswerInput1;
    public EditText multiAnswerInput2;
    public EditText multiAnswerInput3;
    public EditText multiAnswerInput4;
    public EditText multiAnswerInput5;
    public EditText multiAnswerInput6;
    public EditText multiAnswerInput7;
    public EditText multiAnswerInput8;
    /**
     * The only answer field for free-text questions, visible only while questionType is 3 and sent
     * under the key answer1.
     */
    public EditText textAnswerInput;

    /**
     * 1 is single choice, 2 is multiple choice and 3 is free text. The default of 1 matches the
     * single-choice area shown first. CheckedChangeListener writes it, submit reads it, and
     * resetForm leaves it unchanged.
     */
    public int questionType = 1;//存储问题的类型。
    public Button cancelButton;
    public Button submitButton, previewButton;

    /**
     * 0 means no option is marked. Single-choice payloads send it as selectedList, so a question
     * submitted with no mark carries "0".
     */
    public int selectedAnswerIndex = 0;//用来表示选择的选项内容。
    /**
     * Stays empty until an upload reply with status ok arrives. It is copied into every later
     * payload as it stands, and resetForm empties it again.
     */
    public String imageUrl = "";//获取图片上传的结果，
    public LinearLayout oneAnswerLayout;
    public LinearLayout multiAnswerLayout;
    /**
     * Taken from the launching intent; it is null when that extra is absent. It is sent inside
     * jsonGroup and forwarded to the preview screen.
     */
    public String groupNumber = null;

    /**
     * Must run after setContentView, or every lookup finds nothing. Each clickable view gets its
     * own ClickListener instance, and both radio groups share CheckedChangeListener, which tells
     * them apart by the checked button's id.
     */
    private void bindViews() {
        backImage = (ImageView) findViewById(R.id.img_back_question_add);
        answerTypeGroup = (RadioGroup) findViewById(R.id.radioGroup_answer_type_add);
        answerGroup = (RadioGroup) findViewById(R.id.rg_answer_group_add);
        picturePickerLayout = (RelativeLayout) findViewById(R.id.rl_question_picture_add);
        cancelButton = (Button) findViewById(R.id.btn_answer_question_add_cacel);
        submitButton = (Button) findViewById(R.id.btn_answer_question_add_submit);
        previewButton = (Button) findViewById(R.id.btn_answer_question_add_preview);
        pictureImage = (ImageView) findViewById(R.id.iv_question_picture_add);
        questionTitleInput = (EditText) findViewById(R.id.et_group_manager_question_add);
        selectAnswerButton1 = (RadioButton) findViewById(R.id.rb_select_answer_add_1);
        selectAnswerButton2 = (RadioButton) findViewById(R.id.rb_select_answer_add_2);
        selectAnswerButton3 = (RadioButton) findViewById(R.id.rb_select_answer_add_3);
        selectAnswerButton4 = (RadioButton) findViewById(R.id.rb_select_answer_add_4);
        selectAnswerButton5 = (RadioButton) findViewById(R.id.rb_select_answer_add_5);
        selectAnswerButton6 = (RadioButton) findViewById(R.id.rb_select_answer_add_6);
        selectAnswerButton7 = (RadioButton) findViewById(R.id.rb_select_answer_add_7);
        selectAnswerButton8 = (RadioButton) findViewById(R.id.rb_select_answer_add_8);

        multiAnswerBox1 = (CheckBox) findViewById(R.id.cb_multi_answer_add_1);
        multiAnswerBox2 = (CheckBox) findViewById(R.id.cb_multi_answer_add_2);
        multiAnswerBox3 = (CheckBox) findViewById(R.id.cb_multi_answer_add_3);
        multiAnswerBox4 = (CheckBox) findViewById(R.id.cb_multi_answer_add_4);
        multiAnswerBox5 = (CheckBox) findViewById(R.id.cb_multi_answer_add_5);
        multiAnswerBox6 = (CheckBox) findViewById(R.id.cb_multi_answer_add_6);
        multiAnswerBox7 = (CheckBox) findViewById(R.id.cb_multi_answer_add_7);
        multiAnswerBox8 = (CheckBox) findViewById(R.id.cb_multi_answer_add_8);

        singleAnswerInput1 = (EditText) findViewById(R.id.et_single_input_answer_add_1);
        singleAnswerInput2 = (EditText) findViewById(R.id.et_single_input_answer_add_2);
        singleAnswerInput3 = (EditText) findViewById(R.id.et_single_input_answer_add_3);
        singleAnswerInput4 = (EditText) findViewById(R.id.et_single_input_answer_add_4);
        singleAnswerInput5 = (EditText) findViewById(R.id.et_single_input_answer_add_5);
        singleAnswerInput6 = (EditText) findViewById(R.id.et_single_input_answer_add_6);
        singleAnswerInput7 = (EditText) findViewById(R.id.et_single_input_answer_add_7);
        singleAnswerInput8 = (EditText) findViewById(R.id.et_single_input_answer_add_8);

        multiAnswerInput1 = (EditText) findViewById(R.id.et_input_answer_question_add_1);
        multiAnswerInput2 = (EditText) findViewById(R.id.et_input_answer_question_add_2);
        multiAnswerInput3 = (EditText) findViewById(R.id.et_input_answer_question_add_3);
        multiAnswerInput4 = (EditText) findViewById(R.id.et_input_answer_question_add_4);
        multiAnswerInput5 = (EditText) findViewById(R.id.et_input_answer_question_add_5);
        multiAnswerInput6 = (EditText) findViewById(R.id.et_input_answer_question_add_6);
        multiAnswerInput7 = (EditText) findViewById(R.id.et_input_answer_question_add_7);
        multiAnswerInput8 = (EditText) findViewById(R.id.et_input_answer_question_add_8);

        textAnswerInput = (EditText) findViewById(R.id.et_input_answer_question_add);

        oneAnswerLayout = (LinearLayout) findViewById(R.id.ll_one_answer_question_add);
        multiAnswerLayout = (LinearLayout) findViewById(R.id.ll_multi_answer_question_add);
        backImage.setOnClickListener(new ClickListener());
        picturePickerLayout.setOnClickListener(new ClickListener());
        cancelButton.setOnClickListener(new ClickListener());
        submitButton.setOnClickListener(new ClickListener());
        previewButton.setOnClickListener(new ClickListener());
        answerTypeGroup.setOnCheckedChangeListener(new CheckedChangeListener());
        answerGroup.setOnCheckedChangeListener(new CheckedChangeListener());

    }

    /**
     * Opens a chooser limited to images in external media storage; the chosen item comes back
     * through onActivityResult under requestPickCode.
     */
    private void launchImagePicker() {
        //调用相册
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, requestPickCode);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Every result still reaches the base class first; only the picker's code is handled here.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == requestPickCode) {
            handlePickResult(resultCode, data);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set before bindViews looks up views, and groupNumber is read last, once
        // the views exist.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_question);
        bindViews();
        loadGroupNumber();

    }

    /**
     * Builds the type "3" payload. selectedList is sent as an empty string, and the answer object
     * has a single key answer1 holding the text field, even when it is empty.
     */
    private void submitTextQuestion(String questionTitle) {
        Map<String, String> postAnswerMap = new HashMap<>();
        String postJson = null;
        StringBuilder stringBuilder = new StringBuilder();

        String textAnswer = textAnswerInput.getText().toString();
        if (textAnswer != null) {
            postAnswerMap.put("answer1", textAnswer);
        }

        HashMap<String, String> groupMap = buildUserParams();
        JSONObject groupInfo = new JSONObject(groupMap);
        JSONObject answerJson = new JSONObject(postAnswerMap);
        // The body is assembled by hand. The title goes through JSONObject.quote, so quotes and
        // backslashes in it are escaped. imgUrl and selectedList are wrapped in quotes as they
        // are, type is a quoted digit, and jsonGroup and answer are nested objects built from
        // maps, e.g.
        // {"question":{"title":"Q","imgUrl":"","type":"3","jsonGroup":{...},"selectedList":"","answer":{"answer1":"..."}}}.
        postJson = stringBuilder.append("{\"question\":")
                .append("{")
                .append("\"title\"").append(":").append(JSONObject.quote(questionTitle)).append(",")
                .append("\"imgUrl\"").append(":").append("\"").append(imageUrl).append("\"").append(",")
                .append("\"type\"").append(":").append("\"").append(3).append("\"").append(",")
                .append("\"jsonGroup\"").append(":").append(groupInfo).append(",")
                .append("\"selectedList\"").append(":").append("\"").append("\"").append(",")
                .append("\"answer\"").append(":").append(answerJson)
                .append("}}").toString();

        postQuestion(postJson);

    }

    /**
     * Builds the type "1" payload. All eight option texts go into the answer map, empty ones as
     * empty strings, and the marked option's number goes into selectedList. For example, marking
     * option 3 sends "3", and marking nothing sends "0".
     */
    private void submitSingleChoice(String questionTitle) {
        Map<String, String> postAnswerMap = new HashMap<>();
        String postJson = null;
        StringBuilder stringBuilder = new StringBuilder();

        String answer1 = singleAnswerInput1.getText().toString();
        String answer2 = singleAnswerInput2.getText().toString();
        String answer3 = singleAnswerInput3.getText().toString();
        String answer4 = singleAnswerInput4.getText().toString();
        String answer5 = singleAnswerInput5.getText().toString();
        String answer6 = singleAnswerInput6.getText().toString();
        String answer7 = singleAnswerInput7.getText().toString();
        String answer8 = singleAnswerInput8.getText().toString();

        if (answer1 != null) {
            postAnswerMap.put("answer1", answer1);
        }
        if (answer2 != null) {
            postAnswerMap.put("answer2", answer2);
        }
        if (answer3 != null) {
            postAnswerMap.put("answer3", answer3);
        }
        if (answer4 != null) {
            postAnswerMap.put("answer4", answer4);
        }
        if (answer5 != null) {
            postAnswerMap.put("answer5", answer5);
        }
        if (answer6 != null) {
            postAnswerMap.put("answer6", answer6);
        }
        if (answer7 != null) {
            postAnswerMap.put("answer7", answer7);
        }
        if (answer8 != null) {
            postAnswerMap.put("answer8", answer8);
        }

        // Rebuilt on each submit, so it reflects the current user session and groupNumber at that
        // moment.
        HashMap<String, String> groupMap = buildUserParams();

        JSONObject groupInfo = new JSONObject(groupMap);
        JSONObject answerJson = new JSONObject(postAnswerMap);
        postJson = stringBuilder.append("{\"question\":")
                .append("{")
                .append("\"title\"").append(":").append(JSONObject.quote(questionTitle)).append(",")
                .append("\"imgUrl\"").append(":").append("\"").append(imageUrl).append("\"").append(",")
                .append("\"type\"").append(":").append("\"").append(1).append("\"").append(",")
                .append("\"jsonGroup\"").append(":").append(groupInfo).append(",")
                .append("\"selectedList\"").append(":").append("\"").append(selectedAnswerIndex).append("\"").append(",")
                .append("\"answer\"").append(":").append(answerJson)
                .append("}}").toString();

        // Same layout as the free-text body; only type, selectedList and the answer map differ.
        postQuestion(postJson);

    }


    /**
     * Shared by all three payload builders. It hands the endpoint, the JSON text and a UTF-8 JSON
     * media type to the builder chain, together with a new SubmitCallback whose string override
     * passes the reply to parseSubmitResponse.
     */
    private void postQuestion(String json) {
        i.h.a.a.b.j()
                .a("http://www.app-server.example/collectionsData/QuestionCollectionServlet")
                .b(json).a(MediaType.parse("application/json; charset=utf-8"))
                .a().b(new SubmitCallback());
    }

    /**
     * Resets only the marks and the free-text answer; typed option texts survive. It runs on every
     * type switch, so marks made under one type never leak into another.
     */
    private void clearAnswerSelections() {
        // Clearing the check fires CheckedChangeListener with no checked button; that listener
        // returns early, so the index has to be zeroed here.
        answerGroup.clearCheck();
        selectedAnswerIndex = 0;

        multiAnswerBox1.setChecked(false);
        multiAnswerBox2.setChecked(false);
        multiAnswerBox3.setChecked(false);
        multiAnswerBox4.setChecked(false);
        multiAnswerBox5.setChecked(false);
        multiAnswerBox6.setChecked(false);
        multiAnswerBox7.setChecked(false);
        multiAnswerBox8.setChecked(false);

        textAnswerInput.setText("");
    }

    /**
     * Runs after a successful submit so the next question starts blank. Dropping imageUrl and the
     * preview stops the picture from being reused. questionType and the visible answer area are
     * kept.
     */
    private void resetForm() {
        imageUrl = "";
        pictureImage.setImageBitmap(null);
        questionTitleInput.setText("");
        singleAnswerInput1.setText("");
        singleAnswerInput2.setText("");
        singleAnswerInput3.setText("");
        singleAnswerInput4.setText("");
        singleAnswerInput5.setText("");
        singleAnswerInput6.setText("");
        singleAnswerInput7.setText("");
        singleAnswerInput8.setText("");
        multiAnswerInput1.setText("");
        multiAnswerInput2.setText("");
        multiAnswerInput3.setText("");
        multiAnswerInput4.setText("");
        multiAnswerInput5.setText("");
        multiAnswerInput6.setText("");
        multiAnswerInput7.setText("");
        multiAnswerInput8.setText("");
        clearAnswerSelections();
        // clearAnswerSelections has already zeroed this; the form ends with no option marked.
        selectedAnswerIndex = 0;
    }

    /**
     * Receives the picture upload outcome. The start, progress and request overrides only defer to
     * the base class. A failure shows a busy-server toast, and a non-null reply goes to
     * parseImageUploadResponse, which may set imageUrl.
     */
    public class ImageUploadCallback extends i.h.a.a.e.d {
        @Override
        public void a(int id) {
            super.a(id);
        }

        @Override
        public void a(float progress, long total, int id) {
            super.a(progress, total, id);
        }

        @Override
        public void a(Request rs, int id) {
            super.a(rs, id);
        }

        @Override
        public void a(Call call, Exception e, int id) {
            // The picture stays in the preview but imageUrl is not updated, so a submit now goes
            // out without it.
            toastHelper.show("亲，服务器正忙！");
        }

        @Override
        public void a(String response, int id) {
            if (response != null) {
                parseImageUploadResponse(response);
            }
        }
    }


    /**
     * Pairs the current session user's uuid with groupNumber; the map becomes the jsonGroup object
     * in every payload.
     */
    private HashMap<String, String> buildUserParams() {
        String uuid = UserSession.getCurrentUser().getUuid();
        HashMap<String, String> result = new HashMap<>();
        result.put("uuid", uuid);
        result.put("groupNumber", groupNumber);
        return result;
    }

    //解析提交的json数据
    public class SubmitCallback extends i.h.a.a.e.d {
        @Override
        public void a(int id) {
            super.a(id);
        }

        @Override
        public void a(float progress, long total, int id) {
            super.a(progress, total, id);
        }

        @Override
        public void a(Request rs, int id) {
            super.a(rs, id);
        }

        @Override
        public void a(Call call, Exception e, int id) {
            // The form is left as entered, so the user can press submit again.
            toastHelper.show("亲，服务器正忙！");
        }

        @Override
        public void a(String response, int id) {
            // A null reply is ignored without any message to the user.
            if (response != null) {
                parseSubmitResponse(response);
            }
        }
    }

    /**
     * PICTURE_PERMISSION is checked first. When it is already granted the picker opens at once.
     * Otherwise this call only asks for it under request code 100 and does not open the picker.
     */
    private void checkStoragePermissionAndPick() {
        if (ContextCompat.checkSelfPermission(this, PICTURE_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            //申请读取相册图片的权限
            ActivityCompat.requestPermissions(AddQuestionActivity.this, new String[]{PICTURE_PERMISSION}, 100);
        } else {
            launchImagePicker();
        }
    }

    /**
     * Must run after the activity has its intent; every later payload and the preview button read
     * the value stored here.
     */
    private void loadGroupNumber() {
        Intent intent = getIntent();
        groupNumber = intent.getStringExtra("groupNumber");
    }

    /**
     * An empty title stops everything before a request is built, with a prompt toast. A type
     * outside 1–3 falls through the switch and sends nothing.
     */
    private void submitQuestionByType(int type) {
        String questionTitle = questionTitleInput.getText().toString();
        if (TextUtils.isEmpty(questionTitle)) {
            toastHelper.show("请输入问题");
            return;
        }

        switch (type) {
            case 1:
                submitSingleChoice(questionTitle);
                break;
            case 2:
                submitMultiChoice(questionTitle);
                break;
            case 3:
                submitTextQuestion(questionTitle);
                break;
        }
    }

    /**
     * Only the status field decides the outcome: "ok" shows success and resets the form. Any other
     * status, unparsable text or any thrown exception shows failure and keeps the form.
     */
    private void parseSubmitResponse(String raw) {
        try {
            JSONObject json = new JSONObject(raw);
            json.optString("messg");//messg
            boolean success = "ok".equals(json.optString("status"));
            if (success) {
                toastHelper.show("提交成功");
                resetForm();
            } else {
                toastHelper.show("提交失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            toastHelper.show("提交失败");
        }
    }

    /**
     * A "content" URI is resolved through the media store and a "file" URI through its path. Any
     * other scheme leaves the result null, so nothing is uploaded.
     */
    private File resolveImageFile(Uri uri, Context context) {
        String path;
        File file = null;
        if (uri == null) {
            return null; // 没有选中图片
        }
        switch (uri.getScheme()) {
            case "content":
                file = queryFilePath(uri, context);
                break;
            case "file":
                path = uri.getPath();
                file = new File(path);
                break;
        }
        return file;
    }

    /**
     * messg, imgUrl and status are all required. If any is missing, getString throws, the
     * exception is caught, and imageUrl keeps its previous value. The message is shown whatever
     * the status.
     */
    private void parseImageUploadResponse(String raw) {
        try {
            if (raw != null && raw.length() != 0 && !raw.isEmpty() && !raw.equals("")) {
                JSONObject json = new JSONObject(raw);
                String messg = json.getString("messg");
                String imgUrl = json.getString("imgUrl");
                String status = json.getString("status");
                toastHelper.show(messg);
                if ("ok".equals(status)) {
                    // There are three cases. A value already holding the server prefix is stored
                    // as is. An empty value leaves imageUrl unchanged. Anything else gets the
                    // prefix prepended, e.g. "img/a.png" becomes prefix + "img/a.png".
                    if (imgUrl.contains("http://www.app-server.example/collectionsData/") || TextUtils.isEmpty(imgUrl)) {
                        if (imgUrl.contains("http://www.app-server.example/collectionsData/")) {
                            imageUrl = imgUrl;
                        }
                    } else {
                        imageUrl = "http://www.app-server.example/collectionsData/" + imgUrl;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the type "2" payload. All eight option texts are sent, and selectedList lists the
     * checked box numbers in ascending order.
     */
    private void submitMultiChoice(String questionTitle) {
        Map<String, String> postAnswerMap = new HashMap<>();
        String selectedList = "";
        String postJson = null;
        StringBuilder stringBuilder = new StringBuilder();


        String answer1 = multiAnswerInput1.getText().toString();
        String answer2 = multiAnswerInput2.getText().toString();
        String answer3 = multiAnswerInput3.getText().toString();
        String answer4 = multiAnswerInput4.getText().toString();
        String answer5 = multiAnswerInput5.getText().toString();
        String answer6 = multiAnswerInput6.getText().toString();
        String answer7 = multiAnswerInput7.getText().toString();
        String answer8 = multiAnswerInput8.getText().toString();

        if (answer1 != null) {
            postAnswerMap.put("answer1", answer1);
            if (multiAnswerBox1.isChecked()) {
                selectedList += "1,";
            }
        }

        if (answer2 != null) {
            postAnswerMap.put("answer2", answer2);
            if (multiAnswerBox2.isChecked()) {
                selectedList += "2,";
            }
        }
        if (answer3 != null) {
            postAnswerMap.put("answer3", answer3);
            if (multiAnswerBox3.isChecked()) {
                selectedList += "3,";
            }
        }

        if (answer4 != null) {
            postAnswerMap.put("answer4", answer4);
            if (multiAnswerBox4.isChecked()) {
                selectedList += "4,";
            }
        }

        if (answer5 != null) {
            postAnswerMap.put("answer5", answer5);
            if (multiAnswerBox5.isChecked()) {
                selectedList += "5,";
            }
        }

        if (answer6 != null) {
            postAnswerMap.put("answer6", answer6);
            if (multiAnswerBox6.isChecked()) {
                selectedList += "6,";
            }
        }

        if (answer7 != null) {
            postAnswerMap.put("answer7", answer7);
            if (multiAnswerBox7.isChecked()) {
                selectedList += "7,";
            }
        }

        if (answer8 != null) {
            postAnswerMap.put("answer8", answer8);
            if (multiAnswerBox8.isChecked()) {
                selectedList += "8,";
            }
        }

        // For example, boxes 2 and 5 checked give "2,5," here and "2,5" after trimming; no box
        // checked stays "".
        if (selectedList.endsWith(",")) {
            selectedList = selectedList.substring(0, selectedList.length() - 1);
        }

        HashMap<String, String> groupMap = buildUserParams();

        JSONObject groupInfo = new JSONObject(groupMap);
        JSONObject answerJson = new JSONObject(postAnswerMap);
        postJson = stringBuilder.append("{\"question\":")
                .append("{")
                .append("\"title\"").append(":").append(JSONObject.quote(questionTitle)).append(",")
                .append("\"imgUrl\"").append(":").append("\"").append(imageUrl).append("\"").append(",")
                .append("\"type\"").append(":").append("\"").append(2).append("\"").append(",")
                .append("\"jsonGroup\"").append(":").append(groupInfo).append(",")
                .append("\"selectedList\"").append(":").append("\"").append(selectedList).append("\"").append(",")
                .append("\"answer\"").append(":").append(answerJson)
                .append("}}").toString();

        postQuestion(postJson);
    }

    /**
     * A cancelled pick does nothing. With a URI the full image is decoded for the preview. Without
     * one, a thumbnail from the "data" extra is shown instead, but then the null URI makes
     * resolveImageFile return null, so the thumbnail is never uploaded.
     */
    private void handlePickResult(int resultCode, @Nullable Intent data) {
        if (resultCode == RESULT_OK) {
            try {
                Uri uri = data.getData();
                if (uri != null) {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                    pictureImage.setImageBitmap(bitmap);
                } else {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Bitmap bitmap = extras.getParcelable("data");
                        pictureImage.setImageBitmap(bitmap);
                    }
                }
                uploadPickedImage(uri);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uploads only when the URI maps to a file that exists on disk; otherwise the preview shows
     * but imageUrl stays as it was.
     */
    private void uploadPickedImage(Uri uri) {
        File file = resolveImageFile(uri, this);

        if (file != null && file.exists()) {
            uploadImageFile(file); // 上传图片
        }
    }

    /**
     * Rechecks existence so a direct caller gets a toast instead of a failed upload. The file is
     * handed to the builder chain with ImageUploadCallback receiving the reply.
     */
    private void uploadImageFile(File file) {
        if (!file.exists()) {
            toastHelper.show("文件不存在，请修改文件路径");
            return;
        }
        // A fresh random id for every upload, so two uploads of the same file are told apart. It
        // goes into the query string next to the user's uuid (myuuid) and into the params map.
        String uuid = String.valueOf(UUID.randomUUID());
        final String uploadUrl = "http://www.app-server.example/collectionsData/" + "/uploads/uploadimages.json?myuuid=" + UserSession.getCurrentUser().getUuid() + "&uuid=" + uuid;
        Map<String, String> params = new HashMap<>();
        params.put("uuid", uuid);
        g_2 uploadBuilder = i.h.a.a.b.h().a("file", ".png", file).a(uploadUrl);
        uploadBuilder.a(params).a("uuid", uuid).a().b(new ImageUploadCallback());
    }

    /**
     * Reads the media store DATA column of the first row through firstRowString. The cursor is
     * closed straight after, and a null or empty value yields a null file.
     */
    private File queryFilePath(Uri uri, Context context) {
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        File file = null;
        if (uri == null) {
            return null;
        }
        // Get the cursor
        Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
        // Move to first row
        if (cursor != null) {
            String imgDecodableString = firstRowString(cursor, filePathColumn[0]);
            cursor.close();
            if (!TextUtils.isEmpty(imgDecodableString)) {
                file = new File(imgDecodableString);
            }
        }
        return file;
    }

    public class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Back and cancel both close the screen without saving. The picture area starts the
            // permission check, and submit uses whichever questionType is current.
            switch (v.getId()) {
                case R.id.img_back_question_add:
                    finish();
                    break;

                case R.id.rl_question_picture_add:
                    checkStoragePermissionAndPick();
                    break;

                case R.id.btn_answer_question_add_cacel:
                    finish();
                    break;

                case R.id.btn_answer_question_add_submit:
                    submitQuestionByType(questionType);
                    break;

                case R.id.btn_answer_question_add_preview:
                    // Opens the group's question list with the same groupNumber; this form stays
                    // as it is underneath.
                    Intent intent = new Intent(AddQuestionActivity.this, GroupUserCheckQuestionActivity.class);
                    intent.putExtra("groupNumber", groupNumber);
                    startActivity(intent);
                    break;

            }
        }
    }

    /**
     * Both radio groups report here. Type buttons set questionType, clear the marks and show one
     * of the three answer areas. Option buttons store their number in selectedAnswerIndex.
     */
    public class CheckedChangeListener implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            int btn_id = group.getCheckedRadioButtonId();
            // -1 arrives when clearCheck empties the group; returning here avoids looking up a
            // view with no id.
            if (btn_id == -1) return;
            RadioButton radioButton = (RadioButton) findViewById(btn_id);
            String checkedButtonContent = radioButton.getText().toString();
            switch (btn_id) {
                case R.id.rb_answer_question_add_1:
                    questionType = 1;
                    clearAnswerSelections();
                    oneAnswerLayout.setVisibility(View.VISIBLE);
                    multiAnswerLayout.setVisibility(View.GONE);
                    textAnswerInput.setVisibility(View.GONE);
                    break;

                case R.id.rb_answer_question_add_2:
                    questionType = 2;
                    clearAnswerSelections();
                    oneAnswerLayout.setVisibility(View.GONE);
                    multiAnswerLayout.setVisibility(View.VISIBLE);
                    textAnswerInput.setVisibility(View.GONE);
                    break;

                case R.id.rb_answer_question_add_3:
                    questionType = 3;
                    clearAnswerSelections();
                    oneAnswerLayout.setVisibility(View.GONE);
                    multiAnswerLayout.setVisibility(View.GONE);
                    textAnswerInput.setVisibility(View.VISIBLE);
                    break;

                // The stored number matches the button's position, so it pairs with
                // singleAnswerInputN and the answerN key sent in the payload.
                case R.id.rb_select_answer_add_1:
                    selectedAnswerIndex = 1;
                    String answerValue1 = singleAnswerInput1.getText().toString();
                    break;

                case R.id.rb_select_answer_add_2:
                    selectedAnswerIndex = 2;
                    String answerValue2 = singleAnswerInput2.getText().toString();
                    break;

                case R.id.rb_select_answer_add_3:
                    selectedAnswerIndex = 3;
                    String answerValue3 = singleAnswerInput3.getText().toString();
                    break;

                case R.id.rb_select_answer_add_4:
                    selectedAnswerIndex = 4;
                    String answerValue4 = singleAnswerInput4.getText().toString();
                    break;

                case R.id.rb_select_answer_add_5:
                    selectedAnswerIndex = 5;
                    String answerValue5 = singleAnswerInput5.getText().toString();
                    break;

                case R.id.rb_select_answer_add_6:
                    selectedAnswerIndex = 6;
                    String answerValue6 = singleAnswerInput6.getText().toString();
                    break;

                case R.id.rb_select_answer_add_7:
                    selectedAnswerIndex = 7;
                    String answerValue7 = singleAnswerInput7.getText().toString();
                    break;

                case R.id.rb_select_answer_add_8:
                    selectedAnswerIndex = 8;
                    String answerValue8 = singleAnswerInput8.getText().toString();
                    break;

            }
        }
    }
}
