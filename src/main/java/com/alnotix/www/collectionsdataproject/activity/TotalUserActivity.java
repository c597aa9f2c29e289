/*
 * Shows the users of one group as a paged, pull-to-refresh list, with a management mode for
 * selecting and deleting rows. The group number comes from the launching Intent. requestPage sends
 * the group, the search text and the page number, and hands a PageCallback to the chain. The
 * callback's response override feeds appendPageData, which parses rows into userList and then
 * posts handler message 1 so that updateFooter redraws the counts and the empty layout. Selection
 * is kept in two shared fields: selectedIds, a string of "id=" pieces, and selectedUuid. The
 * delete button turns selectedIds into an id set, and rows leave userList only after a response
 * with status "ok".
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
import com.alnotix.www.collectionsdataproject.bean.Person;
import com.alnotix.www.collectionsdataproject.bean.UserAndGroup;

import app.collect.data.core.ui.adapter.UserListAdapter;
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
 * All state lives in public fields that the inner listener classes and callbacks read and write
 * directly, so every change runs on the activity instance.
 */
public class TotalUserActivity extends BaseActivity {
    /** 返回键. */
    public ImageView backImage;
    /** 搜索框. */
    public EditText searchEdit;
    /** 未做、已做和总数统计. */
    public TextView undoTotalText;
    /** 导出. */
    public TextView exportText;
    /** 管理. */
    public TextView managerText;
    /** 下拉刷新列表. */
    public PullToRefreshListView refreshListView;
    /** 全选布局. */
    public RelativeLayout selectAllLayout;
    /** 全选. */
    public CheckBox selectAllBox;
    /** 删除. */
    public Button deleteButton;
    /** 没有数据布局. */
    public LinearLayout emptyLayout;
    /**
     * 总页数.
     * */
    public Integer totalPage = 1;
    /** 当前页. */
    public int pageNo = 1;
    /** 组id，传递过来的. */
    public String groupNumber;
    /** 已做数量. */
    public String didCount;
    /** 未做数量. */
    public String undoCount;
    /** 总数. */
    public String totalCount;
    /** 选择的记录id. */
    public String selectedIds = "";
    /**
     * 用户信息集合.
     * */
    public LinkedList<UserAndGroup> userList = new LinkedList<UserAndGroup>();
    /**
     * 适配器
     */
    public UserListAdapter adapter;
    /** 选中用户的uuid. */
    public String selectedUuid;
    /** 搜索标记. */
    public boolean searchEnabled;
    /** 搜索内容，翻页时沿用. */
    public String searchKeyword = "";

