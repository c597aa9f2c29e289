/*
 * Lets a user compose a question for a group as single-choice, multiple-choice or fill-in,
 * optionally with a picture, and passes it as hand-built JSON to a request chain with a fixed
 * address. onCreate binds the views and reads the group number from the launching intent.
 * AnswerCheckListener switches the visible answer layout and records answerType and selectedIndex;
 * the submit button then routes through submitAnswer to one of three builders that end in
 * postQuestion. Picking a picture runs permission check, picker, handlePickResult,
 * uploadImageFromUri and uploadImage, and the upload reply sets imageUrl, which later submissions
 * embed. A submit reply with status "ok" resets the whole form, including imageUrl and
 * selectedIndex.
 */
package com.alnotix.www.collectionsdataproject.activity;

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
import com.alnotix.www.collectionsdataproject.bean.Person;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.collection.SharedPrefs;
import app.collection.UserSession;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields are public and shared between the inner listener classes and the private helpers; all
 * view fields are null until findViews has run.
 */
public class QuestionActivity extends BaseActivity {

  public ImageView backImage;
  public RadioGroup answerTypeGroup;
  public RadioGroup answerGroup;
  public RelativeLayout questionPictureLayout;
  public Button cancelButton;
  public Button submitButton;
  public Button previewButton;
  public ImageView questionPicture;
  public EditText questionTitleInput;
  public RadioButton answerRadio1;
  public RadioButton answerRadio2;
  public RadioButton answerRadio3;
  public RadioButton answerRadio4;
  public RadioButton answerRadio5;
  public RadioButton answerRadio6;
  public RadioButton answerRadio7;
  public RadioButton answerRadio8;
  public CheckBox multiAnswerCheck1;
  public CheckBox multiAnswerCheck2;
  public CheckBox multiAnswerCheck3;
  public CheckBox multiAnswerCheck4;
  public CheckBox multiAnswerCheck5;
  public CheckBox multiAnswerCheck6;
  public CheckBox multiAnswerCheck7;
  public CheckBox multiAnswerCheck8;
  public EditText singleAnswerInput1;
  public EditText singleAnswerInput2;
  public EditText singleAnswerInput3;
  public EditText singleAnswerInput4;
  public EditText singleAnswerInput5;
  public EditText singleAnswerInput6;
  public EditText singleAnswerInput7;
  public EditText singleAnswerInput8;
  public EditText fillAnswerInput1;
  public EditText fillAnswerInput2;
  public EditText fillAnswerInput3;
  public EditText fillAnswerInput4;
  public EditText fillAnswerInput5;
  public EditText fillAnswerInput6;
  public EditText fillAnswerInput7;
  public EditText fillAnswerInput8;
  public EditText singleQuestionInput;
  public LinearLayout oneAnswerLayout;
  public LinearLayout multiAnswerLayout;

  /**
   * Request code for the image picker; onActivityResult acts only on results carrying this code.
   */
  public int pickRequestCode = 1;
  public int secondRequestCode = 2;
  /**
   * Question kind chosen in the type radio group: 1 single-choice, 2 multiple-choice, 3 fill-in.
   * The listener sets it, and the submit click passes it to submitAnswer, which picks the builder.
   */
  public int answerType = 1;
  /**
   * Number 1 to 8 of the checked correct-answer radio button, or 0 when none is checked;
   * submitSingleChoice writes it as the quoted selectedList value, e.g. "3".
   */
  public int selectedIndex = 0;
  /**
   * Taken from the launching intent in loadGroupNumber, then sent in every question's jsonGroup
   * and forwarded to the preview screen.
   */
  public String groupNumber;
  /**
   * Stays empty until an upload reply with status "ok" supplies a picture address; it is quoted
   * into imgUrl of each question and cleared by resetForm.
   */
  public String imageUrl = "";

