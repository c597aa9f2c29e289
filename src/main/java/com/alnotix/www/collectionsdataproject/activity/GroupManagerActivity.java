/*
 * Lets a logged-in user create or update a task group and then start collecting for it. An
 * IdGenerator supplies the group number on screen. A name, an email, the user's uuid and a
 * timestamp are packed into a GroupManager, serialized with Gson inside a wrapper JSON, and posted
 * together with a GroupCallback. The callback routes the reply to handleResponse, whose status
 * check picks the toast. After a successful create, a delayed handler message swaps the submit
 * button for the update and start buttons. Start passes the space-free groupNumber to
 * QuestionActivity.
 */
package com.alnotix.www.collectionsdataproject.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.alnotix.www.collectionsdataproject.R;
import com.alnotix.www.collectionsdataproject.base.BaseActivity;
import com.alnotix.www.collectionsdataproject.bean.GroupManager;
import com.alnotix.www.collectionsdataproject.bean.Person;

import app.collection.data.core.util.IdGenerator;
import app.collection.UserSession;

import i.h.a.a.b;
import i.h.a.a.e.d;

import okhttp3.Request;
import okhttp3.Call;
import okhttp3.MediaType;

import org.json.JSONObject;

/**
 * 任务管理
 */
public class GroupManagerActivity extends BaseActivity {

    /**
     * Always stored with spaces removed, while groupNumberView keeps the spaced form for display.
     */
    public String groupNumber;

