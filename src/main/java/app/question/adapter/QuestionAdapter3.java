/*
 * Shows a list of questions whose rows offer up to eight radio buttons, up to eight check boxes or
 * a text field, depending on whether the row's type is "1", "2" or "3", and posts the user's
 * answer as JSON to an address taken from the row. getView binds each row through bindAnswers and
 * wires the submit button to submitCollection, which records the row in shared fields, reads the
 * answer for its type and hands it to postAnswer. The reply reaches onSubmitResponse. On status
 * "ok" a delayed handler message removes the answered row from the list that ArrayAdapter also
 * holds and redraws. Once that list is empty, a second delayed message calls onSubmitted on the
 * item action listener.
 */
package app.question.adapter;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.MediaType;

import org.json.JSONObject;

/**
 * Adapter over a LinkedList of QuestionCollection rows that it also mutates: each accepted answer
 * removes its row from that same list, so the row count shrinks and later positions shift down.
 * selectedPosition, currentHolder and currentCollection hold only the latest submit. The handler
 * and the callback read them after that submit returns.
 */
public class QuestionAdapter3 extends ArrayAdapter<QuestionCollection> {
    private Context context;
    private int layoutId;
    /**
     * Static, so every instance of this adapter shares one counter; resolveIndex reads it and sets
     * it back to zero once it passes the row's total.
     */
    private static volatile int answerCounter = 0;

    /**
     * Caches the views of one inflated row so that a recycled convertView is rebound without
     * repeated lookups; bindViews fills every field and getView stores the holder as the view's
     * tag.
     */
    public class ViewHolder {
        public LinearLayout questionAddLayout ;
        public LinearLayout checkboxAnswerLayout ;
        public LinearLayout itemLayout ;
        public TextView titleView ;
        public EditText answerInput ;
        public ImageView image ;
        public RadioButton radioButton1 ;
        public RadioButton radioButton2 ;
        public RadioButton radioButton3 ;
        public RadioButton radioButton4 ;
        public RadioButton radioButton5 ;
        public RadioButton radioButton6 ;
        public RadioButton radioButton7 ;
        public RadioButton radioButton8 ;
        public RadioGroup radioGroup ;
        public CheckBox checkBox1 ;
        public CheckBox checkBox2 ;
        public CheckBox checkBox3 ;
        public CheckBox checkBox4 ;
        public CheckBox checkBox5 ;
        public CheckBox checkBox6 ;
        public CheckBox checkBox7 ;
        public CheckBox checkBox8 ;
        public Button submitButton ;
    }


    //定义一个泛型为CheckBox的集合保存当前显示的CheckBox
    private List<CheckBox> checkBoxes = new ArrayList<>();

    /**
     * The list passed in becomes both ArrayAdapter's backing list and the collections field, so
     * removals made by clearItemState also change getCount and what getItem returns.
     */
    public QuestionAdapter3(Context context, int viewResourceId, LinkedList<QuestionCollection> objects) {

        super(context, viewResourceId, objects);
        this.context = context;
        this.collections = objects;
        this.layoutId = viewResourceId;

    }

    /**
     * Declared after the constructor, but its null initializer runs right after super() and before
     * the constructor body, so the constructor's assignment is the value that sticks.
     */
    private LinkedList<QuestionCollection> collections = null;

    /**
     * Built during construction from getContext(), so the context given to the constructor must be
     * an Activity; any other context makes the cast throw ClassCastException and the adapter
     * cannot be created.
     */
    private ToastHelper toaster = new ToastHelper((Activity) getContext());

    //选中项的编号
    private int selectedPosition = -100;
    //选中项的ViewHolder
    private ViewHolder currentHolder;

    //当前绑定的QuestionCollection对象
    private QuestionCollection currentCollection;

