/*
 * Shows the signed-in user's name, e-mail and avatar, and lets them log out or open the privacy,
 * profile, password and help screens. All user data comes from UserSession: showUserInfo fills the
 * views in onCreate, and onResume fills them again each time the screen returns, so session
 * changes made elsewhere appear. Logout runs postLogout, then LogoutCallback, then
 * parseLogoutResponse. A status of "1" posts message 1 to handler after 200 ms, and handler then
 * blanks the fields, hides the button and clears UserSession.
 */
package com.alnotix.www.collectionsdataproject.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnotix.www.collectionsdataproject.R;
import com.alnotix.www.collectionsdataproject.base.BaseActivity;
import com.alnotix.www.collectionsdataproject.bean.Person;

import de.hdodenhof.circleimageview.CircleImageView;

import app.collection.AppUtils;
import app.collection.HelpDialog;
import app.collection.UserSession;

import com.squareup.picasso.Picasso;
import i.h.a.a.e.d;

import okhttp3.Request;
import okhttp3.Call;
import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInformationActivity extends BaseActivity {

	public ImageView backImage;

	public ImageView privacyImage;

	public TextView usernameText;

	public TextView emailText;

	public CircleImageView userIcon;

	public LinearLayout iconLayout;

	public LinearLayout helpCenterLayout;

	public LinearLayout setPasswordLayout;

	public Button logoutButton;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, the main
	 * thread, so handleMessage may touch views; only what == 1 is acted on.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {// 注销回调
				usernameText.setText("");
				emailText.setText("");
				logoutButton.setVisibility(View.GONE);
				
				// Cleared after the views are blanked; from then on onResume sees a null user and
				// asks the user to log in.
				UserSession.clear();//删除登录缓存数据
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_information);
		initViews();
		showUserInfo();
	}

	private void initViews() {
		backImage = (ImageView) findViewById(R.id.iv_user_back);
		privacyImage = (ImageView) findViewById(R.id.iv_metting_privacy);
		usernameText = (TextView) findViewById(R.id.tv_user_phone_number);
		emailText = (TextView) findViewById(R.id.tv_user_email);
		userIcon = (CircleImageView) findViewById(R.id.civ_user_icon_user_information);
		iconLayout = (LinearLayout) findViewById(R.id.ll_user_icon_user_information);
		helpCenterLayout = (LinearLayout) findViewById(R.id.ll_user_help_center);
		setPasswordLayout = (LinearLayout) findViewById(R.id.ll_user_set_password);
		logoutButton = (Button) findViewById(R.id.btn_user_logout_submit);
		logoutButton.setOnClickListener(new ButtonClickListener());
		backImage.setOnClickListener(new ButtonClickListener());
		privacyImage.setOnClickListener(new ButtonClickListener());
		setPasswordLayout.setOnClickListener(new ButtonClickListener());
		helpCenterLayout.setOnClickListener(new ButtonClickListener());
		iconLayout.setOnClickListener(new ButtonClickListener());
	}

	/**
	 * Also runs right after onCreate, so on first display the views are filled twice; a null user
	 * hides logout and shows a login toast.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Person user = UserSession.getCurrentUser();
		//查看有效的登录
		if (user == null) {
			logoutButton.setVisibility(View.GONE);
			toastHelper.show("请先登录！");
		} else {
			String iconUrl = user.getIcon();
			if(!TextUtils.isEmpty(iconUrl))
				loadIcon(iconUrl, userIcon);
			usernameText.setText(user.getUsername());
			emailText.setText(user.getEmail());
			logoutButton.setVisibility(View.VISIBLE);
		}
	}

	private void showUserInfo() {
		Person user = UserSession.getCurrentUser();
		if (user == null) {
			logoutButton.setVisibility(View.GONE);
		} else {
			String phone = user.getPhone();
			String username = user.getUsername();
			String email = user.getEmail();
			String icon = user.getIcon();
			// loadIcon skips an empty url itself, so no check is needed here.
			loadIcon(icon, userIcon);
			usernameText.setText(username);
			emailText.setText(email);
			logoutButton.setVisibility(View.VISIBLE);
		}
	}

	public class ButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_user_back:
				finish();
				break;
			case R.id.iv_metting_privacy:
				Intent privacyIntent = new Intent(UserInformationActivity.this, PrivacyActivity.class);
				startActivity(privacyIntent);
				break;
			case R.id.ll_user_icon_user_information:
				Intent userInfoIntent = new Intent(UserInformationActivity.this, ProfileActivity.class);
				startActivity(userInfoIntent);
				break;
			case R.id.ll_user_help_center:
				HelpDialog helpDialog = new HelpDialog(UserInformationActivity.this);
				helpDialog.show();//调用自定义对话框
				break;
			case R.id.ll_user_set_password:
				Intent passwordIntent = new Intent(UserInformationActivity.this,
						SetPasswordActivity.class);
				startActivity(passwordIntent);
				break;
			case R.id.btn_user_logout_submit:
				// Re-reads the session at click time because the handler may already have cleared
				// it after an earlier logout.
				Person user = UserSession.getCurrentUser();
				if(user == null)//只有当用户登录了，才可以退出登录
					return;
				String uuid = user.getUuid();
				String phone = user.getPhone();
				// The phone number is passed as the username argument, so it lands in the body's
				// username field while phone is sent empty.
				postLogout(4, uuid, phone);
				break;
			}

		}
	}
	/**
	 * A null or empty url is skipped and the current image stays; banner_default shows while
	 * loading and on error.
	 */
	private void loadIcon(String url, ImageView icon) {
		if(!TextUtils.isEmpty(url))
			Picasso.with(this)
					.load(url)
					.placeholder(R.drawable.banner_default)
					.error(R.drawable.banner_default)
					.into(icon);
	}
	/**
	 * The type field carries AppUtils.encode("logout") rather than the plain word; the body, a
	 * JSON media type and a LogoutCallback go to the i.h.a.a.b request chain.
	 */
	private void postLogout(int action, String uuid, String username) {
		//进行网络请求
		String url = "https://www.collections.example/collectionsData//UserLoginAndRegisterServlet";
		i.h.a.a.b.j()
				.a(url)
				.a(MediaType.parse("application/json; charset=utf-8"))
				.b(buildLogoutBody(uuid, AppUtils.encode("logout"), username))
				.a()
				.b(new LogoutCallback(UserInformationActivity.this, url));
	}

	/**
	 * Only uuid, type and username carry values; the other fields are empty except a fixed code.
	 * If put throws, the trace is printed and the partly filled object is still wrapped under
	 * "infor".
	 */
	private String buildLogoutBody(String uuid, String type, String username) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("uuid", uuid);
			jsonObject.put("type", type);
			jsonObject.put("phone", "");
			jsonObject.put("username", username);
			jsonObject.put("password", "");
			jsonObject.put("salt", "");
			jsonObject.put("email", "");
			jsonObject.put("icon", "");
			jsonObject.put("code", "543286");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "{\"infor\":" + jsonObject.toString() + "}";
	}

	/**
	 * Its exception overload shows an error toast; a non-empty response goes to
	 * parseLogoutResponse.
	 */
	public class LogoutCallback extends d {

		public Activity activity;

		public String url;

		public LogoutCallback(Activity activity, String url) {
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
			if (!TextUtils.isEmpty(response))
				parseLogoutResponse(response);
		}

		@Override
		public void a(float progress, long total, int id) {
			super.a(progress, total, id);
		}
	}
	/**
	 * 解析注销返回的数据
	 * @param response 返回的数据
	 */
	private void parseLogoutResponse(String response) {
		// getString throws when status or msg is missing, so such a response shows nothing and is
		// only logged. When both are present, the message toast shows whatever the status.
		try {
			JSONObject jsonObject = new JSONObject(response);
			String status = jsonObject.getString("status");
			String message = jsonObject.getString("msg");

			if (!TextUtils.isEmpty(message))
				toastHelper.show(message);

			if ("1".equals(status)) {// 发送注销成功指令
				// Nothing is cleared here; the handler does it 200 ms later on the main thread.
				handler.sendEmptyMessageDelayed(1, 200);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
