/*
 * Shows a user's saved questionnaire answers as read-only list rows. getView reuses or inflates a
 * row and caches its child views in a ViewHolder through bindViews. bindQuestion then asks
 * applyQuestionType which one of three answer areas (radio group, checkbox block or text answer)
 * to show, and calls the matching setter to write the numbered title, the option texts and the
 * ticks. Every radio button and checkbox is disabled, so a row only displays stored choices and
 * never takes new ones. getView finally shows or hides the answer label and the question image,
 * which loadImage fetches through Picasso. The public checkBoxes list is shared state that grows
 * on each multi-choice bind.
 */
package app.question.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alnotix.www.collectionsdataproject.R;
import com.alnotix.www.collectionsdataproject.bean.UserAnswerQuestion;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * One row per UserAnswerQuestion. The same LinkedList backs both this class and ArrayAdapter, so
 * getCount and getView index one list.
 */
public class QuestionAdapter extends ArrayAdapter<UserAnswerQuestion> {

    /**
     * Used by loadImage for Picasso, while getView inflates rows through getContext().
     */
    public Context context;
    /**
     * The same list object given to the super constructor, so items added or removed through
     * ArrayAdapter also show up here. LinkedList.get walks the nodes, so each lookup in getView
     * costs time in proportion to the list length.
     */
    public LinkedList<UserAnswerQuestion> questions;
    /**
     * Layout inflated for every new row; it must contain each id that bindViews looks up, because
     * getView calls methods on selectedAnswer and image outside any try block.
     */
    public int layoutId;

    /**
     * setCheckBoxOptions appends each visible checkbox here on every bind, and nothing here clears
     * it, so a box can be listed once per time its row is bound.
     */
    public List<CheckBox> checkBoxes = new ArrayList<>();

    public QuestionAdapter(Context context, int resource, LinkedList<UserAnswerQuestion> objects) {
        super(context, resource, objects);
        this.context = context;
        questions = objects;
        layoutId = resource;
    }

    /**
     * An empty or null url loads nothing and leaves the ImageView as it was. Otherwise
     * banner_default shows while loading and again if the load fails.
     */
    private void loadImage(String url, ImageView imageView){
        if(!TextUtils.isEmpty(url)){
            Picasso.with(context)
                    .load(url)
                    .placeholder(R.drawable.banner_default)
                    .error(R.drawable.banner_default)
                    .into(imageView);
        }
    }

    /**
     * Binds one row in a fixed order: holder, question body, answer label, then image.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Read before the view is prepared; a position outside the list throws here.
        final UserAnswerQuestion bean = questions.get(position);
        ViewHolder viewHolder = null;
        // A recycled view with no ViewHolder tag is treated like a missing one and replaced by a
        // fresh inflation, so the cast in the else branch only ever sees views this method tagged.
        if(convertView == null || convertView.getTag() == null){
            convertView = LayoutInflater.from(getContext()).inflate(layoutId, parent,false);
            viewHolder = new ViewHolder();
            bindViews(viewHolder,convertView);

            // Storing the holder lets later calls for a recycled view skip bindViews and its
            // findViewById lookups.
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder)convertView.getTag();
        }

        //赋值
        String imageUrl = bean.getImgUrl();

        // Must run on every call, recycled or not, because a reused view still holds the previous
        // row's type, texts and ticks.
        bindQuestion(position, viewHolder, bean);

        String selectPosition = bean.getSelected();

        // The label is hidden for null, empty and "0". The length check adds nothing beyond
        // isEmpty. For example, "2,4" shows the label with the text 答案：2,4.
        if(TextUtils.isEmpty(selectPosition) || selectPosition.length() <= 0 || "0".equals(selectPosition)){
            viewHolder.selectedAnswer.setVisibility(View.GONE);
        }else{
            viewHolder.selectedAnswer.setText("答案：" + selectPosition);
            viewHolder.selectedAnswer.setVisibility(View.VISIBLE);
        }

        // Each branch sets visibility explicitly, so a recycled row that had an image loses it
        // when this question has none.
        if(!TextUtils.isEmpty(imageUrl)){
            loadImage(imageUrl,viewHolder.image);
            viewHolder.image.setVisibility(View.VISIBLE);
        }else{
            viewHolder.image.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Holds the views of one inflated row so rebinding needs no lookups. Inner, not static, so
     * each holder keeps a reference to its adapter.
     */
    public class ViewHolder {
        public LinearLayout questionLayout;    //问题布局
        public LinearLayout checkBoxLayout;    //多选布局
        public LinearLayout itemLayout;        //Item布局
        public TextView inputAnswer;           //输入答案
        public TextView title;                 //问题标题