    /**
     * Created with no Looper argument, so its messages run on the looper of the thread that
     * constructs the adapter. The row is removed 200 ms after the reply is handled rather than at
     * once.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // Runs 200 ms after an "ok" response: it removes the answered row (msg.obj) where it
                // now stands and clears currentHolder first, then tells the click listener. The
                // last row taken away ends the group.
                case EVENT_RESET_ITEM_STATE:
                    // Looks the row up again instead of using the position stored at submit time,
                    // because earlier removals shift indices: with rows A, B and C, submitting C
                    // records 2, but if A's reset runs first, C now sits at 1. If the row is no
                    // longer in the list, indexOf gives -1, clearItemState removes nothing and the
                    // listener below receives -1.
                    selectedPosition = collections.indexOf(msg.obj);
                    //重置Item的状态
                    clearItemState(selectedPosition, currentHolder);
                    //通知点击监听
                    if (collectionClickListener != null) {
                        // The cast holds because the only message built with this code comes from
                        // onSubmitResponse, with a QuestionCollection as obj.
                        if (msg.obj != null) {
                            collectionClickListener.onItemClick(selectedPosition, (QuestionCollection) msg.obj);
                        }
                    }
                    //如果是当前加载集合的最后一条数据
                    if(collections.isEmpty()){
                        //发出提交完成消息
                        handler.sendEmptyMessageDelayed(EVENT_SUBMITTED,200);
                    }
                    break;
                // Sent only by the reset case once the list is empty, so onSubmitted fires at
                // least 400 ms after the last accepted reply was handled (two 200 ms delays).
                case EVENT_SUBMITTED:
                    notifyItemAction();
                    break;
                default:
                    break;
            }
        }
    };

    //定义Item中一些事件的接口
    public interface ItemActionListener {
        //定义题目预览事件
        void onItemPreview(View v, int position, String collectionId, String path);

        //题目提交事件
        void onSubmitted();
    }

    //设置ItemActionListener的setter方法
    private ItemActionListener itemActionListener;

    /**
     * Read at bind time: rows bound before this is set get no submit handler until getView runs
     * for them again. The same holds for the click and long-click setters below.
     */
    public void setItemActionListener(ItemActionListener itemActionListener) {
        this.itemActionListener = itemActionListener;
    }


    //定义集合项的点击事件接口
    public interface OnItemClickListener {
        /**
         * position is the bind-time index for a tap, or the freshly looked-up index (possibly -1)
         * when the handler reports an accepted answer.
         */
        void onItemClick(int position, QuestionCollection collection);
    }

    //设置OnItemClickListener的setter方法
    private OnItemClickListener collectionClickListener;

    public void setCollectionClickListener(OnItemClickListener collectionClickListener) {
        this.collectionClickListener = collectionClickListener;
    }


    //定义集合项的长按事件接口
    public interface OnItemLongClickListener {
        /**
         * Called with the bind-time position of the row that was long-pressed.
         */
        void onItemLongClick(int position, QuestionCollection collection);
    }

    //设置OnItemLongClickListener的setter方法
    private OnItemLongClickListener collectionLongClickListener;

    public void setCollectionLongClickListener(OnItemLongClickListener collectionLongClickListener) {
        this.collectionLongClickListener = collectionLongClickListener;
    }

    /**
     * Binds one row. It reuses or inflates the view, fills the options for the row's type, clears
     * any leftover selection or text, shows or hides the image, and attaches listeners whose
     * closures keep this row's position and object. It also overwrites currentCollection on every
     * bind, and submitCollection sets that field again before a request is built.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        // position is bounded by getCount, which reads this same list, so after a removal and
        // notifyDataSetChanged the positions match the shortened list.
        final QuestionCollection collection = collections.get(position);
        currentCollection = collection;

        ViewHolder holder = null;

        // ArrayAdapter.getPosition returns the first index whose element equals this row; it
        // matches position unless an earlier element is equal to it.
        final int index = getPosition(collection);
        // A recycled view with no holder tag is handled like no view at all and inflated afresh,
        // so the cast in the else branch only runs on views set up here.
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
            holder = new ViewHolder();
            bindViews(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // holder is assigned in both branches above, so the click closure needs this effectively
        // final copy.
        final ViewHolder finalHolder = holder;

        // 1-based number shown in the title: position 0 with total "5" and title "Q" renders "1/5.
        // Q".
        int order = position+1;



        String imgUrl = collection.getImgUrl();

        // Binding runs before the clear that follows, which wipes any check or typed text the
        // recycled view still carried from the row it showed before. The -10000 passed to that
        // clear is below its removal threshold, so nothing is removed from the list.
        bindAnswers(order,holder,collection);
        //清空答案
        clearItemState(-10000, finalHolder);

        // The image view is shown only for a non-empty URL and hidden otherwise, so a recycled row
        // does not keep the previous row's picture visible.
        if (!TextUtils.isEmpty(imgUrl)) {
            loadImage(imgUrl,holder.image);
            holder.image.setVisibility(View.VISIBLE);
        } else {
            holder.image.setVisibility(View.GONE);
        }


        // Each listener is attached only if it was set when this row binds; its closure fires with
        // the position and row of that bind.
        if (collectionClickListener != null) {
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    collectionClickListener.onItemClick(position,collection);
                }
            });
        }

        if (collectionLongClickListener != null) {
            holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    collectionLongClickListener.onItemLongClick(position,collection);
                    // Returning true consumes the long press, so the item's click listener does
                    // not also fire for it.
                    return true;
                }
            });
        }

        if (itemActionListener != null) {
            holder.submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This only starts the submit; the reply arrives later, so the list still
                    // holds this row when the size check below runs.
                    submitCollection(position, finalHolder, collection);

                    // The last row ends the group only once its answer is accepted, in the
                    // handler's reset.
                    //如果当前集合数量小于等于3
                    if(collections.size() > 1 && collections.size()<=3){

                        // With 3 rows left, submitting any of them fires the preview at once,
                        // because the row is removed only after an accepted reply; with 1 row or
                        // with 4 rows nothing fires here. index is the bind-time lookup, and the
                        // title goes in the last argument.
                        itemActionListener.onItemPreview(view,index,collection.getId().toString(),collection.getTitle());
                    }

                }
            });
        }

        return convertView;

    }


    /**
     * Message codes for the handler; they only need to differ from each other within it.
     */
    private static final int EVENT_RESET_ITEM_STATE = 0;
    private static final int EVENT_SUBMITTED = 1;

