/*
 * Lets the user type a server address, test it, and pass it on to other screens. The test button
 * checks the field is not empty, wraps the address in a small JSON body and hands it, together
 * with a ServerTestCallback, to a request chain. handleTestResponse parses the reply. A status of
 * "ok" posts message 1 to messageHandler, which sets addressChanged, shows the submit button and
 * opens a JoinDialog; any other status posts message 2, which clears the flag and hides the
 * button. The back image commits the field to ApiUrls.SERVER_ADDRESS only while addressChanged is
 * set. The code image and the submit button pass the raw field text to other activities.
 */
package com.alnotix.www.collectionsdataproject.activity;

import okhttp3.Call;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.alnotix.www.collectionsdataproject.R;
import com.alnotix.www.collectionsdataproject.base.BaseActivity;

import app.collection.ApiUrls;
import app.collection.JoinDialog;

import i.h.a.a.e.d;

import okhttp3.Request;
import okhttp3.MediaType;

import org.json.JSONObject;

/**
 * Title: SelfGroupManagerActivity
 */

public class SelfGroupManagerActivity extends BaseActivity {

    public ImageView codeImage, backImage;
    public Button submitButton, testButton;
    public EditText addressInput;
    /**
     * Set true only by handler message 1, after a test answered status "ok", and false by message
     * 2. The back button commits the field to ApiUrls.SERVER_ADDRESS only while this is true.
     */
    public boolean addressChanged = false;

    /**
     * Each of the four views gets its own ButtonClickListener, but they all share one switch on
     * view id. These calls must run after setContentView, or findViewById finds nothing.
     */
    private void initViews() {
        codeImage = (ImageView) findViewById(R.id.img_self_group_code);
        backImage = (ImageView) findViewById(R.id.img_self_group_back);
        submitButton = (Button) findViewById(R.id.btn_self_group_submit);
        testButton = (Button) findViewById(R.id.btn_self_group_server_ip_test);
        addressInput = (EditText) findViewById(R.id.et_self_group_manager_server_address);

        codeImage.setOnClickListener(new ButtonClickListener());
        backImage.setOnClickListener(new ButtonClickListener());
        submitButton.setOnClickListener(new ButtonClickListener());
        testButton.setOnClickListener(new ButtonClickListener());
    }

