/*
 * Binds a LinkedList of QuestionCollection records to list rows, each showing a numbered title, an
 * optional image and a read-only answer area. The record's type string picks the answer area: up
 * to eight radio buttons, up to eight check boxes, or a text field. getView reuses rows through a
 * ViewHolder stored as the view's tag, and bindAnswers calls applyAnswerVisibility and then fills
 * the chosen widgets from the record's answers and its "selected" string. Row click, long click
 * and update-button events go to listeners the host registers. The delete button opens a
 * confirmation dialog; on confirm, sendDelete is given a JSON body built from the current user's
 * uuid and the record's group number and id, then the row is removed locally. Replies reach
 * DeleteResponseCallback, and handleDeleteResponse toasts when the status is "ok".
 */
package app.question.adapter;

import okhttp3.Call;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Toast;

import com.alnotix.www.collectionsdataproject.R;
import com.alnotix.www.collectionsdataproject.bean.QuestionCollection;

import app.collection.ToastHelper;
import app.collection.UserSession;
import com.squareup.picasso.Picasso;
import i.h.a.a.b;
import i.h.a.a.e.d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import okhttp3.Request;
import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows are read from questions, which is the same list handed to the superclass constructor, so
 * changes made to it are what the adapter shows after notifyDataSetChanged.
 */
public class QuestionCollectionAdapter extends ArrayAdapter<QuestionCollection> {
    /**
     * Row layout inflated for each new row; it must define every id that bindViews looks up,
     * because getView uses some of those views outside any try block.
     */
    public int layoutId;
    /**
     * Kept for Picasso in loadImage; other methods use getContext(), which returns the same
     * object.
     */
    public Context context;
    /**
     * Optional; getView attaches the row click handler only while this is non-null, so it must be
     * set before rows are bound to take effect.
     */
    public OnItemClickListener clickListener;
    public OnItemButtonClickListener buttonClickListener;
    public OnItemLongClickListener longClickListener;
    /**
     * Held by reference, not copied, so callers that add to or remove from their list change what
     * this adapter displays.
     */
    public LinkedList<QuestionCollection> questions;
    public List<CheckBox> checkBoxes = new ArrayList<>();
    /**
     * Field initializers run after super(), so getContext() already returns the constructor's
     * context here; the cast means the adapter must be built with an Activity or construction
     * fails with ClassCastException.
     */
    public ToastHelper toastHelper = new ToastHelper((Activity) getContext());


    /**
     * resource is the row layout id and objects is kept as is; both the superclass and this class
     * read the same list.
     */
    public QuestionCollectionAdapter(Context context, int resource, LinkedList<QuestionCollection> objects) {
        super(context, resource, objects);
        this.context = context;
        this.questions = objects;
        layoutId = resource;
    }

    /**
     * Receives the row position captured when the row was last bound, together with that row's
     * record.
     */
    public interface OnItemClickListener {
        public void onItemClick(int pos, QuestionCollection questionCollection);
    }

    public interface OnItemLongClickListener {
        public void onItemLongClick(int pos, QuestionCollection questionCollection);
    }


    /**
     * Besides the position and record, passes the clicked view and the record's image URL, which
     * can be null or empty.
     */
    public interface OnItemButtonClickListener {
        public void onItemButtonClick(View v, int pos, String imageUrl, QuestionCollection questionCollection);
    }

    public void setButtonClickListener(OnItemButtonClickListener buttonClickListener) {
        this.buttonClickListener = buttonClickListener;
    }