  /**
   * Must run after setContentView, since findViewById only finds views of the inflated layout.
   * Each view gets its own listener instance; both radio groups share one listener class, which
   * tells them apart by the checked button's id.
   */
  private void findViews(){
    backImage = (ImageView) findViewById(R.id.img_back_question);
    answerTypeGroup = (RadioGroup) findViewById(R.id.radioGroup_answer_type);
    answerGroup = (RadioGroup) findViewById(R.id.rg_answer_group);
    questionPictureLayout = (RelativeLayout) findViewById(R.id.rl_question_picture);
    cancelButton = (Button) findViewById(R.id.btn_answer_question_cacel);
    submitButton = (Button) findViewById(R.id.btn_answer_question_submit);
    previewButton = (Button) findViewById(R.id.btn_answer_question_preview);

    questionPicture = (ImageView) findViewById(R.id.iv_question_picture);

    questionTitleInput = (EditText) findViewById(R.id.et_group_manager_question);

    answerRadio1 = (RadioButton) findViewById(R.id.rb_select_answer_1);
    answerRadio2 = (RadioButton) findViewById(R.id.rb_select_answer_2);
    answerRadio3 = (RadioButton) findViewById(R.id.rb_select_answer_3);
    answerRadio4 = (RadioButton) findViewById(R.id.rb_select_answer_4);
    answerRadio5 = (RadioButton) findViewById(R.id.rb_select_answer_5);
    answerRadio6 = (RadioButton) findViewById(R.id.rb_select_answer_6);
    answerRadio7 = (RadioButton) findViewById(R.id.rb_select_answer_7);
    answerRadio8 = (RadioButton) findViewById(R.id.rb_select_answer_8);

    multiAnswerCheck1 = (CheckBox) findViewById(R.id.cb_multi_answer_1);
    multiAnswerCheck2 = (CheckBox) findViewById(R.id.cb_multi_answer_2);
    multiAnswerCheck3 = (CheckBox) findViewById(R.id.cb_multi_answer_3);
    multiAnswerCheck4 = (CheckBox) findViewById(R.id.cb_multi_answer_4);
    multiAnswerCheck5 = (CheckBox) findViewById(R.id.cb_multi_answer_5);
    multiAnswerCheck6 = (CheckBox) findViewById(R.id.cb_multi_answer_6);
    multiAnswerCheck7 = (CheckBox) findViewById(R.id.cb_multi_answer_7);
    multiAnswerCheck8 = (CheckBox) findViewById(R.id.cb_multi_answer_8);

    singleAnswerInput1 = (EditText) findViewById(R.id.et_single_input_answer_1);
    singleAnswerInput2 = (EditText) findViewById(R.id.et_single_input_answer_2);
    singleAnswerInput3 = (EditText) findViewById(R.id.et_single_input_answer_3);
    singleAnswerInput4 = (EditText) findViewById(R.id.et_single_input_answer_4);
    singleAnswerInput5 = (EditText) findViewById(R.id.et_single_input_answer_5);
    singleAnswerInput6 = (EditText) findViewById(R.id.et_single_input_answer_6);
    singleAnswerInput7 = (EditText) findViewById(R.id.et_single_input_answer_7);
    singleAnswerInput8 = (EditText) findViewById(R.id.et_single_input_answer_8);

    fillAnswerInput1 = (EditText) findViewById(R.id.et_input_answer_question_1);
    fillAnswerInput2 = (EditText) findViewById(R.id.et_input_answer_question_2);
    fillAnswerInput3 = (EditText) findViewById(R.id.et_input_answer_question_3);
    fillAnswerInput4 = (EditText) findViewById(R.id.et_input_answer_question_4);
    fillAnswerInput5 = (EditText) findViewById(R.id.et_input_answer_question_5);
    fillAnswerInput6 = (EditText) findViewById(R.id.et_input_answer_question_6);
    fillAnswerInput7 = (EditText) findViewById(R.id.et_input_answer_question_7);
    fillAnswerInput8 = (EditText) findViewById(R.id.et_input_answer_question_8);

    singleQuestionInput = (EditText) findViewById(R.id.et_input_answer_question);

    oneAnswerLayout = (LinearLayout) findViewById(R.id.ll_one_answer_question);
    multiAnswerLayout = (LinearLayout) findViewById(R.id.ll_multi_answer_question);

    backImage.setOnClickListener(new ClickHandler());
    questionPictureLayout.setOnClickListener(new ClickHandler());
    cancelButton.setOnClickListener(new ClickHandler());
    submitButton.setOnClickListener(new ClickHandler());
    previewButton.setOnClickListener(new ClickHandler());
    answerTypeGroup.setOnCheckedChangeListener(new AnswerCheckListener());
    answerGroup.setOnCheckedChangeListener(new AnswerCheckListener());
  }