        public TextView selectedAnswer;        //您选择的答案
        public ImageView image;                //问题上的图片
        public RadioGroup radioGroup;             //单选布局
        public RadioButton radioButton1;         //单选项1-8
        public RadioButton radioButton2;
        public RadioButton radioButton3;
        public RadioButton radioButton4;
        public RadioButton radioButton5;
        public RadioButton radioButton6;
        public RadioButton radioButton7;
        public RadioButton radioButton8;

        public CheckBox checkBox1;     //多选项1-8
        public CheckBox checkBox2;
        public CheckBox checkBox3;
        public CheckBox checkBox4;
        public CheckBox checkBox5;
        public CheckBox checkBox6;
        public CheckBox checkBox7;
        public CheckBox checkBox8;
    }

    /**
     * Called once per inflated row. A missing id yields null, which only fails later when that
     * field is used.
     */
    private void bindViews(ViewHolder viewHolder, View view) {
        viewHolder.questionLayout = (LinearLayout)view.findViewById(R.id.ll_add_layout_question);
        viewHolder.checkBoxLayout = (LinearLayout)view.findViewById(R.id.ll_checkbox_answer_mastermind);
        viewHolder.itemLayout = (LinearLayout)view.findViewById(R.id.ll_item_mastermind);
        viewHolder.inputAnswer = (TextView)view.findViewById(R.id.tv_item_question_answer_input_answer);
        viewHolder.title = (TextView)view.findViewById(R.id.tv_mastermind_question_title);
        viewHolder.selectedAnswer = (TextView)view.findViewById(R.id.tv_answer_selected);
        viewHolder.image = (ImageView)view.findViewById(R.id.iv_item_question_answer);
        viewHolder.radioGroup = (RadioGroup)view.findViewById(R.id.rg_layout_single_radioButton_mastermind);
        viewHolder.radioButton1 = (RadioButton)view.findViewById(R.id.rb_answer_mastermind_1);
        viewHolder.radioButton2 = (RadioButton)view.findViewById(R.id.rb_answer_mastermind_2);
        viewHolder.radioButton3 = (RadioButton)view.findViewById(R.id.rb_answer_mastermind_3);
        viewHolder.radioButton4 = (RadioButton)view.findViewById(R.id.rb_answer_mastermind_4);
        viewHolder.radioButton5 = (RadioButton)view.findViewById(R.id.rb_answer_mastermind_5);
        viewHolder.radioButton6 = (RadioButton)view.findViewById(R.id.rb_answer_mastermind_6);
        viewHolder.radioButton7 = (RadioButton)view.findViewById(R.id.rb_answer_mastermind_7);
        viewHolder.radioButton8 = (RadioButton)view.findViewById(R.id.rb_answer_mastermind_8);
        viewHolder.checkBox1 = (CheckBox)view.findViewById(R.id.cb_answer_mastermind_1);
        viewHolder.checkBox2 = (CheckBox)view.findViewById(R.id.cb_answer_mastermind_2);
        viewHolder.checkBox3 = (CheckBox)view.findViewById(R.id.cb_answer_mastermind_3);
        viewHolder.checkBox4 = (CheckBox)view.findViewById(R.id.cb_answer_mastermind_4);
        viewHolder.checkBox5 = (CheckBox)view.findViewById(R.id.cb_answer_mastermind_5);
        viewHolder.checkBox6 = (CheckBox)view.findViewById(R.id.cb_answer_mastermind_6);
        viewHolder.checkBox7 = (CheckBox)view.findViewById(R.id.cb_answer_mastermind_7);
        viewHolder.checkBox8 = (CheckBox)view.findViewById(R.id.cb_answer_mastermind_8);
    }

