/*
 * Presents a list of survey questions as rows, each with a numbered title, an optional image
 * loaded with Picasso and one of three answer areas picked by the question's mtype: radio buttons,
 * check boxes or a text field, each pre-set from saved answers. getView reuses rows through a
 * ViewHolder tag, binds the question, then wires the row tap, long press and submit button to
 * listeners set beforehand. Submit reads the choice or typed text, builds a JSON body holding the
 * user's uuid, and hands it with the URL to the request chain in postAnswer. ResponseCallback
 * passes the reply to handleResponse, which shows a message and, for a one-question list, lets the
 * shared Handler open MainActivity after a delay.
 */
package app.question.adapter;

import okhttp3.Call;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alnotix.www.collectionsdataproject.R;
import com.alnotix.www.collectionsdataproject.activity.MainActivity;
import com.alnotix.www.collectionsdataproject.bean.UserAnswerQuestion;

import app.collection.ToastHelper;
import app.collection.UserSession;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Request;
import okhttp3.MediaType;

import org.json.JSONObject;

public class QuestionAdapter4 extends ArrayAdapter<UserAnswerQuestion> {

    /**
     * The same list object is passed to the ArrayAdapter superclass, so getView here and
     * getPosition in the superclass read the same items. Its size also decides the follow-up after
     * a submit and after an accepted answer.
     */
    public LinkedList<UserAnswerQuestion> questions;
    public   Context            context;
    /**
     * Layout inflated for every new row; it must contain every id read in findViewByIds.
     */
    public   int                layoutResId;
    public  String groupNumber;
    /**
     * Field initialisers run after the super call, so getContext already returns the constructor's
     * context here. The cast throws ClassCastException unless that context is an Activity.
     */
    public ToastHelper messageHelper=new ToastHelper((Activity) getContext());
    public ViewHolder currentHolder;
    /**
     * Holds -100 until the first submit, then the position of the row whose submit button was
     * pressed last; currentHolder is set at the same moment.
     */
    public  int selectedPosition=-100;
    public OnQuestionSelectListener questionSelectListener;
    public  OnAnswerClickListener answerClickListener;
    public  OnAnswerLongClickListener longClickListener;

    /**
     * bindCheckBoxOptions appends every visible box to this list on each bind and nothing in this
     * class removes entries, so a recycled CheckBox is added again each time it is bound.
     */
    public  List<CheckBox> checkBoxes=new ArrayList<>();

