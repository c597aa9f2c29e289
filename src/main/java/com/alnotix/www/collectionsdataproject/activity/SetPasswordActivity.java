/*
 * Changes a user's password: the username, old password and new password must all be non-empty,
 * and they are then encoded with a fresh random salt and posted as JSON. The reply is parsed in
 * handleResult, which shows any server message. Only status "2" saves the returned user into
 * Person and leaves the screen. submitForm and restorePassword use the same salting scheme in
 * opposite directions.
 */
package com.alnotix.www.collectionsdataproject.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.alnotix.www.collectionsdataproject.R;
import com.alnotix.www.collectionsdataproject.base.BaseActivity;
import com.alnotix.www.collectionsdataproject.bean.Person;

import app.collection.AppUtils;

import i.h.a.a.b;
import i.h.a.a.e.d;

import java.util.UUID;

import okhttp3.Request;
import okhttp3.Call;
import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

public class SetPasswordActivity extends BaseActivity {
    public EditText nameInput;
    public EditText oldPwdInput;
    public EditText newPwdInput;
    public Button submitButton;
    public ImageView backImage;

    private void initViews(){
        backImage = findViewById(R.id.iv_set_password_back);
        nameInput = findViewById(R.id.et_set_password_name);
        oldPwdInput = findViewById(R.id.et_set_password_old_pwd);
        newPwdInput = findViewById(R.id.et_set_password_new_pwd);
        submitButton = findViewById(R.id.btn_set_password_submit);
        backImage.setOnClickListener(new ButtonClickListener());
        submitButton.setOnClickListener(new ButtonClickListener());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_password);
        initViews();

    }

    private void submitForm(){
        String name = nameInput.getText().toString();
        String oldPwd = oldPwdInput.getText().toString();
        String newPwd = newPwdInput.getText().toString();
        // Fields are checked in order, and the first empty one shows its own toast and stops the
        // submit.
        if("".equals(name)||name==null){
            toastHelper.show("请输入用户名");
            return;
        }
        if("".equals(oldPwd)||oldPwd==null){
            toastHelper.show("请输入旧密码");
            return;
        }
        if("".equals(newPwd)||newPwd==null){
            toastHelper.show("请输入新密码");
            return;
        }
        //用户信息需要加密
        String salt = AppUtils.randomString();
        // The MD5 hex of the plain salt is appended to both passwords before encoding, and
        // restorePassword strips that same suffix again.
        String saltMd5 = AppUtils.md5Hex(salt);
        // UUID.toString gives 36 characters with four dashes; removing them leaves 32 hex
        // characters, and saltMd5 is appended to those.
        String uuid = UUID.randomUUID().toString().replaceAll("-","")+saltMd5;
        String encodedOldPwd = AppUtils.encode(oldPwd+saltMd5);
        String encodedNewPwd = AppUtils.encode(newPwd+saltMd5);
        String encodedName = AppUtils.encode(name);
        // The salt is replaced by its encoded form here, so saltMd5 must be worked out from the
        // plain salt before this line.
        salt = AppUtils.encode(salt);
        sendUpdateRequest(uuid,encodedName,encodedOldPwd,encodedNewPwd,salt);
    }

    public class ButtonClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.btn_set_password_submit:
                    submitForm();
                    break;
                case R.id.iv_set_password_back:
                    finish();
                    break;
            }
        }
    }
    /**
     * JSONObject escapes each value, and the object is then wrapped by concatenation as
     * {"infor":{"uuid":...,"username":...,"oldPwd":...,"newPwd":...,"salt":...}}. A JSONException
     * is only printed, which leaves the later fields missing.
     */
    private String buildRequestBody(String uuid,String name,String oldPwd,String newPwd,String salt){
        JSONObject infor = new JSONObject();
        try {
            infor.put("uuid",uuid);
            infor.put("username",name);
            infor.put("oldPwd",oldPwd);
            infor.put("newPwd",newPwd);
            infor.put("salt",salt);
        }catch (JSONException error){
            error.printStackTrace();
        }
        return "{\"infor\":"+infor.toString()+"}";
    }

    /**
     * Unlike requestServer in the server-address screen, there is no try/catch here, so an
     * exception thrown while building the call reaches the click handler.
     */
    private void sendUpdateRequest(String uuid,String name,String oldPwd,String newPwd,String salt){
        String url = "https://www.data-server.example/collectionsData//UserSetPwdServlet";
        b.j().a(url)
            .a(MediaType.parse("application/json; charset=utf-8"))
            .b(buildRequestBody(uuid,name,oldPwd,newPwd,salt)).a()
            .b(new PasswordResponseCallback(url));
    }
    public class PasswordResponseCallback extends d{
        public String url;
        public PasswordResponseCallback(String url){
            this.url = url;
        }
        @Override
        public void a(Request request, int id) {
            super.a(request, id);
        }

        @Override
        public void a(int id) {
            super.a(id);
        }

        /**
         * Any failed request gives the same user-verification message, whatever the cause.
         */
        @Override
        public void a(Call call, Exception e, int id) {
            toastHelper.show("用户验证错误！");
        }

        /**
         * A null or empty reply is ignored with no feedback.
         */
        @Override
        public void a(String response, int id) {
            if(!TextUtils.isEmpty(response)){
                handleResult(response);
            }
        }

        @Override
        public void a(float progress, long total, int id) {
            super.a(progress, total, id);
        }
    }

    /**
     * getString throws if "status" or "msg" is missing, so such a reply is only printed. Otherwise
     * any non-empty msg is shown for every status, and statuses "1" and "3" do nothing beyond
     * that.
     */
    private void handleResult(String result){
        String status = "";
        String msg = "";
        try {
            JSONObject object = new JSONObject(result);
            status = object.getString("status");
            msg = object.getString("msg");
            if(!TextUtils.isEmpty(msg)){
                toastHelper.show(msg);
            }
            if("1".equals(status)){
            }else if("2".equals(status)){
                // The user is saved before onBackPressed, so the stored record is updated before
                // the screen closes.
                saveUser(object);
                onBackPressed();
            }else if("3".equals(status)){
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * All seven keys must be present, or getString throws and nothing is saved. Empty values are
     * skipped, so only the non-empty fields are set on the Person passed to updateAll.
     */
    private void saveUser(JSONObject object){
        try {
            String uuid = object.getString("uuid");
            String password = object.getString("password");
            String username = object.getString("username");
            String phone = object.getString("phone");
            String email = object.getString("email");
            String salt = object.getString("salt");
            String picture = object.getString("icon");
            Person person = new Person();
            if(!username.isEmpty()){
                username = AppUtils.decode(username);
                person.setUsername(username);
            }
            if(!phone.isEmpty()){
                phone = AppUtils.decode(phone);
                person.setPhone(phone);
            }
            // The salt is decoded before the password is handled because restorePassword needs the
            // decoded salt; an empty salt reaches it as "".
            if(!salt.isEmpty()){
                salt = AppUtils.decode(salt);
                person.setSalt(salt);
            }
            if(!password.isEmpty()){
                password = restorePassword(salt,password);
                person.setPassword(password);
            }
            person.updateAll();
        }catch (Exception error){
            error.printStackTrace();
        }
    }
    /**
     * Reverses submitForm. If the password "abc" was sent as encode("abc"+S), where S is
     * md5Hex(salt), decoding gives "abc"+S and removing S gives "abc". replace removes every
     * occurrence of S.
     */
    private String restorePassword(String salt,String pwd){
        String saltMd5 = AppUtils.md5Hex(salt);
        String oldPwd = AppUtils.decode(pwd);
        return oldPwd.replace(saltMd5, "");
    }
}
