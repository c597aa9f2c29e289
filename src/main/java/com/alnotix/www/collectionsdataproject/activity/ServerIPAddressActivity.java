/*
 * Lets the user choose the server address, either by filling in a fixed spare address or by typing
 * one, and checks it by posting that same address to it as JSON. A reply whose status is "ok" is
 * stored in confirmedUrl and then posted to messageHandler. The handler sets ipConfirmed, writes
 * the address into the shared static ApiUrls.SERVER_ADDRESS and shows a JoinDialog with the raw
 * response. The back button copies confirmedUrl into ApiUrls once more if an address was
 * confirmed, then closes the screen.
 */
package com.alnotix.www.collectionsdataproject.activity;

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

import i.h.a.a.b;
import i.h.a.a.e.d;

import okhttp3.Request;
import okhttp3.Call;
import okhttp3.MediaType;

import org.json.JSONObject;

public class ServerIPAddressActivity extends BaseActivity {
    public EditText serverIpInput;
    public Button spareButton;
    public Button testButton;
    public ImageView backImage;
    /**
     * Only messageHandler sets this to true and nothing resets it, so after one confirmed address
     * a later failed test leaves it true.
     */
    public boolean ipConfirmed=false;
    /**
     * Holds the last address that got an "ok" reply; handleResponse writes it before it sends the
     * message, so the handler reads the matching address.
     */
    public String confirmedUrl="";
    private void initData() {

    }

    /**
     * Must run after setContentView, because findViewById only finds views once the layout is
     * inflated; all three views share one dispatch by view id.
     */
    private void initViews(){
        backImage = findViewById(R.id.img_server_ip_back);
        serverIpInput = findViewById(R.id.et_server_ip_address);
        spareButton = findViewById(R.id.btn_server_ip_spare);
        testButton = findViewById(R.id.btn_server_ip_test);
        spareButton.setOnClickListener(new ButtonClickListener());
        testButton.setOnClickListener(new ButtonClickListener());
        backImage.setOnClickListener(new ButtonClickListener());
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_ip_address);
        initViews();
        initData();
    }
    /**
     * Shows the spare address in the input so the user sees what was tested, and uses code 1, so
     * handleResponse leaves ApiUrls alone and only persistAddress writes it.
     */
    private void useSpareAddress(){
        String addr = "http://www.data-server.example/collectionsData/ServerIPTestServlet";
        serverIpInput.setText(addr);
        requestServer(addr,1);
    }
    private void testAddress(){
        String serverAddr = serverIpInput.getText().toString();
        // Only an empty field is rejected; the text is not trimmed, so a field holding only spaces
        // is still sent.
        if(TextUtils.isEmpty(serverAddr)){
            toastHelper.show("请输入服务器地址");
            return;
        }
        requestServer(serverAddr,2);
    }
    /**
     * 请求服务器消息
     * @param addr
     * @Param    code=1:使用备用地址
     *           code=2:手动输入地址
     */
    private void requestServer(String addr,int code){
        // The address is placed verbatim between quotes, e.g. addr "abc" gives
        // {"server":{"ip":"abc"}}.
        String body = "{\"server\":{\"ip\":\""+addr+"\"}}";
        try {
            // The address is both the request target and the payload; an exception thrown while
            // the call is being built is caught below and shows the same toast as a failed
            // request.
            b.j().a(addr).b(body)
                .a(MediaType.parse("application/json; charset=utf-8"))
                .a().b(new ServerResponseCallback(addr,code));
        }catch (Exception error){
            toastHelper.show("请求地址不正确！");
        }
    }
    /**
     * Keeps the address and request code with each request, so the reply can be tied to the
     * address it tested.
     */
    public class ServerResponseCallback extends d{
        public String url;
        public int requestType;
        public ServerResponseCallback(String url,int requestType){
            this.url = url;
            this.requestType = requestType;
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
            toastHelper.show("请求地址不正确！");
        }

        /**
         * A null response is dropped with no message to the user.
         */
        @Override
        public void a(String response, int id) {
            if(null!=response){
                handleResponse(response,url,requestType);
            }
        }

        @Override
        public void a(float progress, long total, int id) {
            super.a(progress, total, id);
        }
    }
    /**
     * optString returns "" for a missing key rather than throwing, and the status must equal "ok"
     * exactly, case included; any other value shows the failure toast.
     */
    private void handleResponse(String response,String url,int requestType){
        try {
            JSONObject object = new JSONObject(response);
            String message = object.optString("messg");
            String status = object.optString("status");
            if("ok".equals(status)){
                confirmedUrl = url;
                Message msg = Message.obtain();
                msg.what = 1;
                msg.obj = response;
                messageHandler.sendMessage(msg);
                // Typed addresses (code 2) are written to ApiUrls straight away; spare ones are
                // written later in persistAddress.
                if(requestType==2){
                    ApiUrls.SERVER_ADDRESS = url;
                }
            }else {
                toastHelper.show("创建失败，查看服务器地址是否正确");
            }
        }catch (Exception error){
            error.printStackTrace();
        }
    }
    /**
     * Built with the no-arg constructor, so it uses the looper of the creating thread, here the
     * main thread, and the dialog is shown there.
     */
    public Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                case 1:
                    ipConfirmed = true;
                    String response = msg.obj.toString();
                    persistAddress(response);
                    break;
            }
        }
    };
    private void persistAddress(String response){
        // The chained assignment sets both the static address and the local variable to
        // confirmedUrl.
        final String serverAddr = ApiUrls.SERVER_ADDRESS = confirmedUrl;
        JoinDialog dialog = new JoinDialog(this);
        dialog.show(response,serverAddr);
    }
    public class ButtonClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.btn_server_ip_spare:
                    useSpareAddress();
                    break;
                case R.id.btn_server_ip_test:
                    testAddress();
                    break;
                case R.id.img_server_ip_back:
                    if(ipConfirmed){
                        ApiUrls.SERVER_ADDRESS = confirmedUrl;
                    }
                    finish();
                    break;
            }
        }
    }
}
