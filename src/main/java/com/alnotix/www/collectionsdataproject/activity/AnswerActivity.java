/*
 * Shows survey questions one at a time, collects single-choice, multiple-choice or free-text
 * answers, and sends each answer to the server. The question list starts from a JSON string saved
 * under the "answer" preference. Pages fetched later are appended to it, and a question is removed
 * once its answer is accepted. Arrow taps and successful submits clear the form and then post
 * delayed handler messages, and those messages move currentIndex and render the next question.
 * When a fetched page is empty and no questions remain, the finish layout appears and a finish
 * request is sent. If the server replies "ok", the main screen opens. groupNumber and userNumber,
 * taken from the parsed data, are echoed back in every request body.
 */
package com.alnotix.www.collectionsdataproject.activity;

import okhttp3.Call;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alnotix.www.collectionsdataproject.R;
import com.alnotix.www.collectionsdataproject.base.BaseActivity;
import com.alnotix.www.collectionsdataproject.bean.QuestionCollection;

import app.collection.SharedPrefs;
import app.collection.UserSession;

import com.squareup.picasso.Picasso;

import okhttp3.Request;
import okhttp3.MediaType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *   作答题目的活动
 */

public class AnswerActivity extends BaseActivity {

    /**
     * Holds the last non-empty groupNumber seen while parsing or restoring. It is written into the
     * answer, preview and finish bodies.
     */
    public String groupNumber;
    /**
     * Holds the last non-empty userNumber. parseQuestions reads it from each item's "userNumber",
     * and applyLoadedQuestions reads it from the current question. It is sent in every request
     * body.
     */
    public String userNumber;
    public ImageView backImage;//返回
    public ImageView questionImage;//查看图片
    public TextView questionText;// 显示题目
    public TextView totalText;// 显示进度，全部数量
    public TextView mainLinkText;// 进入首页按钮
    public LinearLayout questionListLayout;//  显示问题布局
    public LinearLayout finishLayout;//  显示完成答题布局
    public LinearLayout addLayout;
    public LinearLayout questionButtonLayout;// 显示按钮布局
    public Button cancelButton;// 返回按钮
    public Button submitButton;// 提交按钮
    public RadioGroup radioGroup;//  单项选择题
    public RadioButton radioOption1;
    public RadioButton radioOption2;
    public RadioButton radioOption3;
    public RadioButton radioOption4;
    public RadioButton radioOption5;
    public RadioButton radioOption6;
    public RadioButton radioOption7;
    public RadioButton radioOption8;
    public LinearLayout checkBoxLayout;//  多项选择题
    public CheckBox checkBoxOption1;
    public CheckBox checkBoxOption2;
    public CheckBox checkBoxOption3;
    public CheckBox checkBoxOption4;
    public CheckBox checkBoxOption5;
    public CheckBox checkBoxOption6;
    public CheckBox checkBoxOption7;
    public CheckBox checkBoxOption8;
    public EditText answerInput;//  输入框
    public ImageView previousImage;
    public ImageView nextImage;
    /**
     * Overwritten from "totalPage" whenever a response carries it. Navigation only acts while
     * currentPage <= totalPage, so once currentPage passes it both arrows stop doing anything.
     */
    public Integer totalPage = 1;//  题目总页数
    /**
     * The 1-based page number sent as "page". showNextQuestion raises it when the list is empty,
     * and showPreviousQuestion lowers it under the same condition.
     */
    public Integer currentPage = 1;//  当前有效的页数
    /**
     * A zero-based position in questions, shown to the user as position + 1. The value -1 means a
     * new page was requested, so the next increment lands on its first item. The initial 1 only
     * survives if the saved position is empty.
     */
    public Integer currentIndex = 1;//  当前题目索引位置
    /**
     * Set only in applyLoadedQuestions from the restored list size. updateNavigationArrows uses it
     * to recognise the last position, so appends and removals do not change it.
     */
    public Integer questionCount = 0;// 题目数量
    /**
     * Set by showQuestion and handed to submitAnswer to pick how the answer is collected. It keeps
     * its old value if a question has an unrecognised type.
     */
    public String questionType = null;// 1单项 2多项 3输入
    /**
     * Replaced only when showQuestion receives a non-null question. The submit button posts this
     * object's id.
     */
    public QuestionCollection currentQuestion;// 当前
    /**
     * Replaced wholesale on restore, extended by appendQuestions, and shortened by
     * handleSubmitResponse after an accepted answer.
     */
    public List<QuestionCollection> questions = new ArrayList<>();// 题目

