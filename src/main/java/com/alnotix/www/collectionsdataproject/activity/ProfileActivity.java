/*
 * Runs a profile screen that switches between login, password-reset-by-email and registration
 * forms, lets the user pick a gallery image as an avatar and upload it, and stores the resulting
 * user record locally. Clicks go through ButtonClickListener, which sets the shared mode field and
 * swaps the visible layout; the submit button then checks the inputs for that mode and calls
 * sendAuthRequest, whose reply comes back through AuthCallback to handleLoginResponse. Avatar
 * selection runs from a permission check through the picker, onActivityResult, resolveFile and
 * uploadAvatar, and AvatarUploadCallback passes the server reply to handleUploadResponse. Both
 * paths end in saveUser, which writes the LitePal Person table that getStoredUuid and
 * getStoredIcon read back for later requests.
 */
package com.alnotix.www.collectionsdataproject.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.collection.AppUtils;
import app.collection.data.common.util.OperateTime;
import app.collection.UserSession;

import com.alnotix.www.collectionsdataproject.R;
import com.alnotix.www.collectionsdataproject.base.BaseActivity;
import com.alnotix.www.collectionsdataproject.bean.Person;

import de.hdodenhof.circleimageview.CircleImageView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;
import i.h.a.a.d.g_2;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.Call;
import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class ProfileActivity extends BaseActivity {

    public String TAG = ProfileActivity.class.getSimpleName();

    public ImageView backView;

    public ImageView logoView;

    public TextView titleText;

    public CircleImageView avatarView;

    public LinearLayout loginLayout;

    public LinearLayout forgetLayout;

    public LinearLayout registerLayout;

    public LinearLayout iconInfoLayout;

    /**
     * Request code that startImagePicker passes to startActivityForResult and that
     * onActivityResult matches to route the picker result to handlePickResult.
     */
    public int pickRequestCode = 1;

    public int registerRequestCode = 2;

    /**
     * Assigned on every sendAuthRequest call before the request is built, so it holds the endpoint
     * of the most recent auth request.
     */
    public String requestUrl;

    /**
     * Form selector: 1 is login, 2 is password reset and 3 is registration, the same numbers
     * modeName maps to type strings. Tab clicks set it and submitForMode reads it; it starts at 1,
     * so a submit before any tab click is treated as a login.
     */
    public int mode = 1;

    public TextView registerTab;

    public TextView forgetPwdTab;

    public TextView forgetLoginTab;

    public TextView registerLoginTab;

    public Button submitButton;

    public EditText loginNameInput;

    public EditText loginPwdInput;

    public EditText forgetEmailInput;

    public EditText registerNameInput;

    public EditText registerPwdInput;

    public EditText registerPwdSureInput;

    public EditText registerEmailInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        bindViews();
        loadAvatar();
    }

    /**
     * Checks the format of the key field before sending anything; isValidPhone and isValidEmail
     * show their own toast on failure, so a bad value gives one message and no request. For
     * example, mode 3 with phone "13812345678" and a valid email calls registerWithInputs, which
     * then runs its own empty and password checks. After a send, the current form is shown again
     * rather than a different one.
     */
    private void submitForMode(int mode) {
        switch (mode) {
            case 1:
                String loginPhone = loginNameInput.getText().toString();
                if (isValidPhone(loginPhone)) {
                    loginWithInputs();
                    showLoginLayout();
                }
                break;
            case 2:
                String email = forgetEmailInput.getText().toString();
                if (isValidEmail(email)) {
                    requestPasswordReset();
                    showForgetLayout();
                }
                break;
            case 3:
                String registerPhone = registerNameInput.getText().toString();
                String registerEmail = registerEmailInput.getText().toString();
                if (isValidPhone(registerPhone) && isValidEmail(registerEmail)) {
                    registerWithInputs();
                    showRegisterLayout();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends the picked image together with a fresh random UUID, which goes both into the query
     * string and into the "uuid" parameter, plus the stored user uuid from getStoredUuid. The
     * reply is handled by AvatarUploadCallback.
     */
    private void uploadAvatar(File file) {
        if (!file.exists()) {
            toastHelper.show("文件不存在，请修改文件路径");
            return;
        }
        String uuid = UUID.randomUUID().toString();
        // getStoredUuid returns an empty string when no Person row exists, so myuuid is then sent
        // blank.
        String url = "http://www.collect.example/collectionsData//uploads/uploadImagesIcon.json?myuuid=" + getStoredUuid() + "&uuid=" + uuid;
        Map<String, String> params = new HashMap<>();
        params.put("uuid", uuid);
        ((g_2) i.h.a.a.b
                .h()
                .a("file", ".png", file)
                .a(url))
                .a(params)
                .a()
                .b(new AvatarUploadCallback(this, url));
    }

    /**
     * Opens the picker at once when the picture permission is already granted; otherwise it only
     * issues a permission request with request code 100 and does not open the picker itself.
     */
    private void pickImageWithPermission() {
        int granted = ContextCompat.checkSelfPermission(this, PICTURE_PERMISSION);
        if (granted == PackageManager.PERMISSION_GRANTED) {
            startImagePicker();
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            PICTURE_PERMISSION},
                    100
            );
        }
    }

    /**
     * Finds every view by id, so the layout must supply these ids with matching widget types or
     * the casts fail. Each clickable view gets its own ButtonClickListener, which holds no state
     * and dispatches on the view id.
     */
    private void bindViews() {
        logoView = (ImageView) findViewById(R.id.iv_logo_register);
        backView = (ImageView) findViewById(R.id.iv_profile_back);
        titleText = (TextView) findViewById(R.id.tv_profile_text);
        avatarView = (CircleImageView) findViewById(R.id.civ_profile_icon);
        iconInfoLayout = (LinearLayout) findViewById(R.id.ll_profile_icon_user_information);
        loginLayout = (LinearLayout) findViewById(R.id.ll_login);
        forgetLayout = (LinearLayout) findViewById(R.id.ll_forget);
        registerLayout = (LinearLayout) findViewById(R.id.ll_register);
        registerTab = (TextView) findViewById(R.id.tv_register);
        forgetPwdTab = (TextView) findViewById(R.id.tv_forget_pwd);
        loginNameInput = (EditText) findViewById(R.id.et_login_name);
        loginPwdInput = (EditText) findViewById(R.id.et_login_pwd);
        forgetEmailInput = (EditText) findViewById(R.id.et_user_forget_pwd_email);
        registerNameInput = (EditText) findViewById(R.id.et_register_name);
        registerPwdInput = (EditText) findViewById(R.id.et_register_pwd);
        registerPwdSureInput = (EditText) findViewById(R.id.et_register_pwd_sure);
        registerEmailInput = (EditText) findViewById(R.id.et_register_email);
        forgetLoginTab = (TextView) findViewById(R.id.tv_forget_login);
        registerLoginTab = (TextView) findViewById(R.id.tv_register_login);
        submitButton = (Button) findViewById(R.id.btn_register_submit);
        backView.setOnClickListener(new ButtonClickListener());
        iconInfoLayout.setOnClickListener(new ButtonClickListener());
        registerTab.setOnClickListener(new ButtonClickListener());
        forgetPwdTab.setOnClickListener(new ButtonClickListener());
        forgetLoginTab.setOnClickListener(new ButtonClickListener());
        registerLoginTab.setOnClickListener(new ButtonClickListener());
        submitButton.setOnClickListener(new ButtonClickListener());
    }

    /**
     * Takes the user from UserSession rather than from the Person table; with no user or an empty
     * icon nothing is loaded and the layout's default image stays.
     */
    private void loadAvatar() {
        Person person = UserSession.getCurrentUser();
        if (person != null) {
            String storedPath = person.getIcon();
            if (!TextUtils.isEmpty(storedPath)) {
                loadImage(storedPath, avatarView);
            }
        }
    }

    /**
     * Walks every stored Person and keeps the icon of the last one. If that icon is empty, "error"
     * is returned, so the auth JSON always carries a non-empty icon value.
     */
    private String getStoredIcon() {
        String icon = "";
        Person person;
        List<Person> people = DataSupport.findAll(Person.class);
        Iterator<Person> it = people.iterator();
        while (it.hasNext()) {
            person = it.next();
            icon = person.getIcon();
        }
        if (!TextUtils.isEmpty(icon)) {
            return icon;
        }
        return "error";
    }

    /**
     * Reads only the first stored row; an empty table gives "".
     */
    private String getStoredUuid() {
        String uuid = "";
        Person person;
        List<Person> people = DataSupport.findAll(Person.class);
        Iterator<Person> it = people.iterator();
        if (it.hasNext()) {
            person = it.next();
            uuid = person.getUuid();
        }
        return uuid;
    }

    /**
     * Sends only the encoded email under mode 2; buildAuthJson then gets empty uuid, phone,
     * password and salt.
     */
    private void requestPasswordReset() {
        String email = forgetEmailInput.getText().toString();
        if ("".equals(email) || email == null) {
            toastHelper.show("请输入有效邮箱");
            return;
        }

        email = AppUtils.encode(email);
        sendAuthRequest(2, "", "", "", "", email);
    }

    /**
     * Checks the phone first and then the password, so only the first missing field is reported,
     * before requestLogin adds the salt and builds the request.
     */
    private void loginWithInputs() {
        String name = loginNameInput.getText().toString();
        String pwd = loginPwdInput.getText().toString();
        if ("".equals(name) || name == null) {
            toastHelper.show("请输入手机号");
            return;
        } else if ("".equals(pwd) || pwd == null) {
            toastHelper.show("请输入密码");
            return;
        }
        requestLogin(name, pwd);
    }

    /**
     * The result comes back in onActivityResult under pickRequestCode.
     */
    private void startImagePicker() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, pickRequestCode);
    }

    /**
     * Checks name, then the password pair, then email, stopping at the first failure with its own
     * toast. The pair must match and be at least 6 characters, so "abc12" typed twice fails
     * because its length is 5.
     */
    private void registerWithInputs() {
        String name = registerNameInput.getText().toString();
        if ("".equals(name) || name == null) {
            toastHelper.show("请输入有效用户名");
            return;
        }
        String pwd = registerPwdInput.getText().toString();
        String pwdSure = registerPwdSureInput.getText().toString();
        if (!pwd.equals(pwdSure) || pwd == null || pwd.length() < 6) {
            toastHelper.show("请重新输入密码,确保密码一致！");
            return;
        }
        String email = registerEmailInput.getText().toString();
        if ("".equals(email) || email == null) {
            toastHelper.show("请输入有效邮箱");
            return;
        }

        // A random salt is hashed; the hex digest is appended both to a dashless random UUID to
        // form the user uuid and to the password before encoding. decodePassword undoes this:
        // "secret1" with digest H is sent as encode("secret1"+H), and decoding then removing H
        // gives "secret1" again.
        String salt = AppUtils.randomString();
        String uuid_md5 = AppUtils.md5Hex(salt);
        String user_uuid = UUID.randomUUID().toString().replaceAll("-", "") + uuid_md5;
        pwd = AppUtils.encode(pwd + uuid_md5);
        sendAuthRequest(3, user_uuid, AppUtils.encode(name), pwd, AppUtils.encode(salt), AppUtils.encode(email));
    }

    /**
     * Called on every form switch so that text typed into one form is not still in the fields when
     * another form is shown.
     */
    private void clearInputs() {
        loginNameInput.setText("");
        loginPwdInput.setText("");
        forgetEmailInput.setText("");
        registerNameInput.setText("");
        registerPwdInput.setText("");
        registerPwdSureInput.setText("");
        registerEmailInput.setText("");
    }

    /**
     * Each show method sets all three form layouts, so exactly one stays visible whatever was
     * shown before.
     */
    private void showForgetLayout() {
        loginLayout.setVisibility(View.GONE);
        forgetLayout.setVisibility(View.VISIBLE);
        registerLayout.setVisibility(View.GONE);
        logoView.setVisibility(View.VISIBLE);
    }

    private void showLoginLayout() {
        loginLayout.setVisibility(View.VISIBLE);
        forgetLayout.setVisibility(View.GONE);
        registerLayout.setVisibility(View.GONE);
        logoView.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves logoView as it was, unlike the login and forget layouts, which make it visible.
     */
    private void showRegisterLayout() {
        loginLayout.setVisibility(View.GONE);
        forgetLayout.setVisibility(View.GONE);
        registerLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == pickRequestCode) {
            handlePickResult(resultCode, data);
        }
    }

    /**
     * The preview comes from the content Uri when one is given, otherwise from a "data" Bitmap
     * extra. Upload always uses the Uri: when only the extra is present, the Uri is null,
     * resolveFile returns null and nothing is uploaded. An IOException from reading the bitmap
     * skips both the preview and the upload.
     */
    private void handlePickResult(int resultCode, @Nullable Intent data) {
        if (resultCode == RESULT_OK) {
            // Make sure the request was successful
            try {
                Uri uri = data.getData();
                if (uri != null) {
                    Bitmap bm = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                    avatarView.setImageBitmap(bm);
                } else {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        Bitmap bitmap = bundle.getParcelable("data");
                        avatarView.setImageBitmap(bitmap);
                    }
                }
                uploadFromUri(uri);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Form tabs set the title, mode and empty inputs before swapping layouts; both "back to login"
     * links share one case and return to mode 1.
     */
    public class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_profile_back:
                    onBackPressed();
                    break;
                case R.id.ll_profile_icon_user_information:
                    pickImageWithPermission();
                    break;
                case R.id.tv_register:
                    titleText.setText("注册");
                    mode = 3;
                    clearInputs();
                    showRegisterLayout();
                    break;
                case R.id.tv_forget_pwd:
                    titleText.setText("邮箱验证");
                    mode = 2;
                    clearInputs();
                    showForgetLayout();
                    break;
                case R.id.btn_register_submit:
                    submitForMode(mode);
                    break;
                case R.id.tv_forget_login:
                case R.id.tv_register_login:
                    titleText.setText("登录");
                    mode = 1;
                    clearInputs();
                    showLoginLayout();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The error override shows a toast, a non-null body is passed to handleUploadResponse, and the
     * request, id and progress overrides defer to the superclass.
     */
    public class AvatarUploadCallback extends i.h.a.a.e.d {

        public Activity activity;

        public String url;

        public AvatarUploadCallback(Activity activity, String url) {
            this.activity = activity;
            this.url = url;
        }

        @Override
        public void a(Call call, Exception e, int id) {
            toastHelper.show("用户头像格式错误！");
        }

        @Override
        public void a(String response, int id) {
            if (response != null) {
                handleUploadResponse(response);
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

        @Override
        public void a(float progress, long total, int id) {
            super.a(progress, total, id);
        }
    }

    /**
     * Expects the keys "messg" and "imgUrl"; if either is missing, a JSONException is printed and
     * neither the save nor the toast happens. saveUser is given only the icon, so the new Person
     * gets just the icon and the operate time.
     */
    private void handleUploadResponse(String response) {
        try {
            JSONObject object = new JSONObject(response);
            String msg = object.getString("messg");
            saveUser(null, null, null, null, null, null, object.getString("imgUrl"));
            toastHelper.show(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Quietly does nothing when the Uri cannot be turned into an existing file; uploadAvatar
     * repeats the existence check and toasts in that case.
     */
    private void uploadFromUri(Uri uri) {
        File file = resolveFile(uri, this);
        if (file != null && file.exists()) {
            uploadAvatar(file);
        }
    }

    /**
     * Uses banner_default both while loading and on failure, so a bad URL leaves the placeholder
     * in place.
     */
    private void loadImage(String path, ImageView target) {
        if (!TextUtils.isEmpty(path)) {
            Picasso
                    .with(this)
                    .load(path)
                    .placeholder(R.drawable.banner_default)
                    .error(R.drawable.banner_default)
                    .into(target);
        }
    }

    /**
     * A content Uri is looked up through MediaStore, a file Uri uses its path directly, and any
     * other scheme gives null, which makes uploadFromUri skip the upload.
     */
    private File resolveFile(Uri fileUri, Context context) {
        if (fileUri == null) {
            return null;
        }
        File file;
        switch (fileUri.getScheme()) {
            case ContentResolver.SCHEME_CONTENT:
                file = queryFilePath(fileUri, context);
                break;
            case ContentResolver.SCHEME_FILE:
                file = new File(fileUri.getPath());
                break;
            default:
                file = null;
                break;
        }
        return file;
    }

    /**
     * Reads the MediaStore DATA column of the first row through firstRowString and closes the
     * cursor before building the File. A null cursor or an empty path gives null.
     */
    private File queryFilePath(Uri fileUri, Context context) {
        if (fileUri == null) {
            return null;
        }
        File file = null;
        String[] segments = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(fileUri, segments, null, null, null);
        if (cursor != null) {
            String path = firstRowString(cursor, segments[0]);
            cursor.close();
            if (!TextUtils.isEmpty(path)) {
                file = new File(path);
            }
        }
        return file;
    }

    /**
     * Accepts 11 digits that start with 1 followed by 3 to 9: "13812345678" passes and
     * "12812345678" fails. On failure it also shows a toast, so callers should not show another
     * one.
     */
    public boolean isValidPhone(String phone){
        String regex = "^(1[3-9][0-9])\\d{8}$";
        if (Pattern.compile(regex).matcher(phone).matches()){
            return true;
        }
        toastHelper.show("手机号不对！");
        return false;
    }

    private boolean isValidEmail(String email) {
        Pattern pattern = Pattern.compile("^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$");
        Matcher matcher = pattern.matcher(email);
        if (matcher.matches()) {
            return true;
        }
        toastHelper.show("邮箱不对！");
        return false;
    }

    /**
     * Uses the same salt and uuid scheme as registration but sends an empty email under mode 1.
     */
    private void requestLogin(String name, String pwd) {
        String salt = AppUtils.randomString();
        String uuid_md5 = AppUtils.md5Hex(salt);
        String user_uuid = UUID.randomUUID().toString().replaceAll("-", "") + uuid_md5;
        pwd = AppUtils.encode(pwd + uuid_md5);
        sendAuthRequest(1, user_uuid, AppUtils.encode(name), pwd, AppUtils.encode(salt), "");
    }

    /**
     * Errors show a toast; only non-empty bodies reach handleLoginResponse, so an empty reply does
     * nothing.
     */
    public class AuthCallback extends i.h.a.a.e.d {

        public Activity activity;

        public String url;

        public AuthCallback(Activity activity, String url) {
            this.activity = activity;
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

        @Override
        public void a(Call call, Exception e, int id) {
            toastHelper.show("用户验证错误！");
        }

        @Override
        public void a(String response, int id) {
            if (!TextUtils.isEmpty(response)) {
                handleLoginResponse(response);
            }
        }

        @Override
        public void a(float progress, long total, int id) {
            super.a(progress, total, id);
        }
    }

    /**
     * Maps the mode number to the type string sent to the server; any unknown number gives "".
     */
    private String modeName(int mode) {
        String name;
        switch (mode) {
            case 1:
                name = "login";
                break;
            case 2:
                name = "forget";
                break;
            case 3:
                name = "register";
                break;
            case 4:
                name = "logout";
                break;
            default:
                name = "";
                break;
        }
        return name;
    }

    /**
     * The phone value is sent under both "phone" and "username". Only the type is encoded here,
     * because callers pass the other values already encoded. If a put fails, the exception is
     * printed and the partly filled object is still wrapped under "infor" and returned.
     */
    private String buildAuthJson(String uuid, String type, String phone, String pwd, String salt, String email) {
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", uuid);
            json.put("type", AppUtils.encode(type));
            json.put("phone", phone);
            json.put("username", phone);
            json.put("password", pwd);
            json.put("salt", salt);
            json.put("email", email);
            json.put("icon", getStoredIcon());
            json.put("code", "APP_CODE_PLACEHOLDER");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "{\"infor\":" + json.toString() + "}";
    }

    /**
     * Posts the wrapped JSON with the JSON UTF-8 media type; every mode uses the same endpoint and
     * the server tells them apart by the "type" field. The reply goes to a new AuthCallback.
     */
    private void sendAuthRequest(int mode, String uuid, String phone, String pwd, String salt, String email) {
        String type = modeName(mode);
        requestUrl = "https://www.collect.example/collectionsData//UserLoginAndRegisterServlet";
        String data = buildAuthJson(uuid, type, phone, pwd, salt, email);
        i.h.a.a.b
                .j()
                .a(requestUrl)
                .a(MediaType.parse("application/json; charset=utf-8"))
                .b(data)
                .a()
                .b(new AuthCallback(this, requestUrl));
    }

    /**
     * Shows the server "msg" whenever it is non-empty, and then acts only on status "2"; statuses
     * "1", "3" and all others stop after the message. A missing "status" or "msg" key throws, so
     * nothing is shown.
     */
    private void handleLoginResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            String statusCode = json.getString("status");
            String msg = json.getString("msg");
            if (!TextUtils.isEmpty(msg)) {
                toastHelper.show(msg);
            }
            switch (statusCode) {
                case "1":
                    break;
                case "2":
                    handleRegisterSuccess(json);
                    break;
                case "3":
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * All seven keys must be present; if any is missing, saveUser is skipped, but the finally
     * block still calls onBackPressed, so the screen closes either way.
     */
    private void handleRegisterSuccess(JSONObject json) {
        try {
            String uuid = json.getString("uuid");
            String password = json.getString("password");
            String username = json.getString("username");
            String phone = json.getString("phone");
            String email = json.getString("email");
            String salt = json.getString("salt");
            String icon = json.getString("icon");
            saveUser(uuid, username, phone, email, salt, password, icon);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            onBackPressed();
        }
    }

    /**
     * Decodes the stored password and removes both the digest of the salt and the salt itself, the
     * reverse of the concatenation built in requestLogin and registerWithInputs.
     */
    private String decodePassword(String salt, String pwd) {
        String salt_md5 = AppUtils.md5Hex(salt);
        String decoded = AppUtils.decode(pwd);
        return decoded.replace(salt_md5, "").replace(salt, "");
    }

    /**
     * Null or empty arguments are skipped, which lets handleUploadResponse pass only an icon. Salt
     * is decoded before the password is handled, because decodePassword needs the plain salt to
     * strip it.
     */
    private void saveUser(String uuid, String username, String phone, String email, String salt, String pwd, String icon) {
        String currentTime = new OperateTime().now();
        Person person = new Person();
        if (!TextUtils.isEmpty(uuid)) {
            person.setUuid(uuid);
        }
        if (!TextUtils.isEmpty(username)) {
            person.setUsername(AppUtils.decode(username));
        }
        if (!TextUtils.isEmpty(phone)) {
            person.setPhone(AppUtils.decode(phone));
        }
        if (!TextUtils.isEmpty(email)) {
            person.setEmail(AppUtils.decode(email));
        }
        if (!TextUtils.isEmpty(salt)) {
            salt = AppUtils.decode(salt);
            person.setSalt(salt);
        }
        if (!TextUtils.isEmpty(pwd)) {
            person.setPassword(decodePassword(salt, pwd));
        }
        if (!TextUtils.isEmpty(icon)) {
            // A relative icon path gets the server base prefixed, so "uploads/a.png" is stored as
            // a full URL; an icon that already contains the base is stored unchanged.
            if (!icon.contains("http://www.collect.example/collectionsData/")) {
                icon = "http://www.collect.example/collectionsData/" + icon;
                person.setIcon(icon);
            } else {
                person.setIcon(icon);
            }
        }
        // The operate time is set on every save, including icon-only updates.
        person.setOperate_time(currentTime);
        // Keep a single stored user row: insert the first one, otherwise overwrite
        List<Person> people = DataSupport.findAll(Person.class);
        int size = people.size();
        if (size == 0) {
            person.save();
        } else if (size == 1) {
            person.updateAll();
        } else {
            // Rows whose id is above 1 are deleted first, and then the values are written over the
            // remaining rows.
            DataSupport.deleteAll(Person.class, "id>?", "1");
            person.updateAll();
        }
    }
}
