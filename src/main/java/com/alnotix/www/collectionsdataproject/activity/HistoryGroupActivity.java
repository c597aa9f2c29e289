/*
 * Shows the current user's group history as a paged pull-to-refresh list, with search,
 * multi-select deletion and per-group detail and edit screens. Each page request is sent through
 * the b.j() chain with a GroupListCallback, whose success path parses the JSON reply and appends
 * the groups to groupList. groupList is the same list the HistoryGroupAdapter draws, so every
 * change to it is followed by notifyDataSetChanged. Selection state lives in selectedIds (an "id="
 * joined string) and selectedUuid, and both are read when the delete button opens the confirm
 * dialog. A confirmed delete sends the parsed ids and removes the matching rows only after the
 * server replies with status "ok".
 */
package com.alnotix.www.collectionsdataproject.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alnotix.www.collectionsdataproject.R;
import com.alnotix.www.collectionsdataproject.base.BaseActivity;
import com.alnotix.www.collectionsdataproject.bean.GroupManager;
import com.alnotix.www.collectionsdataproject.bean.Person;

import app.collection.AppointDialog;
import app.collection.UserSession;
import app.collection.core.common.view.adapter.HistoryGroupAdapter;
import i.h.a.a.b;
import i.h.a.a.e.d;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import okhttp3.Request;
import okhttp3.Call;
import okhttp3.MediaType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryGroupActivity extends BaseActivity {
	public ImageView backImage;
	public EditText searchInput;
	public TextView manageButton;
	/**
	 * Starts at 1 and is overwritten by each reply's "totalPage"; pull-down paging stops
	 * requesting once currentPage passes it.
	 */
	public Integer totalPageCount = 1;
	public PullToRefreshListView listView;
	public int currentPage = 1;
	public RelativeLayout selectAllLayout;
	public CheckBox selectAllBox;
	public Button deleteButton;   
	/**
	 * selectedIds holds each chosen id followed by "=", e.g. ids 3 and 7 give "3=7="; selectedUuid
	 * is the uuid of the last group picked.
	 */
	public String selectedIds = "", selectedUuid; 
	public HistoryGroupAdapter adapter;
	public LinearLayout noDataLayout;
	/**
	 * This exact list is handed to the adapter, so rows reflect it only after
	 * notifyDataSetChanged.
	 */
	public LinkedList<GroupManager> groupList = new LinkedList<GroupManager>();
	/**
	 * init must run first because the request and list setup use the views and listeners it binds.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_group);
		init();
		loadGroupList();
		initListView();
	}
	/**
	 * 是否是当前用户创建的群
	 */
	private boolean isGroupOwner(){
		// Requires selectedUuid to be non-null because equals is called on it; the delete click
		// checks it is non-empty before calling here.
		Person user = UserSession.getCurrentUser();
		String userUuid = user.getUuid();
		if(selectedUuid.equals(userUuid)){
			return true;
		}
		return false;
	}
	/**
	 * 初始化列表及其监听
	 */
	private void initListView() {
		listView.setOnRefreshListener(new RefreshListener());
		listView.setOnLastItemVisibleListener(new LastItemListener());
		ListView actView = listView.getRefreshableView();
		registerForContextMenu(actView);
		// Only the first call creates the adapter over groupList; later calls just refresh it.
		if(adapter == null){
			adapter = new HistoryGroupAdapter(HistoryGroupActivity.this, R.layout.item_history_group, groupList);
		}else{
			adapter.notifyDataSetChanged();
		}
		actView.setDividerHeight(0);//设置分隔线高度
		actView.setAdapter(adapter);
		setItemClickListener(adapter);
		// Returning false from this listener lets the long press reach the context menu registered
		// above.
		actView.setOnItemLongClickListener(new ItemLongClickListener());
              
	}
	/**
	 * Always asks for page 1 with an empty keyword.
	 */
	private void loadGroupList(){
		requestGroupPage("",1);
	}
	
	private void init() {
		backImage = (ImageView) findViewById(R.id.iv_history_infor_back);
		searchInput = (EditText) findViewById(R.id.et_search_history_group_infor);
		manageButton = (TextView) findViewById(R.id.tv_history_group_infor_manager);
		listView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list_history_information);
		selectAllLayout = (RelativeLayout) findViewById(R.id.rl_select_all_history_infor); 
		selectAllBox = (CheckBox) findViewById(R.id.check_box_select_all_history_infor);
		deleteButton= (Button) findViewById(R.id.btn_history_infor_delete);
		noDataLayout = (LinearLayout) findViewById(R.id.ll_nodata_cafe);
		searchInput.setOnKeyListener(new SearchKeyListener());
		backImage.setOnClickListener(new ClickListener());
		manageButton.setOnClickListener(new ClickListener());
		selectAllBox.setOnClickListener(new ClickListener());
		deleteButton.setOnClickListener(new ClickListener());
	}

	/**
	 * The button text is the mode flag: "管理" switches into manage mode (tags set to 2, back arrow
	 * hidden, select-all bar shown) and anything else switches back (tags set to 1).
	 */
	private void switchManageState() {
		String status = manageButton.getText().toString();
		if ("管理".equals(status)) {
			manageButton.setText("取消");
			backImage.setVisibility(View.GONE);
			selectAllLayout.setVisibility(View.VISIBLE);
			setAllTags(2);
		} else {
			manageButton.setText("管理");
			backImage.setVisibility(View.VISIBLE);
			selectAllLayout.setVisibility(View.GONE);
			setAllTags(1);
		}
	}
	
	private void setAllTags(int status){
		int nLen = groupList.size();
		for(int i = 0; i < nLen; i++){
			GroupManager item = groupList.get(i);
			item.setTag(status);
		}
		adapter.notifyDataSetChanged();
	}
	/**
	 * Status 2 is used when select-all is checked and 1 when selection is cleared; the adapter
	 * decides how each value is drawn.
	 */
	private void setAllStatus(int status){
		int nLen = groupList.size();
		for(int i = 0; i < nLen; i++){
			GroupManager item = groupList.get(i);
			item.setStatus(status);
		}
		adapter.notifyDataSetChanged();
	}
	/**
	 * A missing "totalPage" leaves totalPageCount unchanged. A missing or empty "data" array
	 * yields an empty list. A group whose "id" is empty keeps GroupManager's default id. Any
	 * exception, such as a non-numeric id, ends parsing and returns the groups built so far; for
	 * example, if the third of five entries fails, two groups are returned.
	 */
	private List<GroupManager> parseGroupList(String result){
		List<GroupManager> list = new ArrayList<GroupManager>();
		try {
			JSONObject jsonObj = new JSONObject(result);
			String totalPage = jsonObj.optString("totalPage");
			if(!TextUtils.isEmpty(totalPage)){
				totalPageCount = Integer.parseInt(totalPage);
			}
			JSONArray jsonArray = jsonObj.optJSONArray("data");
			if(jsonArray == null || jsonArray.length() <=0 ){
				return list;
			}
			for(int i=0; i<jsonArray.length(); i++) {
				JSONObject groupJson = (JSONObject)jsonArray.get(i);
				// 信息非空
				if(groupJson != null) {
					GroupManager gManager = new GroupManager();
					// 取信息
					String id = groupJson.optString("id"); 
					String uuid = groupJson.optString("uuid");
					String groupName = groupJson.optString("groupName"); 
					String groupNumber =  groupJson.optString("groupNumber");
					String ipAddress = groupJson.optString("ipAddress");
					String userName = groupJson.optString("userName");
					String total = groupJson.optString("total");
					String email = groupJson.optString("email");
					String operate_time = groupJson.optString("operate_time");
					if(!TextUtils.isEmpty(id)){
						gManager.setId(Long.parseLong(id));
					}
					gManager.setUuid(uuid);
					gManager.setUserName(userName);
					gManager.setGroupName(groupName);
					gManager.setOperate_time(operate_time);
					gManager.setTotal(total);
					gManager.setGroupNumber(groupNumber);
					gManager.setIpAddress(ipAddress);
					gManager.setEmail(email);
					list.add(gManager);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	/**
	 * Message 1 shows the no-data layout and hides the manage button when groupList is empty, and
	 * does the reverse otherwise.
	 */
	public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				if(groupList.size() > 0){
					noDataLayout.setVisibility(View.GONE);
					manageButton.setVisibility(View.VISIBLE);
				}else{
					noDataLayout.setVisibility(View.VISIBLE);
					manageButton.setVisibility(View.GONE);
				}
			}
			
		}		
	};
	/**
	 * 加载群信息
	 * @param result
	 */
	private void appendGroups(String result){
		// Groups are always appended, never replacing, so callers that want a fresh list clear
		// groupList first, as the search does.
		List<GroupManager> list = parseGroupList(result);
		if(list != null && list.size() > 0){
			groupList.addAll(list);
			adapter.notifyDataSetChanged();
		}
		// Sent even when nothing was added, so the empty-state view is updated after every reply.
		handler.sendEmptyMessageDelayed(1, 100);
	}
	public boolean searching;
	/**
	 * 搜索群
	 */
	public class SearchKeyListener implements View.OnKeyListener{

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Only the first key-down of a press counts, so a held Enter does not fire repeated
			// searches.
			searching = event.getRepeatCount() == 0;
			if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN && searching) {
				// The list is cleared and the page reset to 1 before the request because
				// appendGroups only adds to what is there.
				groupList.clear();
				adapter.notifyDataSetChanged();
				String keyword = searchInput.getText().toString();
				currentPage = 1;
				if(!TextUtils.isEmpty(keyword) && keyword != null){
					requestGroupPage(keyword,1);
				} else {
					requestGroupPage("",1);
				}
				adapter.notifyDataSetChanged();
				return true;
			}
			return false;
		}		
	}
	
	public class ItemLongClickListener implements AdapterView.OnItemLongClickListener{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			return false;
		}
		
	}  
	public class LastItemListener implements PullToRefreshBase.OnLastItemVisibleListener{

		@Override
		public void onLastItemVisible() {
		}
		
	}
	/**
	 * 列表刷新监听，a 加载下一页
	 *
	 */
	public class RefreshListener implements PullToRefreshBase.OnRefreshListener2<ListView>{
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Pull-down moves to the next page and appends it. For example, with totalPageCount 3,
			// pulls from page 1 request pages 2 and 3, and later pulls keep raising currentPage
			// without sending a request.
			currentPage++;
			if(currentPage <= totalPageCount && totalPageCount > 0){
				requestGroupPage(searchInput.getText().toString(),currentPage);
			}
			// Runs on every pull, even without a request, so the refresh indicator is always
			// ended.
			new RefreshTask().execute();
		}
		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			new RefreshTask().execute();
		}
	}
	
	/**
	 * Waits 100 ms off the main thread, then on the main thread refreshes the adapter and calls
	 * onRefreshComplete, without which the pull indicator would stay visible.
	 */
	public class RefreshTask extends AsyncTask<Void, Void, String[]> {

		@Override
		public String[] doInBackground(Void... params) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {	
			}
			return null;
		}

		@Override
		public void onPostExecute(String[] result) {
			adapter.notifyDataSetChanged();
			listView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
	/**
	 * 单击列表的监听
	 * @param adapter
	 */
	private void setItemClickListener(HistoryGroupAdapter adapter) {
		// Dispatches on the clicked child id: the arrow opens the detail screen with the position
		// as a string and the group as an extra, the row checkbox updates the selection, and the
		// person text opens the edit dialog.
		adapter.setItemClickListener(new HistoryGroupAdapter.ItemClickListener() {
			@Override
			public void onChildClick(View clickedView, int position, GroupManager item, View rowView) {
				switch (clickedView.getId()) {
				case R.id.rl_history_group_arrow:
					//到详情界面
					Intent intent = new Intent(HistoryGroupActivity.this, HistoryGroupDetailActivity.class);
					intent.putExtra("position", position+"");
					intent.putExtra("groupManager", item);
					startActivity(intent);
					break;
				case R.id.check_box_item_history_group_before:
					//选择
					setSelectIds(position,rowView,item);
					if(!TextUtils.isEmpty(item.getUuid())){
						// Set on both check and uncheck, so selectedUuid follows the last checkbox
						// touched rather than the checked set.
						selectedUuid = item.getUuid();
					}
					break;
				case R.id.tv_item_history_group_person:
					//弹出群编辑界面
					showEditDialog(position, item);
					break;
				}
			}
		});
		
	}
	/**
	 * @Title: showEditDialog
	 * @Description: (编辑群信息窗口)
	 */
	public void showEditDialog(final int position,final GroupManager item) {
		// The confirm and cancel callbacks are empty, so nothing in this screen changes after the
		// dialog closes.
		try{
			new AppointDialog(HistoryGroupActivity.this)
			.show(HistoryGroupActivity.this, position, item, "保存", "取消",true, new AppointDialog.AppointActionListener() {

				@Override
				public void onConfirm() {
				}

				@Override
				public void onCancel() {
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private void setSelectIds(int position,View view, GroupManager item) {
		// Reads the row checkbox after the click has toggled it; checking appends "id=" (id 42
		// adds "42="), and unchecking passes the string to removeSelectedId.
		boolean select = ((CheckBox) view.findViewById(R.id.check_box_item_history_group_before)).isChecked();
		if(select){
			selectedIds += item.getId()+"="; 
		}else{
			selectedIds = removeSelectedId(selectedIds, item.getId());
		}
	}
	
	/**
	 * 全选逻辑
	 */
	private void applySelectAll(LinkedList<GroupManager> groupList) {
		// When checked, every item gets status 2, selectedUuid becomes the first item's uuid (null
		// for an empty list) and every id is appended to selectedIds. When unchecked, both
		// selections are cleared.
		boolean checked = selectAllBox.isChecked();
		if(checked){
			setAllStatus(2);
			int nLen = groupList.size();
			selectedUuid = groupList.isEmpty() ? null : groupList.get(0).getUuid();
			for(int i = 0; i < nLen; i ++){
				GroupManager item = groupList.get(i);
				selectedIds += item.getId()+"=";
			}
		}else{
			setAllStatus(1);
			selectedUuid = null;
			selectedIds = "";
		}
		selectAllBox.setChecked(checked);
	}
	
	/**
	 * 要数据的时候调用此request
	 */
	private void requestGroupPage(String keyword,int pageNumber){
		// The body from buildSearchJson and a new GroupListCallback are passed down the b.j()
		// chain, and the reply reaches appendGroups through that callback.
		b.j()
		.a("https://www.collections.example/collectionsData/HistoryGroupServlet")
		.a(101)
		.a(MediaType.parse("application/json; charset=utf-8"))
		.b(buildSearchJson(UserSession.getCurrentUser(),keyword,pageNumber))
		.a().b(new GroupListCallback());
	}

	
	/**
	 * 接到数据之后的响应
	 */
	public class GroupListCallback extends d{
		/**
		 * Failure shows a busy toast and leaves the list unchanged; success with a null result is
		 * ignored.
		 */
		@Override
		public void a(Call call, Exception e, int id) {
			toastHelper.show("亲，服务器正忙！");
		}
		
		@Override
		public void a(String result, int id) {
			if(result != null){
				appendGroups(result);
			}
		}

		@Override
		public void a(Request request, int id) {
			super.a(request, id);
		}

		@Override
		public void a(float progress, long total, int id) {
			super.a(progress, total, id);
		}
	
		
		@Override
		public void a(int id) {
			super.a(id);
		}
	}
	
	/**
	 * 查询群列表请求Json数据结构
	 */
	private String buildSearchJson(Person user, String searchStr, int page) {
		// Sends the search text twice, as "groupNumber" and as "inputSearch", and the page as a
		// string; page 2 with "abc" gives
		// {"infor":{...,"groupNumber":"abc","inputSearch":"abc","page_no":"2"}}. If a put fails,
		// the partly filled object is still wrapped and returned.
		String uuid;
		String phone;
		JSONObject infoUser = new JSONObject();
		try {
			uuid = user.getUuid();
			phone = user.getPhone();
			infoUser.put("uuid", uuid);
			infoUser.put("phone", phone);
			infoUser.put("groupNumber", searchStr);
			infoUser.put("inputSearch", searchStr);
			infoUser.put("page_no", page+"");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "{\"infor\":" + infoUser.toString() + "}";
	}
	

	/**
	 * 请求删除群
	 */
	private void requestDelete(final Set<Integer> ids,String uuid){
		// Set.toString already has JSON array form and quote escapes the uuid; ids {3, 7} with
		// uuid u give {"infor":{"ids":[3, 7],"uuid":"u"}}, with element order following the
		// HashSet.
		StringBuilder builder = new StringBuilder();
		builder.append("{\"infor\":{");
		builder.append("\"ids\":");
		builder.append(ids.toString());
		builder.append(",");
		builder.append("\"uuid\":");
		builder.append(JSONObject.quote(uuid));
		builder.append("}}");
		b.j()
		.a("http://www.collections.example/collectionsData/HistoryGroupDeleteServlet")
		.a(101)
		.a(MediaType.parse("application/json; charset=utf-8"))
		.b(builder.toString())
		.a().b(new d() {
			
			@Override
			public void a(Call call, Exception e, int id) {
				toastHelper.show("亲，服务器正忙！");
			}
			
			@Override
			public void a(String result, int id) {
				if(result != null){
					// The same final ids set is passed on, so exactly the ids that were sent are
					// removed locally.
					handleDeleteResponse(ids,result);
				}
			}
		});
	}

	/**
	 * 删除群的窗口
	 * @param uuid 
	 */
	private void showDeleteDialog(final String ids, final String uuid) {
		AlertDialog.Builder builder = new AlertDialog.Builder(HistoryGroupActivity.this);
		builder.setTitle("提示信息：");
		builder.setMessage("是否要删除！");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {  
				// An empty id set sends no request, for example when selectedIds is "".
				Set<Integer> idList= parseIds(ids);
				if(idList.size() > 0){
					requestDelete(idList,uuid);
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(HistoryGroupActivity.this,"取消",Toast.LENGTH_SHORT).show();
			}
		});
		builder.show();
	}
	/**
	 * 分割字符串,得到Set
	 * @param ids
	 * @return
	 */
	private Set<Integer> parseIds(String ids){
		// Splits on "=" and skips empty pieces, so "3=7=" gives {3, 7} and "=5" gives {5}; the
		// HashSet drops ids chosen twice. A string without "=" gives an empty set.
		Set<Integer> list = new HashSet<Integer>();
		if(ids.contains("=")){
			String[] newIds = ids.split("=");
			for(int i = 0; i < newIds.length; i++){
				if(!TextUtils.isEmpty(newIds[i])){
					list.add(Integer.parseInt(newIds[i]));
				}
			}
		}
		return list;
	}
	/**
	 * 删除群服务器返回，解析status响应状态
	 * @param ids
	 * @param result
	 */
	private void handleDeleteResponse(Set<Integer> ids, String result) {
		try {
			JSONObject json = new JSONObject(result);
			String status = json.optString("status");
			// Any status other than "ok" leaves the list and the selection as they were, without a
			// message.
			if("ok".equals(status)){
				toastHelper.show("删除成功");
				//调用适配器更新
				removeGroups(ids);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 删除列表中的群信息
	 * @param ids
	 */
	private void removeGroups(Set<Integer> ids) {
		// Matching rows are gathered first and removed in a second loop, because removing from
		// groupList while iterating it with for-each would throw ConcurrentModificationException.
		Object[] old = ids.toArray();
		List<Integer> delete = new ArrayList<Integer>();
		for(int i = 0; i < old.length; i++){
			delete.add(Integer.parseInt(old[i].toString()));
		}
		Set<GroupManager> removeGroups = new HashSet<GroupManager>();
		for(int i = 0;i < delete.size(); i++){
			long id = delete.get(i);
			for(GroupManager item:groupList){
				if(id == item.getId()){
					removeGroups.add(item);
				}
			}
		}
		for(GroupManager item:removeGroups){
			groupList.remove(item);
		}
		// After removal the row statuses, the select-all box and selectedIds are reset.
		setAllStatus(1);
		selectAllBox.setChecked(false);
		selectedIds = "";
		adapter.notifyDataSetChanged();
	}
	
	public class ClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_history_infor_delete:
				// isEmpty is checked first, and && short-circuits, so isGroupOwner never sees a
				// null selectedUuid.
				if(!TextUtils.isEmpty(selectedUuid) && isGroupOwner()){
					showDeleteDialog(selectedIds,selectedUuid);
				}
				break;
			case R.id.check_box_select_all_history_infor:
				applySelectAll(groupList);
				break;
			case R.id.iv_history_infor_back:
				finish();
				break;
			case R.id.tv_history_group_infor_manager:
				switchManageState();
				// Leaving or entering manage mode always clears row status, select-all and both
				// selection fields.
				setAllStatus(1);
				selectAllBox.setChecked(false);
				selectedIds = "";
				selectedUuid = null;
				break;
			default:
				break;
			}
			
		}
		
	}

}
