/*
 * Lists preview questions so the group owner can answer them as a member would. Each row shows a
 * single-choice, multiple-choice or fill-in question chosen by its type code. Its submit button
 * collects the answer and sends it with the current user's uuid and phone; on an ok status the
 * question is removed from the list. After a removal, the click listener learns which item went,
 * onAnswerSelected fires when three or fewer remain, and onAnswerChanged arrives through a delayed
 * handler message once none are left.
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
import com.alnotix.www.collectionsdataproject.bean.Person;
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
import okhttp3.MediaType;
import okhttp3.Request;

import org.json.JSONObject;

/**
 * 预览题目列表的Adapter：群主在预览界面里像成员一样作答，每题提交后从列表移除。
 */
public class QuestionAdapter2 extends ArrayAdapter<QuestionCollection> {

    //答题提交地址
    public static final String ANSWER_URL = "https://www.quizserver.example/collectionsData/AnswerQuestionCollectionServlet";

    /**
     * Eight radio buttons and eight check boxes, one per answer1 to answer8 in that order; the
     * loops in bindQuestion and submitCollection rely on both arrays having that length.
     */
    private static final int[] RADIO_IDS = {R.id.rb_answer_mastermind_1, R.id.rb_answer_mastermind_2,
            R.id.rb_answer_mastermind_3, R.id.rb_answer_mastermind_4, R.id.rb_answer_mastermind_5,
            R.id.rb_answer_mastermind_6, R.id.rb_answer_mastermind_7, R.id.rb_answer_mastermind_8};
    private static final int[] CHECKBOX_IDS = {R.id.cb_answer_mastermind_1, R.id.cb_answer_mastermind_2,
            R.id.cb_answer_mastermind_3, R.id.cb_answer_mastermind_4, R.id.cb_answer_mastermind_5,
            R.id.cb_answer_mastermind_6, R.id.cb_answer_mastermind_7, R.id.cb_answer_mastermind_8};

    //最后一题提交完成的消息
    private static final int EVENT_ANSWER_CHANGED = 1;

    private Context context;
    private int layoutId;
    /**
     * The same list given to the superclass; getView and onSubmitted read and remove from it
     * directly, so its order is the display order.
     */
    private LinkedList<QuestionCollection> collections;
    private ToastHelper toaster;

    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;
    private OnAnswerListener answerListener;

    /**
     * Created with no Looper argument, so it binds to the thread that constructs the adapter, and
     * onAnswerChanged runs there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == EVENT_ANSWER_CHANGED && answerListener != null) {
                answerListener.onAnswerChanged();
            }
        }
    };

    public QuestionAdapter2(Context context, int viewResourceId, LinkedList<QuestionCollection> objects) {
        super(context, viewResourceId, objects);
        this.context = context;
        this.layoutId = viewResourceId;
        this.collections = objects;
        // The context must be an Activity, otherwise this cast throws ClassCastException.
        this.toaster = new ToastHelper((Activity) context);
    }

    //集合项的点击事件接口
    public interface OnItemClickListener {
        void onItemClick(int position, QuestionCollection collection);
    }

    //集合项的长按事件接口
    public interface OnItemLongClickListener {
        void onItemLongClick(int position, QuestionCollection collection);
    }

    //答题事件接口：剩余题目不多时通知加载下一页，全部答完时通知结束
    public interface OnAnswerListener {
        void onAnswerSelected(View v, int position, String questionId, String title);

        void onAnswerChanged();
    }

    public void setClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setLongClickListener(OnItemLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void setAnswerListener(OnAnswerListener answerListener) {
        this.answerListener = answerListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final QuestionCollection collection = collections.get(position);
        final ViewHolder holder;
        // A row without a holder tag is inflated anew instead of reused.
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Numbering is one-based: position 2 of a 10-question set shows as 3/10.
        bindQuestion(position + 1, holder, collection);

        String imgUrl = collection.getImgUrl();
        if (!TextUtils.isEmpty(imgUrl)) {
            // Picasso shows the default banner while loading and on failure; rows without an image
            // URL hide the image view instead.
            Picasso.with(context)
                    .load(imgUrl)
                    .placeholder(R.drawable.banner_default)
                    .error(R.drawable.banner_default)
                    .into(holder.image);
            holder.image.setVisibility(View.VISIBLE);
        } else {
            holder.image.setVisibility(View.GONE);
        }

        // All three handlers are set on every bind so the captured position, collection and holder
        // match the current item.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(position, collection);
                }
            }
        });
        holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (longClickListener != null) {
                    longClickListener.onItemLongClick(position, collection);
                }
                // Returning true consumes the long press even with no listener, so no ordinary
                // click follows it.
                return true;
            }
        });
        holder.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // holder is captured so that submission reads the controls of this row.
                submitCollection(view, holder, collection);
            }
        });
        return convertView;
    }

    /**
     * 绑定题目标题、选项，并清空上一次的作答
     */
    private void bindQuestion(int order, ViewHolder holder, QuestionCollection collection) {
        String type = collection.getType();
        holder.titleView.setText(order + "/" + collection.getTotal() + ". " + collection.getTitle());
        // Type 1 shows the radio group, type 2 the check boxes and type 3 the text input; any
        // other type hides all three.
        holder.radioGroup.setVisibility("1".equals(type) ? View.VISIBLE : View.GONE);
        holder.checkboxAnswerLayout.setVisibility("2".equals(type) ? View.VISIBLE : View.GONE);
        holder.answerInput.setVisibility("3".equals(type) ? View.VISIBLE : View.GONE);

        String[] answers = answersOf(collection);
        // Clearing the radio group and unchecking every box resets the previous item's answer on a
        // recycled row.
        holder.radioGroup.clearCheck();
        for (int i = 0; i < answers.length; i++) {
            bindOption(holder.radioButtons[i], answers[i]);
            bindOption(holder.checkBoxes[i], answers[i]);
            holder.checkBoxes[i].setChecked(false);
        }
        // Typed text is cleared as well, so an unsubmitted answer does not survive a rebind.
        holder.answerInput.setText("");
    }