    /**
     * Nothing is bound here; rows are built lazily in getView.
     */
    public QuestionAdapter4(Context context, int resource, LinkedList<UserAnswerQuestion> questions) {
        super(context, resource, questions);
        this.context = context;
        this.questions=questions;
        layoutResId=resource;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {




        final  UserAnswerQuestion question = questions.get(position);

        ViewHolder holder;

        // A recycled row without a tag is not reused and a fresh one is inflated. Otherwise its
        // ViewHolder is reused, so every bind step below must reset any state the previous
        // question left on those views.
        if (convertView != null && convertView.getTag() != null) {

            holder = (ViewHolder) convertView.getTag();
        }
        else {

            // Inflating with the parent but attachToRoot false gives the row the parent's layout
            // params without adding it; the ListView adds the row itself.
            convertView = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
            holder = new ViewHolder();
            findViewByIds(holder,convertView);
            convertView.setTag(holder);
        }

        final ViewHolder finalHolder= holder;

        String imgUrl = question.getImgUrl();
        // Overwritten on every bind. getRequestBodyData sends the submitted question's own group
        // number, not this field.
        groupNumber=question.getGroupNumber();
        bindQuestion(position, finalHolder,question);


        // The image is shown only for a non-empty URL. The else branch hides an image left over
        // from the question the recycled row showed before.
        if (!TextUtils.isEmpty(imgUrl)) {
            loadImage(imgUrl,finalHolder.questionImage);
            finalHolder.questionImage.setVisibility(View.VISIBLE);
        } else {
            finalHolder.questionImage.setVisibility(View.GONE);
        }

        if (answerClickListener!=null){

            // Handlers are replaced on every bind, so a recycled row always reports the position
            // and question captured for this bind.
            finalHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    answerClickListener.onAnswerClick(position,question);
                }
            });
        }

        if (longClickListener!=null){


            // Returning true consumes the long press, so the click handler does not also fire
            // after it.
            finalHolder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    longClickListener.onAnswerLongClick(position,question);

                    return true;
                }
            });


        }

        // getPosition looks the item up by equals. With two equal questions this gives the first
        // match, which can differ from position, the one the other handlers use.
        final  int index=getPosition(question);
        // The submit button gets a handler from this adapter only when questionSelectListener is
        // set, even for one-question or three-plus lists that never call it.
        if (questionSelectListener!=null){
            finalHolder.submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // handleAnswer returns no result, so the listener check below runs even when
                    // handleAnswer only showed a prompt because nothing was chosen or typed.
                    handleAnswer(position,finalHolder,question);
                    // The list size decides the follow-up, not the row. One question shows the end
                    // message and opens MainActivity 1.5 s after its answer is accepted, in
                    // handleResponse. Two questions notify questionSelectListener. Three or more
                    // only submit.
                    if (questions.size()!=1){

                        if (questions.size()<3)
                        {
                            // index comes from getPosition, and the id becomes text by
                            // concatenation, e.g. id 12 gives "12".
                            questionSelectListener.onQuestionSelected(view,index,question.getId()+"",question.getTitle());
                        }

                    }
                }
            });

        }

        return convertView;
    }

    /**
     * 处理答案
     */
    private  void handleAnswer(int position,ViewHolder holder,UserAnswerQuestion question){
        // Both fields are recorded before validation, so they change even when the submit is
        // rejected for lacking a choice.
        selectedPosition=position;
        currentHolder=holder;
        try {

            // Comparing through the literal tolerates a null type. A null or unknown type matches
            // no branch below, so the press submits nothing and shows no prompt, and any exception
            // is printed without a message to the user.
            String mType = question.getMtype();

            // mType=1表示单选，mType=2表示多选，mType=3表示输入
            if ("1".equals(mType)){

                submitSingleChoice(position,holder,question);
            }else  if ("2".equals(mType)){

                submitMultipleChoice(position,holder,question);
            }else  if ("3".equals(mType)){

                submitTextAnswer(position,holder,question);

            }

        }catch (Exception e){
            e.printStackTrace();
        }



    }

    /**
     * 提交单选
     */
    private  void  submitSingleChoice(int position,ViewHolder holder,UserAnswerQuestion question){

        try {

            String answer1 = question.getAnswer1();
            String answer2 = question.getAnswer2();
            String answer3 = question.getAnswer3();
            String answer4 = question.getAnswer4();
            String answer5 = question.getAnswer5();
            String answer6 = question.getAnswer6();
            String answer7 = question.getAnswer7();
            String answer8 = question.getAnswer8();
            int selectedIndex=-1;//没有选择任何一个选项，默认为-1
            String selectedValue="";//所选的值

            // Every slot is checked in turn and a later match overwrites an earlier one, so if
            // several buttons read as checked the highest number wins. A slot whose answer text is
            // null or empty is skipped even if its button is checked.
            if (answer1!=null&&answer1.length()>0&&holder.radioButton1.isChecked()){

                selectedValue=answer1;
                selectedIndex=1;
            }

            if (answer2!=null&&answer2.length()>0&&holder.radioButton2.isChecked()){
                selectedValue=answer2;
                selectedIndex=2;
            }

            if (answer3!=null&&answer3.length()>0&&holder.radioButton3.isChecked()){
                selectedValue=answer3;
                selectedIndex=3;
            }

            if (answer4!=null&&answer4.length()>0&&holder.radioButton4.isChecked()){
                selectedValue=answer4;
                selectedIndex=4;
            }

            if (answer5!=null&&answer5.length()>0&&holder.radioButton5.isChecked()){
                selectedValue=answer5;
                selectedIndex=5;
            }

            if (answer6!=null&&answer6.length()>0&&holder.radioButton6.isChecked()){
                selectedValue=answer6;
                selectedIndex=6;
            }

            if (answer7!=null&&answer7.length()>0&&holder.radioButton7.isChecked()){
                selectedValue=answer7;
                selectedIndex=7;
            }

            if (answer8!=null&&answer8.length()>0&&holder.radioButton8.isChecked()){
                selectedValue=answer8;
                selectedIndex=8;
            }

            // Example: only button 3 checked with answer3 "B" gives value "B" and list [3], sent
            // as type 1. With none checked the index stays -1 and only the prompt shows.
            if (selectedIndex==-1){

                messageHelper.show("请选择值");
            }else {

                List<Integer> listSelect=new ArrayList<>();
                listSelect.add(selectedIndex);
                submitAnswer(1, question,selectedValue,listSelect);


            }

        }catch (Exception e){

            e.printStackTrace();
        }


    }

    /**
     * 提交多选
     */
    private  void  submitMultipleChoice(int position,ViewHolder holder,UserAnswerQuestion question){

            try {


                String answer1 = question.getAnswer1();
                String answer2 = question.getAnswer2();
                String answer3 = question.getAnswer3();
                String answer4 = question.getAnswer4();
                String answer5 = question.getAnswer5();
                String answer6 = question.getAnswer6();
                String answer7 = question.getAnswer7();
                String answer8 = question.getAnswer8();

                List<Integer> listSelect=new ArrayList<>();
                // Each chosen answer is appended followed by "=", in option order; e.g. options 1
                // and 3 with texts "A" and "C" give "A=C=" and list [1, 3].
                StringBuffer buffer=new StringBuffer();

                if (answer1!=null&&answer1.length()>0&&holder.checkBox1.isChecked()){

                    buffer.append(answer1+"=");
                    listSelect.add(1);
                }
                if (answer2!=null&&answer2.length()>0&&holder.checkBox2.isChecked()){

                    buffer.append(answer2+"=");
                    listSelect.add(2);
                }
                if (answer3!=null&&answer3.length()>0&&holder.checkBox3.isChecked()){

                    buffer.append(answer3+"=");
                    listSelect.add(3);
                }
                if (answer4!=null&&answer4.length()>0&&holder.checkBox4.isChecked()){

                    buffer.append(answer4+"=");
                    listSelect.add(4);
                }
                if (answer5!=null&&answer5.length()>0&&holder.checkBox5.isChecked()){

                    buffer.append(answer5+"=");
                    listSelect.add(5);
                }
                if (answer6!=null&&answer6.length()>0&&holder.checkBox6.isChecked()){

                    buffer.append(answer6+"=");
                    listSelect.add(6);
                }
                if (answer7!=null&&answer7.length()>0&&holder.checkBox7.isChecked()){

                    buffer.append(answer7+"=");
                    listSelect.add(7);
                }
                if (answer8!=null&&answer8.length()>0&&holder.checkBox8.isChecked()){

                    buffer.append(answer8+"=");
                    listSelect.add(8);
                }

                // Empty answers are never appended, so an empty buffer means no option with text
                // was ticked.
                if (TextUtils.isEmpty(buffer.toString())){
                    messageHelper.show("请选择值");

                }else{

                    submitAnswer(2, question,buffer.toString(),listSelect);

                }

            }catch (Exception e){

                e.printStackTrace();
            }



    }

    /**
     * 提交文本或数字答案
     */
    private  void  submitTextAnswer(int position,ViewHolder holder,UserAnswerQuestion question){

        try {

             String inputValue=question.getAnswer1();
             // The value sent is whatever text is currently in the input view.
             inputValue = holder.inputText.getText().toString();
             if (TextUtils.isEmpty(inputValue)){

                 messageHelper.show("请输入值");
             }else {

                 // Text answers send an empty selection list, which getRequestBodyData writes as
                 // "[]".
                 submitAnswer(3,question,inputValue,new ArrayList<Integer>());
             }

        }catch (Exception e){

            e.printStackTrace();
        }

    }

    /**
     * Each setter only stores the listener; rows already on screen keep the handlers from their
     * last bind until they are bound again.
     */
    public  void setQuestionSelectListener(OnQuestionSelectListener questionSelectListener) {
        this.questionSelectListener = questionSelectListener;
    }

    public  void setAnswerClickListener(OnAnswerClickListener answerClickListener) {
        this.answerClickListener = answerClickListener;
    }

    public  void setLongClickListener(OnAnswerLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * Static, so a single counter is shared by every instance of this adapter; volatile makes each
     * read and write visible across threads.
     */
    public static volatile int counter;

    /**
     * Parses the question's total, using 0 when it is empty, and resets the shared counter to 0
     * once it exceeds that total, then returns it. Example: total "10" with counter 11 returns 0,
     * with counter 10 returns 10. A non-numeric total throws NumberFormatException to the caller.
     */
    private int getTakeSequence(UserAnswerQuestion question) {
        int questionTotalInt=0;
        String questionTotal=question.getTotal();
        if (!TextUtils.isEmpty(questionTotal)){

            questionTotalInt=Integer.parseInt(questionTotal);

        }
        if (counter > questionTotalInt) {
            counter = 0;
        }

        return counter;
    }

    /**
     * One holder per inflated row, stored as the row's tag; as an inner class it keeps a reference
     * to this adapter.
     */
    public class ViewHolder{

        public LinearLayout questionLayout;
        public  LinearLayout checkBoxLayout;
        public  LinearLayout itemLayout;
        public TextView inputText;//输入
        public TextView titleText;
        public ImageView questionImage;
        public RadioButton radioButton1,radioButton2,radioButton3,radioButton4,radioButton5,
                radioButton6,radioButton7,radioButton8;
        public RadioGroup radioGroup;
        public CheckBox checkBox1,checkBox2,checkBox3,checkBox4,checkBox5,checkBox6,checkBox7,checkBox8;

        public Button submitButton;
    }
    /**
     * Runs once per inflated row, so later binds skip the id lookups. An id absent from the layout
     * leaves its field null, and later calls on it throw.
     */
    private void findViewByIds(ViewHolder holder,View convertView){

        holder.questionLayout =  convertView.findViewById(R.id.ll_add_layout_question);
        holder.checkBoxLayout =  convertView.findViewById(R.id.ll_checkbox_answer_mastermind);
        holder.itemLayout =  convertView.findViewById(R.id.ll_item_mastermind);
        holder. inputText=convertView.findViewById(R.id.tv_item_question_answer_input_answer);
        holder.titleText = convertView.findViewById(R.id.tv_mastermind_question_title);
        holder.questionImage = convertView.findViewById(R.id.iv_item_question_answer);
        holder.submitButton = convertView.findViewById(R.id.btn_question_answer_preview_submit);

        holder.radioGroup =  convertView.findViewById(R.id.rg_layout_single_radioButton_mastermind);
        holder.radioButton1=convertView.findViewById(R.id.rb_answer_mastermind_1);
        holder.radioButton2=convertView.findViewById(R.id.rb_answer_mastermind_2);
        holder.radioButton3=convertView.findViewById(R.id.rb_answer_mastermind_3);
        holder.radioButton4=convertView.findViewById(R.id.rb_answer_mastermind_4);
        holder.radioButton5=convertView.findViewById(R.id.rb_answer_mastermind_5);
        holder.radioButton6=convertView.findViewById(R.id.rb_answer_mastermind_6);
        holder.radioButton7=convertView.findViewById(R.id.rb_answer_mastermind_7);
        holder.radioButton8=convertView.findViewById(R.id.rb_answer_mastermind_8);

        holder.checkBox1=convertView.findViewById(R.id.cb_answer_mastermind_1);
        holder.checkBox2=convertView.findViewById(R.id.cb_answer_mastermind_2);
        holder.checkBox3=convertView.findViewById(R.id.cb_answer_mastermind_3);
        holder.checkBox4=convertView.findViewById(R.id.cb_answer_mastermind_4);
        holder.checkBox5=convertView.findViewById(R.id.cb_answer_mastermind_5);
        holder.checkBox6=convertView.findViewById(R.id.cb_answer_mastermind_6);
        holder.checkBox7=convertView.findViewById(R.id.cb_answer_mastermind_7);
        holder.checkBox8=convertView.findViewById(R.id.cb_answer_mastermind_8);
    }


    /**
     * Picasso loads into the view asynchronously; banner_default shows while loading and also when
     * the load fails.
     */
    private void loadImage(String imgUrl,ImageView imageView){

        if (!TextUtils.isEmpty(imgUrl)){
            Picasso.with(context).load(imgUrl)
                    .placeholder(R.drawable.banner_default)
                    .error(R.drawable.banner_default).into(imageView);
        }

    }

    /**
     * Shows exactly one of the three answer areas and returns the type as "1", "2" or "3". Any
     * other type returns "0" and leaves the visibilities the recycled row already had. If a view
     * call throws, the exception is printed and the code already stored is still returned.
     */
    private String applyVisibility(RadioGroup group,LinearLayout checkLayout, TextView inputText,String mType){
        String result="0";
        try {
            if ("1".equals(mType)) {

                result="1";
                group.setVisibility(View.VISIBLE);
                checkLayout.setVisibility(View.GONE);
                inputText.setVisibility(View.GONE);

            } else if ("2".equals(mType)) {

                result="2";
                group.setVisibility(View.GONE);
                checkLayout.setVisibility(View.VISIBLE);
                inputText.setVisibility(View.GONE);
            } else if ("3".equals(mType)) {
                result="3";
                group.setVisibility(View.GONE);
                checkLayout.setVisibility(View.GONE);
                inputText.setVisibility(View.VISIBLE);

            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return result;
    }
    /**
     * The returned code, not the raw type, picks the binder, and index+1 gives the one-based
     * number in the title; e.g. position 0 with total "5" and title "Colour?" shows "1/5.
     * Colour?".
     */
    private void bindQuestion(int index, ViewHolder holder, UserAnswerQuestion question){
        //實體類型：1單選，2多選，3輸入
        String mtype = applyVisibility(holder.radioGroup, holder.checkBoxLayout, holder.inputText, question.getMtype());

        if ("1".equals(mtype)) {
            // Clearing first removes a tick left by the question this recycled row showed before;
            // bindRadioOptions then ticks only the saved choice.
            holder.radioGroup.clearCheck();

            bindRadioOptions(index+1,holder.titleText,holder.radioButton1,holder.radioButton2,
                    holder.radioButton3,holder.radioButton4,holder.radioButton5,holder.radioButton6,holder.radioButton7,
                    holder.radioButton8,question);

        } else if ("2".equals(mtype)) {

            bindCheckBoxOptions(index+1,holder.titleText,holder.checkBox1, holder.checkBox2,holder.checkBox3,holder.checkBox4,holder.checkBox5,holder.checkBox6, holder.checkBox7,
                    holder.checkBox8,question);

        } else if ("3".equals(mtype)) {
            bindInputQuestion(index+1,holder.titleText,holder.inputText,question);

        }
    }

    /**
     * Built without a Looper argument, so it binds to the looper of the thread that creates the
     * adapter, and that thread must have one. Only what 1 is handled: it opens MainActivity from
     * the adapter's context.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:

                    context.startActivity(new Intent(context, MainActivity.class));
                    break;


            }

        }
    };

    private void bindRadioOptions(int index, TextView titleText,RadioButton radioButton1,RadioButton radioButton2,RadioButton radioButton3,
                                  RadioButton radioButton4,RadioButton radioButton5,RadioButton radioButton6,RadioButton radioButton7,
                                  RadioButton radioButton8
            ,UserAnswerQuestion question){

        try {

            radioButton1.setEnabled(false);//禁止点击，仅作为答题区
            radioButton2.setEnabled(false);
            radioButton3.setEnabled(false);
            radioButton4.setEnabled(false);
            radioButton5.setEnabled(false);
            radioButton6.setEnabled(false);
            radioButton7.setEnabled(false);
            radioButton8.setEnabled(false);
            String mType = question.getMtype();
            String title = question.getTitle();
            String answer1 = question.getAnswer1();
            String answer2 = question.getAnswer2();
            String answer3 = question.getAnswer3();
            String answer4 = question.getAnswer4();
            String answer5 = question.getAnswer5();
            String answer6 = question.getAnswer6();
            String answer7= question.getAnswer7();
            String answer8 = question.getAnswer8();
            String total = question.getTotal();

            // Example: index 2, total "8" and title "Age" give "2/8. Age"; a null total is shown
            // as "null" by string concatenation.
            String questionTitle=index+"/"+total+". "+title;
            titleText.setText(questionTitle);
            String listSelect=question.getListSelect();
            int answerRadio=0;
            // An empty selection gives 0, which matches no option, so every visible button ends up
            // unchecked. A non-numeric value throws here, and the catch leaves all eight buttons
            // with their previous text, but unticked, as bindQuestion cleared the group.
            if (!TextUtils.isEmpty(listSelect))
                answerRadio=Integer.parseInt(listSelect);
            // Each of the eight slots repeats this: non-empty text shows the button and ticks it
            // only when its number equals the saved choice, while null or empty text clears and
            // hides it without changing its checked state.
            if (answer1!=null&&answer1.length()>0){
                radioButton1.setText(answer1);
                radioButton1.setVisibility(View.VISIBLE);
                boolean checked=answerRadio==1;
                radioButton1.setChecked(checked);

            }else {

                radioButton1.setText("");
                radioButton1.setVisibility(View.GONE);
            }
            if (answer2!=null&&answer2.length()>0){
                radioButton2.setText(answer2);
                radioButton2.setVisibility(View.VISIBLE);

                boolean checked=answerRadio==2;
               radioButton2.setChecked(checked);
            }else {

                radioButton2.setText("");
                radioButton2.setVisibility(View.GONE);
            }
            if (answer3!=null&&answer3.length()>0){
                radioButton3.setText(answer3);
                radioButton3.setVisibility(View.VISIBLE);
                boolean checked=answerRadio==3;

                radioButton3.setChecked(checked);
            }else {

                radioButton3.setText("");
                radioButton3.setVisibility(View.GONE);
            }
            if (answer4!=null&&answer4.length()>0){
                radioButton4.setText(answer4);
                radioButton4.setVisibility(View.VISIBLE);
                boolean checked=answerRadio==4;

                radioButton4.setChecked(checked);
            }else {

                radioButton4.setText("");
                radioButton4.setVisibility(View.GONE);
            }
            if (answer5!=null&&answer5.length()>0){
                radioButton5.setText(answer5);
                radioButton5.setVisibility(View.VISIBLE);
                boolean checked=answerRadio==5;


                radioButton5.setChecked(checked);
            }else {

                radioButton5.setText("");
                radioButton5.setVisibility(View.GONE);
            }
            if (answer6!=null&&answer6.length()>0){

                radioButton6.setText(answer6);
                radioButton6.setVisibility(View.VISIBLE);
                boolean checked=answerRadio==6;

                radioButton6.setChecked(checked);
            }else {

                radioButton6.setText("");
                radioButton6.setVisibility(View.GONE);
            }
            if (answer7!=null&&answer7.length()>0){
                radioButton7.setText(answer7);
                radioButton7.setVisibility(View.VISIBLE);

                boolean checked=answerRadio==7;


                radioButton7.setChecked(checked);
            }else {

                radioButton7.setText("");
                radioButton7.setVisibility(View.GONE);
            }
            if (answer8!=null&&answer8.length()>0){
                radioButton8.setText(answer8);
                radioButton8.setVisibility(View.VISIBLE);

                boolean checked=answerRadio==8;


                radioButton8.setChecked(checked);
            }else {

                radioButton8.setText("");
                radioButton8.setVisibility(View.GONE);
            }

        }catch (Exception e){

            e.printStackTrace();
        }

    }

    private void bindCheckBoxOptions(int index, TextView titleText, CheckBox checkBox1, CheckBox checkBox2, CheckBox checkBox3, CheckBox checkBox4, CheckBox checkBox5, CheckBox checkBox6, CheckBox checkBox7, CheckBox checkBox8, UserAnswerQuestion question){

        try {

            checkBox1.setEnabled(false);
            checkBox2.setEnabled(false);
            checkBox3.setEnabled(false);
            checkBox4.setEnabled(false);
            checkBox5.setEnabled(false);
            checkBox6.setEnabled(false);
            checkBox7.setEnabled(false);
            checkBox8.setEnabled(false);
            String mType = question.getMtype();
            String title = question.getTitle();
            String answer1 = question.getAnswer1();
            String answer2 = question.getAnswer2();
            String answer3 = question.getAnswer3();
            String answer4 = question.getAnswer4();
            String answer5 = question.getAnswer5();
            String answer6 = question.getAnswer6();
            String answer7= question.getAnswer7();
            String answer8 = question.getAnswer8();
            String total = question.getTotal();

            String questionTitle=index+"/"+total+". "+title;
            titleText.setText(questionTitle);
            // The saved selection is a number list such as "2, 5": spaces are stripped and each
            // part parsed, giving [2, 5]. A single value like "4" gives [4], and empty or null
            // gives an empty list so no box is ticked. A non-numeric part throws before any box is
            // touched, so all eight keep the previous bind's text and state.
            String listSelectString=question.getListSelect();

            List<Integer> listSelect=new ArrayList<>();
            if (!TextUtils.isEmpty(listSelectString)){

                if (listSelectString.contains(",")){
                    String[] temporaryArray=listSelectString.split(",");
                    for (int i = 0; i <temporaryArray.length ; i++) {

                        String value=temporaryArray[i].replace(" ","");
                        value=value.trim();
                        listSelect.add(Integer.parseInt(value));
                    }
                }else {

                    int value=Integer.parseInt(listSelectString);
                    listSelect.add(value);
                }


            }
            Collections.sort(listSelect);


            // Each visible box is also appended to the shared checkBoxes list. Hidden boxes are
            // not unticked, but submitMultipleChoice skips them because their answer text is
            // empty.
            if (answer1!=null&&answer1.length()>0){

                checkBoxes.add(checkBox1);
                checkBox1.setText(answer1);
                checkBox1.setVisibility(View.VISIBLE);
                checkBox1.setChecked(listSelect.contains(1));

            }else {

                checkBox1.setText("");
                checkBox1.setVisibility(View.GONE);
            }
            if (answer2!=null&&answer2.length()>0){

                checkBoxes.add(checkBox2);
                checkBox2.setText(answer2);
                checkBox2.setVisibility(View.VISIBLE);
                checkBox2.setChecked(listSelect.contains(2));
            }else {

                checkBox2.setText("");
                checkBox2.setVisibility(View.GONE);
            }
            if (answer3!=null&&answer3.length()>0){

                checkBoxes.add(checkBox3);
                checkBox3.setText(answer3);
                checkBox3.setVisibility(View.VISIBLE);
                checkBox3.setChecked(listSelect.contains(3));
            }else {

                checkBox3.setText("");
                checkBox3.setVisibility(View.GONE);
            }
            if (answer4!=null&&answer4.length()>0){

                checkBoxes.add(checkBox4);
                checkBox4.setText(answer4);
                checkBox4.setVisibility(View.VISIBLE);
                checkBox4.setChecked(listSelect.contains(4));
            }else {

                checkBox4.setText("");
                checkBox4.setVisibility(View.GONE);
            }
            if (answer5!=null&&answer5.length()>0){

                checkBoxes.add(checkBox5);
                checkBox5.setText(answer5);
                checkBox5.setVisibility(View.VISIBLE);
                checkBox5.setChecked(listSelect.contains(5));
            }else {

                checkBox5.setText("");
                checkBox5.setVisibility(View.GONE);
            }
            if (answer6!=null&&answer6.length()>0){

                checkBoxes.add(checkBox6);
                checkBox6.setText(answer6);
                checkBox6.setVisibility(View.VISIBLE);
                checkBox6.setChecked(listSelect.contains(6));
            }else {

                checkBox6.setText("");
                checkBox6.setVisibility(View.GONE);
            }
            if (answer7!=null&&answer7.length()>0){

                checkBoxes.add(checkBox7);
                checkBox7.setText(answer7);
                checkBox7.setVisibility(View.VISIBLE);
                checkBox7.setChecked(listSelect.contains(7));
            }else {

                checkBox7.setText("");
                checkBox7.setVisibility(View.GONE);
            }
            if (answer8!=null&&answer8.length()>0){

                checkBoxes.add(checkBox8);
                checkBox8.setText(answer8);
                checkBox8.setVisibility(View.VISIBLE);
                checkBox8.setChecked(listSelect.contains(8));
            }else {

                checkBox8.setText("");
                checkBox8.setVisibility(View.GONE);
            }

        }catch (Exception e){

            e.printStackTrace();
        }


    }

    /**
     * Shows the saved input value, so a recycled row does not keep text typed for another
     * question; a null value leaves the view empty.
     */
    private void bindInputQuestion(int index,TextView titleText,TextView inputTextAnswer,UserAnswerQuestion question) {
        try {

            String mType=question.getMtype();
            String title=question.getTitle();
            String answer1=question.getAnswer1();
            String total=question.getTotal();
            String questionTitle=index+"/"+total+". "+title;

            titleText.setText(questionTitle);
            inputTextAnswer. setText(question.getInputValue());
            inputTextAnswer. setVisibility(View.VISIBLE);

        }catch (Exception e){

            e.printStackTrace();
        }
    }


    /**
     * All three known types go to postAnswer with the same arguments; any other type sends
     * nothing.
     */
    private  void  submitAnswer(int type,UserAnswerQuestion question,String selectValue,List<Integer> listSelect){

        if (type==1){

            postAnswer(type,question,selectValue,listSelect);
        }else if (type==2){

            postAnswer(type,question,selectValue,listSelect);
        }else if (type==3){

            postAnswer(type,question,selectValue,listSelect);
        }
    }

    /**
     * Example: type 2, id 7, value "A=C=" and list [1, 3] give an infor object with type "2", id
     * "7", value "A=C=" and listSelect "[1, 3]", the list as text rather than a JSON array. The
     * uuid is read from the current session user on each submit. HashMap gives no fixed key order,
     * and the outer object is built by string concatenation.
     */
    private String getRequestBodyData(int type,UserAnswerQuestion question,String selectValue,List<Integer> listSelect){

        String uuid=UserSession.getCurrentUser().getUuid();
        Map<String,String> bodyMap=new HashMap<>();
        bodyMap.put("uuid",uuid);
        bodyMap.put("groupNumber",question.getGroupNumber());
        bodyMap.put("type",type+"");
        bodyMap.put("id",question.getId()+"");
        bodyMap.put("value",selectValue);
        bodyMap.put("listSelect",listSelect.toString());//列表结果
        JSONObject inforObject=new JSONObject(bodyMap);
        return "{"+"\"infor\":"+inforObject+"}";
   }

    /**
     * 网络回调
     */
    private void handleResponse(String data){

        // The reply must parse as a JSON object; a parse failure is printed and no message is
        // shown. A missing status reads as empty through optString and counts as a failure.
        try {

            JSONObject jsonObject=new JSONObject(data);
            String status=jsonObject.optString("status");
            if ("ok".equals(status)){
                messageHelper.show("提交成功");
                // Message 0 reaches handleMessage, where only what 1 opens MainActivity.
                handler.sendEmptyMessageDelayed(0, 500);
                // The list size is read when the reply arrives, not when submit was pressed.
                if (questions.size()==1){
                    messageHelper.show("问答结束");
                    handler.sendEmptyMessageDelayed(1,1500);
                }

            }else {

                messageHelper.show("提交失败");
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private  void  postAnswer(int type,UserAnswerQuestion question,String selectValue,List<Integer> listSelect){

        // The body is built at call time by getRequestBodyData and given with a JSON UTF-8 media
        // type, tag 115 and a new ResponseCallback for the reply.
        String url= "https://www.survey.example/collectionsData/AnswerQuestionCollectionServlet";
        int tag=115;

        i.h.a.a.b.j().a(url)
                .a(tag)
                .b(getRequestBodyData(type,question,selectValue,listSelect))
                .a(MediaType.parse("application/json; charset=utf-8"))
                .a().b(new ResponseCallback());
    }




    /**
     * Inner class, so it can reach messageHelper and handleResponse of the adapter that made the
     * request. Of its five overrides, three only call the superclass.
     */
    public class ResponseCallback extends  i.h.a.a.e.d {

        @Override
        public void a(Request request, int tag) {
            super.a(request, tag);

        }
        @Override
        public void a(int tag) {
            super.a(tag);
        }
        @Override
        public void a(Call call, Exception e, int tag) {
            // Shows the server-busy message for any exception passed here; this class does not
            // retry the request.
            messageHelper.show("亲，服务器正忙！");
        }
        @Override
        public void a(String response, int tag) {
            // A null response is ignored without any message; a non-null one goes to
            // handleResponse.
            if (response != null) {
                handleResponse(response);
            }
        }
        @Override
        public void a(float progress, long total, int tag) {
            super.a(progress, total, tag);
        }
    }

    /**
     * questionId is the item id as text, and questionTitle is the raw title without the number
     * prefix shown in the row.
     */
    public interface  OnQuestionSelectListener{

         void onQuestionSelected(View view,int index,String questionId,String questionTitle);
    }

    /**
     * Receives the bind position and the item when the row's item layout is tapped.
     */
    public  interface OnAnswerClickListener{

         void onAnswerClick(int index,UserAnswerQuestion question);
    }

    /**
     * Receives the same values on a long press of the item layout; the press is always consumed.
     */
    public  interface OnAnswerLongClickListener{

         void onAnswerLongClick(int index,UserAnswerQuestion question);
    }

}