  /**
   * Starts a pick of one image from external media storage; the result comes back through
   * onActivityResult with pickRequestCode.
   */
  private void openImagePicker() {
    Intent pickImageIntent = new Intent(Intent.ACTION_PICK);
    pickImageIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
    startActivityForResult(pickImageIntent, pickRequestCode);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == pickRequestCode) {
      handlePickResult(resultCode, data);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_question);

    findViews();
    initData();

  }

  /**
   * Dispatches by view id: submit builds and posts the question for the current answerType, back
   * and cancel both close the screen, the picture area starts the permission-and-pick flow, and
   * preview opens GroupUserCheckQuestionActivity with the same groupNumber extra.
   */
  public class ClickHandler implements View.OnClickListener {

    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.btn_answer_question_submit:
          submitAnswer(answerType);
          break;
        case R.id.img_back_question:
          finish();
          break;
        case R.id.btn_answer_question_cacel:
          finish();
          break;
        case R.id.rl_question_picture:
          requestStoragePermission();
          break;
        case R.id.btn_answer_question_preview:
          Intent intent = new Intent(QuestionActivity.this, GroupUserCheckQuestionActivity.class);
          intent.putExtra("groupNumber", groupNumber);
          startActivity(intent);
          break;
        default:
          break;
      }
    }
  }

  /**
   * Serves both the question-type group and the correct-answer group, because their button ids
   * differ: rb_answer_question_1 to 3 change the type, rb_select_answer_1 to 8 set selectedIndex.
   */
  public class AnswerCheckListener implements RadioGroup.OnCheckedChangeListener {

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
      int radioId = group.getCheckedRadioButtonId();
      // getCheckedRadioButtonId gives -1 once a group is cleared, e.g. by answerGroup.clearCheck
      // in clearSelections; the early return keeps the cast and getText below from acting on a
      // missing button.
      if (radioId == -1) return;
      RadioButton radioButton = (RadioButton) findViewById(radioId);
      String content = radioButton.getText().toString();
      switch (radioId) {
        case R.id.rb_answer_question_1:
          answerType = 1;
          // Changing the type clears any previously marked correct answers and the fill-in text,
          // so state from another question kind does not carry into the new one.
          clearSelections();
          oneAnswerLayout.setVisibility(View.VISIBLE);
          multiAnswerLayout.setVisibility(View.GONE);
          singleQuestionInput.setVisibility(View.GONE);
          break;
        case R.id.rb_answer_question_2:
          answerType = 2;
          clearSelections();
          oneAnswerLayout.setVisibility(View.GONE);
          multiAnswerLayout.setVisibility(View.VISIBLE);
          singleQuestionInput.setVisibility(View.GONE);
          break;
        case R.id.rb_answer_question_3:
          answerType = 3;
          clearSelections();
          oneAnswerLayout.setVisibility(View.GONE);
          multiAnswerLayout.setVisibility(View.GONE);
          singleQuestionInput.setVisibility(View.VISIBLE);
          break;
        case R.id.rb_select_answer_1:
          // When button 1 is checked this sets selectedIndex to 1; the same pattern holds for
          // buttons 2 to 8, each giving its own number.
          selectedIndex = answerRadio1.isChecked() ? 1 : 0;
          break;
        case R.id.rb_select_answer_2:
          selectedIndex = answerRadio2.isChecked() ? 2 : 0;
          break;
        case R.id.rb_select_answer_3:
          selectedIndex = answerRadio3.isChecked() ? 3 : 0;
          break;
        case R.id.rb_select_answer_4:
          selectedIndex = answerRadio4.isChecked() ? 4 : 0;
          break;
        case R.id.rb_select_answer_5:
          selectedIndex = answerRadio5.isChecked() ? 5 : 0;
          break;
        case R.id.rb_select_answer_6:
          selectedIndex = answerRadio6.isChecked() ? 6 : 0;
          break;
        case R.id.rb_select_answer_7:
          selectedIndex = answerRadio7.isChecked() ? 7 : 0;
          break;
        case R.id.rb_select_answer_8:
          selectedIndex = answerRadio8.isChecked() ? 8 : 0;
          break;
      }
    }
  }

  /**
   * 初始化 公共处理
   */
  private void initData() {
    loadGroupNumber();
  }

  /**
   * 提交问题
   */
  private void submitAnswer(int answerType) {
    // 获取问题标题
    String questionTitle = questionTitleInput.getText().toString();
    if (TextUtils.isEmpty(questionTitle)) {
      toastHelper.show("请输入问题");
      return;
    }

    switch (answerType) {
      case 1:
        submitSingleChoice(questionTitle);
        break;
      case 2:
        submitMultiChoice(questionTitle);
        break;
      case 3:
        submitFillInQuestion(questionTitle);
        break;
    }

  }

  /**
   * Sends type "3" with an empty selectedList; the answer object holds a single entry, answer1,
   * taken from singleQuestionInput.
   */
  private void submitFillInQuestion(String questionTitle) {
    String answer1 = singleQuestionInput.getText().toString();
    Map answerMap = new HashMap();

    StringBuilder jsonBuilder = new StringBuilder();

    if (answer1 != null) {
      answerMap.put("answer1", answer1);
    }

    // The base map (user uuid and groupNumber) becomes the nested jsonGroup object, and the answer
    // map becomes the nested answer object; both are appended through their string form.
    HashMap<String, String> baseInfoMap = buildBaseParams();
    JSONObject group = new JSONObject(baseInfoMap);
    JSONObject answerGroup = new JSONObject(answerMap);

    // Gives
    // {"question":{"title":...,"imgUrl":...,"type":"3","jsonGroup":{...},"selectedList":"","answer":{...}}}.
    // Title and imageUrl go through JSONObject.quote, so quotes or backslashes in them are
    // escaped; type is a quoted string, not a number.
    jsonBuilder.append("{")
        .append("\"question\":")//question
        .append("{")// question{

        .append("\"title\"")//title
        .append(":")//:
        .append(JSONObject.quote(questionTitle))//标题
        .append(",")//,

        .append("\"imgUrl\"")//imgUrl
        .append(":")//:
        .append(JSONObject.quote(imageUrl))//图片链接
        .append(",")//,

        .append("\"type\"")//type
        .append(":")//:
        .append("\"3\"")//类型
        .append(",")//,

        .append("\"jsonGroup\"")//jsonGroup
        .append(":")//:
        .append(group)//基本信息
        .append(",")//,

        .append("\"selectedList\"")//selectedList
        .append(":")//:
        .append("\"\"")//正确选项
        .append(",")//,

        .append("\"answer\"")//answer
        .append(":")//:
        .append(answerGroup)//选项

        .append("}")// question}

        .append("}");//}

    postQuestion(jsonBuilder.toString());
  }

  /**
   * 提交单选题
   */
  private void submitSingleChoice(String questionTitle) {
    // The eight option texts come from the single-choice inputs and go into the answer map as
    // answer1 to answer8.
    String answer1 = singleAnswerInput1.getText().toString();
    String answer2 = singleAnswerInput2.getText().toString();
    String answer3 = singleAnswerInput3.getText().toString();
    String answer4 = singleAnswerInput4.getText().toString();
    String answer5 = singleAnswerInput5.getText().toString();
    String answer6 = singleAnswerInput6.getText().toString();
    String answer7 = singleAnswerInput7.getText().toString();
    String answer8 = singleAnswerInput8.getText().toString();

    Map answerMap = new HashMap();

    StringBuilder jsonBuilder = new StringBuilder();

    if (answer1 != null) {
      answerMap.put("answer1", answer1);
    }
    if (answer2 != null) {
      answerMap.put("answer2", answer2);
    }
    if (answer3 != null) {
      answerMap.put("answer3", answer3);
    }
    if (answer4 != null) {
      answerMap.put("answer4", answer4);
    }
    if (answer5 != null) {
      answerMap.put("answer5", answer5);
    }
    if (answer6 != null) {
      answerMap.put("answer6", answer6);
    }
    if (answer7 != null) {
      answerMap.put("answer7", answer7);
    }
    if (answer8 != null) {
      answerMap.put("answer8", answer8);
    }

    HashMap<String, String> baseInfoMap = buildBaseParams();
    JSONObject group = new JSONObject(baseInfoMap);
    JSONObject answerGroup = new JSONObject(answerMap);

    // Same envelope as the fill-in builder but with type "1"; selectedList is selectedIndex
    // wrapped in quotes, so choosing option 3 gives "selectedList":"3" and choosing none gives
    // "0".
    jsonBuilder.append("{")
        .append("\"question\":")//question
        .append("{")// question{

        .append("\"title\"")//title
        .append(":")//:
        .append(JSONObject.quote(questionTitle))//标题
        .append(",")//,

        .append("\"imgUrl\"")//imgUrl
        .append(":")//:
        .append(JSONObject.quote(imageUrl))//图片链接
        .append(",")//,

        .append("\"type\"")//type
        .append(":")//:
        .append("\"1\"")//类型
        .append(",")//,

        .append("\"jsonGroup\"")//jsonGroup
        .append(":")//:
        .append(group)//基本信息
        .append(",")//,

        .append("\"selectedList\"")//selectedList
        .append(":")//:
        .append("\"")//
        .append(selectedIndex)//正确选项
        .append("\"")//
        .append(",")//,

        .append("\"answer\"")//answer
        .append(":")//:
        .append(answerGroup)//选项

        .append("}")// question}

        .append("}");//}
    postQuestion(jsonBuilder.toString());
  }

  /**
   * Hands the finished JSON body, the servlet address and a UTF-8 JSON media type to the request
   * chain, with SubmitCallback receiving the outcome.
   */
  private void postQuestion(String body) {
    String url = "http://www.collections.example/collectionsData/QuestionCollectionServlet";
    i.h.a.a.b
        .j()
        .a(url)
        .b(body)
        .a(MediaType.parse("application/json; charset=utf-8"))
        .a()
        .b(new SubmitCallback());
  }

  public class SubmitCallback extends i.h.a.a.e.d {

    @Override
    public void a(Call call, Exception e, int id) {
      toastHelper.show("亲，服务器正忙！");
    }

    @Override
    public void a(String response, int id) {
      if (response != null) {
        handleSubmitResponse(response);
      }
    }

    @Override
    public void a(float progress, long total, int id) {
      super.a(progress, total, id);
    }

    @Override
    public void a(Request request, int id) {
      super.a(request, id);
    }

    @Override
    public void a(int id) {
      super.a(id);
    }
  }

  /**
   * Clears the correct-answer marks of all three kinds and the fill-in text, but leaves option
   * texts, title and picture alone. Clearing answerGroup fires the listener with -1, which returns
   * early, so selectedIndex keeps its value here.
   */
  private void clearSelections() {
    answerGroup.clearCheck();

    multiAnswerCheck1.setChecked(false);
    multiAnswerCheck2.setChecked(false);
    multiAnswerCheck3.setChecked(false);
    multiAnswerCheck4.setChecked(false);
    multiAnswerCheck5.setChecked(false);
    multiAnswerCheck6.setChecked(false);
    multiAnswerCheck7.setChecked(false);
    multiAnswerCheck8.setChecked(false);

    singleQuestionInput.setText("");
  }

  /**
   * 重置表单
   */
  private void resetForm() {
    imageUrl = "";
    selectedIndex = 0;
    questionPicture.setImageBitmap(null);
    questionTitleInput.setText("");

    singleAnswerInput1.setText("");
    singleAnswerInput2.setText("");
    singleAnswerInput3.setText("");
    singleAnswerInput4.setText("");
    singleAnswerInput5.setText("");
    singleAnswerInput6.setText("");
    singleAnswerInput7.setText("");
    singleAnswerInput8.setText("");

    fillAnswerInput1.setText("");
    fillAnswerInput2.setText("");
    fillAnswerInput3.setText("");
    fillAnswerInput4.setText("");
    fillAnswerInput5.setText("");
    fillAnswerInput6.setText("");
    fillAnswerInput7.setText("");
    fillAnswerInput8.setText("");

    clearSelections();
  }

  /**
   * 基本信息：uuid 用户id，groupNumber 圈子编号
   **/
  private HashMap<String, String> buildBaseParams() {
    Person person = UserSession.getCurrentUser();
    String uuid = person.getUuid();
    HashMap<String, String> paramsMap = new HashMap<>();
    paramsMap.put("uuid", uuid);
    paramsMap.put("groupNumber", groupNumber);
    return paramsMap;
  }

  /**
   * 提交多选题
   */
  private void submitMultiChoice(String questionTitle) {
    // Option texts for the multiple-choice kind come from the fillAnswerInput fields, not the
    // singleAnswerInput ones used for single choice.
    String answer1 = fillAnswerInput1.getText().toString();
    String answer2 = fillAnswerInput2.getText().toString();
    String answer3 = fillAnswerInput3.getText().toString();
    String answer4 = fillAnswerInput4.getText().toString();
    String answer5 = fillAnswerInput5.getText().toString();
    String answer6 = fillAnswerInput6.getText().toString();
    String answer7 = fillAnswerInput7.getText().toString();
    String answer8 = fillAnswerInput8.getText().toString();

    String selectCheck = "";

    Map answerMap = new HashMap();

    StringBuilder jsonBuilder = new StringBuilder();

    // Each option adds its answer text and, when its box is checked, appends its number and a
    // comma to selectCheck in order 1 to 8.
    if (answer1 != null) {
      answerMap.put("answer1", answer1);
      selectCheck = multiAnswerCheck1.isChecked() ? selectCheck + "1," : selectCheck + "";
    }
    if (answer2 != null) {
      answerMap.put("answer2", answer2);
      selectCheck = multiAnswerCheck2.isChecked() ? selectCheck + "2," : selectCheck + "";
    }
    if (answer3 != null) {
      answerMap.put("answer3", answer3);
      selectCheck = multiAnswerCheck3.isChecked() ? selectCheck + "3," : selectCheck + "";
    }
    if (answer4 != null) {
      answerMap.put("answer4", answer4);
      selectCheck = multiAnswerCheck4.isChecked() ? selectCheck + "4," : selectCheck + "";
    }
    if (answer5 != null) {
      answerMap.put("answer5", answer5);
      selectCheck = multiAnswerCheck5.isChecked() ? selectCheck + "5," : selectCheck + "";
    }
    if (answer6 != null) {
      answerMap.put("answer6", answer6);
      selectCheck = multiAnswerCheck6.isChecked() ? selectCheck + "6," : selectCheck + "";
    }
    if (answer7 != null) {
      answerMap.put("answer7", answer7);
      selectCheck = multiAnswerCheck7.isChecked() ? selectCheck + "7," : selectCheck + "";
    }
    if (answer8 != null) {
      answerMap.put("answer8", answer8);
      selectCheck = multiAnswerCheck8.isChecked() ? selectCheck + "8," : selectCheck + "";
    }

    // Drops the trailing comma: boxes 2 and 5 checked give "2,5," and then "2,5"; no box checked
    // leaves the empty string, sent as "".
    if (selectCheck.endsWith(",")) {
      selectCheck = selectCheck.substring(0, selectCheck.length() - 1);
    }

    HashMap<String, String> baseInfoMap = buildBaseParams();
    JSONObject group = new JSONObject(baseInfoMap);
    JSONObject answerGroup = new JSONObject(answerMap);

    // Same envelope with type "2" and selectedList holding the comma-separated list of checked
    // option numbers as one quoted string.
    jsonBuilder.append("{")
        .append("\"question\":")//question
        .append("{")// question{

        .append("\"title\"")//title
        .append(":")//:
        .append(JSONObject.quote(questionTitle))//标题
        .append(",")//,

        .append("\"imgUrl\"")//imgUrl
        .append(":")//:
        .append(JSONObject.quote(imageUrl))//图片链接
        .append(",")//,

        .append("\"type\"")//type
        .append(":")//:
        .append("\"2\"")//类型
        .append(",")//,

        .append("\"jsonGroup\"")//jsonGroup
        .append(":")//:
        .append(group)//基本信息
        .append(",")//,

        .append("\"selectedList\"")//selectedList
        .append(":")//:
        .append("\"")//
        .append(selectCheck)//正确选项
        .append("\"")//
        .append(",")//,

        .append("\"answer\"")//answer
        .append(":")//:
        .append(answerGroup)//选项

        .append("}")// question}

        .append("}");//}

    postQuestion(jsonBuilder.toString());
  }

  /**
   * 从 intent 获取 groupNumber 并保存
   */
  private void loadGroupNumber() {
    // Also stores the value in SharedPrefs under global_groupnumber, so other code can read it
    // without this intent.
    groupNumber = getIntent().getStringExtra("groupNumber");
    SharedPrefs.putString(getApplicationContext(), "global_groupnumber", groupNumber);
  }

  /**
   * 处理问题发布的服务器返回
   */
  private void handleSubmitResponse(String response) {
    // optString yields an empty string for a missing key, so a reply without status is ignored
    // quietly; only status "ok" shows success and resets the form, and malformed JSON is caught
    // and printed.
    try {
      JSONObject jsonObject = new JSONObject(response);
      String msg = jsonObject.optString("messg");
      String status = jsonObject.optString("status");
      if ("ok".equals(status)) {
        toastHelper.show("提交成功");
        resetForm();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * //调用文件选择器
   */
  private void requestStoragePermission() {
    // Only when the permission is already granted does a tap open the picker; otherwise it asks
    // for PICTURE_PERMISSION with request code 100, and this method does nothing further.
    int permission = ContextCompat.checkSelfPermission(this, PICTURE_PERMISSION);
    if (permission == PackageManager.PERMISSION_GRANTED) {
      openImagePicker();
    } else {
      ActivityCompat.requestPermissions(
          this,
          new String[]{PICTURE_PERMISSION},
          100
      );
    }
  }

  /**
   * * 获取 file
   */
  private File getFileFromUri(Uri uri, Context context) {
    // Resolves a content uri through the media store's data column, a file uri directly from its
    // path, and gives null for any other scheme.
    if (uri == null) {
      return null;
    }

    switch (uri.getScheme()) {
      case "content":
        return getFilePathFromContentUri(uri, context);
      case "file":
        return new File(uri.getPath());
      default:
        return null;
    }
  }

  /**
   * 处理选择返回
   */
  private void handlePickResult(int resultCode, @Nullable Intent data) {
    // A cancelled pick does nothing. With a uri the bitmap is decoded from the content resolver;
    // without one, a bitmap is taken from the "data" extra for preview only, and since
    // uploadImageFromUri(null) gets a null file, nothing is uploaded.
    if (resultCode == RESULT_OK) {
      try {
        Uri uri = data.getData();
        if (uri != null) {
          Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
          questionPicture.setImageBitmap(bitmap);
        } else {
          Bundle extras = data.getExtras();
          if (extras != null) {
            Bitmap imageBitmap = extras.getParcelable("data");
            questionPicture.setImageBitmap(imageBitmap);
          }
        }
        uploadImageFromUri(uri);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * //从 uri 里获取到图片 file 并上传
   */
  private void uploadImageFromUri(Uri uri) {
    // Uploads only when the uri maps to a file that exists; otherwise the picture is shown but
    // imageUrl stays unchanged.
    File file = getFileFromUri(uri, this);
    if (file != null && file.exists()) {
      uploadImage(file);
    }
  }

  /**
   * //上传保存一个问题的图片
   */
  private void uploadImage(File file) {
    if (!file.exists()) {
      toastHelper.show("文件不存在，请修改文件路径");
      return;
    }
    // A fresh random id is generated per upload and sent three ways: in the query string beside
    // the user's uuid, in the params map, and again as a named "uuid" value in the chain.
    String fileUuid = UUID.randomUUID().toString();
    String uuid = UserSession.getCurrentUser().getUuid();
    String path = "http://www.collections.example/collectionsData//uploads/uploadimages.json?" + "myuuid=" + uuid + "&uuid=" + fileUuid;
    Map<String, String> params = new HashMap<>();
    params.put("uuid", fileUuid);

    // The file is added under the field name "file" with ".png" as its file name whatever its real
    // type; UploadCallback handles the outcome.
    i.h.a.a.b.h()
        .a("file", ".png", file)
        .a(path)
        .a(params)
        .a("uuid", fileUuid)
        .a()
        .b(new UploadCallback());
  }

  public class UploadCallback extends i.h.a.a.e.d {

    @Override
    public void a(Call call, Exception e, int id) {
      toastHelper.show("亲，服务器正忙...");
    }

    @Override
    public void a(String response, int id) {
      if (response != null) {
        handleUploadResponse(response);
      }
    }

    @Override
    public void a(float progress, long total, int id) {
      super.a(progress, total, id);
    }

    @Override
    public void a(Request request, int id) {
      super.a(request, id);
    }

    @Override
    public void a(int id) {
      super.a(id);
    }
  }

  /**
   * 获取 file ， content://
   */
  private File getFilePathFromContentUri(Uri contentUri,
                                         Context context) {
    // Reads the data column of the first row through firstRowString and closes the cursor
    // afterwards; a null cursor or an empty path yields null.
    if (contentUri == null) {
      return null;
    }
    String filePath = null;
    String[] filePathColumn = {MediaStore.MediaColumns.DATA};
    Cursor cursor = context.getContentResolver().query(contentUri, filePathColumn, null, null, null);
    if (cursor != null) {
      filePath = firstRowString(cursor, filePathColumn[0]);
      cursor.close();
    }
    return !TextUtils.isEmpty(filePath) ? new File(filePath) : null;

  }

  /**
   * 处理上传返回
   */
  private void handleUploadResponse(String response) {
    try {
      if (response == null || response.length() == 0 || response.isEmpty() || response.equals("")) {
        return;
      }
      // getString throws JSONException when messg, imgUrl or status is missing, which lands in the
      // catch and leaves imageUrl untouched.
      JSONObject jsonObject = new JSONObject(response);
      String msg = jsonObject.getString("messg");
      String imgUrl = jsonObject.getString("imgUrl");
      String status = jsonObject.getString("status");
      // The server message is shown whatever the status; only status "ok" updates imageUrl.
      toastHelper.show(msg);
      if ("ok".equals(status)) {
        //保存返回的图片url，相对路径补全为完整地址
        if (!imgUrl.contains("http://www.collections.example/collectionsData/") && !TextUtils.isEmpty(imgUrl)) {
          imageUrl = "http://www.collections.example/collectionsData/" + imgUrl;
        } else if (imgUrl.contains("http://www.collections.example/collectionsData/")) {
          imageUrl = imgUrl;
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
