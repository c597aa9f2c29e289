/*
 * Shows the signed-in user's history of answered questions in a pull-to-refresh list, with keyword
 * search, paging and a manage mode for deleting several records at once. onCreate binds the views,
 * then loadUser reads the session user and requests page 1, then initList wires the list, adapter
 * and listeners. Each response is parsed into HistoryInformation objects and appended to the
 * shared list field that backs the adapter, so every change to that list must be followed by
 * notifyDataSetChanged. Selections build up in selectedIds and selectedUuid; the delete dialog
 * parses them and posts the ids, and the local rows are removed only when the server answers with
 * status "ok".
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
import com.alnotix.www.collectionsdataproject.bean.HistoryInformation;
import com.alnotix.www.collectionsdataproject.bean.Person;

import app.question.adapter.HistoryIsdoAdapter;
import app.collection.UserSession;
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

/**
 * 已答题界面
 */
public class HistoryInformationActivity extends BaseActivity {

    public ImageView backImage;
    public EditText searchEdit;
    public TextView manageText;
    public PullToRefreshListView listView;
    /**
     * Built once in initList over the list field, so the adapter and the activity share the same
     * LinkedList instance.
     */
    public HistoryIsdoAdapter adapter;
    public RelativeLayout selectAllLayout;
    public CheckBox selectAllCheckBox;
    public Button deleteButton;
    public LinearLayout emptyLayout;

