/*
 * Runs the home screen: it shows the logged-in user's name and avatar, fetches that user's
 * unfinished tasks and lists them, and sends taps to other screens. A QR scan starts only once
 * camera permission is granted, and its text goes to requestServer. The reply either opens a
 * self-group preview or starts a join-group request, and a successful join is posted through the
 * shared Handler to open UserPreviewActivity. Pending-task JSON is parsed into infors,
 * deduplicated by group number and drawn by updateUndoList, always through the Handler. Login
 * state is read from UserSession on create and on every resume.
 */
package com.alnotix.www.collectionsdataproject.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnotix.www.collectionsdataproject.R;
import com.alnotix.www.collectionsdataproject.base.BaseActivity;
import com.alnotix.www.collectionsdataproject.bean.HistoryInformation;
import com.alnotix.www.collectionsdataproject.bean.Person;

import de.hdodenhof.circleimageview.CircleImageView;

import app.question.adapter.HistoryListAdapter;
import app.question.listener.HistoryItemListener;
import app.collection.ApiUrls;
import app.collection.HelpDialog;
import app.collection.SuggestionDialog;
import app.collection.UserSession;
import com.squareup.picasso.Picasso;
import i.h.a.a.b;
import i.h.a.a.e.d;
import okhttp3.Call;
import okhttp3.MediaType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
	/**
	 * Intent extra keys for the scanner's result text and image, read in onActivityResult.
	 */
	public static final String CODED_CONTENT = "codedContent";
	public static final String CODED_BITMAP = "codedBitmap";
	/**
	 * The same code is passed to startActivityForResult in openScanner and matched in
	 * onActivityResult.
	 */
	public static final int REQUEST_CODE_SCAN = 0;//请求码 requestCode 必须大于等于0
	private RelativeLayout rl_history_infor;
	private RelativeLayout rl_suggestion_infor;
	private LinearLayout ll_undo_list_warning;
	private CircleImageView civ_user_icon;
	private ImageView iv_user_help;
	private ImageView iv_user_message;
	private HistoryListAdapter groupAdapter;
	private ImageView iv_code_scan;
	private ImageView iv_history_infor;
	private TextView tv_main_user_name;
	private LinearLayout ll_enter_group_manager;
	private LinearLayout ll_main_group_manager;
	private LinearLayout ll_enter_group_manager_helper;
	/**
	 * Written in sendEnterGroupRequest before the join request is sent and read by the Handler
	 * when ENTER_THE_GROUP arrives, so they must be set before posting.
	 */
	private volatile String groupNumber;
	private volatile String userNumber;
	private LinearLayout ll_cafe;
	private TextView tv_undo_list_warning_status;
	private RecyclerView recycler_undo_list;
	private LinearLayout ll_self_group_manager;
	/**
	 * Stays true until a resume finds a logged-in user, so the task list still loads once when
	 * login finishes after onCreate.
	 */
	private boolean isfirstLoad = true;
	private TextView tv_undo_list_warning;
	private TextView tv_question_finish_warning;
	/**
	 * parseHistory appends to this list and then replaces it with a deduplicated copy; onResume
	 * clears it when no user is logged in.
	 */
	private List<HistoryInformation> infors = new ArrayList<>();

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//处理二维码扫描结果
		if (requestCode == MainActivity.REQUEST_CODE_SCAN) {
			// Only results of openScanner's request are handled; a cancelled scan or null data
			// intent does nothing.
			if (resultCode == RESULT_OK) {
				if (null != data) {
					String codedContent = data.getStringExtra(MainActivity.CODED_CONTENT);
					Bitmap codedBitmap = data.getParcelableExtra(MainActivity.CODED_BITMAP);
					requestServer(codedContent);
				}
			}
		}
	}

	private void requestServer(String url) {
		// The default body wraps the scanned text as a server ip, for example
		// {"server":{"ip":"<text>"}}.
		String value = "{\"server\":" + "{\"ip\"" + ":\"" + url + "\"}}";
		// When the scan carries the collection query marker on the expected host, the body becomes
		// the pending-list style query for that group instead.
		if (url.contains(ApiUrls.PREVIEW_QUESTION_COLLECTION_QUERY)
				&& ApiUrls.PREVIEW_QUESTION_COLLECTION_HOST.equals(Uri.parse(url).getHost())) {
			value = buildUndoListRequest(url);
		}
		// Any exception thrown while building or sending the request ends in a toast and a printed
		// stack trace.
		try {
			b.j()
					.a(url)
					.a(MediaType.parse("application/json; charset=utf-8"))
					.b(value)
					.a()
					.b(new ServerRequestCallback(url));
		} catch (Exception e) {
			toastHelper.show("请求地址格式不正确！");
			e.printStackTrace();
		}
	}

	private String buildUndoListRequest(String url) {
		// The group number is the text after the query marker; the caller has already checked that
		// the marker is present.
		String groupNumber = substringAfter(url, ApiUrls.PREVIEW_QUESTION_COLLECTION_QUERY);
		Person person = UserSession.getCurrentUser();
		String userNumber = null;
		String uuid = null;
		if (person != null) {
			uuid = person.getUuid();
			userNumber = person.getPhone();
		}
		Map<String, String> map = new HashMap<>();
		map.put("uuid", uuid);
		map.put("groupNumber", groupNumber);
		map.put("userNumber", userNumber);
		map.put("order", "ASC");
		map.put("page", "1");
		// JSONObject escapes the values and the result is nested under an infor key, e.g.
		// {"infor":{"groupNumber":"42",...}}; HashMap gives no fixed key order in the text.
		JSONObject json = new JSONObject(map);
		String infor = json.toString();
		return "{\"infor\":" + infor + "}";
	}

	/**
	 * Keeps the scanned url so the reply can be routed by whether it contains the collection query
	 * marker.
	 */
	public class ServerRequestCallback extends d {
		public String url;

		public ServerRequestCallback(String url) {
			this.url = url;
		}

		@Override
		public void a(Call call, Exception e, int id) {
			// In this overload a url carrying the query marker still goes on to the join-group
			// request, while other urls end here without a message.
			if (url.contains(ApiUrls.PREVIEW_QUESTION_COLLECTION_QUERY)) {
				sendEnterGroupRequest(url);
			}
		}

		@Override
		public void a(String response, int id) {
			// Only the marker is checked here, not the host, so any url with the marker in it goes
			// to the join-group request and every other non-null reply opens the self-group
			// preview.
			if (response != null && !url.contains(ApiUrls.PREVIEW_QUESTION_COLLECTION_QUERY)) {
				openSelfGroupPreview(url);
			} else if (response != null && url.contains(ApiUrls.PREVIEW_QUESTION_COLLECTION_QUERY)) {
				sendEnterGroupRequest(url);
			}
		}
	}

	/**
	 * Holds no state, so giving each view in bindViews its own instance changes nothing; unknown
	 * ids fall to the default case.
	 */
	public class ClickHandler implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				default:
					break;
				case R.id.iv_history_infor:
				case R.id.rl_history_infor:
				case R.id.tv_question_finish_warning:
					//历史信息
					openHistoryIfLoggedIn();
					break;
				case R.id.iv_user_message:
				case R.id.rl_suggestion_infor:
					// Suggestion views open the dialog with type 2, while the history views first
					// require a login.
					showSaveDialog(2);
					break;
				case R.id.ll_enter_group_manager:
					Intent enterGroupManagerIntent = new Intent(MainActivity.this, EnterGroupManagerActivity.class);
					startActivity(enterGroupManagerIntent);
					break;
				case R.id.ll_main_group_manager:
					Intent groupManagerIntent = new Intent(MainActivity.this, GroupManagerActivity.class);
					startActivity(groupManagerIntent);
					break;
				case R.id.civ_user_icon:
					//用户个人信息
					Intent userIntent = new Intent(MainActivity.this, UserInformationActivity.class);
					startActivity(userIntent);
					break;
				case R.id.iv_user_help:
					new HelpDialog(MainActivity.this).show();
					break;
				case R.id.iv_code_scan:
					requestCameraPermission();
					break;
				case R.id.ll_enter_group_manager_helper:
					Intent enterGroupHelperIntent = new Intent(MainActivity.this, HelpEnterGroupActivity.class);
					startActivity(enterGroupHelperIntent);
					break;
				case R.id.ll_self_group_manager:
					//二维码界面
					Intent selfIntent = new Intent(MainActivity.this, SelfGroupManagerActivity.class);
					startActivity(selfIntent);
					break;
			}

		}
	}

	/**
	 * Request code 1 must match the check in onRequestPermissionsResult; with the permission
	 * already granted the scanner opens at once.
	 */
	private void requestCameraPermission() {
		//判断是否有相机权限
		if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) !=
				PackageManager.PERMISSION_GRANTED) {
			//没有权限
			//动态申请权限
			ActivityCompat.requestPermissions(MainActivity.this,
					new String[]{Manifest.permission.CAMERA}, 1);
		} else {
			//已获得权限，打开扫码界面
			openScanner();
		}
	}

	private void openHistoryIfLoggedIn() {
		// Reads the session on every tap instead of a cached user, so a logout done elsewhere is
		// seen at once.
		Person user = UserSession.getCurrentUser();
		if (user == null) {
			// 未登录，提示用户登录
			toastHelper.show("请先登录！");
		} else {
			// 已登录，跳转到 HistoryInformationActivity
			Intent historyIntent = new Intent(MainActivity.this, HistoryInformationActivity.class);
			startActivity(historyIntent);
		}
	}

	/**
	 * Both dialog listeners are empty, so the dialog alone decides what save and cancel do;
	 * exceptions from creating or showing it are only printed.
	 */
	public void showSaveDialog(int type) {
		try {
			new SuggestionDialog(this)
					.show(this,
							type,
							null,
							null,
							"保存",
							"取消",
							true,
							new SuggestionDialog.SuggestionActionListener() {
								@Override
								public void onConfirm() {
								}

								@Override
								public void onCancel() {
								}
							});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * A null or empty url leaves the view's current image as it is; otherwise banner_default is
	 * shown while loading and when loading fails.
	 */
	private void loadIcon(String faceUrl, ImageView iv_user_icon) {
		if (!TextUtils.isEmpty(faceUrl)) {
			Picasso.with(this)
					.load(faceUrl)
					.placeholder(R.drawable.banner_default)
					.error(R.drawable.banner_default)
					.into(iv_user_icon);
		}
	}

	/**
	 * Must run after setContentView because the lookups search the inflated layout; the list,
	 * warning and cafe views get no click listener because updateUndoList controls them.
	 */
	private void bindViews() {
		civ_user_icon = (CircleImageView) findViewById(R.id.civ_user_icon);
		iv_user_help = (ImageView) findViewById(R.id.iv_user_help);
		tv_main_user_name = (TextView) findViewById(R.id.tv_main_user_name);
		tv_undo_list_warning = (TextView) findViewById(R.id.tv_undo_list_warning);
		tv_question_finish_warning = (TextView) findViewById(R.id.tv_question_finish_warning);
		iv_user_message = (ImageView) findViewById(R.id.iv_user_message);
		iv_code_scan = (ImageView) findViewById(R.id.iv_code_scan);
		iv_history_infor = (ImageView) findViewById(R.id.iv_history_infor);
		ll_enter_group_manager = (LinearLayout) findViewById(R.id.ll_enter_group_manager);
		ll_main_group_manager = (LinearLayout) findViewById(R.id.ll_main_group_manager);
		ll_self_group_manager = (LinearLayout) findViewById(R.id.ll_self_group_manager);
		ll_enter_group_manager_helper = (LinearLayout) findViewById(R.id.ll_enter_group_manager_helper);
		rl_history_infor = (RelativeLayout) findViewById(R.id.rl_history_infor);
		rl_suggestion_infor = (RelativeLayout) findViewById(R.id.rl_suggestion_infor);
		recycler_undo_list = (RecyclerView) findViewById(R.id.recycler_undo_list);
		ll_cafe = (LinearLayout) findViewById(R.id.ll_cafe);
		tv_undo_list_warning_status = (TextView) findViewById(R.id.tv_undo_list_warning_status);
		ll_undo_list_warning = (LinearLayout) findViewById(R.id.ll_undo_list_warning);
		iv_history_infor.setOnClickListener(new ClickHandler());
		iv_user_help.setOnClickListener(new ClickHandler());
		civ_user_icon.setOnClickListener(new ClickHandler());
		iv_user_message.setOnClickListener(new ClickHandler());
		iv_code_scan.setOnClickListener(new ClickHandler());
		ll_enter_group_manager.setOnClickListener(new ClickHandler());
		ll_main_group_manager.setOnClickListener(new ClickHandler());
		rl_history_infor.setOnClickListener(new ClickHandler());
		rl_suggestion_infor.setOnClickListener(new ClickHandler());
		ll_enter_group_manager_helper.setOnClickListener(new ClickHandler());
		ll_self_group_manager.setOnClickListener(new ClickHandler());
		tv_question_finish_warning.setOnClickListener(new ClickHandler());
	}

	/**
	 * The result returns to onActivityResult under REQUEST_CODE_SCAN.
	 */
	private void openScanner() {
		Intent intent = new Intent(MainActivity.this, CaptureActivity.class);
		startActivityForResult(intent, MainActivity.REQUEST_CODE_SCAN);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout first, then view lookup, then the login check: showUserInfo writes into views
		// that bindViews must already have found.
		this.setContentView(R.layout.activity_main);
		bindViews();
		checkLoginAndLoad();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		if (requestCode == 1) {
			// An empty result array, possible when the request is interrupted, counts as a
			// refusal.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// 同意权限申请，打开相机进行扫一扫
				openScanner();
			} else {
				// 拒绝了权限申请
				toastHelper.show("你拒绝了权限申请，可能无法打开相机扫码哟！");
			}
		}
	}

	/**
	 * 检查登录状态并加载用户数据
	 */
	private void checkLoginAndLoad() {
		// MainActivity is not finished when ProfileActivity starts, so onResume runs again on
		// return and picks up the new login.
		Person person = UserSession.getCurrentUser();
		if (person == null) {
			// 没有登录时跳转到 ProfileActivity
			Intent intent = new Intent(this, ProfileActivity.class);
			startActivity(intent);
		} else {
			showUserInfo(person);
		}
	}

	/**
	 * 在主界面显示登录用户的信息
	 */
	private void showUserInfo(Person person) {
		String uuid = person.getUuid();
		String userName = person.getUsername();
		String userNumber = person.getPhone();
		String iconUrl = person.getIcon();
		loadIcon(iconUrl, civ_user_icon);
		tv_main_user_name.setText(userName);
		// Name and icon are set regardless, but the task request needs both a uuid and a user
		// name.
		if (!TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(userName)) {
			requestUndoList(uuid, userName);
		}
	}

	/**
	 * 发起获取未完成任务列表请求
	 */
	private void requestUndoList(String uuid, String userName) {
		String url = "http://www.data-server.example/collectionsData/UnDoListServlet";
		// JSONObject.quote escapes each value and wraps it in quotes, so a name like a"b becomes
		// "a\"b" and the body stays valid JSON.
		String json = " {\"infor\":{\"uuid\": " + JSONObject.quote(uuid) + ",\"userName\":" + JSONObject.quote(userName) + "}}";
		postJson(uuid, url, json);
	}

	@Override
	public void onResume() {
		super.onResume();
		// With no user the name is blanked and the emptied list is redrawn, which shows the empty
		// state.
		Person person = UserSession.getCurrentUser();
		if (person == null) {
			tv_main_user_name.setText("");
			infors.clear();
			updateUndoList();
		}
		if (person != null) {
			String faceUrl = person.getIcon();
			if (!TextUtils.isEmpty(faceUrl)) {
				loadIcon(faceUrl, civ_user_icon);
			}
			tv_main_user_name.setText(person.getUsername());
			// The first resume with a user loads the task list; later resumes only refresh the
			// icon and name.
			if (isfirstLoad) {
				showUserInfo(person);
				isfirstLoad = false;
			}
		}
	}

	/**
	 * 解析未完成任务列表数据
	 */
	@RequiresApi(api = Build.VERSION_CODES.N)
	private void parseHistory(String jsonData) {
		try {
			JSONObject object = new JSONObject(jsonData);
			JSONArray jsonArray = object.optJSONArray("history");
			// A missing or empty history array leaves infors unchanged, but the finally block
			// still schedules a redraw.
			if (jsonArray != null && jsonArray.length() > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					// An element that is not an object throws ClassCastException and ends the
					// loop; items already added stay, and deduplication is skipped.
					JSONObject jo = (JSONObject) jsonArray.get(i);
					if (jo != null) {
						HistoryInformation infor = new HistoryInformation();
						String id = jo.optString("id");
						String uuid = jo.optString("uuid");
						String userName = jo.optString("userName");
						String groupName = jo.optString("groupName");
						String userNumber = jo.optString("userNumber");
						String groupNumber = jo.optString("groupNumber");
						// Every item gets the raw array length before deduplication, e.g. 5
						// entries spanning 3 groups all carry total 5.
						String total = "" + jsonArray.length();
						String operateTime = jo.optString("operate_time");
						// optString returns an empty string for a missing id, which leaves the id
						// unset; a non-numeric id throws NumberFormatException and ends parsing.
						if (!TextUtils.isEmpty(id)) {
							infor.setId(Long.parseLong(id));
						}
						infor.setUuid(uuid);
						infor.setOperate_time(operateTime);
						infor.setTotal(total);
						infor.setGroupName(groupName);
						infor.setUserName(userName);
						infor.setUserNumber(userNumber);
						infor.setGroupNumber(groupNumber);
						infors.add(infor);
					}
				}
				// Covers everything in infors, including items kept from earlier replies; the
				// TreeSet keeps the first item per groupNumber and sorts by it as text, so groups
				// 12, 3, 12 become 12, 3, and optString never hands the comparator a null.
				infors = removeDuplicateGroups(infors);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Posting through the Handler moves the redraw onto the Handler's thread and runs it
			// whether or not parsing succeeded.
			handler.sendEmptyMessageDelayed(UPDATE_UNDO_LIST, 500);
		}
	}

	/**
	 * 根据groupNumber属性对列表进行去重
	 *
	 * @param infors 原始的任务列表
	 * @return 去重后的任务列表
	 */
	private List<HistoryInformation> removeDuplicateGroups(List<HistoryInformation> infors) {
		// 创建一个 TreeSet 用于存储不重复的元素
		Set<HistoryInformation> treeSet = new TreeSet<>((o1, o2) -> o1.getGroupNumber().compareTo(o2.getGroupNumber()));
		// 将列表中的元素添加到 TreeSet 中，自动去重
		treeSet.addAll(infors);
		// 返回由 TreeSet 中的元素组成的新列表
		return new ArrayList<>(treeSet);
	}

	/**
	 * A null reply is ignored, so no redraw is scheduled for it.
	 */
	public class UndoListCallback extends d {
		@Override
		public void a(Call call, Exception e, int id) {
			toastHelper.show("亲，服务器正忙！");
		}

		@RequiresApi(api = Build.VERSION_CODES.N)
		@Override
		public void a(String response, int id) {
			if (response != null) {
				parseHistory(response);
			}
		}
	}

	/**
	 * Message codes for the Handler below; ENTER_GROUP_DELAY is in milliseconds.
	 */
	private final int ENTER_THE_GROUP = 1;
	private final int UPDATE_UNDO_LIST = 2;
	private final int ENTER_GROUP_DELAY = 200;
	/**
	 * Built with the no-argument constructor, so it uses the looper of the thread that constructs
	 * the activity and handles its messages there.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case ENTER_THE_GROUP:
					// The extras come from the fields set in sendEnterGroupRequest and use the
					// same keys as the list's item click.
					Intent intent = new Intent(MainActivity.this, UserPreviewActivity.class);
					intent.putExtra("groupNumber", groupNumber);
					intent.putExtra("userNumber", userNumber);
					startActivity(intent);
					break;
				case UPDATE_UNDO_LIST:
					updateUndoList();
					break;
			}
		}
	};

	/**
	 * Builds a new layout manager and adapter on every call rather than updating the old ones; the
	 * badge shows the deduplicated count.
	 */
	private void updateUndoList() {
		if (infors.size() > 0) {
			tv_undo_list_warning.setText("" + infors.size());
			tv_undo_list_warning_status.setText("待完成任务");
			ll_undo_list_warning.setVisibility(View.VISIBLE);
			recycler_undo_list.setVisibility(View.VISIBLE);
			ll_cafe.setVisibility(View.GONE);
			LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
			recycler_undo_list.setLayoutManager(linearLayoutManager);
			groupAdapter = new HistoryListAdapter(this, infors, new HistoryItemListener() {
				@Override
				public void onItemClick(View view, int position, HistoryInformation data) {
					Intent intent = new Intent(MainActivity.this, UserPreviewActivity.class);
					intent.putExtra("groupNumber", data.getGroupNumber());
					intent.putExtra("userNumber", data.getUserNumber());
					startActivity(intent);
				}
			});
			recycler_undo_list.setAdapter(groupAdapter);
		} else {
			// An empty list hides the warning and the list and shows the cafe layout.
			tv_undo_list_warning_status.setText("暂无任务");
			ll_undo_list_warning.setVisibility(View.GONE);
			recycler_undo_list.setVisibility(View.GONE);
			ll_cafe.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Replies go to UndoListCallback, which parses them into infors.
	 */
	private void postJson(String uuid, String url, String json) {
		b.j()
				.a(url)
				.a(115)
				.b(json)
				.a(MediaType.parse("application/json; charset=utf-8"))
				.a()
				.b(new UndoListCallback());
	}

	/**
	 * Returns the text after the first occurrence of prefix: key abc?g=42 with prefix ?g= gives
	 * index 3, begin 6 and result 42. Both callers confirm that the prefix is present first.
	 */
	public String substringAfter(String key, String prefix) {
		int prefixIndex = key.indexOf(prefix);
		int targetBegin = prefixIndex + prefix.length();
		return key.substring(targetBegin);
	}

	private void sendEnterGroupRequest(String url) {
		String uuid = null;
		String userNumber = null;
		String groupNumber = substringAfter(url, ApiUrls.PREVIEW_QUESTION_COLLECTION_QUERY);
		// An empty group number, as when the url ends right at the marker, sends nothing.
		if (!TextUtils.isEmpty(groupNumber)) {
			Person person = UserSession.getCurrentUser();
			if (person != null) {
				uuid = person.getUuid();
				userNumber = person.getPhone();
			}
			// With no logged-in user, string concatenation writes the text null into uuid and
			// userNumber.
			String infor = "{\"groupNumber\":\"" + groupNumber + "\"," +
					"\"userNumber\":\"" + userNumber + "\"," +
					"\"uuid\":\"" + uuid + "\"," +
					"\"userOtherNumber\":\"" + "" + "\"}";
			// Stored before sending so the Handler's ENTER_THE_GROUP step can read them;
			// userNumber + "" turns a null phone into the text null.
			this.groupNumber = groupNumber;
			this.userNumber = userNumber + "";
			postEnterGroupManager(infor);
		}
	}

	private void postEnterGroupManager(String infor) {
		try {
			// Exceptions thrown while building or sending are shown as a toast; replies go to
			// EnterGroupCallback.
			b.j()
					.a("https://www.data-server.example/collectionsData/EnterGroupManagerServlet")
					.a(111)
					.b(infor)
					.a(MediaType.parse("application/json; charset=utf-8"))
					.a()
					.b(new EnterGroupCallback());
		} catch (Exception e) {
			toastHelper.show("请求失败 404 ！");
			e.printStackTrace();
		}

	}

	/**
	 * 发起加入组请求的回调
	 */
	public class EnterGroupCallback extends d {
		@Override
		public void a(Call call, Exception e, int id) {
			toastHelper.show("亲，服务器正忙！");
		}

		@Override
		public void a(String response, int id) {
			if (response != null) {
				handleEnterGroupResult(response);
			}
		}
	}

	/**
	 * 处理进入组的结果
	 */
	private void handleEnterGroupResult(String jsonData) {
		try {
			JSONObject object = new JSONObject(jsonData);
			String message = object.optString("messg");
			String status = object.optString("status");
			// On success the preview opens after ENTER_GROUP_DELAY, 200 ms, through the Handler.
			// The status "repeat" gets its own toast. Any other status, including a missing one
			// read as empty, is treated as an unknown group.
			if ("ok".equals(status)) {
				handler.sendEmptyMessageDelayed(ENTER_THE_GROUP, ENTER_GROUP_DELAY);
			} else if ("repeat".equals(status)) {
				toastHelper.show("该用户已存在，请重新创建！");
			} else {
				toastHelper.show("没有该组，请确认！");
			}
		} catch (Exception e) {
			// An unparseable reply is only printed, with no toast.
			e.printStackTrace();
		}

	}

	/**
	 * The scanned text is passed under the extra key ipAdrress, spelled exactly so.
	 */
	private void openSelfGroupPreview(String ip) {
		Intent previewIntent = new Intent(MainActivity.this, SelfGroupPreviewActivity.class);
		previewIntent.putExtra("ipAdrress", ip);
		startActivity(previewIntent);
	}
}
