/*
 * Shows a paged, searchable list of history records fetched as JSON from a server, and lets the
 * user enter a manage mode to tick records and delete them remotely. onCreate binds views, reads
 * the current user and starts the first fetch. The reply goes through HistoryCallback to
 * processResponse, which appends parsed records to historyList (the list the adapter renders) and
 * posts a message so the handler can switch between the list and the empty layout. Ticked records
 * are tracked in selectedIds and selectedUuid. The delete button asks for confirmation, sends the
 * ids, and on an "ok" status removes the matching rows locally.
 */
package com.alnotix.www.collectionsdataproject.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.alnotix.www.collectionsdataproject.bean.HistoryInformation;
import com.alnotix.www.collectionsdataproject.bean.Person;

import app.question.adapter.HistoryInforAdapter;
import app.collection.UserSession;
import i.h.a.a.b;
import i.h.a.a.e.d;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import okhttp3.Request;
import okhttp3.Call;
import okhttp3.MediaType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryInformationActivity22 extends BaseActivity {
	public ImageView backImage;
	public TextView manageText;
	public EditText searchInput;
	public HistoryInforAdapter adapter;
	public PullToRefreshListView listView;
	public RelativeLayout selectAllLayout;
	/**
	 * Overwritten by parseHistory whenever a reply carries a non-empty "totalPage". The pull-down
	 * handler compares pageNo against it to decide whether another page exists.
	 */
	public Integer totalPage = 1;
	public int pageNo = 1;
	public CheckBox selectAllBox;
	public RelativeLayout historyLayout;
	public LinearLayout emptyLayout;
	/**
	 * Holds each ticked id followed by "=". For example, ticking ids 5 and 9 gives "5=9=", which
	 * parseIds later turns back into [5, 9].
	 */
	public String selectedIds = "";
	/**
	 * Holds the uuid of the most recently ticked item, or of the first item after select-all. This
	 * single uuid is what the delete request carries.
	 */
	public String selectedUuid;
	public Button deleteButton;
	// 回车键按住不放时按下会重复触发 onKey，用此标记只处理第一次
	public boolean enterToggle;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_information);
		// bindViews must run first, because initList and the handler use listView, manageText and
		// the other fields it assigns.
		bindViews();
		loadUser();
		initList();
	}

	/**
	 * updateSelection passes 2 when select-all is ticked and 1 to clear. The notify afterwards
	 * makes the rows redraw with the new values.
	 */
	private void setAllStatus(int status) {
		for (int i = 0; i < historyList.size(); i++) {
			HistoryInformation bean = historyList.get(i);
			bean.setStatus(status);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * The adapter is built once around historyList itself. Later additions and removals on that
	 * list therefore appear after notifyDataSetChanged, with no need to rebuild the adapter.
	 */
	private void initList() {
		listView.setOnRefreshListener(new RefreshListener());
		listView.setOnLastItemVisibleListener(new LastItemListener());
		ListView refreshableView = listView.getRefreshableView();
		registerForContextMenu(refreshableView);
		if (adapter == null) {
			adapter = new HistoryInforAdapter(HistoryInformationActivity22.this, R.layout.item_history_infor, historyList);
		} else {
			adapter.notifyDataSetChanged();
		}
		refreshableView.setAdapter(adapter);
		bindAdapterListener(adapter);
		refreshableView.setOnItemLongClickListener(new ItemLongClickListener());
	}

	public String uuid = "";
	public String userNumber = "";

	/**
	 * With no current user, uuid and userNumber stay empty and no fetch is made, so the handler
	 * never receives message 1.
	 */
	private void loadUser() {
		Person user = UserSession.getCurrentUser();
		if (user != null) {
			uuid = user.getUuid();
			userNumber = user.getUsername();
			fetchHistory("", 1);
		}
	}

	/**
	 * Message 0 refetches page 1 unfiltered. Message 1 is posted 100 ms after each reply: it shows
	 * the list and the manage label when historyList has items, otherwise the empty layout.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 0: 
					fetchHistory("", 1);
					break;
				case 1: 					
					if ((historyList !=null) && (historyList.size() >= 1)) {
						listView.setVisibility(View.VISIBLE);
						manageText.setVisibility(View.VISIBLE);
						manageText.setVisibility(View.VISIBLE);
						emptyLayout.setVisibility(View.GONE);
					} else {
						listView.setVisibility(View.GONE);
						manageText.setVisibility(View.GONE);
						manageText.setVisibility(View.GONE);
						emptyLayout.setVisibility(View.VISIBLE);
					}
					break;						
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};
	
	private void bindViews() {
		backImage = findViewById(R.id.iv_history_infor_back);
		searchInput = findViewById(R.id.et_search_history_infor);
		manageText = findViewById(R.id.tv_history_infor_manager);
		listView = findViewById(R.id.pull_refresh_list_history_information);
		selectAllLayout = findViewById(R.id.rl_select_all_history_infor);
		historyLayout = findViewById(R.id.rl_history_infor);
		emptyLayout = findViewById(R.id.ll_history_cafe);
		selectAllBox = findViewById(R.id.check_box_select_all_history_infor);
		deleteButton = findViewById(R.id.btn_history_infor_delete);
		
		// Set listeners
		searchInput.setOnKeyListener(new SearchKeyListener());
		backImage.setOnClickListener(new ButtonClickListener());
		manageText.setOnClickListener(new ButtonClickListener());
		selectAllBox.setOnClickListener(new ButtonClickListener());
		deleteButton.setOnClickListener(new ButtonClickListener());
	}
	/**
	 * 在“管理”和“取消”两种模式之间切换
	 */
	private void toggleManageMode() {
		String current = manageText.getText().toString();
		if ("管理".equals(current)) {
			manageText.setText("取消");
			backImage.setVisibility(View.GONE);
			selectAllLayout.setVisibility(View.VISIBLE);
			setAllTag(2);
		} else {
			manageText.setText("管理");
			backImage.setVisibility(View.VISIBLE);
			selectAllLayout.setVisibility(View.GONE);
			setAllTag(1);
		}
	}
    /**
     * The TreeSet compares only groupNumber, so records with an equal groupNumber collapse to the
     * first one added, and the result comes out sorted. For example, groups "B", "A", "B" yield
     * [A, B].
     */
    private LinkedList<HistoryInformation> dedupeByGroup(List<HistoryInformation> rawList) {
        Set<HistoryInformation> deduped = new TreeSet<>((a, b) -> a.getGroupNumber().compareTo(b.getGroupNumber()));
        deduped.addAll(rawList);
        return new LinkedList<>(deduped);
    }

    /**
     * Tag is kept separately from status. toggleManageMode passes 2 when entering manage mode and
     * 1 when leaving it.
     */
    private void setAllTag(int mode) {
        int size = historyList.size();
        for (int i = 0; i < size; i++) {
            historyList.get(i).setTag(mode);
        }
        adapter.notifyDataSetChanged();
    }
/**
 * Expects an object with an optional "totalPage" and a "history" array. optString turns missing
 * fields into "", and id is parsed only when non-empty. Any exception is caught, and the records
 * parsed so far are returned. For example, a non-numeric id in the third element returns the first
 * two records, while a non-numeric totalPage returns an empty list.
 */
private List<HistoryInformation> parseHistory(String historyJson) {
		List<HistoryInformation> histories = new ArrayList<>();
		try {
			JSONObject result = new JSONObject(historyJson);
			// 解析total页码=============
    		String totalPageString = result.optString("totalPage");    		    		
    		if (!TextUtils.isEmpty(totalPageString)) {
    			totalPage = Integer.parseInt(totalPageString);
    		}
			JSONArray infors = result.optJSONArray("history");
			if ((infors != null) && (infors.length() > 0)) {
				for (int i = 0; i < infors.length(); i++) {
					// An element that is not an object throws ClassCastException, which the catch
					// below absorbs.
					JSONObject infor = (JSONObject) infors.get(i);
					if (infor != null) {
						HistoryInformation bean =  new HistoryInformation();
						String id = infor.optString("id");
					    String uuid = infor.optString("uuid");
					    String userName = infor.optString("userName");
					    String groupName = infor.optString("groupName");
					    String userNumber = infor.optString("userNumber");
					    String groupNumber = infor.optString("groupNumber");
					    String total = infor.optString("total");
					    String operate_time =  infor.optString("operate_time");
					    if (!TextUtils.isEmpty(id)) {
					    	bean.setId(Long.parseLong(id));
					    }
					    bean.setUuid(uuid);
					    bean.setUserName(userName);
					    bean.setGroupName(groupName);
					    bean.setUserNumber(userNumber);
					    bean.setGroupNumber(groupNumber);
					    bean.setTotal(total);
					    bean.setOperate_time(operate_time);
					    
					    histories.add(bean);
				    }
			   }
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return histories;
	}
	
	 /**
	  * Always appends rather than replaces, so anyone starting over must clear historyList first,
	  * as the Enter handler does. Message 1 is posted even for an empty reply so the empty layout
	  * can be shown.
	  */
	 private void processResponse(String response) {
			List<HistoryInformation> list = parseHistory(response);
			System.out.println(historyList + "=========================historyInformationList===========>>>>>>>>>>>>>>>>>==============" + list);
			if ((list != null) && (list.size() > 0)) {
				historyList.addAll(list);
				adapter.notifyDataSetChanged();
				}
				handler.sendEmptyMessageDelayed(1, 100);
	 }


	/**
	 * Pull-down advances pageNo only while it is below totalPage and fetches that page with the
	 * current search text. For example, with totalPage 3, pages 2 and then 3 load, after which
	 * pulling loads nothing. FetchTask runs in every case so the refresh indicator is closed.
	 */
	public class RefreshListener implements
			PullToRefreshBase.OnRefreshListener2<ListView> {

		@Override
		public void onPullDownToRefresh(
				PullToRefreshBase<ListView> refreshView) {
			if (pageNo < totalPage) {
				pageNo = pageNo + 1;
			 	 fetchHistory(searchInput.getText().toString(), pageNo);
			}
			new FetchTask().execute();
		}

		@Override
		public void onPullUpToRefresh(
				PullToRefreshBase<ListView> refreshView) {
			new FetchTask().execute();
		}
	}

	/**
	 * Sleeps one second on a background thread and returns null. onPostExecute then runs on the UI
	 * thread to notify the adapter and end the pull-to-refresh indicator.
	 */
	public class FetchTask extends AsyncTask<Void, Void, String[]> {
		@Override
		public String[] doInBackground(Void... params) {

			try {
				Thread.sleep(1000);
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
	 * Only shows a toast when the last row becomes visible; nothing is loaded here.
	 */
	public class LastItemListener implements PullToRefreshBase.OnLastItemVisibleListener {
		
		@Override
		public void onLastItemVisible() {
			Toast.makeText(getApplicationContext(),
					"结尾!", Toast.LENGTH_SHORT).show();
		}

	}

	
	/**
	 * <pre>
	 * 绑定适配器的Item点击监听
	 * </pre>
	 * @param adapter 适配器对象
	 */
	private void bindAdapterListener(final HistoryInforAdapter adapter) {
		// Only clicks on the row's checkbox are handled; actions from any other view are ignored.
		adapter.setOnItemActionListener(new HistoryInforAdapter.OnItemActionListener() {

			@Override
			public void onItemAction(View view, int position,
									 HistoryInformation item, View itemView) {
				int viewId = view.getId();
				if (viewId == R.id.check_box_item_history_infor_before) {
					updateCheckedId(position, itemView, item);
					// Unticking does not clear selectedUuid, and an empty uuid leaves the previous
					// value in place.
					if(!TextUtils.isEmpty(item.getUuid())){
						selectedUuid = item.getUuid();
					}
				}
			}
		});
	}

	/**
	 * Reads the checkbox state from the row after the click, so a checked box means the item was
	 * just ticked and its id is appended with a "=" terminator.
	 */
	private void updateCheckedId(int position, View view, HistoryInformation item) {
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box_item_history_infor_before);
		if (checkBox.isChecked()) {
			selectedIds = selectedIds + item.getId() + "=";
		} else {
			selectedIds = removeSelectedId(selectedIds, item.getId());
		}
	}

	public class ButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_history_infor_back:
				finish();
				break;
			// Every switch of mode resets statuses, select-all and both selection fields, so no
			// selection carries over between modes.
			case R.id.tv_history_infor_manager:
				toggleManageMode();
				setAllStatus(1);
				selectAllBox.setChecked(false);
				selectedIds = "";
				selectedUuid = null;
				break;
			case R.id.check_box_select_all_history_infor:
				updateSelection(historyList);
				break;
			case R.id.btn_history_infor_delete:
				Toast.makeText(HistoryInformationActivity22.this, "删除的id=" + selectedUuid, Toast.LENGTH_SHORT).show();
				// The toast appears on every press, but the dialog opens only when some uuid was
				// selected and the user is known.
				if(!TextUtils.isEmpty(selectedUuid) && !TextUtils.isEmpty(userNumber)) {
					showDeleteDialog(selectedIds, selectedUuid, userNumber);
				}
				break;
			default:
				break;
			}
		}
	}
	/**
	 * The parameter shadows the field; the only caller passes the field itself. When checked,
	 * every id is appended and the first item's uuid is taken; when unchecked, both selection
	 * fields are cleared.
	 */
	private void updateSelection(LinkedList<HistoryInformation> historyList) {
    boolean isChecked = selectAllBox.isChecked();
		if (isChecked) {
			setAllStatus(2);
			selectedUuid = historyList.isEmpty() ? null : historyList.get(0).getUuid();
			for (int i = 0; i < historyList.size(); i++) {
				HistoryInformation item = historyList.get(i);
				selectedIds =  selectedIds + item.getId() + "=";
			}
		} else {
			setAllStatus(1);
			selectedUuid = null;
			selectedIds = "";
		}
		selectAllBox.setChecked(isChecked);
	}
    /**
     * Returning false leaves the long press unconsumed, so the context menu registered in initList
     * can still open.
     */
    public class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			return false;
		}
	}
    
	public class SearchKeyListener implements View.OnKeyListener {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			/*
			 * ENTER这个键在手机上一个动作出现了两次（action up and action down），需要过滤
			 * */
			enterToggle = event.getRepeatCount() == 0;
			// Requiring ACTION_DOWN with a repeat count of 0 means one Enter press triggers a
			// single search. Other keys return false, so the EditText still handles them.
			if ((keyCode == KeyEvent.KEYCODE_ENTER &&
					KeyEvent.ACTION_DOWN == event.getAction()) && enterToggle) {
				System.out.println("---------------这两个条件必须同时成立，如果仅仅用了enter判断，就会执行两次---------24---------------------");
				// Cleared first because processResponse only appends. pageNo is reset so that
				// pull-down paging restarts for the new query.
				historyList.clear();
				adapter.notifyDataSetChanged();
				String inputSearch = searchInput.getText().toString();
				pageNo = 1;
				// Empty input sends "", which is the same request as the unfiltered initial load.
				if((!TextUtils.isEmpty(inputSearch)) && inputSearch != null) {
					 fetchHistory(inputSearch, 1);
				} else {
					 fetchHistory("", 1);
				}
				adapter.notifyDataSetChanged();
				return true;
			}

			return false;
		}
	}
	/**
	 * Routes the server reply. The override that receives an Exception shows the busy toast, the
	 * String override passes non-empty replies to processResponse, and the remaining overrides
	 * only call super.
	 */
	public class HistoryCallback extends d {

		@Override
		public void a(Request request, int id) {
			super.a(request, id);
		}

		@Override
		public void a(int id) {
			super.a(id);
		}

		@Override
		public void a(Call httpCall, Exception e, int id) {
			toastHelper.show("亲，服务器正忙！");
		}

		@Override
		public void a(String response, int id) {
			if (response != null&&(!TextUtils.isEmpty(response))) {
				System.out.println("response===========>>>>>>>>>>>>>>>>>==============" + response);
				 processResponse(response); 
			}
				
		}

		@Override
		public void a(float progress, long total, int id) {
			super.a(progress, total, id);
		}
	}

	/**
	 * Wraps the fields in an outer object under "infor". For example, page 2 with search "abc"
	 * gives {"infor":{"uuid":…,"userNumber":…,"image_type":"","inputSearch":"abc","page_no":"2"}}.
	 * page_no is sent as a string.
	 */
	private String getJsonData(String image_type, String inputSearch, int pageNo) {

		JSONObject inforObj = new JSONObject();
		try {
			inforObj.put("uuid", uuid);
			inforObj.put("userNumber", userNumber);
			inforObj.put("image_type", image_type);
			inforObj.put("inputSearch", inputSearch);
			inforObj.put("page_no", ""+ pageNo);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
        StringBuilder infor = new StringBuilder();
		infor.append("{");
		
		infor.append("\"infor\"");
		infor.append(":");
		infor.append(inforObj.toString());
		
		infor.append("}");
		
		return infor.toString();
	}
	/**
	 * The body comes from getJsonData, always with an empty image_type and with a JSON media type.
	 * A new HistoryCallback is given to the chain, and its overrides route the reply to
	 * processResponse.
	 */
	private void fetchHistory(String inputSearch, int page) {
		b.j()
			.a("http://www.collections.example/collectionsData/HistoryInformationServlet")
			.a(101)
			.a(MediaType.parse("application/json; charset=utf-8"))
			.b(this.getJsonData("", inputSearch, page))
			.a()
			.b(new HistoryCallback());
	}
	/**
	 * The ids, uuid and userNumber are captured when the dialog opens. Confirming sends a request
	 * only if parseIds yields at least one id; cancelling just shows a toast.
	 */
	private void showDeleteDialog(final String ids, final String uuid, final String userNumber) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示信息：");
		builder.setMessage("是否要删除！");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(getApplicationContext(), ">>>>>" + ids, Toast.LENGTH_SHORT).show();
				List<Integer> list = parseIds(ids);
				if(list.size()>0) {
					sendDeleteRequest(list, uuid, userNumber);
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(HistoryInformationActivity22.this, "取消", Toast.LENGTH_SHORT).show();
			}
		});
		builder.show();
	}
	/**
	 * Splits on "=" and skips empty pieces, so "5=9=" gives [5, 9], and a string without "=" gives
	 * an empty list. A piece that is non-numeric or outside int range throws
	 * NumberFormatException.
	 */
	private List<Integer> parseIds(String ids) {
		List<Integer> list =  new ArrayList<>();
		if (ids.contains("=")) {
			String[] idArr = ids.split("=");
			for (int i = 0; i < idArr.length; i++) {
				if(!TextUtils.isEmpty(idArr[i])) {
					list.add(Integer.parseInt(idArr[i]));
				}
			}
		}
		return list;
	}
	/**
	 * The body is {"infor":{"ids":[…],"uuid":…,"userNumber":…}}. The anonymous callback shows the
	 * busy toast on an exception and passes non-null replies, together with the same id list, to
	 * handleDeleteResponse.
	 */
	private void sendDeleteRequest(final List<Integer> ids, String uuid, String userNumber) {
		JSONObject inforObj = new JSONObject();
		try {
			inforObj.put("ids", new JSONArray(ids));
			inforObj.put("uuid", uuid);
			inforObj.put("userNumber", userNumber);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String infor = "{\"infor\":" + inforObj.toString() + "}";
		b.j()
				.a("http://www.collections.example/collectionsData/HistoryInforDeleteServlet")
				.a(101)
				.a(MediaType.parse("application/json; charset=utf-8"))
				.b(infor)
				.a()
				.b(new d() {

					@Override
					public void a(Call httpCall, Exception e, int id) {
						toastHelper.show("亲，服务器正忙！");
					}

					@Override
					public void a(String response, int id) {
						if (response != null) {
							handleDeleteResponse(ids, response);
						}

					}
				});
	}

	/**
	 * Rows are removed locally only when "status" is "ok". Any other status, or an unparsable
	 * reply, leaves the list unchanged without telling the user.
	 */
	private void handleDeleteResponse(List<Integer> ids, String strResult) {
		try {
			JSONObject result = new JSONObject(strResult);
			String status = result.optString("status");
			if ("ok".equals(status)) {
				toastHelper.show("删除成功");
				removeItems(ids);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each id the whole list is scanned, removing every match through the iterator, so no
	 * ConcurrentModificationException is raised. The work grows with ids times rows. Afterwards
	 * statuses, select-all and selectedIds are reset.
	 */
	private void removeItems(List<Integer> ids) {
		for (int j = 0; j < ids.size(); j++) {
			// The int id is widened to long so it compares directly with the record's long id.
			long id = ids.get(j);
			Iterator<HistoryInformation> iterator = historyList.iterator();
			while (iterator.hasNext()) {
				HistoryInformation item = iterator.next();
				long itemId = item.getId();
				System.out.println(historyList.size() + "------------------------23-2222-------------" + id + "-------" + itemId);
				if (id == itemId) {
					iterator.remove();
				}
			}
		}
		setAllStatus(1);
		selectAllBox.setChecked(false);
		selectedIds = "";
		adapter.notifyDataSetChanged();
	}

	/**
	 * Initialized when the activity is constructed, before onCreate, and shared with the adapter,
	 * parsing, selection and deletion. It must not be reassigned, or the adapter would keep
	 * showing the old list.
	 */
	public LinkedList<HistoryInformation> historyList = new LinkedList<HistoryInformation>();

}