    /**
     * Views must be bound before restoreSavedState, because restoring renders a question straight
     * into them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer);
        bindViews();
        restoreSavedState();
    }

    /**
     * Looks up every widget and attaches a separate AnswerClickListener to each clickable view.
     * All the listeners dispatch on the view id, so sharing one instance would behave the same.
     */
    private void bindViews() {

        backImage = (ImageView) findViewById(R.id.img_back_answer);
        questionImage = (ImageView) findViewById(R.id.iv_question_answer);
        totalText = (TextView) findViewById(R.id.tv_questions_total);
        mainLinkText = (TextView) findViewById(R.id.tv_answer_main);
        questionText = (TextView) findViewById(R.id.tv_question);
        questionListLayout= (LinearLayout) findViewById(R.id.ll_question_list);
        finishLayout = (LinearLayout) findViewById(R.id.ll_finish_answer);
        addLayout = (LinearLayout) findViewById(R.id.ll_add_layout_answer);
        questionButtonLayout = (LinearLayout) findViewById(R.id.ll_question_button);
        //  单选
        radioGroup = (RadioGroup) findViewById(R.id.rg_layout_single_radioButton_answer);
        radioOption1 = (RadioButton) findViewById(R.id.rb_single_radioButton_answer_1);
        radioOption2 = (RadioButton) findViewById(R.id.rb_single_radioButton_answer_2);
        radioOption3 = (RadioButton) findViewById(R.id.rb_single_radioButton_answer_3);
        radioOption4 = (RadioButton) findViewById(R.id.rb_single_radioButton_answer_4);
        radioOption5 = (RadioButton) findViewById(R.id.rb_single_radioButton_answer_5);
        radioOption6 = (RadioButton) findViewById(R.id.rb_single_radioButton_answer_6);
        radioOption7 = (RadioButton) findViewById(R.id.rb_single_radioButton_answer_7);
        radioOption8 = (RadioButton) findViewById(R.id.rb_single_radioButton_answer_8);
        //  多选
        checkBoxLayout = (LinearLayout) findViewById(R.id.ll_checkbox_answer);
        checkBoxOption1 = (CheckBox) findViewById(R.id.cb_answer_1);
        checkBoxOption2 = (CheckBox) findViewById(R.id.cb_answer_2);
        checkBoxOption3 = (CheckBox) findViewById(R.id.cb_answer_3);
        checkBoxOption4 = (CheckBox) findViewById(R.id.cb_answer_4);
        checkBoxOption5 = (CheckBox) findViewById(R.id.cb_answer_5);
        checkBoxOption6 = (CheckBox) findViewById(R.id.cb_answer_6);
        checkBoxOption7 = (CheckBox) findViewById(R.id.cb_answer_7);
        checkBoxOption8 = (CheckBox) findViewById(R.id.cb_answer_8);
        // 输入
        answerInput = (EditText) findViewById(R.id.et_input_answer);
        // 翻页键
        previousImage = (ImageView) findViewById(R.id.iv_pre_question);
        nextImage = (ImageView) findViewById(R.id.iv_next_question);
        //  取消、提交
        cancelButton = (Button) findViewById(R.id.btn_question_cancel);
        submitButton = (Button) findViewById(R.id.btn_question_answer_submit);
        // 设置监听
        mainLinkText.setOnClickListener(new AnswerClickListener());
        backImage.setOnClickListener(new AnswerClickListener());
        previousImage.setOnClickListener(new AnswerClickListener());
        nextImage.setOnClickListener(new AnswerClickListener());
        cancelButton.setOnClickListener(new AnswerClickListener());
        submitButton.setOnClickListener(new AnswerClickListener());
    }

