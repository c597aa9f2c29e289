/*
 * Shows questions one per row, as radio choices, checkboxes or a text field picked by the type
 * string, and sends a row's answer when its submit button is tapped. A tap runs submitAnswerFor, a
 * type-specific check, then postAnswer with a body from buildRequestBody and a fresh
 * AnswerCallback. A status of ok schedules handler message 0 after 500 ms, which removes the
 * question from the list shared with the superclass and redraws. When the list empties, message 1
 * follows 500 ms later and calls onNext. The current fields, groupNumber and userNumber are
 * written while binding or clicking, and read later when the request or the removal happens.
 */
package app.question.adapter;

import okhttp3.Call;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alnotix.www.collectionsdataproject.R;
import com.alnotix.www.collectionsdataproject.bean.QuestionCollection;

import app.collection.ToastHelper;
import app.collection.UserSession;
import com.squareup.picasso.Picasso;
import okhttp3.MediaType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps its own reference to the same list handed to the superclass, so removing from questions
 * changes the rows ArrayAdapter counts and the list getPosition searches.
 */
public class QuestionAdapter5 extends ArrayAdapter<QuestionCollection> {

    /**
     * Copied from each question as it is bound in getView and read by buildRequestBody when a
     * request is built, so a request carries the values of whichever row was bound most recently.
     */
    public volatile String groupNumber, userNumber;
    public List<CheckBox> checkBoxes = new ArrayList<>();

    /**
     * Also gates the submit button: rows bound while this is null get no submit click handler at
     * all.
     */
    public SubmitListener submitListener;

    /**
     * Read at bind time: rows bound while a listener is null get no click or long-click handler,
     * so listeners set later only reach rows bound after that.
     */
    public OnItemClickListener onItemClickListener;
    public OnItemLongClickListener onItemLongClickListener;

    public Context context;
    public LinkedList<QuestionCollection> questions;
    public int layoutResId;

    /**
     * Starts below zero and is overwritten with the bound position by a submit click and with the
     * question's current index by the handler; clearAnswers only removes when it is zero or more.
     */
    public int currentPosition = -100;
    /**
     * Holder of the row whose submit was tapped last; the handler clears this holder's inputs
     * after an accepted answer.
     */
    public ViewHolder currentHolder;
    /**
     * Set by every getView and by each submit click; AnswerCallback copies it when constructed,
     * which postAnswer does right after submitAnswerFor has set it.
     */
    public QuestionCollection currentQuestion;

    /**
     * Field initializers run after the superclass constructor, so getContext() already returns the
     * context passed in; that context must be an Activity or the cast throws while the adapter is
     * being built.
     */
    public ToastHelper toastHelper = new ToastHelper((Activity) getContext());

