/*
 * Shows the details of one history record passed in through the Intent and posts its group number
 * to a servlet as JSON. ResponseCallback hands the reply to parseResponseJsonData, which stores
 * the count field and schedules exportCountHandler to write the export total into totalText. The
 * back, look and export views share ClickListener; the look and export actions forward the same
 * group number to other activities.
 */
package com.alnotix.www.collectionsdataproject.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnotix.www.collectionsdataproject.R;
import com.alnotix.www.collectionsdataproject.base.BaseActivity;
import com.alnotix.www.collectionsdataproject.bean.HistoryInformation;

import i.h.a.a.b;
import i.h.a.a.e.d;

import okhttp3.Request;
import okhttp3.Call;
import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryInformationDetailActivity extends BaseActivity {

    public ImageView backImage;
    public TextView totalText;
    public TextView lookText;
    public LinearLayout enterPersonLayout;

    /**
     * Written by parseResponseJsonData and read later by exportCountHandler, so the handler shows
     * the value from the latest reply.
     */
    public String count;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_information_detail);
        initView();
        initData();
    }

    private void initData() {
        //得到所点击的条目
        Intent intent = getIntent();
        String position = intent.getStringExtra("position");
        if (!TextUtils.isEmpty(position)) {
            int positionNum = Integer.valueOf(position);
        }
        //得到所点击的条目
        HistoryInformation historyInformation = intent.getParcelableExtra("historyInformation");
        String number = historyInformation.getGroupNumber();
        if (!TextUtils.isEmpty(number)) {
            getInforFromServer(number);
        }
    }

    private void initView() {
        backImage = (ImageView) findViewById(R.id.iv_history_infor_detail_back);
        totalText = (TextView) findViewById(R.id.tv_history_infor_detail_total);
        lookText = (TextView) findViewById(R.id.tv_history_infor_detail_look);
        enterPersonLayout = (LinearLayout) findViewById(R.id.ll_history_infor_detail_enter_person_infor);
        //返回键监听
        backImage.setOnClickListener(new ClickListener());
        //查看答题状况
        lookText.setOnClickListener(new ClickListener());
        //导出按钮监听
        enterPersonLayout.setOnClickListener(new ClickListener());
    }

    /**
     * Dispatches on the clicked view's id. The look and export cases read the parcelable from the
     * Intent again instead of caching it, so both forward the same group number that initData
     * used.
     */
    public class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_history_infor_detail_back:
                    finish();
                    break;
                case R.id.tv_history_infor_detail_look:
                    Intent allotPersonIntent = new Intent(HistoryInformationDetailActivity.this, GroupUserCheckQuestionActivity.class);
                    allotPersonIntent.putExtra("groupNumber", getIntent().<HistoryInformation>getParcelableExtra("historyInformation").getGroupNumber());
                    startActivity(allotPersonIntent);
                    break;
                case R.id.ll_history_infor_detail_enter_person_infor:
                    Intent exportIntent = new Intent(HistoryInformationDetailActivity.this, ExportHistoryInformationDetailActivity.class);
                    exportIntent.putExtra("groupNumber", getIntent().<HistoryInformation>getParcelableExtra("historyInformation").getGroupNumber());
                    startActivity(exportIntent);
                    break;
            }
        }
    }

    private String getJsonInforData(String number) {
        JSONObject json = new JSONObject();
        try {
            json.put("groupNumber", number);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Nests the object under an "infor" key, so number "G1" is sent as
        // {"infor":{"groupNumber":"G1"}}.
        String param = json.toString();
        param = "{\"infor\":" + param + "}";
        return param;
    }

    private void getInforFromServer(String number) {
        // The chain is given the servlet URL, the value 100, a UTF-8 JSON media type and the body
        // from getJsonInforData. The replies go to a new ResponseCallback.
        b.j().a("http://www.history-server.example/collectionsData/HistoryInformationDetailServlet")
                .a(100)
                .a(MediaType.parse("application/json; charset=utf-8"))
                .b(getJsonInforData(number))
                .a()
                .b(new ResponseCallback());

    }

    public class ResponseCallback extends d {
        @Override
        public void a(Request request, int id) {
            super.a(request, id);
        }

        @Override
        public void a(int id) {
            super.a(id);
        }

        @Override
        public void a(String response, int id) {
            // A null response is dropped silently, and the total text keeps its layout value.
            if (response != null) {
                parseResponseJsonData(response);
            }
        }

        @Override
        public void a(Call call, Exception e, int id) {
            // The override that receives an Exception only shows a "server is busy" toast. It does
            // not retry.
            toastHelper.show("亲，服务器正忙！");
        }

        @Override
        public void a(float progress, long total, int id) {
            super.a(progress, total, id);
        }
    }

    private void parseResponseJsonData(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            String messg = jsonObject.optString("messg");
            String status = jsonObject.optString("status");
            // An empty or absent count shows the server's messg text instead. For example, a
            // missing "count" key gives "" through optString, so the method returns before
            // scheduling the update.
            count = jsonObject.optString("count");
            if (TextUtils.isEmpty(count)) {
                toastHelper.show(messg);
                return;
            }
            exportCountHandler.sendEmptyMessageDelayed(0, 500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity. Because
     * of that, setText runs on that thread even though the update is posted with a delay.
     */
    public Handler exportCountHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // For count "12", the text becomes "(12人)导出", meaning export for 12 people.
                    String backCount = "(" + count + "人)导出";
                    totalText.setText(backCount);
                    break;
            }
        }
    };
}