    // 通知外层的Item已经完成操作
    private void notifyItemAction() {
        // With no listener set, nothing is reported when the last row is removed.
        if (itemActionListener != null) {
            itemActionListener.onSubmitted();
        }
    }

    /**
     * 发送请求
     */
    private void postAnswer(final int type,final QuestionCollection collection,String latestAnswer,List<Integer> listSelect){

        // Any exception thrown while building the body, reading the address or starting the
        // request lands in the same catch. Failures other than a bad address therefore also show
        // the message about the request address.
        try {

            //生成JSON格式的字符串
            String inforString = buildSubmitBody(type, collection, latestAnswer, listSelect);

            //提交地址
            String updateURL = collection.getPraise();
            //构建连接，并发送请求
            i.h.a.a.b
                    .j()
                    .a(updateURL)
                    .a(120)
                    .b(inforString)
                    .a(MediaType.parse("application/json; charset=utf-8"))
                    .a()
                    .b(new SubmitCallback());

        }catch (Exception e){
            toaster.show("请求地址格式不正确！self");
        }
    }

    /**
     *
     * <p>在这里进行响应回调相关的接口实现
     */
    public class SubmitCallback extends i.h.a.a.e.d {

        // The row this request answers, recorded by submitCollection just before it is sent.
        private final QuestionCollection collection = currentCollection;

        /**
         * Forwards to the superclass unchanged, as do the other two overrides below that only call
         * super.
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
         * Shows the busy message and nothing else: the row stays in the list with its inputs, so
         * the user can submit it again.
         */
        @Override
        public void a(Call call, Exception e, int id) {
            toaster.show("亲，服务器正忙！");
        }

        /**
         * A null body is ignored. A non-null body goes to onSubmitResponse with the row captured
         * when this callback was created, not the current currentCollection, so a later submit
         * cannot redirect this reply.
         */
        @Override
        public void a(String json, int id) {

            if(json != null){

                //处理响应
                onSubmitResponse(json, collection);

            }
        }

        @Override
        public void a(float progress, long total, int id) {
            super.a(progress, total, id);
        }

    }