    //选项为空时隐藏
    private void bindOption(TextView option, String answer) {
        // Empty or null answers hide their control, so a question with four answers shows four
        // options.
        if (!TextUtils.isEmpty(answer)) {
            option.setText(answer);
            option.setVisibility(View.VISIBLE);
        } else {
            option.setText("");
            option.setVisibility(View.GONE);
        }
    }

    private String[] answersOf(QuestionCollection collection) {
        return new String[]{collection.getAnswer1(), collection.getAnswer2(), collection.getAnswer3(),
                collection.getAnswer4(), collection.getAnswer5(), collection.getAnswer6(),
                collection.getAnswer7(), collection.getAnswer8()};
    }

    /**
     * 按题型取出作答：单选为选中项文字，多选为选中项文字加“=”拼接，填空为输入内容
     */
    private void submitCollection(View view, ViewHolder holder, QuestionCollection collection) {
        String type = collection.getType();
        String[] answers = answersOf(collection);
        List<Integer> listSelect = new ArrayList<>();
        StringBuilder value = new StringBuilder();
        if ("1".equals(type) || "2".equals(type)) {
            for (int i = 0; i < answers.length; i++) {
                boolean checked = "1".equals(type) ? holder.radioButtons[i].isChecked() : holder.checkBoxes[i].isChecked();
                // Only visible options count: a checked control whose answer text is empty is
                // skipped.
                if (!TextUtils.isEmpty(answers[i]) && checked) {
                    listSelect.add(i + 1);
                    value.append(answers[i]);
                    // Multiple-choice values end each choice with =: checking options 1 and 3 with
                    // texts A and C gives value A=C= and listSelect [1, 3], while single choice of
                    // option 2 with text B gives B and [2].
                    if ("2".equals(type)) {
                        value.append("=");
                    }
                }
            }
            // Nothing chosen shows a prompt and sends nothing.
            if (listSelect.isEmpty()) {
                toaster.show("请选择值");
                return;
            }
        } else if ("3".equals(type)) {
            value.append(holder.answerInput.getText().toString());
            if (value.length() == 0) {
                toaster.show("请输入值");
                return;
            }
        } else {
            // Unknown types are ignored without any message.
            return;
        }
        postAnswer(view, type, collection, value.toString(), listSelect);
    }