    public static volatile int selectedIndex = 0;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the adapter, so
     * both messages are handled there. Message 0 carries the answered QuestionCollection in obj;
     * message 1 carries nothing.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // This removes the answered question (msg.obj) where it now stands, and clears
                    // the holder recorded by the most recent submit click. The last question taken
                    // away moves on.
                    currentPosition = questions.indexOf(msg.obj);
                    // indexOf gives -1 when the question is no longer in the list; clearAnswers
                    // then only resets the inputs without removing or refreshing, and the click
                    // listener below receives -1.
                    clearAnswers(currentPosition, currentHolder);
                    if (onItemClickListener != null) {
                        // Reuses the item click listener to report the removal, with the index the
                        // question had just before it was removed.
                        onItemClickListener.onItemClick(currentPosition, (QuestionCollection) msg.obj);
                    }
                    // Checked after the removal, so this is true only once the last question is
                    // gone; for example with one question left, it is removed, the list is empty
                    // and message 1 is queued.
                    if (questions.isEmpty()) {
                        handler.sendEmptyMessageDelayed(1, 500);
                    }
                    break;
                // Sent only from case 0 above.
                case 1:
                    advance();
                    break;
            }
        }
    };

    public void setSubmitListener(SubmitListener submitListener) {
        this.submitListener = submitListener;
    }

    /**
     * The list is used directly, both here and by the superclass, and the handler removes from it.
     */
    public QuestionAdapter5(Context context, int layoutResId, LinkedList<QuestionCollection> questions) {
        super(context, layoutResId, questions);
        this.context = context;
        this.questions = questions;
        this.layoutResId = layoutResId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // position indexes questions at call time; each removal shifts the later questions down by
        // one, so a row's position changes after earlier questions are answered.
        final QuestionCollection question = questions.get(position);
        currentQuestion = question;

        groupNumber = question.getGroupNumber();
        userNumber = question.getUserNumber();

        ViewHolder holder = null;
        // A recycled view without a tag is treated as new and inflated again, so every view
        // returned here carries a ViewHolder.
        if (convertView == null || convertView.getTag() == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(layoutResId, parent, false);

            holder = new ViewHolder();
            bindViews(holder, convertView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String url = question.getImgUrl();
        // Binding runs before the reset, so a recycled row's checked choices and typed text from
        // an earlier question are cleared once the new labels are in place.
        bindQuestion(position, holder, question);
        // reset the row's inputs without removing any question
        clearAnswers(-10000, holder);
        // The image view is shown only for a non-empty URL and hidden otherwise, so a recycled row
        // does not keep the previous question's picture visible.
        if (!TextUtils.isEmpty(url)) {
            loadImage(url, holder.photo);
            holder.photo.setVisibility(View.VISIBLE);
        } else {
            holder.photo.setVisibility(View.GONE);
        }

        // A final copy so the submit click handler can reach this row's holder.
        final ViewHolder finalHolder = holder;

        if (onItemClickListener != null) {
            // The whole item row gets the listeners; position and question are captured at bind
            // time and stay as they are until the row is bound again.
            holder.masterMindItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onItemClick(position, question);
                }
            });
        }
        if (onItemLongClickListener != null) {
            holder.masterMindItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onItemLongClickListener.onItemLongClick(position, question);
                    return true;
                }
            });
        }

        // getPosition searches the list, so a question in third place gives 2; the value is
        // captured now and passed to onSubmit later even if removals have shifted the list by
        // then.
        final int itemIndex = getPosition(question);
        if (submitListener != null) {
            holder.submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records this row as current and starts the type-specific check and send; a
                    // failed check shows a message and returns without sending anything.
                    submitAnswerFor(position, finalHolder, question);

                    // The last question moves on (onNext) only once its answer is accepted and
                    // its row taken away, in the handler.
                    if (questions.size() < 3) {
                        // Runs right after submitAnswerFor, before any response arrives and
                        // whether or not the input passed its checks, and only while fewer than
                        // three questions remain: with five left nothing is reported here, with
                        // two it is.
                        submitListener.onSubmit(v, itemIndex,
                                question.getId().toString(), question.getTitle());
                    }
                }
            });
        }

        return convertView;
    }

    /**
     * Called only from handler message 1, after the list has emptied; does nothing when no submit
     * listener is set.
     */
    private void advance() {
        if (submitListener != null) {
            submitListener.onNext();
        }
    }

    /**
     * Appends each checked choice followed by '=': with choices A, B and C and boxes 1 and 3
     * checked, value is A=C= and listSelect is [1, 3]. A checked box whose answer slot is null or
     * empty is ignored, and with nothing usable checked a message is shown and nothing is sent.
     */
    private void submitMultipleChoice(int position, ViewHolder holder, QuestionCollection question) {
        List<Integer> listSelect = null;
        try {
            String answer1 = question.getAnswer1();
            String answer2 = question.getAnswer2();
            String answer3 = question.getAnswer3();
            String answer4 = question.getAnswer4();
            String answer5 = question.getAnswer5();
            String answer6 = question.getAnswer6();
            String answer7 = question.getAnswer7();
            String answer8 = question.getAnswer8();
            listSelect = new ArrayList<>();
            StringBuffer buf = new StringBuffer();
            if (answer1 != null && answer1.length() > 0) {
                if (holder.checkBox1.isChecked()) {
                    buf.append(answer1 + "=");
                    listSelect.add(1);
                }
            }
            if (answer2 != null && answer2.length() > 0) {
                if (holder.checkBox2.isChecked()) {
                    buf.append(answer2 + "=");
                    listSelect.add(2);
                }
            }
            if (answer3 != null && answer3.length() > 0) {
                if (holder.checkBox3.isChecked()) {
                    buf.append(answer3 + "=");
                    listSelect.add(3);
                }
            }

            if (answer4 != null && answer4.length() > 0) {
                if (holder.checkBox4.isChecked()) {
                    buf.append(answer4 + "=");
                    listSelect.add(4);
                }
            }

            if (answer5 != null && answer5.length() > 0) {
                if (holder.checkBox5.isChecked()) {
                    buf.append(answer5 + "=");
                    listSelect.add(5);
                }
            }

            if (answer6 != null && answer6.length() > 0) {
                if (holder.checkBox6.isChecked()) {
                    buf.append(answer6 + "=");
                    listSelect.add(6);
                }
            }

            if (answer7 != null && answer7.length() > 0) {
                if (holder.checkBox7.isChecked()) {
                    buf.append(answer7 + "=");
                    listSelect.add(7);
                }
            }

            if (answer8 != null && answer8.length() > 0) {
                if (holder.checkBox8.isChecked()) {
                    buf.append(answer8 + "=");
                    listSelect.add(8);
                }
            }

            if (TextUtils.isEmpty(buf.toString())) {
                toastHelper.show("请选择值");
                return;
            }
            //单选题   1
            //多选题   2
            //解答题   3
            submitAnswer(2, question.getId(), buf.toString(), listSelect);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the text field's content as typed, together with an empty listSelect that reaches the
     * body as []; an empty field shows a message and sends nothing.
     */
    private void submitTextAnswer(int position, ViewHolder holder, QuestionCollection question) {
        List<Integer> listSelect = null;
        try {
            String answer1 = question.getAnswer1();
            String input = holder.answerInput.getText().toString();
            if (TextUtils.isEmpty(input)) {
                toastHelper.show("请输入值");
                return;
            }
            listSelect = new ArrayList<>();
            //单选题   1
            //多选题   2
            //解答题   3
            submitAnswer(3, question.getId(), input, listSelect);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Walks the eight slots in order and keeps the last checked one with a non-empty answer, so if
     * two buttons reported checked the higher slot would win. index stays -1 when none qualifies,
     * which shows a message and stops; otherwise listSelect holds that one slot, such as [3], and
     * value is that slot's answer text.
     */
    private void submitSingleChoice(int position, ViewHolder holder, QuestionCollection question) {
        List<Integer> listSelect = null;
        int index = -1;
        try {
            String answer1 = question.getAnswer1();
            String answer2 = question.getAnswer2();
            String answer3 = question.getAnswer3();
            String answer4 = question.getAnswer4();
            String answer5 = question.getAnswer5();
            String answer6 = question.getAnswer6();
            String answer7 = question.getAnswer7();
            String answer8 = question.getAnswer8();
            String answer = "";
            if (answer1 != null && answer1.length() > 0) {
                if (holder.radioButton1.isChecked()) {
                    answer = answer1;
                    index = 1;
                }
            }
            if (answer2 != null && answer2.length() > 0) {
                if (holder.radioButton2.isChecked()) {
                    answer = answer2;
                    index = 2;
                }
            }
            if (answer3 != null && answer3.length() > 0) {
                if (holder.radioButton3.isChecked()) {
                    answer = answer3;
                    index = 3;
                }
            }
            if (answer4 != null && answer4.length() > 0) {
                if (holder.radioButton4.isChecked()) {
                    answer = answer4;
                    index = 4;
                }
            }
            if (answer5 != null && answer5.length() > 0) {
                if (holder.radioButton5.isChecked()) {
                    answer = answer5;
                    index = 5;
                }
            }
            if (answer6 != null && answer6.length() > 0) {
                if (holder.radioButton6.isChecked()) {
                    answer = answer6;
                    index = 6;
                }
            }
            if (answer7 != null && answer7.length() > 0) {
                if (holder.radioButton7.isChecked()) {
                    answer = answer7;
                    index = 7;
                }
            }
            if (answer8 != null && answer8.length() > 0) {
                if (holder.radioButton8.isChecked()) {
                    answer = answer8;
                    index = 8;
                }
            }
            if (index == -1) {
                toastHelper.show("请选择值");
                return;
            }
            listSelect = new ArrayList<>();
            listSelect.add(index);
            //单选题   1
            //多选题   2
            //解答题   3
            submitAnswer(1, question.getId(), answer, listSelect);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores position, holder and question as the current row before validating, so they are
     * already in place when postAnswer builds its callback. A type other than 1, 2 or 3, including
     * null, sends nothing and shows no message.
     */
    private void submitAnswerFor(int position, ViewHolder holder, QuestionCollection question) {
        currentPosition = position;
        currentHolder = holder;
        currentQuestion = question;
        try {
            String type = question.getType();
            if ("1".equals(type)) {
                submitSingleChoice(position, holder, question);
            } else if ("2".equals(type)) {
                submitMultipleChoice(position, holder, question);
            } else if ("3".equals(type)) {
                submitTextAnswer(position, holder, question);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rows are numbered from 1 in the title. applyVisibilityByType returns 0 for a type it does
     * not know, so no binder runs and the row keeps the labels and visible area of whatever it
     * showed before.
     */
    private void bindQuestion(int position, ViewHolder holder, QuestionCollection question) {
        int index = position + 1;
        String type = question.getType();

        type = applyVisibilityByType(holder.singleRadioGroup, holder.checkboxAnswerLayout, holder.answerInput, type);

        if ("1".equals(type)) {
            bindRadioAnswers(index, holder.titleText, holder.radioButton1, holder.radioButton2,
                    holder.radioButton3, holder.radioButton4, holder.radioButton5, holder.radioButton6,
                    holder.radioButton7, holder.radioButton8, question);
        } else if ("2".equals(type)) {
            bindCheckBoxAnswers(index, holder.titleText, holder.checkBox1, holder.checkBox2,
                    holder.checkBox3, holder.checkBox4, holder.checkBox5, holder.checkBox6,
                    holder.checkBox7, holder.checkBox8, question);
        } else if ("3".equals(type)) {
            bindTextAnswer(index, holder.titleText, holder.answerInput, question);
        }
    }

    /**
     * Every accepted type code goes to postAnswer unchanged; any other code is dropped without a
     * request.
     */
    private void submitAnswer(int type, long id, String value, List<Integer> listSelect) {
        if (type == 1) {
            postAnswer(type, id, value, listSelect);
        } else if (type == 2) {
            postAnswer(type, id, value, listSelect);
        } else if (type == 3) {
            postAnswer(type, id, value, listSelect);
        }
    }

    private void postAnswer(int type, long id, String value, List<Integer> listSelect) {
        // Chains the endpoint string, the number 115, the JSON text from buildRequestBody and the
        // UTF-8 JSON media type, and hands a new AnswerCallback to the last call; the callback is
        // created here, after submitAnswerFor has set currentQuestion.
        i.h.a.a.b.j()
                .a("https://www.survey-host.example/collectionsData/AnswerQuestionCollectionServlet")
                .a(115)
                .b(buildRequestBody(type, id, value, listSelect))
                .a(MediaType.parse("application/json; charset=utf-8"))
                .a()
                .b(new AnswerCallback());
    }

    /**
     * Every value is put as a string, so type 2 and id 7 come out as '2' and '7', and listSelect
     * as the list's text, such as '[1, 3]', rather than as a JSON array. The map is then wrapped
     * under a single key, giving {"infor":{...}}; a HashMap keeps no order, so the key order
     * inside is not fixed.
     */
    private String buildRequestBody(int type, long id, String value, List<Integer> listSelect) {
        Map<String, String> inforMap = new HashMap<>();
        inforMap.put("uuid", UserSession.getCurrentUser().getUuid());
        inforMap.put("groupNumber", groupNumber);
        inforMap.put("userNumber", userNumber);
        inforMap.put("type", "" + type);
        inforMap.put("id", "" + id);
        inforMap.put("value", value);
        inforMap.put("listSelect", listSelect.toString());

        final JSONObject inforObject = new JSONObject(inforMap);
        return "{\"infor\":" + inforObject + "}";
    }

    /**
     * Looks up each view once per inflated row; the casts assume the layout's widgets are of these
     * types, or a ClassCastException stops the bind.
     */
    private void bindViews(ViewHolder holder, View view) {
        holder.addQuestionLayout = (LinearLayout) view.findViewById(R.id.ll_add_layout_question);
        holder.checkboxAnswerLayout = (LinearLayout) view.findViewById(R.id.ll_checkbox_answer_mastermind);
        holder.masterMindItem = (LinearLayout) view.findViewById(R.id.ll_item_mastermind);
        holder.answerInput = (EditText) view.findViewById(R.id.et_item_question_answer_input_answer);
        holder.titleText = (TextView) view.findViewById(R.id.tv_mastermind_question_title);
        holder.photo = (ImageView) view.findViewById(R.id.iv_item_question_answer);
        holder.submitButton = (Button) view.findViewById(R.id.btn_item_question_answer_submit);

        holder.singleRadioGroup = (RadioGroup) view.findViewById(R.id.rg_layout_single_radioButton_mastermind);
        holder.radioButton1 = (RadioButton) view.findViewById(R.id.rb_answer_mastermind_1);
        holder.radioButton2 = (RadioButton) view.findViewById(R.id.rb_answer_mastermind_2);
        holder.radioButton3 = (RadioButton) view.findViewById(R.id.rb_answer_mastermind_3);
        holder.radioButton4 = (RadioButton) view.findViewById(R.id.rb_answer_mastermind_4);
        holder.radioButton5 = (RadioButton) view.findViewById(R.id.rb_answer_mastermind_5);
        holder.radioButton6 = (RadioButton) view.findViewById(R.id.rb_answer_mastermind_6);
        holder.radioButton7 = (RadioButton) view.findViewById(R.id.rb_answer_mastermind_7);
        holder.radioButton8 = (RadioButton) view.findViewById(R.id.rb_answer_mastermind_8);


        holder.checkBox1 = (CheckBox) view.findViewById(R.id.cb_answer_mastermind_1);
        holder.checkBox2 = (CheckBox) view.findViewById(R.id.cb_answer_mastermind_2);
        holder.checkBox3 = (CheckBox) view.findViewById(R.id.cb_answer_mastermind_3);
        holder.checkBox4 = (CheckBox) view.findViewById(R.id.cb_answer_mastermind_4);
        holder.checkBox5 = (CheckBox) view.findViewById(R.id.cb_answer_mastermind_5);
        holder.checkBox6 = (CheckBox) view.findViewById(R.id.cb_answer_mastermind_6);
        holder.checkBox7 = (CheckBox) view.findViewById(R.id.cb_answer_mastermind_7);
        holder.checkBox8 = (CheckBox) view.findViewById(R.id.cb_answer_mastermind_8);
    }

    /**
     * Shows exactly one answer area for types 1 to 3 and returns that type; for any other value,
     * including null, it returns 0 and leaves all three areas as they were.
     */
    private String applyVisibilityByType(RadioGroup singleRadioGroup, LinearLayout checkboxAnswerLayout, EditText answerInput, String type) {
        // the matched type is returned even if changing the visibility fails
        String result = "0";
        try {
            if ("1".equals(type)) {
                result = "1";
                singleRadioGroup.setVisibility(View.VISIBLE);
                checkboxAnswerLayout.setVisibility(View.GONE);
                answerInput.setVisibility(View.GONE);
            } else if ("2".equals(type)) {
                result = "2";
                singleRadioGroup.setVisibility(View.GONE);
                checkboxAnswerLayout.setVisibility(View.VISIBLE);
                answerInput.setVisibility(View.GONE);
            } else if ("3".equals(type)) {
                result = "3";
                singleRadioGroup.setVisibility(View.GONE);
                checkboxAnswerLayout.setVisibility(View.GONE);
                answerInput.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * The title reads index/total. title, so position 0 of a ten-question set titled Q shows 1/10.
     * Q. Each slot with a non-empty answer is labelled and shown, while null or empty slots are
     * blanked and hidden, so a recycled row never shows an earlier question's choices.
     */
    private void bindRadioAnswers(int index, TextView titleText, RadioButton radioButton1,
                                  RadioButton radioButton2, RadioButton radioButton3,
                                  RadioButton radioButton4, RadioButton radioButton5, RadioButton radioButton6,
                                  RadioButton radioButton7, RadioButton radioButton8, QuestionCollection question) {
        try {
            String type = question.getType();
            String title = question.getTitle();
            String answer1 = question.getAnswer1();
            String answer2 = question.getAnswer2();
            String answer3 = question.getAnswer3();

            String answer4 = question.getAnswer4();
            String answer5 = question.getAnswer5();
            String answer6 = question.getAnswer6();

            String answer7 = question.getAnswer7();
            String answer8 = question.getAnswer8();

            titleText.setText((index) + "/" + question.getTotal() + ". " + title);

            if (answer1 != null && answer1.length() > 0) {
                radioButton1.setText(answer1);
                radioButton1.setVisibility(View.VISIBLE);
            } else {
                radioButton1.setText("");
                radioButton1.setVisibility(View.GONE);
            }

            if (answer2 != null && answer2.length() > 0) {
                radioButton2.setText(answer2);
                radioButton2.setVisibility(View.VISIBLE);
            } else {
                radioButton2.setText("");
                radioButton2.setVisibility(View.GONE);
            }

            if (answer3 != null && answer3.length() > 0) {
                radioButton3.setText(answer3);
                radioButton3.setVisibility(View.VISIBLE);
            } else {
                radioButton3.setText("");
                radioButton3.setVisibility(View.GONE);
            }

            if (answer4 != null && answer4.length() > 0) {
                radioButton4.setText(answer4);
                radioButton4.setVisibility(View.VISIBLE);
            } else {
                radioButton4.setText("");
                radioButton4.setVisibility(View.GONE);
            }

            if (answer5 != null && answer5.length() > 0) {
                radioButton5.setText(answer5);
                radioButton5.setVisibility(View.VISIBLE);
            } else {
                radioButton5.setText("");
                radioButton5.setVisibility(View.GONE);
            }
            if (answer6 != null && answer6.length() > 0) {
                radioButton6.setText(answer6);
                radioButton6.setVisibility(View.VISIBLE);
            } else {
                radioButton6.setText("");
                radioButton6.setVisibility(View.GONE);
            }

            if (answer7 != null && answer7.length() > 0) {
                radioButton7.setText(answer7);
                radioButton7.setVisibility(View.VISIBLE);
            } else {
                radioButton7.setText("");
                radioButton7.setVisibility(View.GONE);
            }

            if (answer8 != null && answer8.length() > 0) {
                radioButton8.setText(answer8);
                radioButton8.setVisibility(View.VISIBLE);
            } else {
                radioButton8.setText("");
                radioButton8.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the same slot rules as bindRadioAnswers; in addition, each shown box is appended to
     * checkBoxes on every bind.
     */
    private void bindCheckBoxAnswers(int index, TextView titleText, CheckBox checkBox1,
                                     CheckBox checkBox2, CheckBox checkBox3, CheckBox checkBox4,
                                     CheckBox checkBox5, CheckBox checkBox6, CheckBox checkBox7,
                                     CheckBox checkBox8, QuestionCollection question) {
        try {
            String type = question.getType();
            String title = question.getTitle();
            String answer1 = question.getAnswer1();
            String answer2 = question.getAnswer2();
            String answer3 = question.getAnswer3();

            String answer4 = question.getAnswer4();
            String answer5 = question.getAnswer5();
            String answer6 = question.getAnswer6();

            String answer7 = question.getAnswer7();
            String answer8 = question.getAnswer8();

            titleText.setText((index) + "/" + question.getTotal() + ". " + title);

            if (answer1 != null && answer1.length() > 0) {
                checkBoxes.add(checkBox1);
                checkBox1.setText(answer1);
                checkBox1.setVisibility(View.VISIBLE);
            } else {
                checkBox1.setText("");
                checkBox1.setVisibility(View.GONE);
            }

            if (answer2 != null && answer2.length() > 0) {
                checkBoxes.add(checkBox2);
                checkBox2.setText(answer2);
                checkBox2.setVisibility(View.VISIBLE);
            } else {
                checkBox2.setText("");
                checkBox2.setVisibility(View.GONE);
            }

            if (answer3 != null && answer3.length() > 0) {
                checkBoxes.add(checkBox3);
                checkBox3.setText(answer3);
                checkBox3.setVisibility(View.VISIBLE);
            } else {
                checkBox3.setText("");
                checkBox3.setVisibility(View.GONE);
            }

            if (answer4 != null && answer4.length() > 0) {
                checkBoxes.add(checkBox4);
                checkBox4.setText(answer4);
                checkBox4.setVisibility(View.VISIBLE);
            } else {
                checkBox4.setText("");
                checkBox4.setVisibility(View.GONE);
            }

            if (answer5 != null && answer5.length() > 0) {
                checkBoxes.add(checkBox5);
                checkBox5.setText(answer5);
                checkBox5.setVisibility(View.VISIBLE);
            } else {
                checkBox5.setText("");
                checkBox5.setVisibility(View.GONE);
            }
            if (answer6 != null && answer6.length() > 0) {
                checkBoxes.add(checkBox6);
                checkBox6.setText(answer6);
                checkBox6.setVisibility(View.VISIBLE);
            } else {
                checkBox6.setText("");
                checkBox6.setVisibility(View.GONE);
            }

            if (answer7 != null && answer7.length() > 0) {
                checkBoxes.add(checkBox7);
                checkBox7.setText(answer7);
                checkBox7.setVisibility(View.VISIBLE);
            } else {
                checkBox7.setText("");
                checkBox7.setVisibility(View.GONE);
            }

            if (answer8 != null && answer8.length() > 0) {
                checkBoxes.add(checkBox8);
                checkBox8.setText(answer8);
                checkBox8.setVisibility(View.VISIBLE);
            } else {
                checkBox8.setText("");
                checkBox8.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Sets only the title and shows the input; clearing the typed text is left to the clearAnswers
     * call in getView.
     */
    private void bindTextAnswer(int index, TextView titleText, EditText answerInput, QuestionCollection question) {
        try {
            String type = question.getType();
            String title = question.getTitle();
            String answer1 = question.getAnswer1();
            titleText.setText((index) + "/" + question.getTotal() + ". " + title);

            answerInput.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Shows the default banner while the image loads and again if loading fails.
     */
    private void loadImage(String url, ImageView photo) {
        if (!TextUtils.isEmpty(url)) {
            Picasso.with(context)
                    .load(url)
                    .placeholder(R.drawable.banner_default)
                    .error(R.drawable.banner_default)
                    .into(photo);
        }
    }

    /**
     * Each request gets its own instance, so a response that arrives late or out of order still
     * refers to the question it answers.
     */
    public class AnswerCallback extends i.h.a.a.e.d {
        // The question this request answers, recorded by submitAnswerFor just before it is sent.
        private final QuestionCollection question = currentQuestion;

        /**
         * Receives the call and an exception and only shows a busy message; the question stays in
         * the list and its inputs keep their values.
         */
        @Override
        public void a(Call call, Exception e, int id) {
            toastHelper.show("亲，服务器正忙！");
        }

        /**
         * A null response is ignored without any message.
         */
        @Override
        public void a(String response, int id) {
            if (response != null) {
                handleSubmitResponse(response, question);
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    /**
     * Only a status field equal to ok counts as success. A missing status reads as an empty string
     * and shows the failure message, and text that is not JSON is printed and shows nothing.
     */
    private void handleSubmitResponse(String response, QuestionCollection question) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.optString("status");
            if ("ok".equals(status)) {
                // The question object, not a position, goes to the handler after 500 ms, and the
                // handler looks up its index again, so removals in the meantime do not point it at
                // the wrong row.
                toastHelper.show("提交成功");

                //清除选项提示
                handler.sendMessageDelayed(handler.obtainMessage(0, question), 500);
            } else {
                toastHelper.show("提交失败");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resets every radio, checkbox and the text input. A position of 0 or more also removes that
     * question first and then refreshes the list.
     */
    private void clearAnswers(int position, ViewHolder holder) {
        //移除该位置的题目
        if (position > -1) {
            // position must be a valid index into questions; removing by index shifts every later
            // question down by one.
            questions.remove(position);
        }

        // Resets every control whatever type the row shows, so hidden controls are cleared as
        // well.
        holder.singleRadioGroup.clearCheck();

        holder.checkBox1.setChecked(false);
        holder.checkBox2.setChecked(false);
        holder.checkBox3.setChecked(false);

        holder.checkBox4.setChecked(false);
        holder.checkBox5.setChecked(false);
        holder.checkBox6.setChecked(false);

        holder.checkBox7.setChecked(false);
        holder.checkBox8.setChecked(false);

        holder.answerInput.setText("");

        // A bind (getView) removes nothing and does not redraw, or each bind would start another.
        if (position > -1) {
            notifyDataSetChanged();
        }
    }

    /**
     * Stored as the row view's tag so getView finds the same widgets again when the view is
     * recycled.
     */
    public class ViewHolder {
        public LinearLayout addQuestionLayout, checkboxAnswerLayout, masterMindItem;
        public EditText answerInput;
        public TextView titleText;
        public ImageView photo;
        public Button submitButton;

        public RadioGroup singleRadioGroup;

        public RadioButton radioButton1, radioButton2, radioButton3, radioButton4,
                radioButton5, radioButton6, radioButton7, radioButton8;

        public CheckBox checkBox1, checkBox2, checkBox3, checkBox4, checkBox5,
                checkBox6, checkBox7, checkBox8;
    }

    /**
     * Receives the row position and question on a tap, and also from the handler after an accepted
     * answer has removed that question.
     */
    public interface OnItemClickListener {
        public void onItemClick(int position, QuestionCollection question);
    }

    /**
     * Receives the bound position and question; the long-press handler in getView always consumes
     * the press by returning true.
     */
    public interface OnItemLongClickListener {
        public void onItemLongClick(int position, QuestionCollection question);
    }

    /**
     * position is the index from getPosition at bind time, and id is the question id as text.
     * onNext is called once the last remaining question's answer is accepted.
     */
    public interface SubmitListener {
        public void onSubmit(View v, int position, String id, String title);

        public void onNext();
    }
}
