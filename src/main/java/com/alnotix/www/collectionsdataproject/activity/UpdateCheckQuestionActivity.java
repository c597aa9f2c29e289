/*
 * Lets a user edit one stored survey question and send the changes back to a server. On creation
 * the activity binds its widgets and reads a JSON question saved under the "questionCollection"
 * preference key. It then fills in the title, the question type, up to eight option texts with
 * their checked choices, and a preview image. Picking a picture first checks storage permission,
 * shows the image and uploads its file; an ok reply from the upload updates the shared imageUrl
 * field that later submissions carry. Submit builds a JSON body for the current answer type and
 * posts it, and any reply clears the form and goes back.
 */
package com.alnotix.www.collectionsdataproject.activity;

import okhttp3.Call;
import android.Manifest;
import android.content.ContentResolver;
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
import com.alnotix.www.collectionsdataproject.bean.QuestionCollection;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.collection.SharedPrefs;
import app.collection.UserSession;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.Request;
import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Widget fields are public and assigned once in bindViews; every other method assumes bindViews
 * has already run.
 */
public class UpdateCheckQuestionActivity extends BaseActivity {
    public ImageView backImage;
    public RadioGroup answerTypeGroup,answerGroup;
    //图片容器
    public RelativeLayout pictureLayout;
    //提交，取消按钮
    public Button submitButton,cancelButton;
    //示例ImageView
    public ImageView pictureImage;

    /**
     * Request code handed to the image picker and matched again in onActivityResult; only results
     * with this code reach handlePickResult.
     */
    public int  pickImageRequestCode=1;
    public int uploadRequestCode=2;
    //标题
    public EditText titleInput;
    //选项类型
    public RadioButton singleChoiceTypeRadio, multiChoiceTypeRadio, inputTypeRadio;
    //单项、多项选择内容容器
    public LinearLayout singleAnswerLayout,multiAnswerLayout;
    //单项选择单选按钮
    public RadioButton optionRadio1, optionRadio2, optionRadio3,
            optionRadio4,optionRadio5,optionRadio6,optionRadio7,optionRadio8;
    //多项选择复选框
    public CheckBox multiOptionBox1,multiOptionBox2,multiOptionBox3,multiOptionBox4,
            multiOptionBox5,multiOptionBox6,multiOptionBox7,multiOptionBox8;
    //单项选择内容编辑
    public EditText singleOptionInput1,singleOptionInput2,singleOptionInput3,
            singleOptionInput4,singleOptionInput5,singleOptionInput6,
            singleOptionInput7,singleOptionInput8;
    //多项选择内容编辑
    public EditText inputAnswer1, inputAnswer2, inputAnswer3, inputAnswer4,
            inputAnswer5,inputAnswer6,inputAnswer7,inputAnswer8;
    //填空问题内容编辑
    public EditText inputAnswer;
    //当前选择的问题选项类型 单项选择，多项选择，填空回答
    public int selectedAnswerType = 1;
    /**
     * Id of the question being edited, copied from the stored collection and sent back as the
     * quoted "id" value in every submission; it stays 0 when loading fails.
     */
    public long questionId;
    //图片url
    public String imageUrl="";
    /**
     * Group number from the stored question, used only by buildUserInfo; it stays null when no
     * question could be loaded.
     */
    public String groupNumber;
    public UpdateCheckQuestionActivity() {

    }