    /**
     * Rebuilds the session from the saved "answer" JSON. "position" and "itemIndex" are read with
     * getString, so if either is missing a JSONException is thrown, caught below, and nothing is
     * shown. A parsed list with no questions also leaves the screen blank.
     */
    private void restoreSavedState() {
        try {
            String answerData = SharedPrefs.getString(getApplicationContext(), "answer");
            // Nothing is restored when the preference is absent or empty.
            if ( null != answerData && answerData.length() > 0 && !answerData.isEmpty() && !answerData.equals("")) {
                JSONObject objectData = new JSONObject(answerData);
                //  获取当前信息
                String position = objectData.getString("position");
                String itemIndex = objectData.getString("itemIndex");
                //  解析数据
                List<QuestionCollection> questions = parseQuestions(answerData);
                //  防护机制
                if (questions.size() == 0) return;
                // 设置当前页面
                applyLoadedQuestions(position, itemIndex, questions);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a response string into QuestionCollection objects taken from its "data" array. As side
     * effects it updates totalPage, groupNumber and userNumber. A JSONException part-way through
     * returns the items built so far, and bad JSON gives an empty list, never null. A non-numeric
     * totalPage or id throws NumberFormatException, which this catch does not handle.
     */
    private List<QuestionCollection> parseQuestions(String value) {
        //  获取需要显示的问题
        List<QuestionCollection> questions = new ArrayList<>();
        try {
            JSONObject responseJson = new JSONObject(value);
            //  解析、获取数据
            String totalPageString = responseJson.optString("totalPage");
            if (!TextUtils.isEmpty(totalPageString))
                this.totalPage = Integer.parseInt(totalPageString);
            // optJSONArray returns null when "data" is missing or not an array, and the loop is
            // skipped.
            JSONArray dataArray = responseJson.optJSONArray("data");
            // 返回有效数据
            if(dataArray != null && dataArray.length() > 0 ) {
                for(int i = 0; i < dataArray.length(); i ++ ){
                    //  解析单个数据
                    JSONObject object = (JSONObject)dataArray.get(i);
                    if (object != null) {
                        QuestionCollection question = new QuestionCollection();
                        // Every optString here gives "" rather than null for an absent field, so
                        // the empty-answer checks in the render methods see "" for missing
                        // options.
                        String id =  object.optString("id");
                        String uuid = object.optString("uuid");
                        String group_number = object.optString("groupNumber");
                        String user_name = object.optString("userName");
                        String user_number = object.optString("userNumber");
                        String type = object.optString("type");
                        String title = object.optString("title");
                        String imgUrl = object.optString("imgUrl");
                        String answer1 = object.optString("answer1");
                        String answer2 = object.optString("answer2");
                        String answer3 = object.optString("answer3");
                        String answer4 = object.optString("answer4");
                        String answer5 = object.optString("answer5");
                        String answer6 = object.optString("answer6");
                        String answer7 = object.optString("answer7");
                        String answer8 = object.optString("answer8");
                        String total = object.optString("total");
                        String operate_time = object.optString("operate_time");
                        //  保存数据
                        question.setUuid(uuid);
                        question.setGroupNumber(group_number);
                        // Each item with a non-empty groupNumber or userNumber overwrites the
                        // field, so the last such item in the array wins.
                        if(!TextUtils.isEmpty(group_number))
                            this.groupNumber = group_number;
                        if(!TextUtils.isEmpty(user_number))
                            this.userNumber = user_number;
                        question.setType(type);
                        question.setTitle(title);
                        question.setAnswer1(answer1);
                        question.setAnswer2(answer2);
                        question.setAnswer3(answer3);
                        question.setAnswer4(answer4);
                        question.setAnswer5(answer5);
                        question.setAnswer6(answer6);
                        question.setAnswer7(answer7);
                        question.setAnswer8(answer8);
                        question.setTotal(total);
                        question.setOperate_time(operate_time);
                        // setId is skipped for an empty id, so the object keeps whatever id it was
                        // constructed with.
                        if(!TextUtils.isEmpty(id))
                            question.setId(Long.parseLong(id));
                        // A relative image path gets the server's collectionsData base prepended,
                        // and paths that already contain "/collectionsData/" are kept as they are.
                        // For example, "a.png" becomes the base followed by "a.png". An empty path
                        // stays empty, so loadImage will hide the image view.
                        if(!TextUtils.isEmpty(imgUrl) && !imgUrl.contains("/collectionsData/"))
                            imgUrl = "http://www.survey-host.example/collectionsData/" + imgUrl;
                        question.setImgUrl(imgUrl);
                        questions.add(question);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return questions;
    }

    // 追加解析到的题目
    private void appendQuestions(String result) {
        // Called with each preview page. A non-empty page is appended and message 0 is posted
        // after 500 ms, so showNextQuestion moves onto it. An empty page posts message 2 instead,
        // which ends the session if the list is also empty.
        List<QuestionCollection> items = parseQuestions(result);
        if (items != null && items.size() > 0) {
            questions.addAll(items);// 传输数据
            handler.sendEmptyMessageDelayed(0, 500);
        }else if(items == null || items.size() <= 0) {
            handler.sendEmptyMessageDelayed(2, 500);
        }
    }

    /**
     * Builds the preview body for page and passes it, with the preview servlet address and a JSON
     * media type, to the request chain. The outcome goes to a new PreviewCallback, which forwards
     * a non-null response string to appendQuestions.
     */
    private void requestPreviewPage(int order, String uuid, int page) {
        i.h.a.a.b.j()
                .a("https://www.survey-host.example/collectionsData/PreviewQuestionCollectionServlet")
                .a(110)
                .b(buildPreviewBody(page))
                .a(MediaType.parse("application/json; charset=utf-8"))
                .a()
                .b(new PreviewCallback());
    }

    /**
     * Renders a multiple-choice question. index is already the 1-based display number. Each of the
     * eight checkboxes is shown only when its answer text is non-empty; otherwise it is emptied
     * and set to GONE, so options from an earlier question never linger. Checked state is cleared
     * separately by hideCheckBoxes before this runs. Any exception is printed and the view is left
     * part-filled.
     */
    private void showCheckBoxQuestion(QuestionCollection model, int index) {
            try {
                String type = model.getType();
                String title = model.getTitle();
                String imgUrl = model.getImgUrl();
                String answer1 = model.getAnswer1();
                String answer2 = model.getAnswer2();
                String answer3 = model.getAnswer3();
                String answer4 = model.getAnswer4();
                String answer5 = model.getAnswer5();
                String answer6 = model.getAnswer6();
                String answer7 = model.getAnswer7();
                String answer8 = model.getAnswer8();
                //  设置题目信息
                String tx = index + "/" + model.getTotal() + ". " + title;
                questionText.setText(tx);
                //  设置顶部问题进度
                totalText.setText(index + "/" + model.getTotal());
                // 设置图像
                loadImage(imgUrl, questionImage);
                //  设置答案
                //  1.
                if (answer1 != null && answer1.length() > 0) {
                    checkBoxOption1.setText(answer1);
                    checkBoxOption1.setVisibility(View.VISIBLE);
                } else {
                    checkBoxOption1.setText("");
                    checkBoxOption1.setVisibility(View.GONE);
                }
                //  2.
                if (answer2 != null && answer2.length() > 0) {
                    checkBoxOption2.setText(answer2);
                    checkBoxOption2.setVisibility(View.VISIBLE);
                } else {
                    checkBoxOption2.setText("");
                    checkBoxOption2.setVisibility(View.GONE);
                }
                //  3.
                if (answer3 != null && answer3.length() > 0) {
                    checkBoxOption3.setText(answer3);
                    checkBoxOption3.setVisibility(View.VISIBLE);
                } else {
                    checkBoxOption3.setText("");
                    checkBoxOption3.setVisibility(View.GONE);
                }
                //  4.
                if (answer4 != null && answer4.length() > 0) {
                    checkBoxOption4.setText(answer4);
                    checkBoxOption4.setVisibility(View.VISIBLE);
                } else {
                    checkBoxOption4.setText("");
                    checkBoxOption4.setVisibility(View.GONE);
                }
                //  5.
                if (answer5 != null && answer5.length() > 0) {
                    checkBoxOption5.setText(answer5);
                    checkBoxOption5.setVisibility(View.VISIBLE);
                } else {
                    checkBoxOption5.setText("");
                    checkBoxOption5.setVisibility(View.GONE);
                }
                //  6.
                if (answer6 != null && answer6.length() > 0) {
                    checkBoxOption6.setText(answer6);
                    checkBoxOption6.setVisibility(View.VISIBLE);
                } else {
                    checkBoxOption6.setText("");
                    checkBoxOption6.setVisibility(View.GONE);
                }
                //  7.
                if (answer7 != null && answer7.length() > 0) {
                    checkBoxOption7.setText(answer7);
                    checkBoxOption7.setVisibility(View.VISIBLE);
                } else {
                    checkBoxOption7.setText("");
                    checkBoxOption7.setVisibility(View.GONE);
                }
                //  8.
                if (answer8 != null && answer8.length() > 0) {
                    checkBoxOption8.setText(answer8);
                    checkBoxOption8.setVisibility(View.VISIBLE);
                } else {
                    checkBoxOption8.setText("");
                    checkBoxOption8.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Shows or hides the arrows from a zero-based position. With questionCount 5: position 0 hides
     * previous, 4 hides next, and 2 shows both. Positions outside 0 to questionCount - 1, such as
     * -1, leave both arrows unchanged. When questionCount is 1, position 0 takes the first branch,
     * so next stays visible.
     */
    private void updateNavigationArrows(int position) {
        // 设置页码
        if (position == 0) {
            previousImage.setVisibility(View.GONE);
            nextImage.setVisibility(View.VISIBLE);
        }else if (position == questionCount -1) {
            previousImage.setVisibility(View.VISIBLE);
            nextImage.setVisibility(View.GONE);
        }else if(position >0 && position < questionCount -1) {
            previousImage.setVisibility(View.VISIBLE);
            nextImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Installs the restored list and renders the saved position. position is zero-based, because
     * showQuestion adds 1 for display. An empty position keeps currentIndex at its initial 1, so
     * the second question appears. A position outside the list makes get throw
     * IndexOutOfBoundsException, and a non-numeric one makes valueOf throw NumberFormatException;
     * neither is caught by restoreSavedState.
     */
    private void applyLoadedQuestions(String position, String itemIndex, List<QuestionCollection> questions) {
        questionCount = questions.size();
        //  解析领取的位置信息
        if (!TextUtils.isEmpty(position)) {
            currentIndex = Integer.valueOf(position);
            //  设置页码
            updateNavigationArrows(currentIndex);
        }
        // The list is replaced rather than appended, so it holds exactly the restored questions.
        this.questions = questions;
        // 获取当前指定位置问题
        QuestionCollection question = this.questions.get(currentIndex);
        if (question == null) return;
        if (!TextUtils.isEmpty(question.getGroupNumber()))
            this.groupNumber = question.getGroupNumber();
        if (!TextUtils.isEmpty(question.getUserNumber()))
            this.userNumber = question.getUserNumber();
        //  1）单选 2）复选 3）输入
        showQuestion(question, currentIndex);
    }

    /**
     * Renders a free-text question: header, progress, image and a visible input box. The box's old
     * text was already cleared by hideAnswerInput during the preceding reset.
     */
    private void showTextQuestion(QuestionCollection model, int index) {
        try {
            String type = model.getType();
            String title = model.getTitle();
            String imgUrl = model.getImgUrl();
            String answer1 = model.getAnswer1();
            //  设置题目信息
            String tx = index + "/" + model.getTotal() + ". " + title;
            questionText.setText(tx);
            //  设置顶部问题进度
            totalText.setText(index + "/" + model.getTotal());
            //  设置答案
            answerInput.setVisibility(View.VISIBLE);
            // 设置图像
            loadImage(imgUrl, questionImage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders a question by its type code. It records it as currentQuestion first, then converts
     * the zero-based index to the 1-based number used in the header. An unrecognised type shows no
     * options and leaves questionType unchanged, but the question still becomes currentQuestion.
     */
    private void showQuestion(QuestionCollection question, int index) {
        //  1.校验参数
        if (question == null) {
            return;
        }
        //   保存当前问题
        currentQuestion = question;
        //  2.显示问题
        index = index + 1;
        try {
            String questionType = question.getType();
            //  radio button
            if ("1".equals(questionType)) {
                this.questionType = "1";
                showRadioQuestion(question, index);
            } else if ("2".equals(questionType)) {//  check box
                this.questionType = "2";
                showCheckBoxQuestion(question, index);
            } else if ("3".equals(questionType)) {//  input
                this.questionType = "3";
                showTextQuestion(question, index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both reset methods disable submit. Re-enabling it here means it comes back even when
            // rendering throws or the type is unrecognised.
            submitButton.setEnabled(true);
        }
    }

    /**
     * Collects the answer for the current type and posts it only when the answer text is
     * non-empty. An empty text shows the "please select a valid value" toast instead. Examples of
     * empty text: no radio checked, no box checked, or a blank input.
     */
    private void submitAnswer(String type, QuestionCollection question) {
        //  1.收集回答信息
        HashMap<String, Object> answerHashMap = collectAnswerByType(type);
        //  2.获取值
        String value = (String)answerHashMap.get("value");
        if (!TextUtils.isEmpty(value)) {
            //  3.开始录入数据
            questionImage.setVisibility(View.GONE);
            postAnswer(type, question, answerHashMap);
        }else{
            // 提示
            toastHelper.show("请选择有效值");
        }
    }

    /**
     * The SubmitCallback keeps this exact question object. On "ok" that object is the one removed
     * from the list, even if currentQuestion has changed in the meantime.
     */
    private void postAnswer(final String type, final QuestionCollection question, HashMap<String,  Object> answerData) {
        i.h.a.a.b.j()
                .a("https://www.survey-host.example/collectionsData/AnswerQuestionCollectionServlet")
                .a(105)
                .b(buildAnswerBody(type, question.getId(), answerData))
                .a(MediaType.parse("application/json; charset=utf-8"))
                .a()
                .b(new SubmitCallback(question));
    }

    /**
     * Builds the answer body, wrapping all fields under the key "infor". listSelect is the List's
     * toString: two boxes checked give "[1, 3]", and a text answer gives "[]". The uuid comes from
     * the current UserSession user and id is written as a decimal string.
     */
    private String buildAnswerBody(String type, long id, HashMap<String, Object> answerData) {
        HashMap<String, String> params = new HashMap<>();
        params.put("uuid", UserSession.getCurrentUser().getUuid());
        params.put("groupNumber", groupNumber);
        params.put("userNumber", userNumber);
        params.put("type", type);
        params.put("id", ""+id);
        params.put("value", (String)answerData.get("value"));
        params.put("listSelect", ((List)answerData.get("index")).toString());
        // Gives, for example, {"infor":{"type":"2","value":"A=C=","listSelect":"[1, 3]",...}}. Key
        // order follows the HashMap and is not fixed.
        return "{\"infor\":" + new JSONObject(params) + "}";
    }

    /**
     * Builds the preview body. Sort order is always "ASC" and the page number is sent as a string,
     * e.g. "2".
     */
    private String buildPreviewBody(int page) {
        HashMap<String, String> params = new HashMap<>();
        params.put("uuid", UserSession.getCurrentUser().getUuid());
        params.put("groupNumber", groupNumber);
        params.put("userNumber", userNumber);
        params.put("order", "ASC");
        params.put("page", "" + page);
        return "{\"infor\":" + new JSONObject(params) + "}";
    }

    /**
     * Handles the server's reply to an answer. Only status "ok" counts as success. resetForNext
     * queues message 0 one second later, but removing the question and adjusting currentIndex
     * happen right away, so showNextQuestion sees the shortened list. With [A,B,C] and
     * currentIndex 1, B is removed and currentIndex becomes 0; the later increment gives 1, which
     * is C. Any other status toasts failure and changes nothing.
     */
    private void handleSubmitResponse(String body, QuestionCollection question) {
        try {
            JSONObject responseJson = new JSONObject(body);
            String status = responseJson.optString("status");
            if ("ok".equals(status)) {
                toastHelper.show("提交成功");
                resetForNext();// 选中下一个问题
                questions.remove(question);// 移除问题
                // When the list becomes empty, currentIndex is left as is. Take [A] with index 0:
                // the list becomes [] and showNextQuestion then sets currentIndex to -1 and
                // requests the next page.
                if (!questions.isEmpty()) currentIndex--;// 下一个问题已移到当前位置
            } else {
                toastHelper.show("提交失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears and hides all three answer widgets, disables submit, and posts message 1 after one
     * second, which runs showPreviousQuestion. Submit is re-enabled only when showQuestion renders
     * something.
     */
    private void resetForPrevious(String type) {
        submitButton.setEnabled(false);
        questionText.setText("");
        hideRadioButtons();
        hideCheckBoxes();
        hideAnswerInput();
        handler.sendEmptyMessageDelayed(1, 1000);
    }

    /**
     * Renders a single-choice question in the same way as showCheckBoxQuestion. Each radio button
     * is shown only for a non-empty answer. A previous selection was already cleared by
     * hideRadioButtons through clearCheck.
     */
    private void showRadioQuestion(QuestionCollection model, int index) {
        try {
            String type = model.getType();
            String title = model.getTitle();
            String imgUrl = model.getImgUrl();
            String answer1 = model.getAnswer1();
            String answer2 = model.getAnswer2();
            String answer3 = model.getAnswer3();
            String answer4 = model.getAnswer4();
            String answer5 = model.getAnswer5();
            String answer6 = model.getAnswer6();
            String answer7 = model.getAnswer7();
            String answer8 = model.getAnswer8();
            //  设置题目信息
            String tx = index + "/" + model.getTotal() + ". " + title;
            questionText.setText(tx);
            //  设置顶部问题进度
            totalText.setText(index + "/" + model.getTotal());
            //  设置图像
            loadImage(imgUrl, questionImage);
            //  设置答案
            //  1.
            if (answer1 != null && answer1.length() > 0) {
                radioOption1.setText(answer1);
                radioOption1.setVisibility(View.VISIBLE);
            } else {
                radioOption1.setText("");
                radioOption1.setVisibility(View.GONE);
            }
            //  2.
            if (answer2 != null && answer2.length() > 0) {
                radioOption2.setText(answer2);
                radioOption2.setVisibility(View.VISIBLE);
            } else {
                radioOption2.setText("");
                radioOption2.setVisibility(View.GONE);
            }
            //  3.
            if (answer3 != null && answer3.length() > 0) {
                radioOption3.setText(answer3);
                radioOption3.setVisibility(View.VISIBLE);
            } else {
                radioOption3.setText("");
                radioOption3.setVisibility(View.GONE);
            }
            //  4.
            if (answer4 != null && answer4.length() > 0) {
                radioOption4.setText(answer4);
                radioOption4.setVisibility(View.VISIBLE);
            } else {
                radioOption4.setText("");
                radioOption4.setVisibility(View.GONE);
            }
            //  5.
            if (answer5 != null && answer5.length() > 0) {
                radioOption5.setText(answer5);
                radioOption5.setVisibility(View.VISIBLE);
            } else {
                radioOption5.setText("");
                radioOption5.setVisibility(View.GONE);
            }
            //  6.
            if (answer6 != null && answer6.length() > 0) {
                radioOption6.setText(answer6);
                radioOption6.setVisibility(View.VISIBLE);
            } else {
                radioOption6.setText("");
                radioOption6.setVisibility(View.GONE);
            }
            //  7.
            if (answer7 != null && answer7.length() > 0) {
                radioOption7.setText(answer7);
                radioOption7.setVisibility(View.VISIBLE);
            } else {
                radioOption7.setText("");
                radioOption7.setVisibility(View.GONE);
            }
            //  8.
            if (answer8 != null && answer8.length() > 0) {
                radioOption8.setText(answer8);
                radioOption8.setVisibility(View.VISIBLE);
            } else {
                radioOption8.setText("");
                radioOption8.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *  收集答案信息
     */
    private HashMap<String, Object> collectAnswerByType(String type) {
        HashMap<String, Object> answerData = null;
        if ("1".equals(type)) answerData = collectRadioAnswer();
        else if ("2".equals(type)) answerData = collectCheckBoxAnswers();
        else if ("3".equals(type)) {
            String value = answerInput.getText().toString();
            answerData = new HashMap<String, Object>();
            answerData.put("index", new ArrayList<>());
            answerData.put("value", value);
        }
        return answerData;
    }

    /**
     * Walks the boxes in order 1 to 8 and appends each checked label followed by "=". Boxes 1 and
     * 3 labelled "A" and "C" give value "A=C=" and index [1, 3]. Nothing checked gives "" and [],
     * which submitAnswer rejects. Visibility is not checked, which is why hideCheckBoxes also
     * unchecks every box.
     */
    private HashMap<String, Object> collectCheckBoxAnswers() {
        List<Integer> checkedIndex = new ArrayList<Integer>();
        StringBuffer sb = new StringBuffer();
        if (checkBoxOption1.isChecked()){
            sb.append(checkBoxOption1.getText().toString() + "=");
            checkedIndex.add(1);
        }
        if (checkBoxOption2.isChecked()) {
            sb.append(checkBoxOption2.getText().toString() + "=");
            checkedIndex.add(2);
        }
        if (checkBoxOption3.isChecked()) {
            sb.append(checkBoxOption3.getText().toString() + "=");
            checkedIndex.add(3);
        }
        if (checkBoxOption4.isChecked()) {
            sb.append(checkBoxOption4.getText().toString() + "=");
            checkedIndex.add(4);
        }
        if (checkBoxOption5.isChecked()) {
            sb.append(checkBoxOption5.getText().toString() + "=");
            checkedIndex.add(5);
        }
        if (checkBoxOption6.isChecked()) {
            sb.append(checkBoxOption6.getText().toString() + "=");
            checkedIndex.add(6);
        }
        if (checkBoxOption7.isChecked()) {
            sb.append(checkBoxOption7.getText().toString() + "=");
            checkedIndex.add(7);
        }
        if (checkBoxOption8.isChecked()) {
            sb.append(checkBoxOption8.getText().toString() + "=");
            checkedIndex.add(8);
        }
        HashMap<String, Object> answerData = new HashMap<>();
        answerData.put("index", checkedIndex);//  含有选择数值的数组
        answerData.put("value", sb.toString());// 含有数值的字符串
        return answerData;
    }

    /**
     * Each later check overwrites the earlier ones, so if several buttons were checked the
     * highest-numbered one wins. With nothing checked, value stays "" and index is [0], and
     * submitAnswer refuses the empty value.
     */
    private HashMap<String, Object> collectRadioAnswer() {
        String value = "";
        int index = 0;
        if (radioOption1.isChecked()){value = radioOption1.getText().toString(); index = 1; }
        if (radioOption2.isChecked()) {value = radioOption2.getText().toString(); index = 2; }
        if (radioOption3.isChecked()) {value = radioOption3.getText().toString(); index = 3;}
        if (radioOption4.isChecked()) {value = radioOption4.getText().toString(); index = 4;}
        if (radioOption5.isChecked()) {value = radioOption5.getText().toString(); index = 5; }
        if (radioOption6.isChecked()) {value = radioOption6.getText().toString(); index = 6; }
        if (radioOption7.isChecked()) {value = radioOption7.getText().toString(); index = 7;}
        if (radioOption8.isChecked()) {value = radioOption8.getText().toString(); index = 8;}
        List<Integer> checkedIndex = new ArrayList<Integer>();
        checkedIndex.add(index);
        HashMap<String, Object> answerData = new HashMap<>();
        answerData.put("index", checkedIndex);// 含有选择顺序的数值数组
        answerData.put("value", value);// 含有数值的字符串
        return answerData;
    }

    /**
     * Same clearing as resetForPrevious, but it queues message 0 (showNextQuestion) after one
     * second. Used by the next arrow and after an accepted answer.
     */
    private void resetForNext() {
        submitButton.setEnabled(false);
        questionText.setText("");
        hideRadioButtons();
        hideCheckBoxes();
        hideAnswerInput();
        handler.sendEmptyMessageDelayed(0, 1000);
    }

    /**
     * Swaps the question list and buttons for the finish layout, then sends the finish request.
     * FinishCallback later opens the main screen.
     */
    private void showFinishLayout() {
        finishLayout.setVisibility(View.VISIBLE);
        questionListLayout.setVisibility(View.GONE);
        questionButtonLayout.setVisibility(View.GONE);
        //  客户端发送提交数据请求
        requestFinish();
    }

    /**
     * Moves forward. The condition tests currentIndex before the increment. With size 5, index 3
     * becomes 4 and shows the fifth question. Index 4 becomes 5 and is clamped back to 4, so the
     * last question stays shown. Index -1 becomes 0, the first question of a newly appended page.
     * An index already at or past size with a non-empty list wraps to 0. Nothing happens once
     * currentPage exceeds totalPage, and the header stays blank.
     */
    private void showNextQuestion() {
        questionText.setText("");
        int size = questions.size();
        if(currentPage <= totalPage) {
            // 指针向前挪移，用挪移前的索引值与问题数量做判断
            if (currentIndex++ < size) {
                if (currentIndex >= size) currentIndex = size - 1;
                //取下一个问题
                QuestionCollection question = questions.get(currentIndex);
                //  2）展示下一个问题
                showQuestion(question, currentIndex);
            } else if (size > 0) {
                currentIndex = 0;
                QuestionCollection question = questions.get(currentIndex);
                //  2）展示下一个问题
                showQuestion(question, currentIndex);
            } else {
                // Setting -1 makes the increment in the next showNextQuestion (queued as message 0
                // by appendQuestions) land on index 0. With -1 the arrow update below leaves both
                // arrows unchanged.
                currentIndex = -1;// 新一批从第一个问题开始
                currentPage = currentPage + 1;
                // 发送下一批数据
                requestPreviewPage(1, null, currentPage);
            }
            //  修改箭头显示
            updateNavigationArrows(currentIndex);
        }
    }

    /**
     * Moves back within the loaded list; a currentIndex of -1, set while a page is pending, blocks
     * it entirely. Index 2 becomes 1. Index 0, or any index at or past size, jumps to the last
     * question, so going back from the first question with size 4 shows index 3. An empty list
     * lowers currentPage and requests that page. Its response goes through appendQuestions and
     * message 0, so it is entered going forward.
     */
    private void showPreviousQuestion() {
        questionText.setText("");
        int size = questions.size();
        // 检查是否超出限定数量范围
        if(currentPage <= totalPage && currentPage > 0) {
            if(currentIndex > -1){//  防护机制
                //  指针发生变化
                if(currentIndex > 0 && currentIndex < size) {
                    currentIndex --;
                    //  取上一个问题
                    QuestionCollection question = questions.get(currentIndex);
                    //  显示上一个问题
                    showQuestion(question, currentIndex);
                }else if(size > 0) {
                    currentIndex = size - 1;
                    //  取最后一个问题
                    QuestionCollection question = questions.get(currentIndex);
                    //  显示上一个问题
                    showQuestion(question, currentIndex);
                }else {
                    currentPage = currentPage - 1;
                    // 发送上一批数据
                    requestPreviewPage(1, null, currentPage);
                }
                //  修改箭头显示
                updateNavigationArrows(currentIndex);
            }
        }
    }

    /**
     * clearCheck drops the previous choice, so it cannot carry into the next question's options or
     * be collected by collectRadioAnswer. Labels are left alone because showRadioQuestion rewrites
     * every slot.
     */
    private void hideRadioButtons() {
        radioOption1.setVisibility(View.GONE);
        radioOption2.setVisibility(View.GONE);
        radioOption3.setVisibility(View.GONE);
        radioOption4.setVisibility(View.GONE);
        radioOption5.setVisibility(View.GONE);
        radioOption6.setVisibility(View.GONE);
        radioOption7.setVisibility(View.GONE);
        radioOption8.setVisibility(View.GONE);
        //  同时注意恢复已选状态
        radioGroup.clearCheck();

    }

    /**
     * Unchecking is required because collectCheckBoxAnswers reads isChecked on every box, hidden
     * or not. A box left checked from an earlier question would otherwise be submitted.
     */
    private void hideCheckBoxes() {
        checkBoxOption1.setVisibility(View.GONE);
        checkBoxOption2.setVisibility(View.GONE);
        checkBoxOption3.setVisibility(View.GONE);
        checkBoxOption4.setVisibility(View.GONE);
        checkBoxOption5.setVisibility(View.GONE);
        checkBoxOption6.setVisibility(View.GONE);
        checkBoxOption7.setVisibility(View.GONE);
        checkBoxOption8.setVisibility(View.GONE);
        checkBoxOption1.setChecked(false);
        checkBoxOption2.setChecked(false);
        checkBoxOption3.setChecked(false);
        checkBoxOption4.setChecked(false);
        checkBoxOption5.setChecked(false);
        checkBoxOption6.setChecked(false);
        checkBoxOption7.setChecked(false);
        checkBoxOption8.setChecked(false);
    }

    /**
     * Clearing the text keeps an earlier typed answer from being submitted for the next text
     * question.
     */
    private void hideAnswerInput() {
        answerInput.setText("");
        answerInput.setVisibility(View.GONE);
    }

    /**
     *  监听器
     */
    public class AnswerClickListener implements View.OnClickListener {

        /**
         * Dispatches by view id. Back and cancel both remove the saved "answer" preference before
         * finishing, so the session is not restored next time. The home link starts MainActivity
         * without finishing this one. The arrows hide the image at once and leave the actual move
         * to the delayed handler message.
         */
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.img_back_answer:
                    //  清除行为痕迹
                    SharedPrefs.remove(getApplicationContext(), "answer");
                    finish();
                    break;
                case R.id.tv_answer_main:
                    startActivity(new Intent(AnswerActivity.this, MainActivity.class));
                    break;
                case R.id.iv_pre_question:
                    questionImage.setVisibility(View.GONE);
                    resetForPrevious(questionType);
                    break;
                case R.id.iv_next_question:
                    questionImage.setVisibility(View.GONE);
                    resetForNext();
                    break;
                case R.id.btn_question_answer_submit:
                    submitAnswer(questionType, currentQuestion);
                    break;
                case R.id.btn_question_cancel:
                    //  清除行为痕迹
                    SharedPrefs.remove(getApplicationContext(), "answer");
                    finish();
                    break;
            }
        }

    }

    //  响应接收处理
    public Handler handler = new Handler() {
        // Runs the delayed steps on the Looper of the thread that created the handler, which for a
        // field of an Activity is the main thread. 0 moves forward, 1 moves back, 2 checks for the
        // end of the data, and 3 opens the main screen.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0://  自动滑动下一个问题
                    showNextQuestion();
                    break;
                case 1://  自动滑动上一个问题
                    showPreviousQuestion();
                    break;
                case 2://  检测数据已经到底，没有数据，展示完成界面
                    // Message 2 is posted only for an empty page. An empty list means everything
                    // was answered, so the finish screen appears; otherwise the remaining
                    // questions keep cycling through showNextQuestion.
                    if(questions.size() == 0) {
                        showFinishLayout();
                    }else if(questions.size() >0 ){
                        showNextQuestion();
                    }
                    break;
                case 3://  进入首页
                    startActivity(new Intent(AnswerActivity.this, MainActivity.class));
                    break;
            }
        }
    };

    /**
     *  预览数据回调方法
     */
    public class PreviewCallback extends i.h.a.a.e.d {

        /**
         * Passes through to the base class unchanged.
         */
        @Override
        public void a(Request request, int id) {
            super.a(request, id);
        }

        @Override
        public void a(int id) {
            super.a(id);
        }

        /**
         * Shows the server-busy toast only. questions, currentIndex and currentPage keep the
         * values they had when the page was requested.
         */
        @Override
        public void a(Call call, Exception e, int id) {
            toastHelper.show("亲，服务器正忙！");
        }

        /**
         * A non-null response string is parsed and appended through appendQuestions; null is
         * ignored.
         */
        @Override
        public void a(String response, int id) {
            if (response != null) {
                appendQuestions(response);// 逐个分析保存问题
            }
        }

        @Override
        public void a(float progress, long total, int id) {
            super.a(progress, total, id);
        }
    }

    /**
     *  提交答案回调方法
     */
    public class SubmitCallback extends i.h.a.a.e.d {

        /**
         * The question whose answer this callback reports on, fixed when the request is built.
         */
        public QuestionCollection question;

        public SubmitCallback(QuestionCollection question) {
            this.question = question;
        }

        @Override
        public void a(Request request, int id) {
            super.a(request, id);
        }

        @Override
        public void a(int id) {
            super.a(id);
        }

        /**
         * Shows the server-busy toast. The question stays in the list and submit remains enabled,
         * so the user can send it again.
         */
        @Override
        public void a(Call call, Exception e, int id) {
            toastHelper.show("亲，服务器正忙！");
        }

        /**
         * A non-null response goes to handleSubmitResponse together with the captured question.
         */
        @Override
        public void a(String response, int id) {
            if (response != null) {
                handleSubmitResponse(response, question);// 处理提交后的响应
            }
        }

        @Override
        public void a(float progress, long total, int id) {
            super.a(progress, total, id);
        }
    }

    /**
     * Loads the image with Picasso when the URL is non-empty, using banner_default both while
     * loading and on error. An empty URL hides the view, so the image area collapses for questions
     * without a picture.
     */
    private void loadImage(String imageUrl, ImageView imageView) {
        if (!TextUtils.isEmpty(imageUrl)) {
            imageView.setVisibility(View.VISIBLE);
            Picasso.with(this).load(imageUrl).placeholder(R.drawable.banner_default)
                    .error(R.drawable.banner_default).into(imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the finish body to the finish servlet address with a JSON media type. The outcome goes
     * to a new FinishCallback.
     */
    private void requestFinish() {
        i.h.a.a.b.j()
                .a("http://www.survey-host.example/collectionsData/FinishQuestionCollectionServlet")
                .a(115)
                .b(buildFinishBody())
                .a(MediaType.parse("application/json; charset=utf-8"))
                .a()
                .b(new FinishCallback());
    }

    /**
     * Builds the finish body from the two identifiers only, e.g.
     * {"infor":{"groupNumber":"...","userNumber":"..."}}; key order follows the HashMap.
     */
    private String buildFinishBody() {
        HashMap<String, String> params = new HashMap<>();
        params.put("groupNumber", groupNumber);
        params.put("userNumber", userNumber);
        return "{\"infor\":" + new JSONObject(params) + "}";
    }

    /**
     * Reacts to the finish request. Only a response whose status is "ok" moves on, by posting
     * message 3 so MainActivity opens one second later. Any other status leaves the finish layout
     * showing.
     */
    public class FinishCallback extends i.h.a.a.e.d {
        @Override
        public void a(Request request, int id) {
            super.a(request, id);
        }

        @Override
        public void a(int id) {
            super.a(id);
        }

        /**
         * Shows the server-busy toast. The finish layout stays visible and no retry is scheduled.
         */
        @Override
        public void a(Call call, Exception e, int id) {
            toastHelper.show("亲，服务器正忙！");
        }

        /**
         * Unparseable JSON is printed and ignored, with the same result as a status other than
         * "ok".
         */
        @Override
        public void a(String response, int id) {
            try {
                if (response != null) {
                    JSONObject responseJson = new JSONObject(response);
                    String status = responseJson.optString("status");
                    if ("ok".equals(status)) {
                        //  等待响应，1秒后跳转
                        handler.sendEmptyMessageDelayed(3, 1000);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void a(float progress, long total, int id) {
            super.a(progress, total, id);
        }
    }

}