    //处理提交答案时的响应
    private void onSubmitResponse(String response, QuestionCollection collection) {
        // Only an exact "ok" in the top-level status field counts. optString yields "" when the
        // field is missing, so {"status":"ok"} succeeds while {"status":"OK"} or {} shows the
        // failure toast. Text that is not a JSON object throws inside the try, is printed, and
        // shows no toast at all.
        try {

            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.optString("status");
            if ("ok".equals(status)) {

                //显示消息
                toaster.show("提交成功");

                // The row travels as msg.obj so the handler can find its current index with
                // indexOf, even if other rows were removed in the meantime.
                handler.sendMessageDelayed(handler.obtainMessage(EVENT_RESET_ITEM_STATE, collection),200);

            } else {
                toaster.show("提交失败");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A position above -1 removes that index from the shared list and redraws; any negative value
     * only resets the inputs. In both cases the holder's radio group, all eight check boxes and
     * the text field are cleared.
     */
    private void clearItemState(int position, ViewHolder holder){


        if(position > -1){
            //移除列表中该位置的数据
            collections.remove(position);
        }

        // After clearCheck no radio button in the group is checked, so submitRadioAnswer sees no
        // choice until the user picks again.
        holder.radioGroup.clearCheck();

        // All eight boxes are unchecked whatever number the row shows, so a hidden box cannot
        // carry a checked state into the next row that uses this view.
        holder.checkBox1.setChecked(false);
        holder.checkBox2.setChecked(false);
        holder.checkBox3.setChecked(false);
        holder.checkBox4.setChecked(false);
        holder.checkBox5.setChecked(false);
        holder.checkBox6.setChecked(false);
        holder.checkBox7.setChecked(false);
        holder.checkBox8.setChecked(false);

        // An emptied field makes a type "3" row start blank, and submitTextAnswer rejects it with
        // a prompt until something is typed.
        holder.answerInput.setText("");

        // Redraws the list so a removal shows up. A bind (getView) removes nothing and does not
        // redraw, or each bind would start another.
        if(position > -1){
            // This also makes the list ask again for the views of the remaining rows, so their
            // listeners are rebound with the new positions.
            notifyDataSetChanged();
        }

    }

    /**
     * Picasso loads the image asynchronously and shows banner_default while loading and when the
     * load fails.
     */
    private void loadImage(String imgUrl,ImageView imageView){

        if(!TextUtils.isEmpty(imgUrl)){
            Picasso
                    .with(context)
                    .load(imgUrl)
                    .placeholder(R.drawable.banner_default)
                    .error(R.drawable.banner_default)
                    .into(imageView);
        }
    }

    /**
     *
     * 绑定站位View
     *
     * @param holder 事件处理视图持有类
     * @param convertView Item视图
     */
    private void bindViews(ViewHolder holder, View convertView) {

        // Every id must exist in the layout given as layoutId; a missing one leaves its field
        // null, and the first binding or clearing call that uses it throws.
        holder.questionAddLayout = convertView.findViewById(R.id.ll_add_layout_question);
        holder.checkboxAnswerLayout = convertView.findViewById(R.id.ll_checkbox_answer_mastermind);
        holder.itemLayout = convertView.findViewById(R.id.ll_item_mastermind);
        holder.answerInput = convertView.findViewById(R.id.et_item_question_answer_input_answer);
        holder.titleView = convertView.findViewById(R.id.tv_mastermind_question_title);
        holder.image = convertView.findViewById(R.id.iv_item_question_answer);
        holder.submitButton = convertView.findViewById(R.id.btn_question_answer_preview_submit);

        // The group and its eight buttons are looked up separately: clearItemState clears through
        // the group, while the bind and submit code use the buttons.
        holder.radioGroup = convertView.findViewById(R.id.rg_layout_single_radioButton_mastermind);
        holder.radioButton1 = convertView.findViewById(R.id.rb_answer_mastermind_1);
        holder.radioButton2 = convertView.findViewById(R.id.rb_answer_mastermind_2);
        holder.radioButton3 = convertView.findViewById(R.id.rb_answer_mastermind_3);
        holder.radioButton4 = convertView.findViewById(R.id.rb_answer_mastermind_4);
        holder.radioButton5 = convertView.findViewById(R.id.rb_answer_mastermind_5);
        holder.radioButton6 = convertView.findViewById(R.id.rb_answer_mastermind_6);
        holder.radioButton7 = convertView.findViewById(R.id.rb_answer_mastermind_7);
        holder.radioButton8 = convertView.findViewById(R.id.rb_answer_mastermind_8);

        holder.checkBox1 = convertView.findViewById(R.id.cb_answer_mastermind_1);
        holder.checkBox2 = convertView.findViewById(R.id.cb_answer_mastermind_2);
        holder.checkBox3 = convertView.findViewById(R.id.cb_answer_mastermind_3);
        holder.checkBox4 = convertView.findViewById(R.id.cb_answer_mastermind_4);
        holder.checkBox5 = convertView.findViewById(R.id.cb_answer_mastermind_5);
        holder.checkBox6 = convertView.findViewById(R.id.cb_answer_mastermind_6);
        holder.checkBox7 = convertView.findViewById(R.id.cb_answer_mastermind_7);
        holder.checkBox8 = convertView.findViewById(R.id.cb_answer_mastermind_8);
    }

    /**
     * Maps the row's type to the one answer area that is visible and returns the type it
     * recognised: "1" shows only the radio group, "2" only the check box area, "3" only the text
     * field. Any other value, null included, returns "0" and leaves all three visibilities as they
     * were on this view.
     */
    private String applyTypeVisibility(RadioGroup radioGroup, LinearLayout checkboxAnswerLayout, EditText answerInput, String cellType) {
        String questionType = "0";
        try{
            if("1".equals(cellType)){
                questionType = "1";
                radioGroup.setVisibility(View.VISIBLE);
                checkboxAnswerLayout.setVisibility(View.GONE);
                answerInput.setVisibility(View.GONE);

            }else if("2".equals(cellType)){
                questionType = "2";
                radioGroup.setVisibility(View.GONE);
                checkboxAnswerLayout.setVisibility(View.VISIBLE);
                answerInput.setVisibility(View.GONE);
            }else if("3".equals(cellType)){
                questionType = "3";
                radioGroup.setVisibility(View.GONE);
                checkboxAnswerLayout.setVisibility(View.GONE);
                answerInput.setVisibility(View.VISIBLE);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return questionType;
    }

    /**
     * Writes the numbered title and the eight radio labels for a type "1" row. A null or empty
     * answer hides its button and blanks its text, so a recycled row never shows a leftover
     * option; answers "A" and "B" with six empty ones leave only the first two buttons visible. An
     * exception from a getter is printed and stops binding at that point.
     */
    private void bindRadioOptions(int order,
                                  TextView titleView,
                                  RadioButton radioButton1,
                                  RadioButton radioButton2,
                                  RadioButton radioButton3,
                                  RadioButton radioButton4,
                                  RadioButton radioButton5,
                                  RadioButton radioButton6,
                                  RadioButton radioButton7,
                                  RadioButton radioButton8,
                                  QuestionCollection collection
    ) {
        try{

            String questionType = collection.getType();
            String title = collection.getTitle();

            String answer1 = collection.getAnswer1();
            String answer2 = collection.getAnswer2();
            String answer3 = collection.getAnswer3();
            String answer4 = collection.getAnswer4();
            String answer5 = collection.getAnswer5();
            String answer6 = collection.getAnswer6();
            String answer7 = collection.getAnswer7();
            String answer8 = collection.getAnswer8();


            //绑定题目标题
            titleView.setText(order+"/"
                    + collection.getTotal()+". "+title);

            if(answer1 != null && answer1.length() > 0){
                radioButton1.setText(answer1);
                radioButton1.setVisibility(View.VISIBLE);
            }else{
                radioButton1.setText("");
                radioButton1.setVisibility(View.GONE);
            }

            if(answer2 != null && answer2.length() > 0){
                radioButton2.setText(answer2);
                radioButton2.setVisibility(View.VISIBLE);
            }else{
                radioButton2.setText("");
                radioButton2.setVisibility(View.GONE);
            }

            if(answer3 != null && answer3.length() > 0){
                radioButton3.setText(answer3);
                radioButton3.setVisibility(View.VISIBLE);
            }else{
                radioButton3.setText("");
                radioButton3.setVisibility(View.GONE);
            }

            if(answer4 != null && answer4.length() > 0){
                radioButton4.setText(answer4);
                radioButton4.setVisibility(View.VISIBLE);
            }else{
                radioButton4.setText("");
                radioButton4.setVisibility(View.GONE);
            }

            if(answer5 != null && answer5.length() > 0){
                radioButton5.setText(answer5);
                radioButton5.setVisibility(View.VISIBLE);
            }else{
                radioButton5.setText("");
                radioButton5.setVisibility(View.GONE);
            }

            if(answer6 != null && answer6.length() > 0){
                radioButton6.setText(answer6);
                radioButton6.setVisibility(View.VISIBLE);
            }else{
                radioButton6.setText("");
                radioButton6.setVisibility(View.GONE);
            }

            if(answer7 != null && answer7.length() > 0){
                radioButton7.setText(answer7);
                radioButton7.setVisibility(View.VISIBLE);
            }else{
                radioButton7.setText("");
                radioButton7.setVisibility(View.GONE);
            }

            if(answer8 != null && answer8.length() > 0){
                radioButton8.setText(answer8);
                radioButton8.setVisibility(View.VISIBLE);
            }else{
                radioButton8.setText("");
                radioButton8.setVisibility(View.GONE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 绑定checkbox提交方式
     */
    private void bindCheckboxOptions(int order,
                                  TextView titleView,
                                  CheckBox checkBox1,
                                  CheckBox checkBox2,
                                  CheckBox checkBox3,
                                  CheckBox checkBox4,
                                  CheckBox checkBox5,
                                  CheckBox checkBox6,
                                  CheckBox checkBox7,
                                  CheckBox checkBox8,
                                  QuestionCollection collection
    ) {
        // Same scheme as bindRadioOptions but for the eight check boxes of a type "2" row. A
        // hidden box is also blanked, so an earlier label cannot show up in a recycled row.
        try{

            String questionType = collection.getType();
            String title = collection.getTitle();

            String answer1 = collection.getAnswer1();
            String answer2 = collection.getAnswer2();
            String answer3 = collection.getAnswer3();
            String answer4 = collection.getAnswer4();
            String answer5 = collection.getAnswer5();
            String answer6 = collection.getAnswer6();
            String answer7 = collection.getAnswer7();
            String answer8 = collection.getAnswer8();


            //绑定题目标题
            titleView.setText(order+"/"
                    + collection.getTotal()+". "+title);

                if(answer1 != null && answer1.length() > 0){
                    // Every shown box is appended to checkBoxes each time a row binds, including
                    // rebinds of the same row.
                    checkBoxes.add(checkBox1);
                    checkBox1.setText(answer1);
                    checkBox1.setVisibility(View.VISIBLE);
                }else{
                    checkBox1.setText("");
                    checkBox1.setVisibility(View.GONE);
                }

                if(answer2 != null && answer2.length() > 0){
                    checkBoxes.add(checkBox2);
                    checkBox2.setText(answer2);
                    checkBox2.setVisibility(View.VISIBLE);
                }else{
                    checkBox2.setText("");
                    checkBox2.setVisibility(View.GONE);
                }

                if(answer3 != null && answer3.length() > 0){
                    checkBoxes.add(checkBox3);
                    checkBox3.setText(answer3);
                    checkBox3.setVisibility(View.VISIBLE);
                }else{
                    checkBox3.setText("");
                    checkBox3.setVisibility(View.GONE);
                }

                if(answer4 != null && answer4.length() > 0){
                    checkBoxes.add(checkBox4);
                    checkBox4.setText(answer4);
                    checkBox4.setVisibility(View.VISIBLE);
                }else{
                    checkBox4.setText("");
                    checkBox4.setVisibility(View.GONE);
                }

                if(answer5 != null && answer5.length() > 0){
                    checkBoxes.add(checkBox5);
                    checkBox5.setText(answer5);
                    checkBox5.setVisibility(View.VISIBLE);
                }else{
                    checkBox5.setText("");
                    checkBox5.setVisibility(View.GONE);
                }

                if(answer6 != null && answer6.length() > 0){
                    checkBoxes.add(checkBox6);
                    checkBox6.setText(answer6);
                    checkBox6.setVisibility(View.VISIBLE);
                }else{
                    checkBox6.setText("");
                    checkBox6.setVisibility(View.GONE);
                }

                if(answer7 != null && answer7.length() > 0){
                    checkBoxes.add(checkBox7);
                    checkBox7.setText(answer7);
                    checkBox7.setVisibility(View.VISIBLE);
                }else{
                    checkBox7.setText("");
                    checkBox7.setVisibility(View.GONE);
                }

                if(answer8 != null && answer8.length() > 0){
                    checkBoxes.add(checkBox8);
                    checkBox8.setText(answer8);
                    checkBox8.setVisibility(View.VISIBLE);
                }else{
                    checkBox8.setText("");
                    checkBox8.setVisibility(View.GONE);
                }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A type "3" row gets only the numbered title and a visible text field; getView's later
     * clearItemState call empties the field.
     */
    private void bindTextQuestion(int order,TextView titleView,EditText answerEditText,QuestionCollection collection) {
        try{

            String questionType = collection.getType();
            String title = collection.getTitle();

            String answer1 = collection.getAnswer1();



            //绑定题目标题
            titleView.setText(order+"/"
                    + collection.getTotal()+". "+title);

            answerEditText.setVisibility(View.VISIBLE);

        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Decides the row type once through applyTypeVisibility and runs the matching binder. For a
     * type outside "1" to "3" no binder runs, so the title and options are not rewritten for that
     * row.
     */
    private void bindAnswers(int order,ViewHolder holder,QuestionCollection collection){



        //根据类型判断需要绑定的答案选项类型
        String questionType = applyTypeVisibility(
                holder.radioGroup,
                holder.checkboxAnswerLayout,
                holder.answerInput,
                collection.getType());

        //绑定单选类型题目
        if("1".equals(questionType)){
            bindRadioOptions(
                    order,
                    holder.titleView,
                    holder.radioButton1,
                    holder.radioButton2,
                    holder.radioButton3,
                    holder.radioButton4,
                    holder.radioButton5,
                    holder.radioButton6,
                    holder.radioButton7,
                    holder.radioButton8,
                    collection);
        }

        //绑定多选类型
        else if("2".equals(questionType))
        {
            bindCheckboxOptions(
                    order,
                    holder.titleView,
                    holder.checkBox1,
                    holder.checkBox2,
                    holder.checkBox3,
                    holder.checkBox4,
                    holder.checkBox5,
                    holder.checkBox6,
                    holder.checkBox7,
                    holder.checkBox8,
                    collection);
        }

        //绑定填空类型
        else if("3".equals(questionType))
        {
            bindTextQuestion(order,holder.titleView,holder.answerInput,collection);
        }

    }

    //提交回答
    private void submitAnswer(int type,QuestionCollection collection,String latestAnswer,List<Integer> listSelect){

        // Types 1, 2 and 3 all go to postAnswer with the same arguments; any other number sends
        // nothing and shows no message.
        if(type == 1){

            postAnswer(type,collection,latestAnswer,listSelect);

        }else if(type == 2){

            postAnswer(type,collection,latestAnswer,listSelect);

        }else if(type == 3){

            postAnswer(type,collection,latestAnswer,listSelect);

        }

    }

    /**
     * 单选提交
     */
    private void submitRadioAnswer(int order,ViewHolder holder,QuestionCollection collection){

        // Scans all eight options in order, and a later checked option overwrites an earlier one,
        // so if more than one were checked the highest number would be sent. An option with a null
        // or empty label is skipped even if its button is checked.
        try{

            //类型：单选题
            String answer1 = collection.getAnswer1();
            String answer2 = collection.getAnswer2();
            String answer3 = collection.getAnswer3();
            String answer4 = collection.getAnswer4();
            String answer5 = collection.getAnswer5();
            String answer6 = collection.getAnswer6();
            String answer7 = collection.getAnswer7();
            String answer8 = collection.getAnswer8();

            // -1 means nothing is chosen; the numbers recorded below are 1-based and match answer1
            // to answer8.
            int selectedIndex = -1;
            String latestAnswer = "";

            //如果第一个问题是被选中状态,记录索引值
            if (answer1 != null && answer1.length() > 0
                    && holder.radioButton1.isChecked()) {
                selectedIndex = 1;
                latestAnswer = answer1;
            }

            //如果第二个问题是被选中状态,记录索引值
            if (answer2 != null && answer2.length() > 0
                    && holder.radioButton2.isChecked()) {
                selectedIndex = 2;
                latestAnswer = answer2;
            }

            //如果第三个问题是被选中状态,记录索引值
            if (answer3 != null && answer3.length() > 0
                    && holder.radioButton3.isChecked()) {
                selectedIndex = 3;
                latestAnswer = answer3;
            }

            //如果第四个问题是被选中状态,记录索引值
            if (answer4 != null && answer4.length() > 0
                    && holder.radioButton4.isChecked()) {
                selectedIndex = 4;
                latestAnswer = answer4;
            }

            //如果第五个问题是被选中状态,记录索引值
            if (answer5 != null && answer5.length() > 0
                    && holder.radioButton5.isChecked()) {
                selectedIndex = 5;
                latestAnswer = answer5;
            }

            //如果第六个问题是被选中状态,记录索引值
            if (answer6 != null && answer6.length() > 0
                    && holder.radioButton6.isChecked()) {
                selectedIndex = 6;
                latestAnswer = answer6;
            }

            //如果第七个问题是被选中状态,记录索引值
            if (answer7 != null && answer7.length() > 0
                    && holder.radioButton7.isChecked()) {
                selectedIndex = 7;
                latestAnswer = answer7;
            }

            //如果第八个问题是被选中状态,记录索引值
            if (answer8 != null && answer8.length() > 0
                    && holder.radioButton8.isChecked()) {
                selectedIndex = 8;
                latestAnswer = answer8;
            }

            //如果索引值>0，说明已经选中了一个问题
            if(selectedIndex > 0){

                // The body carries the choice twice, as its label in latestAnswer and its 1-based
                // number in listSelect: option 3 labelled "C" sends value "C" and listSelect [3].
                List<Integer> listSelect = new ArrayList<>();
                listSelect.add(selectedIndex);

                submitAnswer(1,collection,latestAnswer,listSelect);

            }else{
                //选择一个答案
                toaster.show("请选择值");
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * checbox答案提交
     */
    private void submitCheckboxAnswer(int order,ViewHolder holder,QuestionCollection collection){

        try{
            //类型：多选题
            String answer1 = collection.getAnswer1();
            String answer2 = collection.getAnswer2();
            String answer3 = collection.getAnswer3();
            String answer4 = collection.getAnswer4();
            String answer5 = collection.getAnswer5();
            String answer6 = collection.getAnswer6();
            String answer7 = collection.getAnswer7();
            String answer8 = collection.getAnswer8();

            //拼接后答案
            List<Integer> selectedAnswers = new ArrayList<>();
            // Collects every checked option in order, as the labels each followed by = and as
            // their 1-based numbers: boxes 1 and 3 checked with labels "A" and "C" give value
            // "A=C=" and listSelect [1, 3].
            StringBuffer multipleAnswer = new StringBuffer();

            //类型：多选题
            if (answer1 != null && answer1.length() > 0
                    && holder.checkBox1.isChecked())

            {

                multipleAnswer.append(answer1 + "=");
                selectedAnswers.add(1);

            }

            if (answer2 != null && answer2.length() > 0
                    && holder.checkBox2.isChecked())
            {

                multipleAnswer.append(answer2 + "=");
                selectedAnswers.add(2);

            }

            if (answer3 != null && answer3.length() > 0
                    && holder.checkBox3.isChecked())
            {

                multipleAnswer.append(answer3 + "=");
                selectedAnswers.add(3);

            }

            if (answer4 != null && answer4.length() > 0
                    && holder.checkBox4.isChecked())
            {

                multipleAnswer.append(answer4 + "=");
                selectedAnswers.add(4);

            }

            if (answer5 != null && answer5.length() > 0
                    && holder.checkBox5.isChecked())
            {

                multipleAnswer.append(answer5 + "=");
                selectedAnswers.add(5);

            }

            if (answer6 != null && answer6.length() > 0
                    && holder.checkBox6.isChecked())
            {

                multipleAnswer.append(answer6 + "=");
                selectedAnswers.add(6);

            }

            if (answer7 != null && answer7.length() > 0
                    && holder.checkBox7.isChecked())
            {

                multipleAnswer.append(answer7 + "=");
                selectedAnswers.add(7);

            }

            if (answer8 != null && answer8.length() > 0
                    && holder.checkBox8.isChecked())
            {

                multipleAnswer.append(answer8 + "=");
                selectedAnswers.add(8);
            }

            //如果拼接后的答案不为空
            if(!TextUtils.isEmpty(multipleAnswer.toString())){

                // Only non-empty labels are appended, so a non-empty string here means at least
                // one box was counted; checked boxes whose labels are empty lead to the prompt
                // instead.
                submitAnswer(2,collection,multipleAnswer.toString(),selectedAnswers);


            }else{
                //选择一个答案
                toaster.show("请选择值");
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 填空题答案提交
     */
    private void submitTextAnswer(int order,ViewHolder holder,QuestionCollection collection){

        try{
            //类型：填空题
            String answer1 = collection.getAnswer1();
            // Takes the typed text as it is; TextUtils.isEmpty rejects only null or zero length,
            // so an answer of only spaces is still sent.
            String latestAnswer = holder.answerInput.getText().toString();
            if(!TextUtils.isEmpty(latestAnswer)){

                // Text answers carry an empty selection list, which appears as "[]" in the body.
                submitAnswer(3,collection,latestAnswer, new ArrayList<Integer>());


            }else{
                //输入一个答案
                toaster.show("请输入值");
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Parses the row's total as an int, taking a null or empty total as 0, and resets the shared
     * counter to 0 when the counter exceeds that total, then returns it. With total "5", a counter
     * of 6 returns 0 and a counter of 5 returns 5. A total that is not a decimal integer throws
     * NumberFormatException out of this method.
     */
    private int resolveIndex(QuestionCollection collection) {
        String totalText = collection.getTotal();
        int totalCount = TextUtils.isEmpty(totalText) ? 0 : Integer.parseInt(totalText);
        if (answerCounter > totalCount) {
            answerCounter = 0;
        }
        return answerCounter;
    }

    /**
     * Wraps the answer in an outer object under the key infor; type, id, value and listSelect are
     * stored as strings, and userNumber is filled from getUserName. The result looks like
     * {"infor":{"type":"2","value":"A=C=","listSelect":"[1, 3]",...}}, with the inner keys in
     * HashMap order.
     */
    private String buildSubmitBody(int type,
                                   QuestionCollection collection,
                                   String latestAnswer,
                                   List<Integer> listSelect) {
        // The uuid is read afresh for every submit, not when the adapter is built.
        String uuid = UserSession.getCurrentUser().getUuid();

        Map<String, Object> infor = new HashMap<>();
        infor.put("uuid", uuid);
        infor.put("groupNumber", collection.getGroupNumber());
        infor.put("userNumber", collection.getUserName());
        infor.put("type", "" + type);
        infor.put("id", "" + collection.getId());
        infor.put("value", latestAnswer);
        infor.put("listSelect", listSelect.toString());

        JSONObject inforObject = new JSONObject(infor);
        // The inner object's toString supplies its JSON text, so the result is a single JSON
        // object whose only member is infor.
        return "{\"infor\":" + inforObject + "}";
    }

    /**
     * Submit button entry point. It records this row, then reads the answer for the row's type and
     * posts it. The position is passed on in the order argument of the type-specific readers.
     */
    private void submitCollection(int position, ViewHolder holder, QuestionCollection collection) {
        // The most recent submit decides which holder the later reset clears; the request keeps
        // its own row. These fields are overwritten even when the type matches none of 1, 2 or 3.
        selectedPosition = position;
        currentHolder = holder;
        currentCollection = collection;

        // The type readers catch their own exceptions; anything that still escapes is printed
        // here, and the click then does nothing more.
        try {
            String questionType = collection.getType();
            if ("1".equals(questionType)) {
                submitRadioAnswer(position, holder, collection);
            } else if ("2".equals(questionType)) {
                submitCheckboxAnswer(position, holder, collection);
            } else if ("3".equals(questionType)) {
                submitTextAnswer(position, holder, collection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