    private void postAnswer(View view, String type, QuestionCollection collection, String value, List<Integer> listSelect) {
        Person person = UserSession.getCurrentUser();
        Map<String, String> infor = new HashMap<>();
        // With no logged-in user, uuid and userNumber are put as null.
        infor.put("uuid", person == null ? null : person.getUuid());
        infor.put("groupNumber", collection.getGroupNumber());
        infor.put("userNumber", person == null ? null : person.getPhone());
        infor.put("type", type);
        // The id is turned into text by concatenation.
        infor.put("id", "" + collection.getId());
        infor.put("value", value);
        // List.toString gives text such as [1, 3], and [] for fill-in answers.
        infor.put("listSelect", listSelect.toString());
        // The map is wrapped under the key infor, giving a body such as
        // {"infor":{"type":"1",...}}.
        String body = "{\"infor\":" + new JSONObject(infor) + "}";
        // The URL, body and media type go into this call chain, and a SubmitCallback carrying the
        // row's button view and question is given at its end.
        i.h.a.a.b.j()
                .a(ANSWER_URL)
                .a(115)
                .b(body)
                .a(MediaType.parse("application/json; charset=utf-8"))
                .a()
                .b(new SubmitCallback(view, collection));
    }

    /**
     * 提交成功后移除该题；剩余不多于3题时通知加载下一页，全部答完时通知结束
     */
    private void onSubmitted(View view, QuestionCollection collection) {
        // indexOf matches by equals; if the question is no longer in the list nothing happens, so
        // a second ok reply for the same item removes nothing.
        int index = collections.indexOf(collection);
        if (index < 0) {
            return;
        }
        collections.remove(index);
        // The refresh runs before listeners are told, so they see the shortened list.
        notifyDataSetChanged();
        if (clickListener != null) {
            // The index passed is where the removed item was, not a current position.
            clickListener.onItemClick(index, collection);
        }
        if (answerListener == null) {
            return;
        }
        if (collections.isEmpty()) {
            // The 200 ms delay posts the finish notice through the handler rather than calling the
            // listener directly.
            handler.sendEmptyMessageDelayed(EVENT_ANSWER_CHANGED, 200);
        } else if (collections.size() <= 3) {
            answerListener.onAnswerSelected(view, index, String.valueOf(collection.getId()), collection.getTitle());
        }
    }

    /**
     * Holds the button view and question of the submitted row so the result can be applied to that
     * question.
     */
    public class SubmitCallback extends i.h.a.a.e.d {
        private final View view;
        private final QuestionCollection collection;

        public SubmitCallback(View view, QuestionCollection collection) {
            this.view = view;
            this.collection = collection;
        }

        @Override
        public void a(Request request, int id) {
            super.a(request, id);
        }

        @Override
        public void a(int id) {
            super.a(id);
        }

        @Override
        public void a(Call call, Exception e, int id) {
            // Shows a busy notice; the question stays in the list and can be submitted again.
            toaster.show("亲，服务器正忙！");
        }

        @Override
        public void a(String response, int id) {
            if (response == null) {
                return;
            }
            try {
                String status = new JSONObject(response).optString("status");
                // Only status ok removes the question; any other status shows a failure message,
                // and a reply that is not JSON is only logged.
                if ("ok".equals(status)) {
                    toaster.show("提交成功");
                    onSubmitted(view, collection);
                } else {
                    toaster.show("提交失败");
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

    public class ViewHolder {
        public LinearLayout itemLayout;
        public LinearLayout checkboxAnswerLayout;
        public TextView titleView;
        public EditText answerInput;
        public ImageView image;
        public Button submitButton;
        public RadioGroup radioGroup;
        /**
         * Sized from the id tables and filled in the constructor, one entry per option.
         */
        public RadioButton[] radioButtons = new RadioButton[RADIO_IDS.length];
        public CheckBox[] checkBoxes = new CheckBox[CHECKBOX_IDS.length];

        public ViewHolder(View convertView) {
            itemLayout = convertView.findViewById(R.id.ll_item_mastermind);
            checkboxAnswerLayout = convertView.findViewById(R.id.ll_checkbox_answer_mastermind);
            titleView = convertView.findViewById(R.id.tv_mastermind_question_title);
            answerInput = convertView.findViewById(R.id.et_item_question_answer_input_answer);
            image = convertView.findViewById(R.id.iv_item_question_answer);
            submitButton = convertView.findViewById(R.id.btn_question_answer_preview_submit);
            radioGroup = convertView.findViewById(R.id.rg_layout_single_radioButton_mastermind);
            // One loop fills both arrays, using the radio table's length for both.
            for (int i = 0; i < RADIO_IDS.length; i++) {
                radioButtons[i] = convertView.findViewById(RADIO_IDS[i]);
                checkBoxes[i] = convertView.findViewById(CHECKBOX_IDS[i]);
            }
        }
    }
}