    /**
     * Rows are numbered from 1: position 0 is shown as "1/total. title". For a type of "0", no
     * branch runs, so the title, the option texts and the area visibilities stay as the recycled
     * view had them.
     */
    private void bindQuestion(int position, ViewHolder viewHolder, UserAnswerQuestion question) {
        //赋值相应的值到ViewHolder上
        int order = position + 1;
        String type = applyQuestionType(viewHolder.radioGroup, viewHolder.checkBoxLayout, viewHolder.inputAnswer, question.getMtype());
        if("1".equals(type)){
            // Clears the group's tick before the options are set, so a reused row does not keep
            // the previous question's choice when perPick matches no button.
            viewHolder.radioGroup.clearCheck();
            setRadioOptions(order,viewHolder.title, viewHolder.radioButton1,viewHolder.radioButton2,viewHolder.radioButton3,viewHolder.radioButton4
                    ,viewHolder.radioButton5,viewHolder.radioButton6,viewHolder.radioButton7,viewHolder.radioButton8,question);
        }else if("2".equals(type)){
            setCheckBoxOptions(order,viewHolder.title, viewHolder.checkBox1,viewHolder.checkBox2,viewHolder.checkBox3,viewHolder.checkBox4,viewHolder.checkBox5,
                    viewHolder.checkBox6,viewHolder.checkBox7,viewHolder.checkBox8,question);
        }else if("3".equals(type)){
            // Only this branch shows stored free text; the other two leave inputAnswer hidden by
            // applyQuestionType.
            setInputQuestion(order,viewHolder.title,viewHolder.inputAnswer,question);
        }
    }

    /**
     * 当选择题目的类型的同时应用一些布局交互
     */
    private String applyQuestionType(RadioGroup radioGroup, LinearLayout checkBoxLayout, TextView inputAnswer, String mType) {
        // "0" is returned for any mType other than "1", "2" or "3", including null, since
        // "1".equals(null) is false.
        String result = "0";
        try{
            // Each recognised type makes exactly one of the three areas visible and hides the
            // other two; an unknown type changes no visibility.
            if("1".equals(mType)){
                //单选
                result = "1";
                radioGroup.setVisibility(View.VISIBLE);
                checkBoxLayout.setVisibility(View.GONE);
                inputAnswer.setVisibility(View.GONE);
            }else if("2".equals(mType)){
                //多选
                result = "2";
                radioGroup.setVisibility(View.GONE);
                checkBoxLayout.setVisibility(View.VISIBLE);
                inputAnswer.setVisibility(View.GONE);
            }else if("3".equals(mType)){
                //输入答案
                result = "3";
                radioGroup.setVisibility(View.GONE);
                checkBoxLayout.setVisibility(View.GONE);
                inputAnswer.setVisibility(View.VISIBLE);
            }
        }catch(Exception e){
            // An exception is only logged, and the result keeps whatever value was set before the
            // throw.
            e.printStackTrace();
        }
        return result;
    }