    /**
     * 1.绑定控件
     * 2.加载问题集
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_check_question);
        // Widgets must be bound first, because fillQuestion writes into them and the listeners
        // attached there react to the checks it sets.
        bindViews();
        loadQuestionCollection();
    }

    /**
     * 从SharedPrefs中加载QuestionCollection
     */
    private void loadQuestionCollection() {
        // An absent or empty preference value makes parseQuestionCollection return null, and the
        // early return below then leaves the form blank.
        String jsonStr = SharedPrefs.getString(getApplicationContext(), "questionCollection");
        QuestionCollection questionCollection = parseQuestionCollection(jsonStr);
        if(questionCollection == null){
            return;
        }
        imageUrl = questionCollection.getImgUrl();
        groupNumber = questionCollection.getGroupNumber();
        // Values shorter than ten characters count as no image. For example, the four-character
        // text "null" that getString gives for a JSON null becomes an empty string, so submissions
        // send "imgUrl":"".
        if(imageUrl.length()<10){
            imageUrl="";
        }
        questionId = questionCollection.getId();
        fillQuestion(questionCollection);
    }
    /**
     * 绑定变量
     */
    private void bindViews() {
        //返回
        backImage = findViewById(R.id.img_back_update_question);
        answerTypeGroup = findViewById(R.id.radioGroup_answer_type);
        answerGroup = findViewById(R.id.rg_answer_group);
        singleChoiceTypeRadio = findViewById(R.id.rb_answer_question_1);
        multiChoiceTypeRadio = findViewById(R.id.rb_answer_question_2);
        inputTypeRadio = findViewById(R.id.rb_answer_question_3);
        optionRadio1 = findViewById(R.id.rb_select_answer_1);
        optionRadio2 = findViewById(R.id.rb_select_answer_2);
        optionRadio3 = findViewById(R.id.rb_select_answer_3);
        optionRadio4 = findViewById(R.id.rb_select_answer_4);
        optionRadio5 = findViewById(R.id.rb_select_answer_5);
        optionRadio6 = findViewById(R.id.rb_select_answer_6);
        optionRadio7 = findViewById(R.id.rb_select_answer_7);
        optionRadio8 = findViewById(R.id.rb_select_answer_8);
        multiOptionBox1 = findViewById(R.id.cb_multi_answer_1);
        multiOptionBox2 = findViewById(R.id.cb_multi_answer_2);
        multiOptionBox3 = findViewById(R.id.cb_multi_answer_3);
        multiOptionBox4 = findViewById(R.id.cb_multi_answer_4);
        multiOptionBox5 = findViewById(R.id.cb_multi_answer_5);
        multiOptionBox6 = findViewById(R.id.cb_multi_answer_6);
        multiOptionBox7 = findViewById(R.id.cb_multi_answer_7);
        multiOptionBox8 = findViewById(R.id.cb_multi_answer_8);
        singleOptionInput1 = findViewById(R.id.et_single_input_answer_1);
        singleOptionInput2 = findViewById(R.id.et_single_input_answer_2);
        singleOptionInput3 = findViewById(R.id.et_single_input_answer_3);
        singleOptionInput4 = findViewById(R.id.et_single_input_answer_4);
        singleOptionInput5 = findViewById(R.id.et_single_input_answer_5);
        singleOptionInput6 = findViewById(R.id.et_single_input_answer_6);
        singleOptionInput7 = findViewById(R.id.et_single_input_answer_7);
        singleOptionInput8 = findViewById(R.id.et_single_input_answer_8);
        inputAnswer1 = findViewById(R.id.et_input_answer_question_1);
        inputAnswer2 = findViewById(R.id.et_input_answer_question_2);
        inputAnswer3 = findViewById(R.id.et_input_answer_question_3);
        inputAnswer4 = findViewById(R.id.et_input_answer_question_4);
        inputAnswer5 = findViewById(R.id.et_input_answer_question_5);
        inputAnswer6 = findViewById(R.id.et_input_answer_question_6);
        inputAnswer7 = findViewById(R.id.et_input_answer_question_7);
        inputAnswer8 = findViewById(R.id.et_input_answer_question_8);
        inputAnswer = findViewById(R.id.et_input_answer_question);
        singleAnswerLayout = findViewById(R.id.ll_one_answer_question);
        multiAnswerLayout = findViewById(R.id.ll_multi_answer_question);

        submitButton = findViewById(R.id.btn_answer_question_submit);
        cancelButton = findViewById(R.id.btn_answer_question_cacel);
        pictureImage = findViewById(R.id.iv_update_question_picture);
        pictureLayout = findViewById(R.id.rl_update_question_picture);
        titleInput = findViewById(R.id.et_group_manager_update_question);
        // Each view gets its own stateless ClickListener, so what happens depends only on the
        // clicked view id.
        backImage.setOnClickListener(new ClickListener());
        pictureLayout.setOnClickListener(new ClickListener());
        cancelButton.setOnClickListener(new ClickListener());
        submitButton.setOnClickListener(new ClickListener());
        // Both groups share AnswerTypeListener. When clearAnswerChoices clears answerGroup from
        // inside that listener, the listener fires again with nothing checked, and the NO_ID guard
        // stops that second call.
        answerTypeGroup.setOnCheckedChangeListener(new AnswerTypeListener());
        answerGroup.setOnCheckedChangeListener(new AnswerTypeListener());

    }

    /**
     * Reads the group's current checked id rather than the checkedId argument, then acts only on
     * the three answer-type buttons.
     */
    public class AnswerTypeListener implements RadioGroup.OnCheckedChangeListener {


        public AnswerTypeListener() {
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            //获得被选中的RadioButton的文字
                int radioId = group.getCheckedRadioButtonId(); //获取选中的radioId
                // clearCheck reports a change with nothing checked; returning here keeps
                // findViewById from being called with NO_ID.
                if (radioId == View.NO_ID) return;
                RadioButton rb = findViewById(radioId);  //通过id得到radioButton
                String selectedAnswerTypeText = rb.getText().toString();
                // Type buttons set selectedAnswerType, which submitAnswer reads later. They then
                // clear all choices so answers from the previous type are not sent with the new
                // one, and show only the matching panel.
                switch (radioId) {
                    // Example: checking the second type button sets selectedAnswerType to 2, makes
                    // the checkbox panel the only visible one, and sends the next submit to
                    // submitMultiChoice.
                    case R.id.rb_answer_question_1:
                        selectedAnswerType = 1;
                        clearAnswerChoices();
                        singleAnswerLayout.setVisibility(View.VISIBLE);
                        multiAnswerLayout.setVisibility(View.GONE);
                        inputAnswer.setVisibility(View.GONE);
                        break;
                    case R.id.rb_answer_question_2:
                        selectedAnswerType = 2;
                        clearAnswerChoices();
                        singleAnswerLayout.setVisibility(View.GONE);
                        multiAnswerLayout.setVisibility(View.VISIBLE);
                        inputAnswer.setVisibility(View.GONE);
                        break;
                    case R.id.rb_answer_question_3:
                        selectedAnswerType = 3;
                        clearAnswerChoices();
                        singleAnswerLayout.setVisibility(View.GONE);
                        multiAnswerLayout.setVisibility(View.GONE);
                        inputAnswer.setVisibility(View.VISIBLE);
                        break;
                    case   R.id.rb_select_answer_1:
                        String content = singleOptionInput1.getText().toString();
                        break;
                    case   R.id.rb_select_answer_2:
                        String content2 = singleOptionInput2.getText().toString();
                        break;
                    case   R.id.rb_select_answer_3:
                        String content3 = singleOptionInput3.getText().toString();
                        break;
                    case   R.id.rb_select_answer_4:
                        String content4 = singleOptionInput4.getText().toString();
                        break;
                    case   R.id.rb_select_answer_5:
                        String content5 = singleOptionInput5.getText().toString();
                        break;
                    case   R.id.rb_select_answer_6:
                        String content6 = singleOptionInput6.getText().toString();
                        break;
                    case   R.id.rb_select_answer_7:
                        String content7 = singleOptionInput7.getText().toString();
                        break;
                    case   R.id.rb_select_answer_8:
                        String content8 = singleOptionInput8.getText().toString();
                        break;
                }

        }
    }