    private void initData() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_group_manager);
        initViews();
        initData();
    }

    /**
     * Dispatches on the clicked view's id. A view whose id is not one of the four cases does
     * nothing.
     */
    public class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.img_self_group_back:
                    if (addressChanged) {
                        // The field is read at the moment of leaving, so the committed value is
                        // whatever text is there now, not necessarily the text that was tested.
                        ApiUrls.SERVER_ADDRESS = addressInput.getText().toString();
                    }
                    finish();
                    break;
                case R.id.img_self_group_code:
                    Intent codeIntent = new Intent(SelfGroupManagerActivity.this, GenerateCodeActivity.class);
                    // The text is passed as typed, with no test and no emptiness check, under the
                    // extra key "ipAdrress".
                    codeIntent.putExtra("ipAdrress", addressInput.getText().toString());
                    startActivity(codeIntent);
                    break;
                case R.id.btn_self_group_server_ip_test:
                    checkAndTestAddress();
                    break;
                case R.id.btn_self_group_submit:
                    // Uses the same "ipAdrress" key that SelfGroupPreviewActivity.getServerIp
                    // reads back.
                    String ipAdrress = addressInput.getText().toString();
                    Intent intent = new Intent(SelfGroupManagerActivity.this, SelfGroupPreviewActivity.class);
                    intent.putExtra("ipAdrress", ipAdrress);
                    startActivity(intent);

                    break;

            }
        }
    }

    /**
     * TextUtils.isEmpty is true for null or "", so a field holding only spaces still goes on to
     * the test.
     */
    private void checkAndTestAddress() {
        String address = addressInput.getText().toString();
        if (TextUtils.isEmpty(address)) {
            toastHelper.show("请输入服务器地址");
            return;
        }
        // Type 2 makes a successful test also write the address to ApiUrls.SERVER_ADDRESS,
        // without waiting for the back button.
        postServerTest(address, 2);
    }

    /**
     * Nothing is stored here. The dialog gets msg, which is the full JSON reply carried by handler
     * message 1, plus the current field text.
     */
    private void saveAddress(String msg) {
        String address = addressInput.getText().toString();
        JoinDialog dialog = new JoinDialog(this);
        dialog.show(msg, address);
    }

    /**
     * Keeps the address and type as they were when the request was made, so handleTestResponse
     * commits the tested address even if the field is edited while the reply is pending.
     */
    public class ServerTestCallback extends d {
        public String address;
        public int type;


        public ServerTestCallback(String address, int type) {
            this.address = address;
            this.type = type;

        }

        @Override
        public void a(int id) {
            super.a(id);
        }

        @Override
        public void a(Call call, Exception e, int id) {
            // On failure it only shows a toast. No handler message is sent, so addressChanged and
            // the submit button keep their previous state.
            toastHelper.show("请求地址不正确！");
        }

        @Override
        public void a(String response, int id) {
            // A null response is dropped with no message, so the screen state is left as it was.
            if (response != null) {
                handleTestResponse(response, address, type);
            }
        }

        @Override
        public void a(float progress, long total, int id) {
            super.a(progress, total, id);
        }

        @Override
        public void a(Request request, int id) {
            super.a(request, id);
        }
    }

    /**
     * optString returns "" for a missing key, so a reply without "status" goes to the failure
     * branch. Input that is not JSON throws and ends in the catch below.
     */
    private void handleTestResponse(String response, String address, int type) {
        try {
            JSONObject json = new JSONObject(response);
            String msg = json.optString("messg");
            String msgState = json.optString("status");
            if ("ok".equals(msgState)) {
                Message message = Message.obtain();
                message.what = 1;
                message.obj = response;
                // The flag, button and dialog changes happen later, when the handler runs this
                // message. The type-2 write just below happens right away, on this thread.
                messageHandler.sendMessage(message);
                if (type == 2) {
                    ApiUrls.SERVER_ADDRESS = address;
                }
            } else {
                // Message 2 is delayed 100 ms, while the toast appears at once.
                messageHandler.sendEmptyMessageDelayed(2, 100);
                toastHelper.show("创建失败，查看服务器地址是否正确");
            }
        } catch (Exception e) {
            // A parse failure only prints the stack trace: no toast and no change to the flag or
            // the button.
            e.printStackTrace();
        }
    }

    private void postServerTest(String ipAddress, int type) {
        StringBuilder body = new StringBuilder();
        body.append("{")
                .append("\"server\":{")
                .append("\"ip\":").append("\"").append(ipAddress).append("\"")
                .append("}")
                .append("}");

        try {
            // The same ipAddress is used as the first argument of the chain, inside the body, and
            // in the callback. An exception thrown while building the chain falls to the toast
            // below.
            i.h.a.a.b.j()
                    .a(ipAddress)
                    .b(body.toString())
                    .a(MediaType.parse("application/json; charset=utf-8"))
                    .a()
                    .b(new ServerTestCallback(ipAddress, type));
        } catch (Exception e) {
            toastHelper.show("请求地址不正确！");
        }
    }

    /**
     * Runs on the thread that built the activity. Message 1 marks a passed test and message 2 a
     * failed one, and these two cases are the only writers of addressChanged.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    addressChanged = true;
                    submitButton.setVisibility(View.VISIBLE);
                    String response = msg.obj.toString();
                    // msg.obj is the raw reply string set in handleTestResponse.
                    saveAddress(response);
                    break;
                case 2:
                    addressChanged = false;
                    submitButton.setVisibility(View.GONE);
                    break;
            }
        }
    };

}
