/*
 * Lets the logged-in user join a task by its number. onCreate reads the user's uuid and phone from
 * UserSession, and submitEnterGroup posts them with the entered number as a JSON body.
 * EnterGroupCallback passes the response text to handleEnterGroupResult. On "ok", that method
 * schedules message 1 on handler, which opens UserPreviewActivity with groupNumber and userNumber.
 * Both fields are set before the request, and the handler reads them when it runs.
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

import app.collection.UserSession;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;

import org.json.JSONObject;

/**
 * 加入任务：当前用户输入任务编号加入，成功后进入答题界面
 */
public class EnterGroupManagerActivity extends BaseActivity {

    public ImageView backImageView;
    public EditText groupNumberInput;
    public TextView managerUserText;
    public Button submitButton;

    public String groupNumber;
    public String userNumber;
    public String uuid;

    // 加入成功后稍后进入答题界面
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Message 1 is the only message handled; it is posted 200 ms after an "ok" status.
            if (message.what == 1) {
                Intent intent = new Intent(EnterGroupManagerActivity.this, UserPreviewActivity.class);
                intent.putExtra("groupNumber", groupNumber);
                intent.putExtra("userNumber", userNumber);
                startActivity(intent);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_group_manager);
        backImageView = (ImageView) findViewById(R.id.iv_user_back_enter_group);
        groupNumberInput = (EditText) findViewById(R.id.et_enter_group_manager_number);
        managerUserText = (TextView) findViewById(R.id.tv_enter_group_manager_user);
        submitButton = (Button) findViewById(R.id.btn_enter_group_manager_submit);
        backImageView.setOnClickListener(new ClickListener());
        submitButton.setOnClickListener(new ClickListener());

        // With no logged-in user, uuid and userNumber stay null and the user text is left
        // unchanged; submitEnterGroup then stops with the login toast.
        Person user = UserSession.getCurrentUser();
        if (user != null) {
            uuid = user.getUuid();
            userNumber = user.getPhone();
            managerUserText.setText(userNumber);
        }
    }

    private void submitEnterGroup() {
        if (UserSession.getCurrentUser() == null) {
            toastHelper.show("请先登录！");
            return;
        }
        // The value is trimmed, so input of only spaces counts as empty and sends no request.
        groupNumber = groupNumberInput.getText().toString().trim();
        if (TextUtils.isEmpty(groupNumber)) {
            toastHelper.show("请输入任务编号");
            return;
        }
        // JSONObject.quote escapes the user-entered values; String.valueOf turns a null phone or
        // uuid into the text "null". userOtherNumber is always sent empty.
        String infor = "{\"groupNumber\":" + JSONObject.quote(groupNumber) + "," +
                "\"userNumber\":" + JSONObject.quote(String.valueOf(userNumber)) + "," +
                "\"uuid\":" + JSONObject.quote(String.valueOf(uuid)) + "," +
                "\"userOtherNumber\":\"\"}";
        // The JSON body and the servlet URL go into the i.h.a.a.b chain, with EnterGroupCallback
        // given last to receive the outcome.
        i.h.a.a.b.j()
                .a("https://www.data-server.example/collectionsData/EnterGroupManagerServlet")
                .a(111)
                .b(infor)
                .a(MediaType.parse("application/json; charset=utf-8"))
                .a()
                .b(new EnterGroupCallback());
    }

    private void handleEnterGroupResult(String jsonData) {
        try {
            JSONObject object = new JSONObject(jsonData);
            // optString returns "" for a missing status, which falls through to the no-such-group
            // toast, as does any value other than "ok" or "repeat".
            String status = object.optString("status");
            if ("ok".equals(status)) {
                handler.sendEmptyMessageDelayed(1, 200);
            } else if ("repeat".equals(status)) {
                toastHelper.show("该用户已存在，请重新创建！");
            } else {
                toastHelper.show("没有该组，请确认！");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class EnterGroupCallback extends i.h.a.a.e.d {
        @Override
        public void a(Request request, int id) {
            super.a(request, id);
        }

        @Override
        public void a(int id) {
            super.a(id);
        }

        /**
         * The overload taking Call and Exception shows the server-busy toast.
         */
        @Override
        public void a(Call call, Exception e, int id) {
            toastHelper.show("亲，服务器正忙！");
        }

        @Override
        public void a(String response, int id) {
            // A null response text is ignored, with no toast.
            if (response != null) {
                handleEnterGroupResult(response);
            }
        }

        @Override
        public void a(float progress, long total, int id) {
            super.a(progress, total, id);
        }
    }

    public class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // One listener class serves both views and routes by view id.
            switch (v.getId()) {
                case R.id.iv_user_back_enter_group:
                    EnterGroupManagerActivity.this.finish();
                    break;
                case R.id.btn_enter_group_manager_submit:
                    submitEnterGroup();
                    break;
            }
        }
    }
}