    /**
     * Set on every key event to whether it is the first event of a key press, so holding Enter
     * down triggers only one search.
     */
    public boolean searching;
    /**
     * Page counter for paging requests; a new search resets it to 1 and pull-down raises it by
     * one.
     */
    public int pageNo = 1;
    /**
     * Total page count taken from the last response that carried a non-empty "totalPage"; it stays
     * 1 until a response supplies one.
     */
    public Integer totalPage = 1;
    /**
     * Ids of the checked rows, each followed by "=", e.g. rows 12 and 15 give "12=15="; parseIds
     * splits this string again when a delete is confirmed.
     */
    public String selectedIds = "";
    /**
     * Uuid sent with a delete request; the delete button does nothing while it is empty or null.
     */
    public String selectedUuid;
    public String uuid = "";
    public String userNumber = "";
    /**
     * Rows shown by the adapter; pages are appended to it in arrival order and deletions remove
     * from it.
     */
    public LinkedList<HistoryInformation> list = new LinkedList<HistoryInformation>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_information);
        // Views must be bound before loadUser and initList, because both use the listView,
        // manageText and adapter fields.
        bindViews();
        loadUser();
        initList();
    }

    /**
     * 设置每个item的状态表示
     */
    private void setItemsStatus(int status) {
        // Writes the same status to every row, e.g. 1 after manage mode is toggled or a delete
        // succeeds and 2 when select-all is checked; the adapter then redraws all rows.
        for (int i = 0; i < list.size(); i++) {
            HistoryInformation information = list.get(i);
            information.setStatus(status);
        }
        adapter.notifyDataSetChanged();
    }

    /***
     * 数据的初始化
     */
    private void initList() {
        // Pull-down and pull-up both go to RefreshListener, which always ends the refresh
        // animation through RefreshTask.
        listView.setOnRefreshListener(new RefreshListener());
        listView.setOnLastItemVisibleListener(new LastItemVisibleListener());
        ListView inforList = listView.getRefreshableView();
        // The context menu and the item listeners go on the inner ListView returned by
        // getRefreshableView, not on the pull-to-refresh wrapper.
        registerForContextMenu(inforList);
        // The adapter is created only once, so calling this again reuses the same adapter and just
        // redraws it.
        if (adapter == null) {
            adapter = new HistoryIsdoAdapter(HistoryInformationActivity.this, R.layout.item_history_information, list);
        } else {
            adapter.notifyDataSetChanged();
        }
        inforList.setDividerHeight(0);//去除Itemdivider
        inforList.setAdapter(adapter);
        bindItemClicks(adapter);
        inforList.setOnItemLongClickListener(new ItemLongClickListener());
    }

    /**
     * 加载用户信息
     */
    private void loadUser() {
        Person user = UserSession.getCurrentUser();
        // Without a session user the screen only shows a toast: uuid and userNumber stay empty and
        // no history request is sent.
        if (user == null) {
            toastHelper.show("请先登录！");
            return;
        }
        this.uuid = user.getUuid();
        this.userNumber = user.getUsername();
        // First load: an empty keyword and page 1.
        requestHistory("",1);
    }

    /**
     * 绑定视图
     */
    private void bindViews() {
        backImage = (ImageView) findViewById(R.id.iv_history_infor_back);
        searchEdit = (EditText) findViewById(R.id.et_search_history_isdo_infor);
        manageText = (TextView) findViewById(R.id.tv_history_isdo_infor_manager);
        listView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list_history_information);
        selectAllLayout = (RelativeLayout) findViewById(R.id.rl_select_all_history_infor);
        selectAllCheckBox = (CheckBox) findViewById(R.id.check_box_select_all_history_infor);
        deleteButton = (Button) findViewById(R.id.btn_history_infor_delete);
        emptyLayout = (LinearLayout) findViewById(R.id.ll_nodata_cafe);

        // One new ClickListener per view; they all send clicks to the same switch on the view id.
        searchEdit.setOnKeyListener(new SearchKeyListener());
        backImage.setOnClickListener(new ClickListener());
        manageText.setOnClickListener(new ClickListener());
        selectAllCheckBox.setOnClickListener(new ClickListener());
        deleteButton.setOnClickListener(new ClickListener());
    }

    /**
     * 对搜索框添加键盘监听事件
     */
    public class SearchKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            searching = event.getRepeatCount() == 0;
            // Acts only on the Enter key's first ACTION_DOWN; returning true then consumes the
            // key, while every other key falls through with false.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN && searching) {
                // A new search replaces the list instead of adding to it, so the old rows are
                // cleared and paging starts again from page 1.
                list.clear();
                adapter.notifyDataSetChanged();
                String keyWord = searchEdit.getText().toString();
                pageNo = 1;
                // An empty box sends an empty keyword, which is the same request as the first
                // load.
                if (!TextUtils.isEmpty(keyWord) && keyWord != null) {
                    requestHistory(keyWord,1);
                } else {
                    requestHistory("",1);
                }
                adapter.notifyDataSetChanged();
                return true;
            }
            return false;
        }
    }

    /***
     * 下拉上拉的刷新类
     */
    public class RefreshListener implements PullToRefreshBase.OnRefreshListener2<ListView> {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
            // Pull-down asks for the next page with the current search text, but only while the
            // new page number does not pass totalPage; e.g. with totalPage 3 the fourth pull sends
            // nothing. The counter still goes up each time.
            pageNo += 1;
            if (pageNo <= totalPage && totalPage > 0) {
                requestHistory(searchEdit.getText().toString(),pageNo);
            }
            // Runs even when no request is sent, so the refresh indicator always stops.
            new RefreshTask().execute();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
            /**
             * 上拉不触发刷新动作
             */
            new RefreshTask().execute();
        }
    }

    /***
     * 已下拉到底部执行的操作
     */
    public class LastItemVisibleListener implements PullToRefreshBase.OnLastItemVisibleListener {

        @Override
        public void onLastItemVisible() {
            // 已下拉到底
        }
    }

    /**
     * Waits about 100 ms off the UI thread, then on the UI thread redraws the adapter and tells
     * the list the refresh has finished.
     */
    public class RefreshTask extends AsyncTask<Void, Void, String[]> {

        @Override
        public String[] doInBackground(Void... voids) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // 忽略中断
            }
            return null;
        }

        @Override
        public void onPostExecute(String[] result) {
            // onPostExecute runs on the UI thread, so touching the adapter and the list view here
            // is allowed.
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
            super.onPostExecute(result);
        }
    }

    /**
     * 创建监听事件
     */
    public class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.iv_history_infor_back:
                    finish();
                    break;
                // Entering or leaving manage mode always resets the selection: every row goes back
                // to status 1, select-all is unchecked and both selectedIds and selectedUuid are
                // cleared.
                case R.id.tv_history_isdo_infor_manager:
                    switchManageMode();
                    setItemsStatus(1);
                    selectAllCheckBox.setChecked(false);
                    selectedIds = "";
                    selectedUuid = null;
                    break;
                case R.id.btn_history_infor_delete:
                    // The dialog opens only when a uuid has been picked and the user number is
                    // known.
                    if (!TextUtils.isEmpty(selectedUuid) && !TextUtils.isEmpty(userNumber)) {
                        confirmDelete(selectedIds, selectedUuid, userNumber);
                    }
                    break;
                // The CheckBox has already changed its checked state when onClick runs, so
                // selectAll reads the new state.
                case R.id.check_box_select_all_history_infor:
                    selectAll(list);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 切换管理和取消按钮的状态
     */
    private void switchManageMode() {
        String manageStr = manageText.getText().toString();
        // The button's current label tells which mode the screen is in: the manage label switches
        // to manage mode, with the cancel label, the back arrow hidden, the select-all bar shown
        // and every row tagged 2. Any other label goes back to normal mode with rows tagged 1.
        if ("管理".equals(manageStr)) {
            manageText.setText("取消");
            backImage.setVisibility(View.GONE);
            selectAllLayout.setVisibility(View.VISIBLE);
            setItemsTag(2);
        } else {
            manageText.setText("管理");
            backImage.setVisibility(View.VISIBLE);
            selectAllLayout.setVisibility(View.GONE);
            setItemsTag(1);
        }
    }

    /**
     * 解析服务器返回的历史消息
     */
    private List<HistoryInformation> parseHistory(String response) {
        // Always returns a list and never null: an empty or bad response gives an empty list.
        List<HistoryInformation> informationList = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(response);
            // optString gives "" for a missing key, so totalPage keeps its old value; e.g.
            // "totalPage":"3" sets it to 3, while a non-numeric value throws and ends up in the
            // catch below.
            String nums = jsonObject.optString("totalPage");
            if (!TextUtils.isEmpty(nums)) {
                totalPage = Integer.parseInt(nums);
            }
            JSONArray jsonArray = jsonObject.optJSONArray("history");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // A non-object element throws ClassCastException here; the outer catch then
                    // stops the loop, and only the rows parsed before it are returned.
                    JSONObject jsonData = (JSONObject) jsonArray.get(i);
                    if (jsonData != null) {
                        HistoryInformation history = new HistoryInformation();

                        String idStr = jsonData.optString("id");
                        String uuidStr = jsonData.optString("uuid");
                        String userNameStr = jsonData.optString("userName");
                        String groupNameStr = jsonData.optString("groupName");
                        String userNumberStr = jsonData.optString("userNumber");
                        String groupNumberStr = jsonData.optString("groupNumber");
                        String totalStr = jsonData.optString("total");
                        String operate_timeStr = jsonData.optString("operate_time");

                        // The id is set only when present; a non-numeric id throws and, like any
                        // other failure, leaves just the rows before it in the result.
                        if (!TextUtils.isEmpty(idStr)) {
                            history.setId(Long.parseLong(idStr));
                        }
                        history.setUuid(uuidStr);
                        history.setUserName(userNameStr);
                        history.setGroupName(groupNameStr);
                        history.setUserNumber(userNumberStr);
                        history.setGroupNumber(groupNumberStr);
                        history.setTotal(totalStr);
                        history.setOperate_time(operate_timeStr);
                        informationList.add(history);
                    }
                }
            }
        } catch (Exception e) {
            // Every parsing failure is only logged; the caller gets the rows collected so far.
            e.printStackTrace();
        }
        return informationList;
    }

    /**
     * 将历史消息添加到List列表中
     */
    private void applyResult(String response) {
        // New rows are appended, so a later page adds to what is already shown instead of
        // replacing it.
        List<HistoryInformation> newList = parseHistory(response);
        if (newList != null && newList.size() > 0) {
            list.addAll(newList);
            adapter.notifyDataSetChanged();
        }
        // The empty-state check runs 100 ms later through the handler and always runs, even when
        // the response had no rows.
        handler.sendEmptyMessageDelayed(1, 100);
    }

    /**
     * 设置item的状态表示
     */
    private void setItemsTag(int tag) {
        // Tag 2 is written in manage mode and tag 1 in normal mode; the adapter is redrawn so rows
        // pick up the new tag.
        for (int i = 0; i < list.size(); i++) {
            HistoryInformation information = list.get(i);
            information.setTag(tag);
        }
        adapter.notifyDataSetChanged();
    }

    private void bindItemClicks(HistoryIsdoAdapter adapter) {
        adapter.setOnItemActionListener(new HistoryIsdoAdapter.OnItemActionListener() {
            @Override
            public void onItemAction(View v, int position, HistoryInformation information, View parent) {
                switch (v.getId()) {
                    // A click on the row checkbox records the row's id in selectedIds, and the
                    // row's uuid becomes selectedUuid whether the box was checked or unchecked.
                    case R.id.check_box_item_history_isdo_before:
                        updateSelection(position, parent, information);
                        if (!TextUtils.isEmpty(information.getUuid())) {
                            selectedUuid = information.getUuid();
                        }
                        break;
                    // The arrow opens UserAnswerActivity with the row's position as a string and
                    // the HistoryInformation object as an extra, so HistoryInformation must be
                    // Serializable or Parcelable for this putExtra call to compile.
                    case R.id.rl_history_isdo_arrow:
                        /*
                            跳转到答题解答界面
                         */
                        Intent intent = new Intent(HistoryInformationActivity.this, UserAnswerActivity.class);
                        intent.putExtra("position", "" + position);
                        intent.putExtra("historyInformation", information);
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * 设置删除状态下CheckBox的状态
     */
    private void updateSelection(int position, View parent, HistoryInformation information) {
        // The checkbox is looked up in the row view passed as parent, and its state has already
        // changed by the time this runs.
        CheckBox checkBox = (CheckBox) parent.findViewById(R.id.check_box_item_history_isdo_before);
        // Checked appends "id="; e.g. id 15 added to "12=" gives "12=15=".
        if (checkBox.isChecked()) {
            selectedIds += information.getId() + "=";
        } else {
            // Unchecking replaces selectedIds with what removeSelectedId returns for this row's
            // id.
            selectedIds = removeSelectedId(selectedIds, information.getId());
        }

    }

    /**
     * 处理器
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 comes from applyResult: with rows the empty placeholder is hidden and the
            // manage button shown, with none the reverse. Other message codes are ignored.
            switch (msg.what) {
                case 1:
                    if (list.size() > 0) {
                        emptyLayout.setVisibility(View.GONE);
                        manageText.setVisibility(View.VISIBLE);
                    } else {
                        emptyLayout.setVisibility(View.VISIBLE);
                        manageText.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

    /**
     * 列表长按监听
     */
    public class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Returning false leaves the long press unconsumed, so the context menu registered in
            // initList can still open.
            return false;
        }
    }

    /**
     * 全选按钮的实现
     */
    private void selectAll(LinkedList<HistoryInformation> list) {
        // Checked marks every row with status 2, takes the first row's uuid and appends every id;
        // e.g. rows 4 and 7 add "4=7=". Unchecked resets all rows to 1 and clears both selections.
        boolean isAllSelect = selectAllCheckBox.isChecked();//全选框的选中状态
        if (isAllSelect) {
            setItemsStatus(2);
            // An empty list leaves selectedUuid null, which keeps the delete button from doing
            // anything.
            selectedUuid = list.isEmpty() ? null : list.get(0).getUuid();
            for (int i = 0; i < list.size(); i++) {
                HistoryInformation information = list.get(i);
                selectedIds += information.getId() + "=";
            }
        } else {
            setItemsStatus(1);
            selectedUuid = null;
            selectedIds = "";
        }
        // Sets the same state the box already has, so it stays in step with the row statuses.
        selectAllCheckBox.setChecked(isAllSelect);
    }

    /***
     * 请求历史消息，包含下拉上拉加载、刷新 、搜索
     */
    private void requestHistory(String inputSearch,int pageNo) {
        // The request carries the history servlet address, the constant 101, a JSON UTF-8 media
        // type and the body from buildSearchJson; HistoryCallback receives the outcome.
        b.j()
                .a("http://www.app-server.example/collectionsData/HistoryInformationServlet")
                .a(101)
                .a(MediaType.parse("application/json; charset=utf-8"))
                .b(buildSearchJson("", inputSearch,pageNo))
                .a()
                .b(new HistoryCallback());
    }

    /***
     * 构建查询请求的JSON
     */
    private String buildSearchJson(String image_type, String inputSearch, int pageNo) {
        // The body is the user's uuid and number, an empty image_type, the keyword and the page
        // number as a string. put only throws for a null key or a non-finite number, so the catch
        // is not reached with these values.
        JSONObject object = new JSONObject();
        try {
            object.put("uuid", uuid);
            object.put("userNumber", userNumber);
            object.put("image_type", image_type);
            object.put("inputSearch", inputSearch);
            object.put("page_no", pageNo + "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Wraps the fields under "infor", e.g.
        // {"infor":{"uuid":"…","inputSearch":"abc","page_no":"2",…}}.
        return "{\"infor\":" + object.toString() + "}";
    }

    /**
     * 删除确认对话框
     */
    private void confirmDelete(String ids, final String uuid, final String userNumber) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(HistoryInformationActivity.this);
        alertDialog.setTitle("提示信息：");
        alertDialog.setMessage("是否要删除！");
        // The ids string is copied into a final local so the anonymous click listener can use it.
        final String finalIds = ids;
        alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Set<Integer> idList = parseIds(finalIds);
                // Posts only when at least one id was parsed; an empty selection closes the dialog
                // without a request.
                if (idList.size() > 0) {
                    postDelete(idList,uuid,userNumber);
                }
            }
        });
        alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(HistoryInformationActivity.this, "取消", Toast.LENGTH_SHORT).show();
            }
        });
        alertDialog.show();
    }

    /**
     * 解析删除的ID值
     */
    private Set<Integer> parseIds(String ids) {
        Set<Integer> set = new HashSet<>();
        // A string with no "=" gives an empty set; splitting "12=15=" gives "12" and "15", and the
        // set drops duplicates such as the ids that select-all appends again after single rows
        // were already checked.
        if (ids.contains("=")) {
            String[] array = ids.split("=");
            for (int i = 0; i < array.length; i++) {
                if (!TextUtils.isEmpty(array[i])) {
                    // Integer.parseInt throws on a value outside the int range or not a number,
                    // and that exception is not caught here.
                    set.add(Integer.parseInt(array[i]));
                }
            }
        }
        return set;
    }

    /**
     * Post删除记录
     */
    private void postDelete(final Set<Integer> ids, String uuid, final String userNumber) {
        JSONObject infor = new JSONObject();
        try {
            // new JSONArray(ids) turns the set into a JSON array, e.g. [12,15], in the set's
            // iteration order.
            infor.put("ids", new JSONArray(ids));
            infor.put("uuid", uuid);
            infor.put("userNumber", userNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Same "infor" envelope as the search request.
        String json = "{\"infor\":" + infor.toString() + "}";
        b.j()
                .a("http://www.app-server.example/collectionsData/HistoryInforDeleteServlet")
                .a(101)
                .a(MediaType.parse("application/json; charset=utf-8"))
                .b(json)
                .a()
                .b(new d() {
                    @Override
                    public void a(Call call, Exception e, int id) {
                        // Any request failure only shows a busy-server toast; the list and the
                        // selection stay as they are.
                        toastHelper.show("亲，服务器正忙！");
                    }

                    @Override
                    public void a(String response, int id) {
                        // The ids captured for this request are passed on, so the rows removed
                        // locally are exactly the ones the user confirmed.
                        if (response != null) {
                            handleDeleteResponse(ids, response);
                        }
                    }
                });
    }

    /**
     * 处理删除记录的响应
     */
    private void handleDeleteResponse(Set<Integer> ids, String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.optString("status");
            // Only status "ok" removes rows and shows the success toast; any other status or
            // unparsable response leaves the list unchanged.
            if ("ok".equals(status)) {
                toastHelper.show("删除成功");
                removeItems(ids);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 移除指定记录
     */
    private void removeItems(Set<Integer> ids) {
        // Converts the Integer ids back through their strings; each is later widened to long for
        // comparison with getId.
        Object[] objects = ids.toArray();
        List<Integer> idList = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            idList.add(Integer.parseInt(objects[i].toString()));
        }
        // Matches are collected first and removed afterwards, because removing from the LinkedList
        // inside its for-each loop would throw ConcurrentModificationException.
        Set<HistoryInformation> set = new HashSet<>();
        for (int i = 0; i < idList.size(); i++) {
            long id = idList.get(i);
            for (HistoryInformation information : list) {
                if (id == information.getId()) {
                    set.add(information);
                }
            }
        }
        for (HistoryInformation infor : set) {
            list.remove(infor);
        }
        // After a delete, all rows are unmarked, select-all is unchecked and selectedIds is
        // emptied; selectedUuid and the manage mode stay as they were.
        setItemsStatus(1);
        selectAllCheckBox.setChecked(false);
        selectedIds = "";
        adapter.notifyDataSetChanged();
    }

    /***
     * 已答题记录响应回调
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

        /**
         * A failed history request only shows a toast; the list and the paging state are left as
         * they were.
         */
        @Override
        public void a(Call call, Exception e, int id) {
            toastHelper.show("亲，服务器正忙！");
        }

        @Override
        public void a(String response, int id) {
            // A null response is ignored; any other response is parsed and appended by
            // applyResult, which also schedules the empty-state check.
            if (response != null) {
                applyResult(response);
            }
        }

        @Override
        public void a(float progress, long total, int id) {
            super.a(progress, total, id);
        }
    }
}