    /**
     * 设置单选答案的数据到ViewHolder
     */
    private void setRadioOptions(int order, TextView titleView, RadioButton radioButton1,
                                 RadioButton radioButton2, RadioButton radioButton3,
                                 RadioButton radioButton4, RadioButton radioButton5,
                                 RadioButton radioButton6, RadioButton radioButton7,
                                 RadioButton radioButton8, UserAnswerQuestion question) {
        // All eight buttons are disabled first, even ones hidden below, so no visible option can
        // be tapped to change the display.
        try{
            //设置setEnabled(false) 不允许选择
            radioButton1.setEnabled(false);
            // Disabling happens before any data is read, so it holds even if a later getter throws
            // into the catch.
            radioButton2.setEnabled(false);
            radioButton3.setEnabled(false);
            radioButton4.setEnabled(false);
            radioButton5.setEnabled(false);
            radioButton6.setEnabled(false);
            radioButton7.setEnabled(false);
            radioButton8.setEnabled(false);

            question.getMtype();
            String title = question.getTitle();
            String answer1 = question.getAnswer1();
            String answer2 = question.getAnswer2();
            String answer3 = question.getAnswer3();
            String answer4 = question.getAnswer4();
            String answer5 = question.getAnswer5();
            String answer6 = question.getAnswer6();
            String answer7 = question.getAnswer7();
            String answer8 = question.getAnswer8();
            // Title format is order/total. title, for example 3/10. Sample, built from getTotal
            // and not from the adapter's count.
            titleView.setText(order + "/" + question.getTotal() + ". " + title);

            // Holds the stored single choice as a 1-based option number.
            String listSelect = question.getListSelect();
            int perPick = 0;
            if(!TextUtils.isEmpty(listSelect)){
                // listSelect holds one 1-based option index, e.g. "3" checks radioButton3 and
                // unchecks the rest. Empty leaves perPick at 0, and any value outside 1 to 8
                // checks no button. A non-numeric value throws here, and the catch below leaves
                // the buttons as they were, but unticked, as bindQuestion cleared the group.
                perPick  = Integer.parseInt(listSelect);
            }

            // An option counts only when its text is non-null and non-empty; the ticked state is
            // then set each time so a reused button never keeps an old tick.
            if(answer1 != null && answer1.length() > 0){
                radioButton1.setText(answer1);
                radioButton1.setVisibility(View.VISIBLE);
                if(perPick == 1){
                    radioButton1.setChecked(true);
                }else{
                    radioButton1.setChecked(false);
                }
            }else{
                // Text is cleared as well as hidden, so no earlier question's option text can
                // reappear if visibility is later changed elsewhere.
                radioButton1.setText("");
                radioButton1.setVisibility(View.GONE);
            }

            if(answer2 != null && answer2.length() > 0){
                radioButton2.setText(answer2);
                radioButton2.setVisibility(View.VISIBLE);
                if(perPick == 2){
                    radioButton2.setChecked(true);
                }else{
                    radioButton2.setChecked(false);
                }
            }else{
                radioButton2.setText("");
                radioButton2.setVisibility(View.GONE);
            }
            if(answer3 != null && answer3.length() > 0){
                radioButton3.setText(answer3);
                radioButton3.setVisibility(View.VISIBLE);
                if(perPick == 3){
                    radioButton3.setChecked(true);
                }else{
                    radioButton3.setChecked(false);
                }
            }else{
                radioButton3.setText("");
                radioButton3.setVisibility(View.GONE);
            }
            if(answer4 != null && answer4.length() > 0){
                radioButton4.setText(answer4);
                radioButton4.setVisibility(View.VISIBLE);
                if(perPick == 4){
                    radioButton4.setChecked(true);
                }else{
                    radioButton4.setChecked(false);
                }
            }else{
                radioButton4.setText("");
                radioButton4.setVisibility(View.GONE);
            }
            if(answer5 != null && answer5.length() > 0){
                radioButton5.setText(answer5);
                radioButton5.setVisibility(View.VISIBLE);
                if(perPick == 5){
                    radioButton5.setChecked(true);
                }else{
                    radioButton5.setChecked(false);
                }
            }else{
                radioButton5.setText("");
                radioButton5.setVisibility(View.GONE);
            }
            if(answer6 != null && answer6.length() > 0){
                radioButton6.setText(answer6);
                radioButton6.setVisibility(View.VISIBLE);
                if(perPick == 6){
                    radioButton6.setChecked(true);
                }else{
                    radioButton6.setChecked(false);
                }
            }else{
                radioButton6.setText("");
                radioButton6.setVisibility(View.GONE);
            }
            if(answer7 != null && answer7.length() > 0){
                radioButton7.setText(answer7);
                radioButton7.setVisibility(View.VISIBLE);
                if(perPick == 7){
                    radioButton7.setChecked(true);
                }else{
                    radioButton7.setChecked(false);
                }
            }else{
                radioButton7.setText("");
                radioButton7.setVisibility(View.GONE);
            }
            if(answer8 != null && answer8.length() > 0){
                radioButton8.setText(answer8);
                radioButton8.setVisibility(View.VISIBLE);
                if(perPick == 8){
                    radioButton8.setChecked(true);
                }else{
                    radioButton8.setChecked(false);
                }
            }else{
                radioButton8.setText("");
                radioButton8.setVisibility(View.GONE);
            }
        }catch(Exception e){
            // Any exception stops the remaining options from being updated, and those keep the
            // recycled row's text, visibility and ticks.
            e.printStackTrace();
        }
    }