    public void setItemClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setItemLongClickListener(OnItemLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // position indexes questions directly, so it must be below questions.size(); the
        // superclass count comes from the same list, which keeps the two in step.
        final QuestionCollection questionCollection = questions.get(position);
        ViewHolder viewHolder = null;
        // A recycled view is reused only if it carries a holder tag; otherwise a fresh row is
        // inflated, so the holder is never missing.
        if (convertView != null && convertView.getTag() != null) {
            viewHolder = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
            viewHolder = new ViewHolder();
            bindViews(viewHolder, convertView);

            // Storing the holder as the tag lets later binds of this view skip every findViewById
            // lookup.
            convertView.setTag(viewHolder);
        }
        // Captured as final so the update-button listener created below passes the URL from this
        // bind, not a later one.
        final String imageUrl = questionCollection.getImgUrl();

        // Every row shares the same widgets across records, so the bind methods reset text,
        // visibility and checked state for each slot instead of only setting the ones in use.
        bindAnswers(position, viewHolder, questionCollection);

        // With no URL the image view is set to GONE, so a recycled row takes no space for a
        // picture it doesn't have.
        if (!TextUtils.isEmpty(imageUrl)) {
            loadImage(imageUrl, viewHolder.questionImage);
            viewHolder.questionImage.setVisibility(View.VISIBLE);
        } else {
            viewHolder.questionImage.setVisibility(View.GONE);
        }
        // The anonymous listener captures this bind's position and record; when the view is
        // recycled and rebound, the new listener replaces the old one.
        if (clickListener != null) {
            viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {//点击事件
                @Override
                public void onClick(View view) {
                    clickListener.onItemClick(position, questionCollection);
                }
            });
        }
        if (longClickListener != null) {
            viewHolder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {//长按事件
                @Override
                public boolean onLongClick(View view) {
                    longClickListener.onItemLongClick(position, questionCollection);
                    // Returning true consumes the long press, so a click is not delivered for the
                    // same gesture.
                    return true;
                }
            });
        }
        if (buttonClickListener != null) {
            viewHolder.updateButton.setOnClickListener(new View.OnClickListener() {//按钮点击事件
                @Override
                public void onClick(View view) {
                    buttonClickListener.onItemButtonClick(view, position, imageUrl, questionCollection);
                }
            });
        }

        // Always attached, whether or not any listener is registered.
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog(position, questionCollection);
            }
        });

        return convertView;
    }

    // 显示删除弹出框
    private void showDeleteDialog(final int position, final QuestionCollection questionCollection) {
        // The dialog is built on getContext(), which the toastHelper cast already requires to be
        // an Activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle("提示信息：");
        builder.setMessage("是否要删除！");

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //删除
                sendDelete(position, questionCollection);//网络REQUEST
                questions.remove(position);
                // Redraws the list, so the removed row disappears and the rows after it move up
                // one place, their titles renumbered from position + 1.
                notifyDataSetChanged();
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissing only shows a toast; the list and the server are left untouched.
                Toast.makeText(getContext(), "取消", Toast.LENGTH_SHORT).show();
            }
        });

        builder.show();
    }

    /**
     * Returns without touching the view when the URL is empty; otherwise Picasso loads
     * asynchronously into imageView, showing banner_default while loading and again if loading
     * fails.
     */
    private void loadImage(String url, ImageView imageView) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Picasso
                .with(context)
                .load(url)
                .placeholder(R.drawable.banner_default)    // 设置加载过程中的图片
                .error(R.drawable.banner_default)    //设置加载失败后的图片
                .into(imageView);//这里实现的是网络图片到ImageView的加载。
    }

    /**
     * Runs once per inflated row; afterwards getView reaches every widget through the holder.
     */
    private void bindViews(ViewHolder viewHolder, View convertView) {
        //group(addLayout)
        viewHolder.addLayout = convertView.findViewById(R.id.ll_add_layout_question_item_question_group_user_check);

        //group(checkBoxes)
        viewHolder.checkboxGroupLayout = convertView.findViewById(R.id.ll_checkbox_answer_group_user_check);

        //item
        viewHolder.itemLayout = convertView.findViewById(R.id.ll_item_question_group_user_check);
        viewHolder.answerEdit = convertView.findViewById(R.id.et_input_answer_group_user_check);

        // 组件
        viewHolder.titleView = convertView.findViewById(R.id.tv_item_question_group_user_check_title);
        viewHolder.questionImage = convertView.findViewById(R.id.iv_question_item_question_group_user_check);
        viewHolder.updateButton = convertView.findViewById(R.id.btn_question_answer_item_question_group_user_check_update);
        viewHolder.deleteButton = convertView.findViewById(R.id.btn_question_answer_item_question_group_user_check_delete);
        // RadioGroup
        viewHolder.radioGroup = convertView.findViewById(R.id.rg_layout_single_radioButton_item_question_group_user_check);
        viewHolder.radioButton1 = convertView.findViewById(R.id.rb_answer_group_user_check_1);
        viewHolder.radioButton2 = convertView.findViewById(R.id.rb_answer_group_user_check_2);
        viewHolder.radioButton3 = convertView.findViewById(R.id.rb_answer_group_user_check_3);
        viewHolder.radioButton4 = convertView.findViewById(R.id.rb_answer_group_user_check_4);
        viewHolder.radioButton5 = convertView.findViewById(R.id.rb_answer_group_user_check_5);
        viewHolder.radioButton6 = convertView.findViewById(R.id.rb_answer_group_user_check_6);
        viewHolder.radioButton7 = convertView.findViewById(R.id.rb_answer_group_user_check_7);
        viewHolder.radioButton8 = convertView.findViewById(R.id.rb_answer_group_user_check_8);

        //CheckBox
        viewHolder.checkBox1 = convertView.findViewById(R.id.cb_answer_group_user_check_1);
        viewHolder.checkBox2 = convertView.findViewById(R.id.cb_answer_group_user_check_2);
        viewHolder.checkBox3 = convertView.findViewById(R.id.cb_answer_group_user_check_3);
        viewHolder.checkBox4 = convertView.findViewById(R.id.cb_answer_group_user_check_4);
        viewHolder.checkBox5 = convertView.findViewById(R.id.cb_answer_group_user_check_5);
        viewHolder.checkBox6 = convertView.findViewById(R.id.cb_answer_group_user_check_6);
        viewHolder.checkBox7 = convertView.findViewById(R.id.cb_answer_group_user_check_7);
        viewHolder.checkBox8 = convertView.findViewById(R.id.cb_answer_group_user_check_8);
    }

    /**
     * Only a reply that parses as a JSON object with status exactly "ok" shows the success toast;
     * optString gives "" for a missing status, so other replies show nothing, and unparseable text
     * only prints a stack trace.
     */
    private void handleDeleteResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.optString("status");
            if ("ok".equals(status)) {
                toastHelper.show("删除成功");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void bindAnswers(final int position, ViewHolder viewHolder, QuestionCollection questionCollection) {
        // Display numbers are 1-based: position 0 shows as "1/…", position 4 as "5/…".
        int order = position + 1;
        // For a type other than "1", "2" or "3" (null included) the result is "0", none of the
        // branches below run, and the row keeps whatever answer widgets and texts it had before.
        String questionType = applyAnswerVisibility(viewHolder.radioGroup, viewHolder.checkboxGroupLayout, viewHolder.answerEdit, questionCollection.getType());

        if ("1".equals(questionType)) {//SingleChoice radiobutton
            // Clears the group before bindRadioAnswers checks at most one button, so a recycled
            // row does not keep the previous record's choice.
            viewHolder.radioGroup.clearCheck();
            bindRadioAnswers(order, viewHolder.titleView, viewHolder.radioButton1, viewHolder.radioButton2, viewHolder.radioButton3, viewHolder.radioButton4,
                    viewHolder.radioButton5, viewHolder.radioButton6, viewHolder.radioButton7, viewHolder.radioButton8, questionCollection);
        } else if ("2".equals(questionType)) {//mulitChoice checkBox
            bindCheckBoxAnswers(order, viewHolder.titleView, viewHolder.checkBox1, viewHolder.checkBox2, viewHolder.checkBox3, viewHolder.checkBox4,
                    viewHolder.checkBox5, viewHolder.checkBox6, viewHolder.checkBox7, viewHolder.checkBox8, questionCollection);
        } else if ("3".equals(questionType)) { //text
            bindTextAnswer(order, viewHolder.titleView, viewHolder.answerEdit, questionCollection);
        }
    }

    /**
     * For types "1", "2" and "3", shows exactly one of the three answer areas, hides the other
     * two, and returns the same type string; for anything else it returns "0" and changes no
     * visibility.
     */
    private String applyAnswerVisibility(RadioGroup radioGroup, LinearLayout checkBoxLayout, EditText editText, String questionType) {
        String result = "0";
        try {
            if ("1".equals(questionType)) {
                result = "1";
                radioGroup.setVisibility(View.VISIBLE);
                checkBoxLayout.setVisibility(View.GONE);
                editText.setVisibility(View.GONE);
            } else if ("2".equals(questionType)) {
                result = "2";
                radioGroup.setVisibility(View.GONE);
                checkBoxLayout.setVisibility(View.VISIBLE);
                editText.setVisibility(View.GONE);
            } else if ("3".equals(questionType)) {
                result = "3";
                radioGroup.setVisibility(View.GONE);
                checkBoxLayout.setVisibility(View.GONE);
                editText.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Disables every button so the row only displays an answer. Slot n is shown only when answerN
     * is non-empty, and it is checked only when the parsed selection equals n.
     */
    private void bindRadioAnswers(int index, TextView title, RadioButton radioButton1, RadioButton radioButton2, RadioButton radioButton3,
                                  RadioButton radioButton4, RadioButton radioButton5, RadioButton radioButton6,
                                  RadioButton radioButton7, RadioButton radioButton8, QuestionCollection questionCollection) {
        try {
            // 设置不可以点击
            radioButton1.setEnabled(false);
            radioButton2.setEnabled(false);
            radioButton3.setEnabled(false);
            radioButton4.setEnabled(false);
            radioButton5.setEnabled(false);
            radioButton6.setEnabled(false);
            radioButton7.setEnabled(false);
            radioButton8.setEnabled(false);

            questionCollection.getType();
            String questionTitle = questionCollection.getTitle();
            String answer1 = questionCollection.getAnswer1();
            String answer2 = questionCollection.getAnswer2();
            String answer3 = questionCollection.getAnswer3();
            String answer4 = questionCollection.getAnswer4();
            String answer5 = questionCollection.getAnswer5();
            String answer6 = questionCollection.getAnswer6();
            String answer7 = questionCollection.getAnswer7();
            String answer8 = questionCollection.getAnswer8();
            // The title is the 1-based index, the record's total and its title text; index 3,
            // total 10 and title "Q" give "3/10. Q".
            title.setText(index + "/" + questionCollection.getTotal() + ". " + questionTitle);
            String selected = questionCollection.getSelected();

            // 解析selected
            int select = -10;
            // Only a single value without a comma is parsed: "2" checks button 2. Empty text or a
            // comma list leaves -10, which matches no slot from 1 to 8, so no button is checked.
            // Text such as " 2" makes parseInt throw; the catch below then skips every slot update
            // for this bind.
            if (!TextUtils.isEmpty(selected) && !selected.contains(",") && selected.length() > 0) {
                select = Integer.parseInt(selected);
            }

            // An empty or null answer hides the slot and unchecks it, so a hidden button never
            // keeps a check from an earlier record; the seven slots below follow the same rule.
            if (answer1 != null && answer1.length() > 0) {
                radioButton1.setText(answer1);
                radioButton1.setVisibility(View.VISIBLE);
                radioButton1.setChecked(select == 1);
            } else {
                radioButton1.setText("");
                radioButton1.setVisibility(View.GONE);
                radioButton1.setChecked(false);
            }

            if (answer2 != null && answer2.length() > 0) {
                radioButton2.setText(answer2);
                radioButton2.setVisibility(View.VISIBLE);
                radioButton2.setChecked(select == 2);
            } else {
                radioButton2.setText("");
                radioButton2.setVisibility(View.GONE);
                radioButton2.setChecked(false);
            }

            if (answer3 != null && answer3.length() > 0) {
                radioButton3.setText(answer3);
                radioButton3.setVisibility(View.VISIBLE);
                radioButton3.setChecked(select == 3);
            } else {
                radioButton3.setText("");
                radioButton3.setVisibility(View.GONE);
                radioButton3.setChecked(false);
            }

            if (answer4 != null && answer4.length() > 0) {
                radioButton4.setText(answer4);
                radioButton4.setVisibility(View.VISIBLE);
                radioButton4.setChecked(select == 4);
            } else {
                radioButton4.setText("");
                radioButton4.setVisibility(View.GONE);
                radioButton4.setChecked(false);
            }

            if (answer5 != null && answer5.length() > 0) {
                radioButton5.setText(answer5);
                radioButton5.setVisibility(View.VISIBLE);
                radioButton5.setChecked(select == 5);
            } else {
                radioButton5.setText("");
                radioButton5.setVisibility(View.GONE);
                radioButton5.setChecked(false);
            }

            if (answer6 != null && answer6.length() > 0) {
                radioButton6.setText(answer6);
                radioButton6.setVisibility(View.VISIBLE);
                radioButton6.setChecked(select == 6);
            } else {
                radioButton6.setText("");
                radioButton6.setVisibility(View.GONE);
                radioButton6.setChecked(false);
            }

            if (answer7 != null && answer7.length() > 0) {
                radioButton7.setText(answer7);
                radioButton7.setVisibility(View.VISIBLE);
                radioButton7.setChecked(select == 7);
            } else {
                radioButton7.setText("");
                radioButton7.setVisibility(View.GONE);
                radioButton7.setChecked(false);
            }

            if (answer8 != null && answer8.length() > 0) {
                radioButton8.setText(answer8);
                radioButton8.setVisibility(View.VISIBLE);
                radioButton8.setChecked(select == 8);
            } else {
                radioButton8.setText("");
                radioButton8.setVisibility(View.GONE);
                radioButton8.setChecked(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like bindRadioAnswers but allows several checks. There is no group to clear, so each
     * box's checked state is set one by one from the parsed selection.
     */
    private void bindCheckBoxAnswers(int index, TextView title, CheckBox checkBox1, CheckBox checkBox2, CheckBox checkBox3,
                                     CheckBox checkBox4, CheckBox checkBox5, CheckBox checkBox6,
                                     CheckBox checkBox7, CheckBox checkBox8, QuestionCollection questionCollection) {

        try {
            checkBox1.setEnabled(false);//设置不可以点击
            checkBox2.setEnabled(false);
            checkBox3.setEnabled(false);
            checkBox4.setEnabled(false);
            checkBox5.setEnabled(false);
            checkBox6.setEnabled(false);
            checkBox7.setEnabled(false);
            checkBox8.setEnabled(false);

            questionCollection.getType();
            String questionTitle = questionCollection.getTitle();
            String answer1 = questionCollection.getAnswer1();
            String answer2 = questionCollection.getAnswer2();
            String answer3 = questionCollection.getAnswer3();
            String answer4 = questionCollection.getAnswer4();
            String answer5 = questionCollection.getAnswer5();
            String answer6 = questionCollection.getAnswer6();
            String answer7 = questionCollection.getAnswer7();
            String answer8 = questionCollection.getAnswer8();
            title.setText(index + "/" + questionCollection.getTotal() + ". " + questionTitle);
            String selected = questionCollection.getSelected();

            // 解析selected
            List<Integer> select = parseSelected(selected);

            // With selected "1,3", boxes 1 and 3 are checked if their answers are non-empty; a
            // selected number whose answer text is empty stays hidden and unchecked.
            if (answer1 != null && answer1.length() > 0) {
                // Appended on every bind in which this box is shown, including rebinds of the same
                // recycled row.
                checkBoxes.add(checkBox1);
                checkBox1.setText(answer1);
                checkBox1.setVisibility(View.VISIBLE);
                checkBox1.setChecked(isSelected(1, select));
            } else {
                checkBox1.setText("");
                checkBox1.setVisibility(View.GONE);
                checkBox1.setChecked(false);
            }

            if (answer2 != null && answer2.length() > 0) {
                checkBoxes.add(checkBox2);
                checkBox2.setText(answer2);
                checkBox2.setVisibility(View.VISIBLE);
                checkBox2.setChecked(isSelected(2, select));
            } else {
                checkBox2.setText("");
                checkBox2.setVisibility(View.GONE);
                checkBox2.setChecked(false);
            }

            if (answer3 != null && answer3.length() > 0) {
                checkBoxes.add(checkBox3);
                checkBox3.setText(answer3);
                checkBox3.setVisibility(View.VISIBLE);
                checkBox3.setChecked(isSelected(3, select));
            } else {
                checkBox3.setText("");
                checkBox3.setVisibility(View.GONE);
                checkBox3.setChecked(false);
            }

            if (answer4 != null && answer4.length() > 0) {
                checkBoxes.add(checkBox4);
                checkBox4.setText(answer4);
                checkBox4.setVisibility(View.VISIBLE);
                checkBox4.setChecked(isSelected(4, select));
            } else {
                checkBox4.setText("");
                checkBox4.setVisibility(View.GONE);
                checkBox4.setChecked(false);
            }

            if (answer5 != null && answer5.length() > 0) {
                checkBoxes.add(checkBox5);
                checkBox5.setText(answer5);
                checkBox5.setVisibility(View.VISIBLE);
                checkBox5.setChecked(isSelected(5, select));
            } else {
                checkBox5.setText("");
                checkBox5.setVisibility(View.GONE);
                checkBox5.setChecked(false);
            }

            if (answer6 != null && answer6.length() > 0) {
                checkBoxes.add(checkBox6);
                checkBox6.setText(answer6);
                checkBox6.setVisibility(View.VISIBLE);
                checkBox6.setChecked(isSelected(6, select));
            } else {
                checkBox6.setText("");
                checkBox6.setVisibility(View.GONE);
                checkBox6.setChecked(false);
            }

            if (answer7 != null && answer7.length() > 0) {
                checkBoxes.add(checkBox7);
                checkBox7.setText(answer7);
                checkBox7.setVisibility(View.VISIBLE);
                checkBox7.setChecked(isSelected(7, select));
            } else {
                checkBox7.setText("");
                checkBox7.setVisibility(View.GONE);
                checkBox7.setChecked(false);
            }

            if (answer8 != null && answer8.length() > 0) {
                checkBoxes.add(checkBox8);
                checkBox8.setText(answer8);
                checkBox8.setVisibility(View.VISIBLE);
                checkBox8.setChecked(isSelected(8, select));
            } else {
                checkBox8.setText("");
                checkBox8.setVisibility(View.GONE);
                checkBox8.setChecked(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The == compares an int with an unboxed Integer, so it compares values rather than
     * references; an empty list returns false for every key.
     */
    private boolean isSelected(int key, List<Integer> selected) {
        for (int i = 0; i < selected.size(); i++) {
            if (key == selected.get(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null or empty input gives an empty list. With commas, each piece has its spaces stripped and
     * empty pieces are skipped: "3, 1,,2" splits to "3", " 1", "", "2" and yields [1, 2, 3].
     * Without a comma the whole string is parsed as is, so " 2" throws NumberFormatException to
     * the caller while " 2,3" does not.
     */
    private List<Integer> parseSelected(String selected) {
        List<Integer> list = new ArrayList<>();
        // 解析selected
        if (!TextUtils.isEmpty(selected) && selected.length() > 0) {
            if (selected.contains(",")) {
                String[] choices = selected.split(",");
                for (int i = 0; i < choices.length; i++) {
                    String choice = choices[i].replace(" ", "").trim();
                    if (!TextUtils.isEmpty(choice) && choice.length() > 0) {
                        list.add(Integer.parseInt(choice));
                    }
                }
            } else {
                list.add(Integer.parseInt(selected));
            }
            // Sorting only orders the numbers; isSelected gives the same answer for any order.
            Collections.sort(list);
        }
        return list;
    }


    /**
     * Sets only the numbered title and shows the text field; the record's own answer is not
     * written into answerEdit here.
     */
    private void bindTextAnswer(int index, TextView title, EditText answerEdit, QuestionCollection questionCollection) {
        try {
            String questionTitle = questionCollection.getTitle();

            title.setText(index + "/" + questionCollection.getTotal() + ". " + questionTitle);

            answerEdit.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * One instance per inflated row, kept in the row's tag and filled once by bindViews; since it
     * is reused across binds, each bind must overwrite any widget state it relies on.
     */
    public class ViewHolder {
        public LinearLayout addLayout, checkboxGroupLayout;
        public RadioGroup radioGroup;
        public TextView titleView;
        public ImageView questionImage;
        public RadioButton radioButton1, radioButton2, radioButton3, radioButton4, radioButton5, radioButton6, radioButton7, radioButton8;
        public CheckBox checkBox1, checkBox2, checkBox3, checkBox4, checkBox5, checkBox6, checkBox7, checkBox8;
        public Button updateButton, deleteButton;
        public EditText answerEdit;
        public LinearLayout itemLayout;
    }


    // 设置全部清除
    private void clearSelections(ViewHolder viewHolder) {
        viewHolder.radioButton1.setChecked(false);
        viewHolder.radioButton2.setChecked(false);
        viewHolder.radioButton3.setChecked(false);
        viewHolder.radioButton4.setChecked(false);
        viewHolder.radioButton5.setChecked(false);
        viewHolder.radioButton6.setChecked(false);
        viewHolder.radioButton7.setChecked(false);
        viewHolder.radioButton8.setChecked(false);

        viewHolder.checkBox1.setChecked(false);
        viewHolder.checkBox2.setChecked(false);
        viewHolder.checkBox3.setChecked(false);
        viewHolder.checkBox4.setChecked(false);
        viewHolder.checkBox5.setChecked(false);
        viewHolder.checkBox6.setChecked(false);
        viewHolder.checkBox7.setChecked(false);
        viewHolder.checkBox8.setChecked(false);

        viewHolder.answerEdit.setText("");

        notifyDataSetChanged();
    }

    /**
     * Builds the body first, then passes it, the endpoint address, the value 110, a UTF-8 JSON
     * media type and a new DeleteResponseCallback to the call chain starting at b.j(); a new
     * callback is made for each delete.
     */
    private void sendDelete(int position, QuestionCollection questionCollection) {
        String body = buildDeleteBody(position, questionCollection);
        b.j().a("https://www.questions.example/collectionsData/DeleteQuestionCollectionServlet").a(110)
                .b(body).a(MediaType.parse("application/json; charset=utf-8")).a().b(new DeleteResponseCallback());
    }

    /**
     * Declared as an inner class so its methods can reach the adapter's toastHelper and
     * handleDeleteResponse; the overloads taking only an id, a progress value or a Request just
     * defer to super.
     */
    public class DeleteResponseCallback extends d {
        @Override
        public void a(int id) {
            super.a(id);
        }

        @Override
        public void a(float progress, long total, int id) {
            super.a(progress, total, id);
        }

        @Override
        public void a(String response, int id) {
            // 响应
            if (response != null) {
                // A null response is ignored; any other text goes to handleDeleteResponse, which
                // decides whether a toast appears.
                handleDeleteResponse(response);
            }
        }

        @Override
        public void a(Request request, int id) {
            super.a(request, id);
        }

        @Override
        public void a(Call call, Exception exception, int id) {
            // Ignores the Call and Exception and shows a fixed busy-server toast; by this point
            // the row has already been removed from the local list.
            toastHelper.show("亲，服务器正忙！");
        }
    }

    private String buildDeleteBody(int position, QuestionCollection questionCollection) {
        // Reads the uuid of the user UserSession reports as current, so a current user must be set
        // before any delete is confirmed.
        String uuid = UserSession.getCurrentUser().getUuid();

        String groupNumber = questionCollection.getGroupNumber();
        // Concatenating with "" turns the id into a string, so it is sent as a JSON string, not a
        // number.
        String id = questionCollection.getId() + "";

        HashMap<Object, Object> map = new HashMap<>();

        map.put("uuid", uuid);
        map.put("groupNumber", groupNumber);
        map.put("id", id);

        // Example: uuid "u1", group "G2" and id 5 give
        // {"infor":{"uuid":"u1","groupNumber":"G2","id":"5"}}; the inner key order follows HashMap
        // iteration and is not fixed.
        JSONObject jsonObject = new JSONObject(map);
        // The inner object's compact toString output is spliced straight into the wrapper text
        // under the "infor" key, with no second JSONObject built.
        return "{\"infor\":" + jsonObject + "}";
    }
}