    /**
     * The only message handled is what == 1, which appendPageData posts with a 100 ms delay; the
     * footer refresh therefore runs on this thread after the adapter has been notified.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                updateFooter();
                break;
            }
        };
    };

    /**
     * 切换管理模式.
     * */
    private void toggleManagerMode() {
        // The manager label's own text is the mode flag: "管理" means view mode and switches to
        // "取消", and any other text switches back, so the label strings must stay in sync with
        // these checks.
        String label = managerText.getText().toString();
        if ("管理".equals(label)) {
            managerText.setText("取消");
            backImage.setVisibility(View.GONE);
            selectAllLayout.setVisibility(View.VISIBLE);
            // In management mode every row gets tag 2 and the back arrow is hidden; leaving the
            // mode restores tag 1.
            setAllTags(2);
        } else {
            managerText.setText("管理");
            backImage.setVisibility(View.VISIBLE);
            selectAllLayout.setVisibility(View.GONE);
            setAllTags(1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before bindViews, because every findViewById there looks inside
        // this content view.
        setContentView(R.layout.activity_total_user);

        // 绑定所需的所有控件
        bindViews();
        // 初始化组id
        initGroupNumber();
        // initList builds the adapter over userList, the same list that page responses append to,
        // so later notifyDataSetChanged calls redraw the rows.
        initList();
    }

    /**
     * 设置全部状态.
     * 
     * @param status
     *            数据的布局的状态，管理还是查看.
     * */
    private void setAllStatus(int status) {
        // Status 2 is written by select-all and status 1 by deselection, management toggling and
        // deletion; the adapter is notified once after the whole loop.
        for (int i = 0, len = userList.size(); i < len; i++) {
            userList.get(i).setStatus(status);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 是否选择是当前用户.
     * 
     * @return true or false
     * */
    private boolean isSelectedCurrentUser() {
        // Callers must make sure selectedUuid is non-empty first, since equals is called on it;
        // the delete branch in ClickListener checks TextUtils.isEmpty before calling this.
        Person person = UserSession.getCurrentUser();
        String uuid = person.getUuid();
        if (selectedUuid.equals(uuid)) {
            return true;
        }
        return false;
    }

    /**
     * 刷新数据统计与空数据布局.
     * */
    private void updateFooter() {
        // An empty list shows the no-data layout and hides the manager button, so management mode
        // cannot be entered with nothing to select.
        if (userList.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
            managerText.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            managerText.setVisibility(View.GONE);
        }

        // Null counts become "0" so the summary never prints "null"; they stay null until a parsed
        // row sets them.
        if (undoCount == null) {
            undoCount = "0";
        }

        if (didCount == null) {
            didCount = "0";
        }

        // With undo 3, did 2 and total 5, the text reads "未做：3，已做：2，共 5 个"; without a total the
        // whole line is hidden.
        if (totalCount != null) {
            String description = "未做：" + undoCount + "，" + "已做：" + didCount
                    + "，" + "共 " + totalCount + " 个";
            undoTotalText.setText(description);
            undoTotalText.setVisibility(View.VISIBLE);
        } else {
            undoTotalText.setVisibility(View.GONE);
        }

        // Export is offered only when the done count is a non-empty value other than "0".
        if (TextUtils.isEmpty(didCount) || "0".equals(didCount)) {
            exportText.setVisibility(View.GONE);
        } else {
            exportText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 初始化列表控件.
     * */
    private void initList() {
        // 为下拉刷新列表添加监听器
        refreshListView.setOnRefreshListener(new RefreshListener());
        // 设置最后一页的监听器
        refreshListView.setOnLastItemVisibleListener(new LastItemListener());
        // 获取对象
        ListView list = refreshListView.getRefreshableView();
        // 注册长按菜单监听器
        registerForContextMenu(list);
        // 适配器为空
        if (adapter == null) {
            // 创建用户列表适配器
            adapter = new UserListAdapter(this,
                    R.layout.item_total_user, userList);
        } else {
            // 数据适配器刷新
            adapter.notifyDataSetChanged();
        }
        // Dividers are switched off here, and the adapter is set on the inner ListView, not on the
        // pull-to-refresh wrapper.
        list.setDividerHeight(0);
        list.setAdapter(adapter);
        // The item action listener has to be attached to the same adapter instance that the list
        // shows.
        setItemListener(adapter);
        list.setOnItemLongClickListener(new ItemLongClickListener());
    }

    /**
     * 初始化组id，传递过来的.
     * */
    private void initGroupNumber() {
        Intent intent = getIntent();
        // With an empty or missing groupNumber, no request is made and the list stays empty.
        groupNumber = intent.getStringExtra("groupNumber");
        // 如果传递过来的组id为空
        if (TextUtils.isEmpty(groupNumber)) {
            return;
        }
        // 发起下载数据请求
        requestPage("", 1);
    }

    /**
     * 绑定所需的所有控件.
     */
    private void bindViews() {
        // 返回
        backImage = (ImageView) findViewById(R.id.iv_total_user_infor_back);
        // 搜索
        searchEdit = (EditText) findViewById(R.id.et_search_total_user_infor);
        // 未做、已做和总数统计
        undoTotalText = (TextView) findViewById(R.id.tv_isdid_undo_total);
        // 导出
        exportText = (TextView) findViewById(R.id.tv_total_user_export);
        // 管理
        managerText = (TextView) findViewById(R.id.tv_total_user_infor_manager);
        // 下拉刷新列表
        refreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list_history_information);
        // 全选布局
        selectAllLayout = (RelativeLayout) findViewById(R.id.rl_select_all_history_infor);
        // 全选
        selectAllBox = (CheckBox) findViewById(R.id.check_box_select_all_history_infor);
        // 删除
        deleteButton = (Button) findViewById(R.id.btn_history_infor_delete);
        // 没有数据布局
        emptyLayout = (LinearLayout) findViewById(R.id.ll_nodata_cafe);
        
        // 为搜索控件添加按键监听器
        searchEdit.setOnKeyListener(new SearchKeyListener());
        backImage.setOnClickListener(new ClickListener());
        managerText.setOnClickListener(new ClickListener());
        selectAllBox.setOnClickListener(new ClickListener());
        deleteButton.setOnClickListener(new ClickListener());
        exportText.setOnClickListener(new ClickListener());
    }

    /**
     * 设置所有的tag.
     * 
     * @param tag
     *            列表设置了两个隐藏布局
     * */
    private void setAllTags(int tag) {
        // Tags are set in place on the existing row objects, so rows appended later keep whatever
        // tag their parsing gave them.
        for (int i = 0, len = userList.size(); i < len; i++) {
            userList.get(i).setTag(tag);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 追加数据.
     * 
     * @param jsonData
     *            json数据
     * */
    private void appendPageData(String jsonData) {
        // 解析页面数据
        List<UserAndGroup> userPage = parseUserPage(jsonData);
        // An empty or failed parse leaves userList untouched. The footer update is still posted,
        // so counts left from earlier pages stay on screen.
        if (userPage != null && userPage.size() > 0) {
            userList.addAll(userPage);
            adapter.notifyDataSetChanged(); // 数据刷新
        }
        handler.sendEmptyMessageDelayed(1, 100);
    }

    /**
     * 解析页面数据.
     * 
     * @param jsonData
     *            json数据
     * @return 
     * 页面数据
     * */
    private List<UserAndGroup> parseUserPage(String jsonData) {
        // A fresh list is returned in every case, so callers never see null; on a parse error it
        // holds the rows read before the failure.
        List<UserAndGroup> list = new ArrayList<UserAndGroup>();
        try {
            JSONObject object = new JSONObject(jsonData);
            // totalPage is replaced only when the key is present and non-empty; for example, "4"
            // sets it to 4, which caps pull-down paging in RefreshListener.
            String totalPageString = object.optString("totalPage");
            if (!TextUtils.isEmpty(totalPageString)) {
                totalPage = Integer.parseInt(totalPageString);
            }
            JSONArray array = object.optJSONArray("data");
            if (array != null && array.length() > 0) {
                for (int i = 0, len = array.length(); i < len; i++) {
                    // Each array element is cast to JSONObject, so a non-object element throws and
                    // ends the loop through the catch below.
                    JSONObject obj = (JSONObject) array.get(i);
                    if (obj != null) {
                        UserAndGroup userAndGroup = new UserAndGroup();
                        String id = obj.optString("id");
                        String uuid = obj.optString("uuid");
                        String groupNumberString = obj.optString("groupNumber");
                        String userName = obj.optString("userNumber");
                        String isUndo = obj.optString("isUndo");
                        String total = obj.optString("total");
                        String isDid = obj.optString("isDid");
                        String unDo = obj.optString("unDo");
                        String operateTime = obj.optString("operate_time");
                        // id is set only when the field is non-empty; otherwise the row keeps
                        // UserAndGroup's default id.
                        if (!TextUtils.isEmpty(id)) {
                            userAndGroup.setId(Long.parseLong(id));
                        }
                        userAndGroup.setUuid(uuid);
                        userAndGroup.setUserName(userName);
                        userAndGroup.setOperate_time(operateTime);
                        userAndGroup.setIsUndo(isUndo);
                        userAndGroup.setTotal(total);
                        userAndGroup.setIsDid(isDid);
                        userAndGroup.setUnDo(unDo);
                        userAndGroup.setGroupNumber(groupNumberString);
                        // 记录统计数量
                        didCount = isDid;
                        undoCount = unDo;
                        totalCount = total;
                        list.add(userAndGroup);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is only printed, and parsing stops at that element without telling the
            // user.
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 更新选中id.
     * 
     * @param position
     *            位置
     * @param itemView item的控件
     * @param userAndGroup
     *            数据
     * */
    private void updateSelectedId(int position, View itemView, UserAndGroup userAndGroup) {
        // 判断是否选中
        boolean checked = ((CheckBox) itemView
                .findViewById(R.id.check_box_item_total_user_before)).isChecked();
        // Checking a row appends "id=", and unchecking removes it through removeSelectedId.
        // Checking rows 7 and then 12 gives "7=12=".
        if (checked) {
            // 选中的组id与id集合
            selectedIds = selectedIds + userAndGroup.getId()
                    + "=";
        } else {
            // 选中的组id去除
            selectedIds = removeSelectedId(selectedIds, userAndGroup.getId());
        }
    }

    /**
     * 全选.
     * 
     * @param list
     *            列表数据
     * */
    private void applySelectAll(LinkedList<UserAndGroup> list) {
        // The checkbox has already toggled itself by the time this click runs, so isChecked
        // reports the new state.
        boolean checked = selectAllBox.isChecked();
        if (checked) { // 已经选中
            setAllStatus(2);
            // Select-all takes the first row's uuid as the selected uuid, or null for an empty
            // list; that uuid then decides whether delete is allowed.
            selectedUuid = list.isEmpty() ? null : list.get(0).getUuid();
            for (int i = 0, len = list.size(); i < len; i++) {
                UserAndGroup userAndGroup = list.get(i);
                // Ids are appended to whatever selectedIds already holds, and parseIds later
                // collapses repeats through its HashSet.
                selectedIds = selectedIds + userAndGroup.getId()
                        + "=";
            }
        } else {
            setAllStatus(1);
            selectedUuid = null;
            selectedIds = "";
        }
        // The checkbox is set back to the state read above.
        selectAllBox.setChecked(checked);
    }

    /**
     * 请求页面数据.
     * 
     * @param searchInput
     *            搜索内容
     * @param pageNumber
     *            页码
     * */
    private void requestPage(String searchInput, int pageNumber) {
        // The current user from UserSession supplies the uuid and phone fields of the body.
        Person person = UserSession.getCurrentUser();
        String body = buildPageBody(person, searchInput, pageNumber);
        // The JSON body and a new PageCallback are passed into the b.j() chain together with the
        // servlet address and the JSON media type.
        b.j()
                .a("http://www.server.example/collectionsData/UserAndGroupServlet")
                .a(101).a(MediaType.parse("application/json; charset=utf-8"))
                .b(body).a()
                .b(new PageCallback());
    }

    /**
     * 构建页面请求体.
     * 
     * @param person
     *            用户
     * @param searchInput
     *            搜索内容
     * @param pageNumber
     *            页码
     * @return 请求体 
     * */
    private String buildPageBody(Person person, String searchInput,
            int pageNumber) {
        // For page 2 with an empty search, this gives
        // {"infor":{"uuid":...,"phone":...,"groupNumber":...,"inputSearch":"","page_no":"2"}}. The
        // page number is sent as a string.
        JSONObject object = new JSONObject();
        try {
            object.put("uuid", person.getUuid());
            object.put("phone", person.getPhone());
            object.put("groupNumber", groupNumber);
            object.put("inputSearch", searchInput);
            object.put("page_no", pageNumber + "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The object is wrapped by hand under the "infor" key.
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"infor\":");
        builder.append(object.toString());
        builder.append("}");
        return builder.toString();
    }

    /**
     * The delete body is joined as text: ids.toString() of the set gives a form such as [7, 12] in
     * HashSet order, and uuid and phone are put between quotes without escaping.
     */
    private void requestDelete(final Set<Integer> ids, final String uuid) {
        final Person person = UserSession.getCurrentUser();
        final StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"infor\":");
        builder.append("{");
        builder.append("\"ids\":");
        builder.append(ids.toString());
        builder.append(",");
        builder.append("\"uuid\":");
        builder.append("\"" + uuid + "\"");
        builder.append(",");
        builder.append("\"userNumber\": \"" + person.getPhone() + "\"");
        builder.append("}");
        builder.append("}");
        // The delete request goes through the same b.j() chain with an anonymous d whose overrides
        // show a busy toast or pass a non-null response on.
        b.j()
        .a("http://www.server.example/collectionsData/UserAndGroupDeleteServlet")
        .a(101)
        .a(MediaType.parse("application/json; charset=utf-8"))
        .b(builder.toString())
        .a()
        .b(new d() {
            
            @Override
            public void a(Call call, Exception e, int id) {
                // 错误消息提示
                toastHelper.show("亲，服务器正忙！");
            }
            
            @Override
            public void a(String response, int id) {
                // The same id set that was sent is passed on, so a successful response removes
                // exactly those rows.
                if (response != null) {
                    handleDeleteResponse(ids, response);
                }
            }
            
        });
    }

    /**
     * 显示删除提示.
     * 
     * @param ids
     *            记录Id
     * @param uuid
     *            删除人的uuid
     * */
    private void showDeleteConfirm(final String ids, final String uuid) {
        // The dialog only confirms; the ids are parsed and the request is sent from the positive
        // button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示信息：");
        builder.setMessage("是否要删除！");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // If the parsed set is empty, for example when selectedIds is "", no delete
                // request is sent.
                Set<Integer> idList = parseIds(ids);
                if (idList.size() > 0) {
                    requestDelete(idList, uuid);
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(TotalUserActivity.this, "取消",
                        Toast.LENGTH_SHORT).show();
            }
        });
        builder.show();
    }

    /**
     * 解析id.
     * 
     * @param ids
     *            id
     * */
    private Set<Integer> parseIds(String ids) {
        // "7=12=" becomes {7, 12}. Empty pieces are skipped, repeated ids collapse, and a string
        // without "=" gives an empty set.
        Set<Integer> idList = new HashSet<Integer>();
        if (ids.contains("=")) {
            String[] idArray = ids.split("=");
            for (int i = 0; i < idArray.length; i++) {
                if (!TextUtils.isEmpty(idArray[i])) {
                    idList.add(Integer.parseInt(idArray[i]));
                }
            }
        }
        return idList;
    }

    private void handleDeleteResponse(final Set<Integer> idList, String jsonData) {
        try {
            JSONObject object = new JSONObject(jsonData);
            // Only status "ok" removes rows and shows the success toast; any other status, or
            // invalid JSON, leaves the list unchanged without a message.
            String status = object.optString("status");
            if ("ok".equals(status)) {
                toastHelper.show("删除成功");
                removeDeleted(idList);
            } 
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeDeleted(final Set<Integer> idList) {
        // The set is first copied into a list of Integers so that it can be walked by index.
        Object[] ids = idList.toArray();
        List<Integer> idNumbers = new ArrayList<Integer>();
        for (int i = 0; i < ids.length; i++) {
            idNumbers.add(Integer.parseInt(ids[i].toString()));
        }
        // Matches are collected first and removed afterwards, because removing from userList
        // inside its for-each loop would throw ConcurrentModificationException.
        Set<UserAndGroup> removedSet = new HashSet<UserAndGroup>();
        for (int i = 0; i < idNumbers.size(); i++) {
            long id = idNumbers.get(i);
            for (UserAndGroup userAndGroup : userList) {
                // The int id is widened to long before it is compared with the row id.
                if (id == userAndGroup.getId()) {
                    removedSet.add(userAndGroup);
                }
            }
        }
        for (UserAndGroup userAndGroup : removedSet) {
            userList.remove(userAndGroup);
        }
        // After deletion, the statuses, the select-all box and selectedIds are all cleared.
        // selectedUuid is left as it was.
        setAllStatus(1);
        selectAllBox.setChecked(false);
        selectedIds = "";
        adapter.notifyDataSetChanged();
    }

    // ===============================
    // 监听器
    // ===============================

    /**
     * 下拉刷新列表刷新监听器.
     * 
     * */
    public class RefreshListener implements
            PullToRefreshBase.OnRefreshListener2<ListView> {

        /**
         * Pulling up sends no request; it only finishes the refresh animation through the delayed
         * task.
         */
        @Override
        public void onPullUpToRefresh(
                PullToRefreshBase<ListView> refreshView) {
            // 延迟刷新任务
            new DelayedRefreshTask().execute();
        }

        @Override
        public void onPullDownToRefresh(
                PullToRefreshBase<ListView> refreshView) {
            // Pulling down moves to the next page. With pageNo 1 and totalPage 3, it becomes 2 and
            // page 2 is requested; once pageNo passes totalPage, no request is made.
            pageNo++;
            if (pageNo <= totalPage && totalPage > 0) {
                // 下载远程数据
                requestPage(searchKeyword, pageNo);
            }

            // 延迟刷新任务
            new DelayedRefreshTask().execute();
        }
    }

    /**
     * 延时刷新任务.
     * */
    public class DelayedRefreshTask extends AsyncTask<Void, Void, String[]> {

        /**
         * The background step only sleeps 100 ms and returns null, so the refresh indicator stays
         * visible briefly.
         */
        @Override
        public String[] doInBackground(Void... params) {
            // Simulates a background job.
            try { // 延迟间隔为100毫秒
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            return null;
        }

        /**
         * onPostExecute runs on the UI thread, so the adapter and the pull-to-refresh view can be
         * touched here.
         */
        @Override
        public void onPostExecute(String[] result) {
            // 数据适配器刷新
            adapter.notifyDataSetChanged();
            // 刷新数据
            refreshListView.onRefreshComplete();
            super.onPostExecute(result);
        }
    }

    /**
     * 最后的列表条目监听器.
     * 
     * */
    public class LastItemListener implements
            PullToRefreshBase.OnLastItemVisibleListener {

        /**
         * Reaching the last item does nothing; more pages load only through pull-down.
         */
        @Override
        public void onLastItemVisible() {
        }
    }

    /**
     * 列表项长按监听器.
     * 
     * */
    public class ItemLongClickListener implements
            AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                int position, long id) {
            // Returning false leaves the long press unconsumed, so the context menu registered in
            // initList can still open.
            return false;
        }

    }

    public class SearchKeyListener implements View.OnKeyListener {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the first key event counts, not auto-repeat events, so holding Enter does not
            // send repeated searches.
            searchEnabled  = event.getRepeatCount() == 0;
            if (keyCode == KeyEvent.KEYCODE_ENTER) {  
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (searchEnabled) {
                        // A new search clears the list and restarts at page 1. searchKeyword keeps
                        // the text so that later pull-down pages use the same filter.
                        userList.clear();
                        adapter.notifyDataSetChanged();
                        String searchInput = searchEdit.getText().toString();
                        searchKeyword = searchInput;
                        pageNo = 1;
                        // Both branches request page 1; an empty input searches with "".
                        if (!TextUtils.isEmpty(searchInput) && searchInput != null) {
                            requestPage(searchInput, 1);
                        } else {
                            requestPage("", 1);
                        }
                        adapter.notifyDataSetChanged();
                        // Returning true consumes the Enter press so that the EditText does not
                        // handle it as well.
                        return true;
                    }
                }
            } 
            return false;
        }

    }

    /**
     * Both a list search and a pull-down page request use a PageCallback. Its progress and
     * lifecycle overrides only delegate to d.
     */
    public class PageCallback extends d {

        @Override
        public void a(Call call, Exception e, int id) {
         // 错误消息提示
            toastHelper.show("亲，服务器正忙！");
            // On failure the page counter is stepped back, undoing the increment made before the
            // request so that the same page is requested again.
            pageNo--;
        }

        @Override
        public void a(String response, int id) {
            if (response != null) {
                // A non-null response is appended, never used to replace the list; only a search
                // clears the list beforehand.
                appendPageData(response); // 追加数据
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
     * 控件单击监听器.
     * 
     * */
    public class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // One listener instance per view handles all five buttons, dispatched by view id.
            switch (v.getId()) {
            case R.id.iv_total_user_infor_back:
                finish();
                break;
            case R.id.tv_total_user_infor_manager:
                // Whichever way the mode toggles, the statuses and both selection fields are
                // cleared, so neither mode starts with a stale selection.
                toggleManagerMode();
                setAllStatus(1);
                selectAllBox.setChecked(false);
                selectedIds = "";
                selectedUuid = null;
                break;
            case R.id.check_box_select_all_history_infor:
                applySelectAll(userList);
                break;
            case R.id.btn_history_infor_delete:
                // Delete is offered only when the selected uuid is non-empty and equal to the
                // logged-in user's uuid.
                if (!TextUtils.isEmpty(selectedUuid) && isSelectedCurrentUser()) {
                    showDeleteConfirm(selectedIds, selectedUuid);
                }
                break;
            case R.id.tv_total_user_export:
                // 跳转界面
                Intent intent = new Intent(TotalUserActivity.this, ExportHistoryInformationDetailActivity.class);
                // The export screen gets the same group number this screen was opened with.
                intent.putExtra("groupNumber", groupNumber);
                startActivity(intent);
                break;
            }
        }

    }

    /**
     * 设置监听器.
     * 
     * */
    private void setItemListener(UserListAdapter userAdapter) {
        // The adapter reports clicks inside a row together with the row's position, data object
        // and item view.
        userAdapter.setOnItemActionListener(new UserListAdapter.OnItemActionListener() {

            @Override
            public void onItemAction(View view, int position,
                    UserAndGroup userAndGroup, View itemView) {
                int id = view.getId();
                switch (id) {
                // 箭头选择
                case R.id.rl_total_user_arrow:
                    // 判断当前组状态是否可编辑
                    if ("2".equals(userAndGroup.getIsUndo())) {
                        return;
                    }
                    // 跳转界面
                    Intent intent = new Intent(TotalUserActivity.this,
                            GroupUserAnswerActivity.class);
                    // The position is passed as a string extra, and the row object is passed under
                    // "userAndGroup".
                    intent.putExtra("position", position + "");
                    intent.putExtra("userAndGroup", userAndGroup);
                    startActivity(intent);
                    break;
                case R.id.check_box_item_total_user_before:
                    // The row checkbox has already changed state, so updateSelectedId reads its
                    // new value from the item view.
                    updateSelectedId(position, itemView, userAndGroup);
                    // selectedUuid follows the last row whose checkbox was clicked and has a uuid;
                    // unchecking a row does not clear it.
                    if (!TextUtils.isEmpty(userAndGroup.getUuid())) {
                        selectedUuid = userAndGroup.getUuid();
                    }
                    break;
                }
            }
        });
    }

}