    /**
     * 设置多选答案的数据到ViewHolder
     */
    private void setCheckBoxOptions(int order, TextView titleView,
                                    CheckBox checkBox1, CheckBox checkBox2, CheckBox checkBox3,
                                    CheckBox checkBox4, CheckBox checkBox5,CheckBox checkBox6,
                                    CheckBox checkBox7,CheckBox checkBox8,UserAnswerQuestion question) {
        // Same disable-first order as the radio case, so every checkbox stays read-only even when
        // parsing below fails.
        try{
            //CheckBox 设置setEnabled(false) 不允许选择
            checkBox1.setEnabled(false);
            checkBox2.setEnabled(false);
            checkBox3.setEnabled(false);
            checkBox4.setEnabled(false);
            checkBox5.setEnabled(false);
            checkBox6.setEnabled(false);
            checkBox7.setEnabled(false);
            checkBox8.setEnabled(false);

            question.getMtype();
            String title = question.getTitle();
            String answer1 = question.getAnswer1();
            String answer2 = question.getAnswer2();
            String answer3 = question.getAnswer3();
            String answer4 = question.getAnswer4();
            String answer5 = question.getAnswer5();
            String answer6 = question.getAnswer6();
            String answer7 = question.getAnswer7();
            String answer8 = question.getAnswer8();
            // Same order/total. title format as the radio and input rows.
            titleView.setText(order + "/" + question.getTotal() + ". " + title);

            String listSelect = question.getListSelect();
            // Holds the 1-based numbers of the ticked options. An empty listSelect leaves it
            // empty, so every shown box is unticked.
            List<Integer> listSelected = new ArrayList<>();
            if(!TextUtils.isEmpty(listSelect)){
                // With a comma, each part has all spaces removed before parsing: " 1, 3" becomes
                // [1, 3]. A value such as "1,,3" has an empty part, which throws
                // NumberFormatException.
                if(listSelect.contains(",")){
                    String[] listSelectArray = listSelect.split(",");
                    for(int i = 0; i < listSelectArray.length; i++){
                        String position = listSelectArray[i];
                        // split drops trailing empty strings, so "2,5," parses as [2, 5] without
                        // error.
                        listSelected.add(Integer.parseInt(position.replace(" ","").trim()));
                    }
                }else{
                    // The single-value path does not strip spaces, so " 2" throws
                    // NumberFormatException, while "2" ticks checkBox2.
                    listSelected.add(Integer.parseInt(listSelect));
                }
            }
            // Only contains is used on this list below, so the ticks come out the same with or
            // without the sort. Duplicates such as "2,2" tick box 2 once.
            Collections.sort(listSelected);

            if(answer1 != null && answer1.length() > 0){
                // Added before its text is set, so a box appears in checkBoxes even if a later
                // step throws.
                checkBoxes.add(checkBox1);
                checkBox1.setText(answer1);
                checkBox1.setVisibility(View.VISIBLE);
                if(listSelected.contains(1)){
                    checkBox1.setChecked(true);
                }else{
                    checkBox1.setChecked(false);
                }
            }else{
                // Empty or null option text hides the box and leaves its checked state untouched,
                // because setChecked is never called for it.
                checkBox1.setText("");
                checkBox1.setVisibility(View.GONE);
            }

            if(answer2 != null && answer2.length() > 0){
                checkBoxes.add(checkBox2);
                checkBox2.setText(answer2);
                checkBox2.setVisibility(View.VISIBLE);
                if(listSelected.contains(2)){
                    checkBox2.setChecked(true);
                }else{
                    checkBox2.setChecked(false);
                }
            }else{
                checkBox2.setText("");
                checkBox2.setVisibility(View.GONE);
            }
            if(answer3 != null && answer3.length() > 0){
                checkBoxes.add(checkBox3);
                checkBox3.setText(answer3);
                checkBox3.setVisibility(View.VISIBLE);
                if(listSelected.contains(3)){
                    checkBox3.setChecked(true);
                }else{
                    checkBox3.setChecked(false);
                }
            }else{
                checkBox3.setText("");
                checkBox3.setVisibility(View.GONE);
            }
            if(answer4 != null && answer4.length() > 0){
                checkBoxes.add(checkBox4);
                checkBox4.setText(answer4);
                checkBox4.setVisibility(View.VISIBLE);
                if(listSelected.contains(4)){
                    checkBox4.setChecked(true);
                }else{
                    checkBox4.setChecked(false);
                }
            }else{
                checkBox4.setText("");
                checkBox4.setVisibility(View.GONE);
            }
            if(answer5 != null && answer5.length() > 0){
                checkBoxes.add(checkBox5);
                checkBox5.setText(answer5);
                checkBox5.setVisibility(View.VISIBLE);
                if(listSelected.contains(5)){
                    checkBox5.setChecked(true);
                }else{
                    checkBox5.setChecked(false);
                }
            }else{
                checkBox5.setText("");
                checkBox5.setVisibility(View.GONE);
            }
            if(answer6 != null && answer6.length() > 0){
                checkBoxes.add(checkBox6);
                checkBox6.setText(answer6);
                checkBox6.setVisibility(View.VISIBLE);
                if(listSelected.contains(6)){
                    checkBox6.setChecked(true);
                }else{
                    checkBox6.setChecked(false);
                }
            }else{
                checkBox6.setText("");
                checkBox6.setVisibility(View.GONE);
            }
            if(answer7 != null && answer7.length() > 0){
                checkBoxes.add(checkBox7);
                checkBox7.setText(answer7);
                checkBox7.setVisibility(View.VISIBLE);
                if(listSelected.contains(7)){
                    checkBox7.setChecked(true);
                }else{
                    checkBox7.setChecked(false);
                }
            }else{
                checkBox7.setText("");
                checkBox7.setVisibility(View.GONE);
            }
            if(answer8 != null && answer8.length() > 0){
                checkBoxes.add(checkBox8);
                checkBox8.setText(answer8);
                checkBox8.setVisibility(View.VISIBLE);
                if(listSelected.contains(8)){
                    checkBox8.setChecked(true);
                }else{
                    checkBox8.setChecked(false);
                }
            }else{
                checkBox8.setText("");
                checkBox8.setVisibility(View.GONE);
            }
        }catch(Exception e){
            // A parse failure above lands here before any box is updated, so all eight keep the
            // recycled row's text and ticks, although they are already disabled.
            e.printStackTrace();
        }
    }


    /**
     * 输入答案的设置到 ViewHolder
     */
    private void setInputQuestion(int order, TextView title, TextView inputAnswer, UserAnswerQuestion question) {
        // Used only for type "3" rows; the getMtype and getAnswer1 results are not used.
        try{
            question.getMtype();
            String mTitle = question.getTitle();
            question.getAnswer1();
            // Numbered the same way as the choice rows, for example 1/5. Name.
            title.setText(order + "/" + question.getTotal() + ". " + mTitle);

            String inputValue = question.getInputValue();
            // The stored free text is shown as is; TextView displays a null value as empty text.
            inputAnswer.setText(inputValue);
            // Repeats the visibility that applyQuestionType already set for type "3".
            inputAnswer.setVisibility(View.VISIBLE);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