    public ImageView backButton;
    public Button submitButton, updateButton, startButton;
    public TextView historyGroupView, groupNumberView;
    public EditText groupNameInput, emailInput;
    public LinearLayout registerLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_manager);
        initView();
        generateGroupNumber();
    }

    private void generateGroupNumber() {
        /**------------------ID生成 ------------------**/
        IdGenerator idGenerator = new IdGenerator();
        groupNumber = idGenerator.generateGroupNumber();
        groupNumberView.setText(groupNumber);
        // The view keeps the generated text as is, but the field drops its spaces, so "12 34"
        // would be stored as "1234".
        groupNumber = groupNumber.replace(" ", "");
    }

    private void initView() {
        /**------------------返回------------------**/
        backButton = findViewById(R.id.img_user_back);
        registerLayout = findViewById(R.id.ll_register);
        /**------------------历史任务管理------------------**/
        historyGroupView = findViewById(R.id.tv_history_group);
        /**------------------填写信息任务列表：名称、ID、E-mail------------------**/
        groupNameInput = findViewById(R.id.et_group_manager_name);
        groupNumberView = findViewById(R.id.tv_group_manager_number);
        emailInput = findViewById(R.id.et_register_email);
        /**------------------任务提交提交按钮：提交、修改、开始采集------------------**/
        submitButton = findViewById(R.id.btn_register_submit);
        updateButton = findViewById(R.id.btn_register_update);
        startButton = findViewById(R.id.btn_register_start);

        // One listener instance serves all five views and tells them apart by view id.
        ButtonClickListener listener = new ButtonClickListener();
        backButton.setOnClickListener(listener);
        submitButton.setOnClickListener(listener);
        updateButton.setOnClickListener(listener);
        startButton.setOnClickListener(listener);
        historyGroupView.setOnClickListener(listener);
    }

    public class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.img_user_back://返回主页面
                    finish();
                    break;
                case R.id.tv_history_group://历史组
                    // Only the history screen checks the login here. Start opens QuestionActivity
                    // without that check.
                    if (UserSession.getCurrentUser() == null) {
                        toastHelper.show("请先登录！");
                        return;
                    }
                    Intent intent = new Intent(GroupManagerActivity.this,
                            HistoryGroupActivity.class);
                    startActivity(intent);
                    break;
                case R.id.btn_register_submit://新建任务
                    submitGroup(1);
                    break;
                case R.id.btn_register_update://任务管理之更新
                    submitGroup(2);
                    break;
                case R.id.btn_register_start://任务管理之开始 进入QuestionActivity
                    Intent i = new Intent(GroupManagerActivity.this,
                            QuestionActivity.class);
                    i.putExtra("groupNumber", groupNumber);
                    startActivity(i);
                    break;
            }
        }
    }

    //提交任务：1 新建，2 修改
    private void submitGroup(int type) {
        // Both create and update require a current user, because its uuid is sent as the group
        // owner.
        Person person = UserSession.getCurrentUser();
        if (person == null) {
            toastHelper.show("请先登录！");
            return;
        }

        String groupName = groupNameInput.getText().toString();
        if ("".equals(groupName) || groupName == null) {
            toastHelper.show("请输入任务名称");
            return;
        }
        // Re-read from the view and stripped of spaces, so the value sent matches the one
        // generateGroupNumber stored.
        groupNumber = groupNumberView.getText().toString().replace(" ", "");
        String email = emailInput.getText().toString();
        if ("".equals(email) || email == null) {
            toastHelper.show("请输入邮箱");
            return;
        }


        String uuid = person.getUuid();
        person.getSalt();
        //时间戳
        String timestamp = new IdGenerator().createTimestamp();
        // Every field comes from this screen or the session, except operate_time, which comes from
        // a new IdGenerator timestamp.
        GroupManager groupManager = new GroupManager();
        groupManager.setUuid(uuid);
        groupManager.setOperate_time(timestamp);
        groupManager.setGroupName(groupName);
        groupManager.setGroupNumber(groupNumber);
        groupManager.setEmail(email);

        postGroupManager(groupManager, type);
    }

    private void postGroupManager(GroupManager groupManager, int type) {
        Gson gson = new Gson();
        // groupJson is embedded verbatim in a wrapper, with type sent as a quoted string. For type
        // 2 the body is {"groupUser":{"infor":{...},"type":"2"}}.
        String groupJson = gson.toJson(groupManager);
        //"type":1 新建任务   "type":2 用户修改信息
        String json = "{\"groupUser\":{\"infor\":" + groupJson + ",\"type\":\"" + type + "\"}}";
        //URL地址
        String url = "https://collections.example/collectionsData/GroupManagerBookingServlet";
        // The body, a UTF-8 JSON media type and a GroupCallback holding type are handed to the b
        // call chain. The stored type later chooses the success toast.
        b.j().a(url).b(json)
                .a(MediaType.parse("application/json; charset=utf-8"))
                .a().b(new GroupCallback(type));
    }


    /**
     * Keeps the request type so the reply can be told apart as a create or an update.
     */
    public class GroupCallback extends d {

        public int type;

        public GroupCallback(int type) {
            this.type = type;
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
            // Any failure reported through this override shows the same busy toast, whatever the
            // cause.
            toastHelper.show("亲，服务器正忙！");
        }

        @Override
        public void a(String response, int id) {
            // A null response is ignored, so no toast appears at all.
            if (response != null) {
                handleResponse(response, type);
            }
        }

        @Override
        public void a(float progress, long total, int id) {
            super.a(progress, total, id);
        }
    }

    private void handleResponse(String response, int type) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            jsonObject.optString("messg");
            String status = jsonObject.optString("status");
            // Any other status, including a missing one (which optString returns as an empty
            // string), shows the same failure toast for both types.
            if ("ok".equals(status)) {
                if (type == 1) {
                    toastHelper.show("创建成功");
                    // The one-second delay lets the success toast appear before the buttons
                    // change. Message 0 is the only one the handler acts on.
                    handler.sendEmptyMessageDelayed(0, 1000);
                } else if (type == 2) {
                    toastHelper.show("修改成功");
                }
            } else {
                toastHelper.show("创建失败，查看服务器地址是否正确");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On message 0, the screen switches from create mode to edit mode by hiding submit and showing
     * update and start. Other message codes do nothing.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    updateButton.setVisibility(View.VISIBLE);
                    startButton.setVisibility(View.VISIBLE);
                    submitButton.setVisibility(View.GONE);
                    break;
            }
        }
    };
}
