/*
 * Collects a task number and an 11-digit phone number, then posts them as JSON together with the
 * logged-in user's uuid and phone. onCreate binds the views and shows the session user's phone in
 * a label. The submit click runs submitEnterGroup, which checks login and input before
 * postEnterGroup sends the request. ResponseCallback passes the response text to handleResult,
 * which shows a toast for the status and leaves the screen one second after success.
 * showConfirmDialog reads the groupNumber and userOtherNumber fields set by the last submit.
 */
package com.alnotix.www.collectionsdataproject.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnotix.www.collectionsdataproject.R;
import com.alnotix.www.collectionsdataproject.base.BaseActivity;
import com.alnotix.www.collectionsdataproject.bean.Person;

import app.collection.MessageDialog;
import app.collection.UserSession;

import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.Call;
import okhttp3.MediaType;

import org.json.JSONObject;

public class HelpEnterGroupActivity extends BaseActivity {

    public ImageView backImageView;
    public EditText groupNumberInput;
    public TextView managerUserText;
    public EditText userOtherInput;
    public Button submitButton;

    /**
     * groupNumber and userOtherNumber are set again on every submit. uuid is set only in
     * loadUserInfo.
     */
    public String groupNumber;
    public String uuid;
    public String userOtherNumber;
    // Returns to the previous screen shortly after a successful submission
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Code 0 is sent only by handleResult on an "ok" status, delayed by 1000 ms.
            if (message.what == 0) {
                HelpEnterGroupActivity.this.onBackPressed();

            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_enter_group);
        // initViews must run first, because loadUserInfo writes to managerUserText, which is null
        // until findViewById runs.
        initViews();
        loadUserInfo();
    }

    private void loadUserInfo() {
        // With no session user, uuid and userOtherNumber stay null and the label keeps its layout
        // text.
        Person user = UserSession.getCurrentUser();
        if (user != null) {
            uuid = user.getUuid();
            userOtherNumber = user.getPhone();
        }
        if (!TextUtils.isEmpty(userOtherNumber))
            managerUserText.setText(userOtherNumber);
    }

    private void initViews() {
        backImageView = findViewById(R.id.iv_user_back_help);
        groupNumberInput = findViewById(R.id.et_enter_group_manager_number);
        managerUserText = findViewById(R.id.tv_enter_group_manager_user);
        userOtherInput = findViewById(R.id.et_enter_group_manager_user_other);
        submitButton = findViewById(R.id.btn_enter_group_manager_submit_help);

        // Both views share one listener type, which dispatches on the clicked view's id.
        backImageView.setOnClickListener(new ClickListener());
        submitButton.setOnClickListener(new ClickListener());

    }


    private void submitEnterGroup() {
        // Login is checked again at submit time, but uuid is still the value captured in onCreate.
        if (UserSession.getCurrentUser() == null) {
            toastHelper.show("请先登录！");
            return;
        }
        groupNumber = groupNumberInput.getText().toString();
        // The account phone is read back from the label and sent as userOtherNumber. The typed
        // phone is sent as userNumber.
        userOtherNumber = managerUserText.getText().toString();
        String userOtherPhone = userOtherInput.getText().toString();

        if (TextUtils.isEmpty(groupNumber)) {
            toastHelper.show("请输入任务编号");
            return;
        }
        // isValidPhone already shows its own error toast, so this only stops the submit.
        if (!isValidPhone(userOtherPhone)) {
            return;
        }

        // JSONObject.quote wraps each value in quotes and escapes quotes and backslashes, so typed
        // text cannot break the JSON. String.valueOf turns a null uuid into the text "null". For
        // example, task "A1" gives {"groupNumber":"A1",...}.
        String param = "{\"groupNumber\":" + JSONObject.quote(groupNumber) + ",\"userNumber\":" + JSONObject.quote(userOtherPhone) + ",\"uuid\":" + JSONObject.quote(String.valueOf(uuid)) + ",\"userOtherNumber\":" + JSONObject.quote(userOtherNumber) + "}";
        postEnterGroup(param);
        }

    private void postEnterGroup(String param) {
        String url = "https://www.data-service.example/collectionsData/EnterGroupManagerServlet";
        // The request is handed a new ResponseCallback, whose String override forwards the body to
        // handleResult.
        i.h.a.a.b.j()
                .a(url)
                .a(111)
                .b(param)
                .a(MediaType.parse("application/json; charset=utf-8"))
                .a()
                .b(new ResponseCallback());
    }

    private void handleResult(String result) {
        try {
            // A body that is not JSON throws and ends in the server-busy toast. A missing status
            // reads as "", which falls into the no-such-task branch.
            JSONObject json = new JSONObject(result);
            json.optString("messg");
            String status = json.optString("status");
            if ("ok".equals(status)) {
                toastHelper.show("创建成功");
                handler.sendEmptyMessageDelayed(0, 1000);
            } else if ("repeat".equals(status)) {
                toastHelper.show("该用户已存在，请重新创建！");
            } else {
                toastHelper.show("没有该任务，请确认！");
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            toastHelper.show("亲，服务器正忙！");
        }
    }

    public boolean isValidPhone(String number) {

        // The pattern needs exactly 11 digits: a 1, then a digit from 3 to 9, then nine more
        // digits. For example, "13000000000" passes, while "12000000000" fails on its second
        // digit.
        Pattern pattern = Pattern.compile("^" + "(1[3-9][0-9])\\d{8}" + "$");
        if (pattern.matcher(number).matches()) {
            return true;

        } else {
            toastHelper.show("手机号不对！");
            return false;
        }

    }

    public void showConfirmDialog() {
        try {
            final MessageDialog dialog = new MessageDialog(this);
            // On confirm, the last submitted values are passed to UserPreviewActivity, and they
            // are null if nothing was submitted yet. On cancel, the screen is left.
            dialog.showDialog(this, 2, "", "", "乙方", "甲方", new MessageDialog.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    Intent intent = new Intent(HelpEnterGroupActivity.this, UserPreviewActivity.class);
                    intent.putExtra("groupNumber", groupNumber);
                    intent.putExtra("userNumber", userOtherNumber);
                    startActivity(intent);
                    dialog.dismissDialog();

                }

                @Override
                public void onCancel() {
                    HelpEnterGroupActivity.this.onBackPressed();

                }

            });
        } catch (Exception e) {
            // Any failure while building or showing the dialog is only logged.
            e.printStackTrace();
        }
    }

    public class ResponseCallback extends i.h.a.a.e.d {
        @Override
        public void a(float progress, long total, int requestId) {
            super.a(progress, total, requestId);
        }

        @Override
        public void a(Call call, Exception e, int requestId) {
            // This shows the same busy toast as a failed parse and makes no retry.
            toastHelper.show("亲，服务器正忙！");
        }

        @Override
        public void a(String response, int requestId) {
            // A null body is dropped with no message to the user.
            if (response != null)
                handleResult(response);
        }

        @Override
        public void a(Request httpResponse, int requestId) {
            super.a(httpResponse, requestId);
        }

        @Override
        public void a(int requestId) {
            super.a(requestId);
        }
    }

    public class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Clicks on any other view id do nothing.
            switch (v.getId()) {
                case R.id.iv_user_back_help:
                    HelpEnterGroupActivity.this.finish();
                    break;
                case R.id.btn_enter_group_manager_submit_help:
                    submitEnterGroup();
                    break;
            }
        }
    }
}