    /**
     * 单击事件监听器
     */
    public class ClickListener implements View.OnClickListener {

        public ClickListener() {

        }

        @Override
        public void onClick(View v) {
            // Views not listed do nothing; cancel and the back image both finish without sending
            // anything.
            switch (v.getId()) {
                case R.id.rl_update_question_picture:
                    checkStoragePermission();
                    break;
                case R.id.btn_answer_question_cacel:
                    finish();
                    break;
                case R.id.btn_answer_question_submit:
                    // Passes the field, so the type chosen last through AnswerTypeListener (or the
                    // default 1) decides which body is built.
                    submitAnswer(selectedAnswerType);
                    break;
                case R.id.img_back_update_question:
                    finish();
                    break;
            }

        }
    }

    /**
     * 选择图片
     */
    private void startImagePick() {
        // Picks from external image media; the chosen item comes back in onActivityResult under
        // pickImageRequestCode.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, pickImageRequestCode);
    }
    /**
     * 检查是否有被授予文件读写的权限
     */
    private void checkStoragePermission() {
        // When the permission is missing it is only requested, with code 100, and the picker does
        // not open in this call.
        int permission = ContextCompat.checkSelfPermission(this, PICTURE_PERMISSION);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{PICTURE_PERMISSION}, 100);
        } else {
            startImagePick();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for any other request code are ignored by this method.
        if (requestCode == pickImageRequestCode) {
            handlePickResult(resultCode, data);
        }
    }

    private void handlePickResult(int resultCode, @Nullable Intent data) {
        // A cancelled pick leaves both the preview and imageUrl unchanged.
        if (resultCode == RESULT_OK) {
            try {
                Bitmap bm = null;
                // 获得图片的uri
                Uri originalUri = data.getData();
                // With a URI, the full bitmap is loaded through the resolver; without one, only
                // the "data" bitmap from the extras is shown. The upload needs the URI, so an
                // extras-only result is previewed but never uploaded.
                if (originalUri != null) {
                    // 外界的程序访问ContentProvider所提供数据 可以通过ContentResolver接口
                    ContentResolver resolver = getContentResolver();
                    //加载到ImageView
                    bm = MediaStore.Images.Media.getBitmap(resolver, originalUri);
                    pictureImage.setImageBitmap(bm);
                } else {
                    //获取返回数据中的图片
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        bm = bundle.getParcelable("data");
                        pictureImage.setImageBitmap(bm);
                    }
                }
                //上传图片
                uploadFromUri(originalUri);
            } catch (IOException e) {
                // A failed bitmap load also skips the upload, since the exception leaves the try
                // block before uploadFromUri is reached.
                e.printStackTrace();
            }

        }
    }
    /**
     * 从uri中上传图片
     * @param uri
     */
    private void uploadFromUri(Uri uri){
        // Nothing is uploaded, and no message is shown, when the URI cannot be turned into an
        // existing file.
        File file = resolveFile(uri,this);
        if (file != null && file.exists()) {
            uploadImageFile(file);
        }
    }
    /**
     * 从uri解析出来文件（file或content）
     * @param uri
     * @param context
     * @return
     */
    private File resolveFile(Uri uri, Context context){
        if(null == uri){
            return null;
        }
        File file = null;
        // File URIs map straight to their path and content URIs go through a MediaStore query; any
        // other scheme returns null, so nothing is uploaded.
        switch (uri.getScheme()){
            case ContentResolver.SCHEME_FILE:
                file = new File(uri.getPath());
                break;
            case ContentResolver.SCHEME_CONTENT:
                file = getFileFromUri(uri, context);
                break;
        }
        return file;
    }
    /**
     * 通过ContentResolver查询content uri对应的文件
     * @param uri
     * @param context
     * @return
     */
    private File getFileFromUri(Uri uri, Context context) {
        if (null == uri) {
            return null;
        }
        File file = null;

        // Only the DATA column is requested, and its value is used as a file system path.
        String[] projection = {MediaStore.MediaColumns.DATA};
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(uri, projection, null, null, null);
        if (null != cursor) {
            // The cursor is closed right after this single read and before the File is built; an
            // empty value leaves the result null.
            String data = firstRowString(cursor, projection[0]);
            cursor.close();
            if (!TextUtils.isEmpty(data)) {
                file = new File(data);
            }
        }
        return file;
    }
    /**
     * 上传图片文件
     * @param file
     */
    private void uploadImageFile(File file){
        if (!file.exists()) {
            toastHelper.show("文件不存在，请修改文件路径");
            return;
        }
        Map<String, String> headers = new HashMap<String, String>();
        // A new random UUID is made for each upload. It goes into the query string, into a header
        // named uuid, and once more under the key uuid to the chained call; the query also carries
        // the current user's UUID from UserSession.
        String uuid = UUID.randomUUID().toString();
        String uploadUrl = "http://www.server.example/collectionsData//uploads/uploadimages.json?myuuid="+UserSession.getCurrentUser().getUuid()+"&uuid="+uuid;

        headers.put("uuid", uuid);

        ((i.h.a.a.d.g_2) i.h.a.a.b.h()
                .a("file", ".png", file).a(uploadUrl))
                .a(headers)
                .a("uuid", uuid)
                .a()
                .b(new UploadCallback());
    }
    /**
     * Handles the outcome of uploadImageFile: a failure shows the busy toast, and a non-null reply
     * goes to parseUploadResponse. The other overrides only delegate to the superclass.
     */
    public class UploadCallback extends i.h.a.a.e.d {
        /**
         * 失败回调
         *
         * @param call
         * @param e
         * @param id
         */
        @Override
        public void a(Call call, Exception e, int id) {
            toastHelper.show("亲，服务器正忙！");
        }

        /**
         * 请求响应回调
         *
         * @param response
         * @param id
         */
        @Override
        public void a(String response, int id) {
            // The reply text goes to parseUploadResponse, which alone decides whether imageUrl
            // changes.
            if (null != response) {
                parseUploadResponse(response);
            }
        }

        /**
         * 上传下载时候的进度
         *
         * @param progress
         * @param total
         * @param id
         */
        @Override
        public void a(float progress, long total, int id) {
            super.a(progress, total, id);
        }

        /**
         * 请求之后回调
         *
         * @param id
         */
        @Override
        public void a(int id) {
            super.a(id);
        }

        /**
         * 请求之前回调
         *
         * @param request
         * @param id
         */
        @Override
        public void a(Request request, int id) {
            super.a(request, id);
        }
    }

    /**
     * 上传返回时的处理
     *
     * @param result
     */
    private void parseUploadResponse(String result) {
        try {
            if (result == null || result.length() == 0 || result.isEmpty() || result.equals("")) {
                return;
            }
            // The keys messg, imgUrl and status are all required. A missing one throws
            // JSONException, which is caught below and leaves imageUrl as it was.
            JSONObject root = new JSONObject(result);
            String messg = root.getString("messg");
            String url = root.getString("imgUrl");
            String status = root.getString("status");
            // The server message is shown whatever the status, so a failed upload still shows its
            // text.
            toastHelper.show(messg);
            // Only an "ok" status changes imageUrl. For example, imgUrl "uploads/a.png" gets the
            // server prefix added in front, a value that already holds the prefix is kept whole,
            // and an empty value leaves imageUrl unchanged.
            if ("ok".equals(status)) {
                //上传成功
                if (!url.contains("http://www.server.example/collectionsData/") && !TextUtils.isEmpty(url)) {
                    imageUrl = "http://www.server.example/collectionsData/" + url;
                } else if (url.contains("http://www.server.example/collectionsData/")) {
                    imageUrl = url;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * 提交答案
     * @param selectedAnswerType
     */
    private void submitAnswer(int selectedAnswerType) {
        // The title is read once and passed on; a type other than 1, 2 or 3 sends nothing.
        String title = titleInput.getText().toString();
        switch (selectedAnswerType) {
            case 1:
                submitSingleChoice(title);
                break;
            case 2:
                submitMultiChoice(title);
                break;
            case 3:
                submitTextAnswer(title);
                break;
        }
    }

    /**
     * 提交单项答案
     */
    private void submitSingleChoice(String title) {
        //初始化{"answer1":"","answer2":"","answer3":""}
        Map map = new HashMap();
        // getText().toString() gives text rather than null, so every check below passes and all
        // eight answerN keys are written, empty options included.
        String answer1 = singleOptionInput1.getText().toString();
        String answer2 = singleOptionInput2.getText().toString();
        String answer3 = singleOptionInput3.getText().toString();
        String answer4 = singleOptionInput4.getText().toString();
        String answer5 = singleOptionInput5.getText().toString();
        String answer6 = singleOptionInput6.getText().toString();
        String answer7 = singleOptionInput7.getText().toString();
        String answer8 = singleOptionInput8.getText().toString();

        //遍历所有选项，收集输入与选择结果
        int selected = 0;
        if (answer1 != null) {
            map.put("answer1", answer1);
            // The buttons are tested in order and each hit overwrites selected, so the result is
            // the highest checked number. With option 3 checked it is 3; with none checked it
            // stays 0.
            if (optionRadio1.isChecked()) {
                selected = 1;
            }
        }
        if (answer2 != null) {
            map.put("answer2", answer2);
            if (optionRadio2.isChecked()) {
                selected = 2;
            }
        }
        if (answer3 != null) {
            map.put("answer3", answer3);
            if (optionRadio3.isChecked()) {
                selected = 3;
            }
        }
        if (answer4 != null) {
            map.put("answer4", answer4);
            if (optionRadio4.isChecked()) {
                selected = 4;
            }
        }
        if (answer5 != null) {
            map.put("answer5", answer5);
            if (optionRadio5.isChecked()) {
                selected = 5;
            }
        }
        if (answer6 != null) {
            map.put("answer6", answer6);
            if (optionRadio6.isChecked()) {
                selected = 6;
            }
        }
        if (answer7 != null) {
            map.put("answer7", answer7);
            if (optionRadio7.isChecked()) {
                selected = 7;
            }
        }
        if (answer8 != null) {
            map.put("answer8", answer8);
            if (optionRadio8.isChecked()) {
                selected = 8;
            }
        }

        //封装{"question": parameters}

        JSONObject json = new JSONObject(map);

        //封装parameters
        StringBuilder parameters = new StringBuilder();
        // The body is built by hand. id and selectedList are wrapped in quotes as strings, title
        // is escaped by JSONObject.quote, imgUrl sits between quotes as it is, infor is the nested
        // object from buildUserInfo, and answer is the map above. Example:
        // {"question":{"id":"12",...,"type":"1",...,"selectedList":"3","answer":{...}}}.
        parameters.append("{\"question\":").append("{")
                .append("\"id\"").append(":").append("\"").append(questionId).append("\"").append(",")
                .append("\"title\"").append(":").append(JSONObject.quote(title)).append(",")
                .append("\"imgUrl\"").append(":").append("\"").append(imageUrl).append("\"").append(",")
                .append("\"type\"").append(":").append("\"1\"").append(",")
                .append("\"infor\"").append(":").append(buildUserInfo()).append(",")
                .append("\"selectedList\"").append(":").append("\"").append(selected).append("\"").append(",")
                .append("\"answer\"").append(":").append(json)
                .append("}").append("}");
        // The body is sent at once; this method does not check that a title or any option was
        // entered.
        postQuestion(parameters.toString());
    }

    /**
     * 提交多选项答案
     *
     * @param title
     */
    private void submitMultiChoice(String title) {
        Map map = new HashMap();//初始化{"answer1":"","answer2":"","answer3":""}

        String answer1 = inputAnswer1.getText().toString();
        String answer2 = inputAnswer2.getText().toString();
        String answer3 = inputAnswer3.getText().toString();
        String answer4 = inputAnswer4.getText().toString();
        String answer5 = inputAnswer5.getText().toString();
        String answer6 = inputAnswer6.getText().toString();
        String answer7 = inputAnswer7.getText().toString();
        String answer8 = inputAnswer8.getText().toString();

        // Each checked box adds its number and a comma. For example, boxes 1, 3 and 4 give
        // "1,3,4,", which the trim below turns into "1,3,4"; no checked boxes give an empty
        // string.
        String selected="";
        //遍历所有选项，收集输入与选择结果
        if(answer1!=null){
            map.put("answer1",answer1);
            if(multiOptionBox1.isChecked()){
                selected+="1,";
            }
        }
        if(answer2!=null){
            map.put("answer2",answer2);
            if(multiOptionBox2.isChecked()){
                selected+="2,";
            }
        }
        if(answer3!=null){
            map.put("answer3",answer3);
            if(multiOptionBox3.isChecked()){
                selected+="3,";
            }
        }
        if(answer4!=null){
            map.put("answer4",answer4);
            if(multiOptionBox4.isChecked()){
                selected+="4,";
            }
        }
        if(answer5!=null){
            map.put("answer5",answer5);
            if(multiOptionBox5.isChecked()){
                selected+="5,";
            }
        }
        if(answer6!=null){
            map.put("answer6",answer6);
            if(multiOptionBox6.isChecked()){
                selected+="6,";
            }
        }
        if(answer7!=null){
            map.put("answer7",answer7);
            if(multiOptionBox7.isChecked()){
                selected+="7,";
            }
        }
        if(answer8!=null){
            map.put("answer8",answer8);
            if(multiOptionBox8.isChecked()){
                selected+="8,";
            }
        }
        // Only the last trailing comma is dropped, giving the comma list that parseSelectedList
        // reads back.
        if(selected.endsWith(",")){
            selected=selected.substring(0,selected.length()-1);
        }
        //封装{"question": parameters}

        JSONObject json = new JSONObject(map);
        //封装parameters
        StringBuilder parameters = new StringBuilder();
        // Same body layout as submitSingleChoice, with type "2" and the comma list as
        // selectedList.
        parameters.append("{\"question\":").append("{")
                .append("\"id\"").append(":").append("\"").append(questionId).append("\"").append(",")
                .append("\"title\"").append(":").append(JSONObject.quote(title)).append(",")
                .append("\"imgUrl\"").append(":").append("\"").append(imageUrl).append("\"").append(",")
                .append("\"type\"").append(":").append("\"2\"").append(",")
                .append("\"infor\"").append(":").append(buildUserInfo()).append(",")
                .append("\"selectedList\"").append(":").append("\"").append(selected).append("\"").append(",")
                .append("\"answer\"").append(":").append(json)
                .append("}").append("}");
        postQuestion(parameters.toString());
    }

    /**
     * 提交填空答案
     *
     * @param title
     */
    private void submitTextAnswer(String title) {
        //初始化{"answer1":""}
        Map map = new HashMap();
        // Only answer1 is sent for this type, the same key fillInputAnswer reads.
        String answer1 = inputAnswer.getText().toString();
        if(answer1!=null){
            map.put("answer1",answer1);
        }
        //封装{"question": parameters}
        JSONObject json = new JSONObject(map);
        //封装parameters
        StringBuilder parameters = new StringBuilder();
        // Same body layout, with type "3" and an empty selectedList, since a typed answer has no
        // chosen option.
        parameters.append("{\"question\":").append("{")
                .append("\"id\"").append(":").append("\"").append(questionId).append("\"").append(",")
                .append("\"title\"").append(":").append(JSONObject.quote(title)).append(",")
                .append("\"imgUrl\"").append(":").append("\"").append(imageUrl).append("\"").append(",")
                .append("\"type\"").append(":").append("\"3\"").append(",")
                .append("\"infor\"").append(":").append(buildUserInfo()).append(",")
                .append("\"selectedList\"").append(":").append("\"").append("\"").append(",")
                .append("\"answer\"").append(":").append(json)
                .append("}").append("}");
        postQuestion(parameters.toString());

    }

    /**
     * 填充问题
     *
     * @param questionCollection
     */
    private void fillQuestion(QuestionCollection questionCollection) {
        // Any exception while filling is caught here, so a failure leaves the form partly filled
        // with no message.
        try {
            //填充答案
            titleInput.setText(questionCollection.getTitle());
            // Each branch checks its type button before filling answers. A type change through
            // AnswerTypeListener clears every choice and the free-text field, so the reverse order
            // would wipe what was just filled. An unknown type checks no button and fills no
            // answers.
            String type = questionCollection.getType();
            if ("1".equals(type)) {
                singleChoiceTypeRadio.setChecked(true);
                multiChoiceTypeRadio.setChecked(false);
                inputTypeRadio.setChecked(false);
                fillSingleChoiceAnswers(questionCollection);
            } else if ("2".equals(type)) {
                singleChoiceTypeRadio.setChecked(false);
                multiChoiceTypeRadio.setChecked(true);
                inputTypeRadio.setChecked(false);
                fillMultiChoiceAnswers(questionCollection);
            } else if ("3".equals(type)) {
                singleChoiceTypeRadio.setChecked(false);
                multiChoiceTypeRadio.setChecked(false);
                inputTypeRadio.setChecked(true);
                fillInputAnswer(questionCollection);
            }
            // The image is loaded from the collection's own URL, even when the type matched none
            // of the branches.
            loadImage(questionCollection.getImgUrl(),pictureImage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 填充填空输入类型问题的选项
     * @param questionCollection
     */
    private void fillInputAnswer(QuestionCollection questionCollection) {
        try {
            // The free-text answer is stored under answer1, the key submitTextAnswer writes.
            String inputAnswerStr = questionCollection.getAnswer1();
            inputAnswer.setText(inputAnswerStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 填充多项选择类型问题的选顶
     *
     * @param questionCollection
     */
    private void fillMultiChoiceAnswers(QuestionCollection questionCollection) {
        try {
            String answer1 = questionCollection.getAnswer1();
            String answer2 = questionCollection.getAnswer2();
            String answer3 = questionCollection.getAnswer3();
            String answer4 = questionCollection.getAnswer4();
            String answer5 = questionCollection.getAnswer5();
            String answer6 = questionCollection.getAnswer6();
            String answer7 = questionCollection.getAnswer7();
            String answer8 = questionCollection.getAnswer8();
            String selectedStr = questionCollection.getSelected();
            // selected holds option numbers counted from 1; for example, "1,3" checks boxes 1 and
            // 3. A non-numeric part throws here, before any option is filled, and the catch below
            // leaves all eight options untouched.
            List<Integer> selectedList = parseSelectedList(selectedStr);

            // An empty or missing option gets blank text and its box is left as it was; a filled
            // option's box is checked only when its number is in the list.
            if (answer1 != null && answer1.length()>0) {
                inputAnswer1.setText(answer1);
                multiOptionBox1.setChecked(selectedList.contains(1));
            }else{
                inputAnswer1.setText("");
            }
            if (answer2 != null && answer2.length()>0) {
                inputAnswer2.setText(answer2);
                multiOptionBox2.setChecked(selectedList.contains(2));
            }else{
                inputAnswer2.setText("");
            }
            if (answer3 != null && answer3.length()>0) {
                inputAnswer3.setText(answer3);
                multiOptionBox3.setChecked(selectedList.contains(3));
            }else{
                inputAnswer3.setText("");
            }
            if (answer4 != null && answer4.length()>0) {
                inputAnswer4.setText(answer4);
                multiOptionBox4.setChecked(selectedList.contains(4));
            }else{
                inputAnswer4.setText("");
            }
            if (answer5 != null && answer5.length()>0) {
                inputAnswer5.setText(answer5);
                multiOptionBox5.setChecked(selectedList.contains(5));
            }else{
                inputAnswer5.setText("");
            }
            if (answer6 != null && answer6.length()>0) {
                inputAnswer6.setText(answer6);
                multiOptionBox6.setChecked(selectedList.contains(6));
            }else{
                inputAnswer6.setText("");
            }
            if (answer7 != null && answer7.length()>0) {
                inputAnswer7.setText(answer7);
                multiOptionBox7.setChecked(selectedList.contains(7));
            }else{
                inputAnswer7.setText("");
            }
            if (answer8 != null && answer8.length()>0) {
                inputAnswer8.setText(answer8);
                multiOptionBox8.setChecked(selectedList.contains(8));
            }else{
                inputAnswer8.setText("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 填充单项选择类型问题的选项
     *
     * @param questionCollection
     */
    private void fillSingleChoiceAnswers(QuestionCollection questionCollection) {
        try {
            String answer1 = questionCollection.getAnswer1();
            String answer2 = questionCollection.getAnswer2();
            String answer3 = questionCollection.getAnswer3();
            String answer4 = questionCollection.getAnswer4();
            String answer5 = questionCollection.getAnswer5();
            String answer6 = questionCollection.getAnswer6();
            String answer7 = questionCollection.getAnswer7();
            String answer8 = questionCollection.getAnswer8();
            // 0 means no option was chosen and matches none of the radios below.
            int selected =0;
            String selectedStr = questionCollection.getSelected();
            // A single number is expected; for example, "3" checks optionRadio3. A non-numeric
            // value throws before any field is filled, and the catch below handles it.
            if(TextUtils.isEmpty(selectedStr)==false&&selectedStr.length()>0){
                selected  = Integer.parseInt(selectedStr);
            }
            //遍历答案（按顺序）
            if(answer1!=null&&answer1.length()>0){
                singleOptionInput1.setText(answer1);
                optionRadio1.setChecked(selected==1);
            }else{
                singleOptionInput1.setText("");
            }
            if(answer2!=null&&answer2.length()>0){
                singleOptionInput2.setText(answer2);
                optionRadio2.setChecked(selected==2);
            }else{
                singleOptionInput2.setText("");
            }
            if(answer3!=null&&answer3.length()>0){
                singleOptionInput3.setText(answer3);
                optionRadio3.setChecked(selected==3);
            }else{
                singleOptionInput3.setText("");
            }
            if(answer4!=null&&answer4.length()>0){
                singleOptionInput4.setText(answer4);
                optionRadio4.setChecked(selected==4);
            }else{
                singleOptionInput4.setText("");
            }
            if(answer5!=null&&answer5.length()>0){
                singleOptionInput5.setText(answer5);
                optionRadio5.setChecked(selected==5);
            }else{
                singleOptionInput5.setText("");
            }
            if(answer6!=null&&answer6.length()>0){
                singleOptionInput6.setText(answer6);
                optionRadio6.setChecked(selected==6);
            }else{
                singleOptionInput6.setText("");
            }
            if(answer7!=null&&answer7.length()>0){
                singleOptionInput7.setText(answer7);
                optionRadio7.setChecked(selected==7);
            }else{
                singleOptionInput7.setText("");
            }
            if(answer8!=null&&answer8.length()>0){
                singleOptionInput8.setText(answer8);
                optionRadio8.setChecked(selected==8);
            }else{
                singleOptionInput8.setText("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * json解析为问题
     *
     * @param jsonStr
     */
    private QuestionCollection parseQuestionCollection(String jsonStr) {
        try {
            if (jsonStr == null || jsonStr.length() == 0 || jsonStr.isEmpty() || jsonStr.equals("")) {
                return null;
            }
            // All seventeen keys must be present, because getString throws on a missing key; the
            // whole parse then fails and null is returned.
            JSONObject root = new JSONObject(jsonStr);
            String id = root.getString("id");
            String uuid = root.getString("uuid");
            String title = root.getString("title");
            String groupNumber = root.getString("groupNumber");
            String type = root.getString("type");
            String total = root.getString("total");
            String imgUrl = root.getString("imgUrl");
            String selected = root.getString("selected");
            String operate_time = root.getString("operate_time");
            String answer1 = root.getString("answer1");
            String answer2 = root.getString("answer2");
            String answer3 = root.getString("answer3");
            String answer4 = root.getString("answer4");
            String answer5 = root.getString("answer5");
            String answer6 = root.getString("answer6");
            String answer7 = root.getString("answer7");
            String answer8 = root.getString("answer8");

            QuestionCollection questionCollection = new QuestionCollection();
            // An empty id leaves the object's id unset; a non-empty one must be numeric for
            // Long.parseLong.
            if (!TextUtils.isEmpty(id)) {
                questionCollection.setId(Long.parseLong(id));
            }
            questionCollection.setUuid(uuid);
            questionCollection.setTitle(title);
            questionCollection.setGroupNumber(groupNumber);
            questionCollection.setType(type);
            questionCollection.setTotal(total);
            questionCollection.setImgUrl(imgUrl);
            questionCollection.setSelected(selected);
            questionCollection.setOperate_time(operate_time);
            questionCollection.setAnswer1(answer1);
            questionCollection.setAnswer2(answer2);
            questionCollection.setAnswer3(answer3);
            questionCollection.setAnswer4(answer4);
            questionCollection.setAnswer5(answer5);
            questionCollection.setAnswer6(answer6);
            questionCollection.setAnswer7(answer7);
            questionCollection.setAnswer8(answer8);
            return questionCollection;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解析数字字符串
     *
     * @param selectedStr
     */
    private List<Integer> parseSelectedList(String selectedStr) {
        // Always returns a list, empty for null or empty input, so fillMultiChoiceAnswers can call
        // contains without a null check.
        List<Integer> list = new ArrayList<>();
        if (TextUtils.isEmpty(selectedStr) || selectedStr.length() <= 0) {
            return list;
        }
        // Example: "3, 1,5" splits into "3", " 1" and "5"; spaces are removed and empty parts
        // skipped, giving 3, 1, 5, which is sorted to 1, 3, 5. Without a comma the whole string
        // must be one number, so "2" gives [2].
        if (selectedStr.contains(",")) {
            String[] data = selectedStr.split(",");
            for (int i = 0; i < data.length; i++) {
                String part = data[i];
                part = part.replace(" ", "").trim();
                if (TextUtils.isEmpty(part) || part.length() <= 0) {
                    continue;
                }
                list.add(Integer.parseInt(part));
            }
        } else {
            list.add(Integer.parseInt(selectedStr));
        }
        Collections.sort(list);
        return list;
    }

    /**
     * 加载图片
     *  @param imgUrl
     * @param imageView
     */
    private void loadImage(String imgUrl, ImageView imageView) {
        // An empty URL loads nothing and keeps the current image; otherwise banner_default is
        // shown while loading and when loading fails.
        if (!TextUtils.isEmpty(imgUrl)) {
            Picasso.with(this).load(imgUrl).placeholder(R.drawable.banner_default)
                    .error(R.drawable.banner_default).into(imageView);
        }
    }

    /**
     * 提交问题
     * @param parameters
     */
    private void postQuestion(String parameters) {
        // The hand-built JSON text and an application/json UTF-8 media type go to the chained call
        // along with the update servlet address; a new SubmitCallback handles the outcome.
        i.h.a.a.b.j()
                .a("http://www.server.example/collectionsData/UpdateQuestionCollectionServlet")
                .b(parameters)
                .a(MediaType.parse("application/json; charset=utf-8"))
                .a()
                .b(new SubmitCallback());
    }

    /**
     * 提交回调
     */
    public class SubmitCallback extends i.h.a.a.e.d {
        /**
         * 失败回调
         *
         * @param call
         * @param e
         * @param id
         */
        @Override
        public void a(Call call, Exception e, int id) {
            // A failure only shows the busy toast; the form stays filled so the user can submit
            // again.
            toastHelper.show("亲，服务器正忙！");
        }

        /**
         * 请求响应回调
         *
         * @param response
         * @param id
         */
        @Override
        public void a(String response, int id) {
            // Any non-null reply, whatever it says, resets the form and closes the screen.
            if (null != response) {
                resetAndClose(response);
            }
        }

        /**
         * 上传下载时候的进度
         *
         * @param progress
         * @param total
         * @param id
         */
        @Override
        public void a(float progress, long total, int id) {
            super.a(progress, total, id);
        }

        /**
         * 请求之后回调
         *
         * @param id
         */
        @Override
        public void a(int id) {
            super.a(id);
        }

        /**
         * 请求之前回调
         *
         * @param request
         * @param id
         */
        @Override
        public void a(Request request, int id) {
            super.a(request, id);
        }
    }

    /**
     * 重置并关闭
     * @param result
     */
    private void resetAndClose(String result) {
        // The form is cleared before leaving, imageUrl included.
        resetForm();
        onBackPressed();
    }

    /**
     * 用户信息json
     * @return
     */
    private String buildUserInfo(){
        Map map = new HashMap();
        // Builds {"uuid":...,"groupNumber":...} from the logged-in user and the loaded question;
        // every submit body inserts the result unquoted as its infor object.
        String uuid = UserSession.getCurrentUser().getUuid();
        map.put("uuid",uuid);
        map.put("groupNumber",groupNumber);
        JSONObject json = new JSONObject(map);
        return json.toString();
    }
    /**
     * 清空输入框
     */
    private void resetForm() {
        // imageUrl is reset together with the preview, so a later submit without a new upload
        // sends an empty image URL.
        imageUrl = "";
        pictureImage.setImageBitmap(null);
        titleInput.setText("");
        singleOptionInput1.setText("");
        singleOptionInput2.setText("");
        singleOptionInput3.setText("");
        singleOptionInput4.setText("");
        singleOptionInput5.setText("");
        singleOptionInput6.setText("");
        singleOptionInput7.setText("");
        singleOptionInput8.setText("");
        inputAnswer1.setText("");
        inputAnswer2.setText("");
        inputAnswer3.setText("");
        inputAnswer4.setText("");
        inputAnswer5.setText("");
        inputAnswer6.setText("");
        inputAnswer7.setText("");
        inputAnswer8.setText("");
        clearAnswerChoices();
    }

    /**
     * 清空选择结果
     */
    private void clearAnswerChoices() {
        // Clearing the group fires AnswerTypeListener with nothing checked, which it ignores, so
        // the current answer type and visible panel stay as they are.
        answerGroup.clearCheck();

        multiOptionBox1.setChecked(false);
        multiOptionBox2.setChecked(false);
        multiOptionBox3.setChecked(false);
        multiOptionBox4.setChecked(false);
        multiOptionBox5.setChecked(false);
        multiOptionBox6.setChecked(false);
        multiOptionBox7.setChecked(false);
        multiOptionBox8.setChecked(false);

        // The free-text answer is cleared here too, so every type switch through
        // AnswerTypeListener empties it.
        inputAnswer.setText("");
    }
}
