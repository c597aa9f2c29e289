/*
 * Shows one group's details from the GroupManager passed in the launching intent, stores its group
 * number in shared preferences, and asks a server for the group's user count. initDatas fills the
 * header fields and then posts the group number as JSON. The response callback saves the "count"
 * field in userCount and posts a delayed message so the Handler writes it into the total-user
 * label. The click listener passes groupNumber on to the add-question, view-question, user-list
 * and QR-code screens. initViews must run before initDatas, because initDatas writes to the views
 * that initViews binds.
 */
package com.alnotix.www.collectionsdataproject.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.collection.SharedPrefs;

import com.alnotix.www.collectionsdataproject.R;
import com.alnotix.www.collectionsdataproject.base.BaseActivity;
import com.alnotix.www.collectionsdataproject.bean.GroupManager;

import i.h.a.a.e.d;

import okhttp3.Request;
import okhttp3.Call;
import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 历史组的详细信息界面
 */

public class HistoryGroupDetailActivity extends BaseActivity {

    public ImageView iv_question_back;
    public TextView tv_check_question;
    public TextView tv_title_group_name;
    public TextView tv_create_time;
    public TextView tv_add_question;
    public TextView tv_group_person;
    public String groupNumber;
    /**
     * Holds the raw "count" string from the server, or null until a response has been parsed; the
     * user-list click checks it.
     */
    public String userCount;
    public TextView mTvTotalUser;
    public TextView mTvGroupNumber;
    public RelativeLayout rl_check_all_group_user;
    public ImageView mIvQrCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_history_group_detail);

        initViews();
        initDatas();
    }

    private void initDatas() {
        Intent intent = getIntent();
        String position = intent.getStringExtra("position");
        int tempPosition = TextUtils.isEmpty(position) ? 0 : Integer.valueOf(position);

        GroupManager manager = intent.getParcelableExtra("groupManager");

        //存储当前组的组号
        SharedPrefs.putString(getApplicationContext(), "global_groupnumber", manager.getGroupNumber());

        groupNumber = manager.getGroupNumber();
        tv_title_group_name.setText("组 名：" + manager.getGroupName());
        // String.replace removes every ".0" in the time, not only a trailing one; for example
        // "10:20:30.0" becomes "10:20:30".
        tv_create_time.setText(manager.getOperate_time().replace(".0", ""));//去除时间末尾的.0
        mTvGroupNumber.setText(groupNumber);
        tv_group_person.setText(manager.getUserName());

        // The detail request is only sent for a non-empty group number. Otherwise userCount stays
        // null, and since "0".equals(null) is false, the user list can still be opened.
        if (!TextUtils.isEmpty(groupNumber)) {
            getGroupDetailMessage(groupNumber);
        }
    }

    private void initViews() {
        mIvQrCode = (ImageView) findViewById(R.id.iv_group_qr_code);
        iv_question_back = (ImageView) findViewById(R.id.iv_history_infor_detail_back);
        tv_title_group_name = (TextView) findViewById(R.id.tv_history_group_detail_title);
        tv_add_question = (TextView) findViewById(R.id.tv_history_group_detail_add);
        mTvTotalUser = (TextView) findViewById(R.id.tv_history_infor_detail_total);
        tv_check_question = (TextView) findViewById(R.id.tv_history_group_detail_look);
        mTvGroupNumber = (TextView) findViewById(R.id.tv_history_group_detail_number);
        tv_create_time = (TextView) findViewById(R.id.tv_history_group_detail_number_start);
        tv_group_person = (TextView) findViewById(R.id.tv_history_group_detail_person);
        rl_check_all_group_user = (RelativeLayout) findViewById(R.id.rl_history_infor_detail_enter_person_infor);

        // Every clickable view gets its own listener instance, and onClick tells them apart only
        // by view id.
        mIvQrCode.setOnClickListener(new ButtonClickListener());
        iv_question_back.setOnClickListener(new ButtonClickListener());
        tv_check_question.setOnClickListener(new ButtonClickListener());
        rl_check_all_group_user.setOnClickListener(new ButtonClickListener());
        tv_add_question.setOnClickListener(new ButtonClickListener());
    }

    /**
     * Routes a click by view id; every screen it opens is given the current groupNumber extra.
     */
    public class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_history_group_detail_add:
                    Intent toAddQuestion = new Intent(HistoryGroupDetailActivity.this, AddQuestionActivity.class);
                    toAddQuestion.putExtra("groupNumber",groupNumber);
                    startActivity(toAddQuestion);
                    break;
                case R.id.tv_history_group_detail_look:
                    Intent checkQuestion = new Intent(HistoryGroupDetailActivity.this, GroupUserCheckQuestionActivity.class);
                    checkQuestion.putExtra("groupNumber",groupNumber);
                    startActivity(checkQuestion);
                    break;
                case R.id.iv_history_infor_detail_back:
                    finish();
                    break;
                case R.id.rl_history_infor_detail_enter_person_infor:
                    // 组内没有用户时不进入用户列表
                    if ("0".equals(userCount)){
                        // Returns before any Intent is built, so nothing opens while the server
                        // reports zero users.
                        return;
                    }

                    Intent intent = new Intent(HistoryGroupDetailActivity.this, TotalUserActivity.class);
                    intent.putExtra("groupNumber", groupNumber);
                    startActivity(intent);
                    break;
                case R.id.iv_group_qr_code:

                    // The group number is appended to the query string exactly as it is, and
                    // GenerateCodeActivity receives the whole string.
                    String queryUrl = "http://www.collections.example/collectionsData/PreviewQuestionCollectionServlet?groupNumber="+groupNumber;
                    openQrCodePage(queryUrl);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 打开二维码生成的界面
     * @param queryUrl
     */
    private void openQrCodePage(String queryUrl) {
        Intent qr = new Intent(HistoryGroupDetailActivity.this, GenerateCodeActivity.class);
        // The extra key "ipAdrress" must match, spelling included, the key that
        // GenerateCodeActivity reads.
        qr.putExtra("ipAdrress", queryUrl);
        startActivity(qr);
    }

    private void processDetailMessage(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            String msg = jsonObject.optString("messg");
            String status = jsonObject.optString("status");
            // optString gives "" when "count" is absent. The label then reads "(人)用户", and the
            // user list stays reachable because "" is not "0".
            userCount = jsonObject.optString("count");

            // The label is written only through the Handler, 100 ms later. With a count of "5",
            // the label becomes "(5人)用户".
            handler.sendEmptyMessageDelayed(0, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A Handler built with no arguments uses the looper of the thread that creates it; this field
     * is initialised while the activity is constructed, so handleMessage runs there.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Reads userCount at delivery time, so it shows whichever response was parsed
                    // most recently.
                    String count = "("+userCount + "人)"+"用户";
                    mTvTotalUser.setText(count);
                    break;
                default:
                    break;
            }
        }
    };

    private void getGroupDetailMessage(String groupNumber) {
        String url = "http://www.collections.example/collectionsData/HistoryInformationDetailServlet";
        // Builds the request from the URL, the value 100, the JSON media type and the body from
        // makeJsonForGroupNumber, then registers the anonymous callback below.
        i.h.a.a.b.j().a(url).a(100).a(MediaType.parse("application/json; charset=utf-8")).b(makeJsonForGroupNumber(groupNumber))
                .a().b(new d() {
            @Override
            public void a(float progress, long total, int id) {
                super.a(progress, total, id);
            }

            @Override
            public void a(Call call, Exception exception, int id) {
                // The failure override only shows a busy toast, so the label keeps its layout text
                // and userCount keeps its previous value.
                toastHelper.show("亲，服务器正忙！");
            }

            @Override
            public void a(String response, int id) {
                // Only a non-null response is parsed; a malformed body is caught and logged inside
                // processDetailMessage.
                if (response != null){
                    processDetailMessage(response);
                }
            }

            @Override
            public void a(Request request, int id) {
                super.a(request, id);
            }

            @Override
            public void a(int id) {
                super.a(id);
            }
        });
    }

    private String makeJsonForGroupNumber(String groupNumber) {
        JSONObject detail = new JSONObject();
        try {
            detail.put("groupNumber", groupNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Wraps the object under "infor"; for group number "A12" the body is
        // {"infor":{"groupNumber":"A12"}}.
        return "{\"infor\":" + detail.toString() + "}";
    }
}
