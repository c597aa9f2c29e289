/*
 * Shows the questions published by every user of a group in a pull-to-refresh list, loaded from
 * the server one page at a time. onCreate binds the views, attaches the adapter to the shared
 * questions list and requests page 1. ServerCallback hands each non-null response to
 * applyResponse, which parses it, appends the entries, refreshes the adapter and posts delayed
 * handler messages that update the count text and switch between the finish text and the empty
 * layout. A pull-down requests the next page while page is below totalPage, and every parsed
 * response updates totalPage. Any resume after the first relaunches the activity.
 */
package com.alnotix.www.collectionsdataproject.activity;

import okhttp3.Call;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alnotix.www.collectionsdataproject.R;
import com.alnotix.www.collectionsdataproject.base.BaseActivity;
import com.alnotix.www.collectionsdataproject.bean.Person;
import com.alnotix.www.collectionsdataproject.bean.QuestionCollection;

import app.collection.SharedPrefs;
import app.collection.UserSession;
import app.question.adapter.QuestionCollectionAdapter;
import i.h.a.a.e.d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Request;
import okhttp3.MediaType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupUserCheckQuestionActivity extends BaseActivity {
    private String groupNumber;
    private PullToRefreshListView listView;
    private QuestionCollectionAdapter adapter;
    private ImageView backImage;
    private String requestUrl;
    /**
     * Starts at 1, so until a response carries "totalPage", the check page < totalPage fails and a
     * pull-down requests nothing.
     */
    private Integer totalPage = 1;
    private int page = 1;
    /**
     * The adapter is built on this same list, so entries appended here show up after
     * notifyDataSetChanged. The list is only ever appended to.
     */
    private LinkedList<QuestionCollection> questions = new LinkedList<QuestionCollection>();
    private String total; //统计发布的问题总数量
    private TextView countText; //组内所有用户发布问题总数量统计展示
    /**
     * Created on the main thread, so the delayed messages from applyResponse change views there.
     * Message 1 copies total into the count text. Message 2 shows the finish text when at least
     * one question is loaded, and the empty layout otherwise.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 1:
                    // Message 1 is only sent after at least one entry was parsed, so total holds
                    // the last entry's "total" value, which is empty text when that key is
                    // missing.
                    countText.setText(""+total);
                    break;
                case 2:
                    if (questions != null && questions.size() >= 1) {
                        finishText.setVisibility(View.VISIBLE);
                        cafeLayout.setVisibility(View.GONE);
                    } else {
                        finishText.setVisibility(View.GONE);
                        cafeLayout.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };//消息处理器
    private TextView finishText; //结束按钮,展示结果
    private boolean restarted = false; //刚进入页面时标记为false，之后再回到该页面时重新启动Activity
    private ImageButton topButton; //置顶按钮
    private LinearLayout cafeLayout; // 问题为空时显示

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_user_check_question);
        bindViews();
        initList();
        initData();
    }

    private void initData(){
        // An empty or missing "groupNumber" extra falls back to the group stored in SharedPrefs
        // under "global_groupnumber".
        groupNumber = getIntent().getStringExtra("groupNumber");
        if (TextUtils.isEmpty(groupNumber)) {
            groupNumber = SharedPrefs.getString(getApplicationContext(), "global_groupnumber");
        }
        //启动第一次页面
        requestPage(1,null,1); //假定第一页
    }
    /**
     * Builds the request from the current user's uuid and phone (sent as userNumber), the group
     * number, ascending order and the page as text. For example, page 2 gives "page":"2".
     */
    private void requestPage(int count, String tag, int page) {
        String uuid = null;
        String userNumber = null;
        Person person = null;
        person =UserSession.getCurrentUser();
        uuid = person.getUuid();
        userNumber = person.getPhone();

        Map map = new HashMap();
        map.put("uuid",uuid);
        map.put("groupNumber",groupNumber);
        map.put("userNumber",userNumber);
        map.put("order","ASC");
        map.put("page",""+page);
        JSONObject jsonObject = new JSONObject(map);
        String infor = jsonObject.toString();
        // The map is wrapped under one key, e.g. {"infor":{"uuid":...,"page":"1",...}}. The key
        // order inside follows whatever order the HashMap yields.
        String body="{\"infor\":"+infor+"}"; //最后发送到服务器的表单

        requestUrl = "https://www.data-server.example/collectionsData/PreviewQuestionCollectionServlet";
        // The body goes out with a JSON UTF-8 media type. The outcome comes back through a new
        // ServerCallback, so each page request gets its own callback instance.
        i.h.a.a.b.j().a(requestUrl).a(110).b(body).a(MediaType.parse("application/json; charset=utf-8")).a().b(new ServerCallback());
    }

    /**
     * Must run right after setContentView, because initList and the handler use the fields set
     * here. Each clickable view gets its own ClickListener, which acts on the view id.
     */
    private void bindViews(){
        countText = (TextView) findViewById(R.id.tv_group_user_check_question_count);
        finishText = (TextView) findViewById(R.id.tv_group_user_check_question_finish);
        listView = (PullToRefreshListView)findViewById(R.id.refresh_list_view_group_user_check);
        backImage = (ImageView) findViewById(R.id.img_back_group_user_check_question);
        topButton = (ImageButton) findViewById(R.id.ib_group_user_check_top);
        cafeLayout = (LinearLayout) findViewById(R.id.ll_group_user_check_cafe);
        finishText.setOnClickListener(new ClickListener());
        backImage.setOnClickListener(new ClickListener());
        topButton.setOnClickListener(new ClickListener());
        listView.setOnItemClickListener(new ItemClickListener());
    }

    //创建上下文菜单onCreateContextMenu
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Context-menu registration and the adapter go on the inner ListView, not on the
     * pull-to-refresh wrapper. On the call from onCreate the adapter is still null, so it is
     * created here over the questions list.
     */
    private void initList() {
        listView.setOnRefreshListener(new RefreshListener ());
        listView.setOnLastItemVisibleListener(new LastItemListener());
        ListView list = listView.getRefreshableView();
        registerForContextMenu(list);

        if (adapter == null) {
            adapter = new QuestionCollectionAdapter(this, R.layout.item_question_group_user_check, questions);
            list.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        //给适配器设置监听器
        setAdapterListeners(adapter);
    }

    /**
     * The first resume after onCreate only sets restarted. Any later resume, such as returning
     * from PreviewActivity or UpdateCheckQuestionActivity, relaunches the activity, so the list is
     * rebuilt from page 1.
     */
    @Override
    public void onResume() {
        super.onResume();
        //进入页面应该首先加载第一页
        page = 1;
        if(restarted){  //初始状态为false
            restartActivity(this);
        }
        restarted = true;
    }

    class ItemClickListener implements android.widget.AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int i = questions.size()-1;
        }
    }

    /**
     * The back image finishes the screen. The finish text opens PreviewActivity with the group
     * number as an extra. The top button scrolls the inner list to its first row.
     */
    private class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.img_back_group_user_check_question:
                    //返回
                    finish();
                    break;
                case R.id.tv_group_user_check_question_finish:
                    //转到预览
                    Intent intent = new Intent(GroupUserCheckQuestionActivity.this, PreviewActivity.class);
                    //在下一个页面需要请求服务器的参数：
                    intent.putExtra("groupNumber",groupNumber);
                    startActivity(intent);
                    break;
                case R.id.ib_group_user_check_top:
                    //回到顶端
                    listView.getRefreshableView().smoothScrollToPosition(0);
                    break;
            }
        }
    }

    /**
     * Only two overloads add behaviour. The one taking a Call and an Exception shows a "server
     * busy" toast, and the one taking a String forwards a non-null response to applyResponse. The
     * others only call super.
     */
    private class ServerCallback extends d {
        @Override
        public void a(float progress, long total, int id) {
            super.a(progress, total, id);
        }
        @Override
        public void a(Call call, Exception e, int id) {
            //如果访问服务器失败，显示提示信息
            toastHelper.show("亲，服务器正忙！");
        }
        @Override
        public void a(String response, int id) {
            if (response != null) {
                applyResponse(response);
            }
        }
        @Override
        public void a(int id) {
            super.a(id);
        }
        @Override
        public void a(Request request, int id) {
            super.a(request, id);
        }
    }

    /**
     * When parsing yields entries, they are appended, the adapter is notified, the refresh
     * indicator is stopped and the count update is posted 500 ms later. Message 2 is posted in
     * every case, so an empty first page still shows the empty layout.
     */
    private void applyResponse(String response) {
        List<QuestionCollection> newQuestionList = parseQuestions(response);
        if (newQuestionList != null && newQuestionList.size() > 0) {
            questions.addAll(newQuestionList);
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
            handler.sendEmptyMessageDelayed(1, 500);
        }
        handler.sendEmptyMessageDelayed(2,500);
    }

    /**
     * 根据返回的JSON串解析数据
     */
    private List<QuestionCollection> parseQuestions(String json) {
        // parseQuestions never returns null. On a JSONException the entries parsed before the
        // failure are kept and returned. As a side effect it updates totalPage (e.g.
        // "totalPage":"3" sets 3) and total.
        List<QuestionCollection> entities = new ArrayList<>();
        try {

            JSONObject responseJson = new JSONObject(json);
            String totalPageString = responseJson.optString("totalPage");
            if (!TextUtils.isEmpty(totalPageString)) {
                totalPage = Integer.parseInt(totalPageString);
            }

            JSONArray datas = responseJson.optJSONArray("data");
            if (datas != null && datas.length() > 0) {
                for (int i = 0; i < datas.length(); i++) {
                    JSONObject object = (JSONObject) datas.get(i);
                    // Elements that are JSON null are skipped, so the result can be shorter than
                    // the array.
                    if (object == null) {
                        continue;
                    }
                    QuestionCollection entity = new QuestionCollection();
                    String id = object.optString("id");
                    // optString returns empty text for a missing key, so the id is only parsed and
                    // set when the server sent one.
                    if (!TextUtils.isEmpty(id)) {
                        entity.setId(Long.parseLong(id));
                    }
                    entity.setUuid(object.optString("uuid"));
                    entity.setGroupNumber(object.optString("groupNumber"));
                    entity.setType(object.optString("type"));
                    entity.setTitle(object.optString("title"));
                    String imgUrl=object.optString("imgUrl");
                    // A non-empty path without the server's collectionsData base gets that base in
                    // front. For example, "img/a.png" becomes the base followed by "img/a.png".
                    // Empty values and values that already contain the base are kept as they are.
                    if(!imgUrl.contains("http://www.data-server.example/collectionsData/")&&!TextUtils.isEmpty(imgUrl)){ //确保至少是一个URL
                        imgUrl = "http://www.data-server.example/collectionsData/"+imgUrl;
                    }
                    entity.setImgUrl(imgUrl);
                    entity.setAnswer1(object.optString("answer1"));
                    entity.setAnswer2(object.optString("answer2"));
                    entity.setAnswer3(object.optString("answer3"));
                    entity.setAnswer4(object.optString("answer4"));
                    entity.setAnswer5(object.optString("answer5"));
                    entity.setAnswer6(object.optString("answer6"));
                    entity.setAnswer7(object.optString("answer7"));
                    entity.setAnswer8(object.optString("answer8"));
                    entity.setTotal(object.optString("total"));
                    // This is overwritten for every entry, so after the loop it holds the last
                    // entry's value, which handler message 1 displays.
                    this.total = object.optString("total");
                    entity.setSelected(object.optString("selected"));
                    entity.setOperate_time(object.optString("operate_time"));
                    entities.add(entity);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return entities;
    }
    /**
     * The copied intent keeps the original extras, so groupNumber survives the relaunch. Passing
     * 0,0 to overridePendingTransition removes the transition animation, and finishing this
     * instance leaves only the fresh copy on the stack.
     */
    private void restartActivity(Activity activity){
        Intent intent = new Intent(activity.getIntent());
        intent.setClass(activity,activity.getClass());
        activity.startActivity(intent);
        activity.overridePendingTransition(0,0);
        activity.finish();
    }

    /**
     * The row-click and long-click handlers are empty. Only the update button acts: it stores the
     * row's entity as Gson JSON under the SharedPrefs key "questionCollection" and then opens
     * UpdateCheckQuestionActivity.
     */
    private void setAdapterListeners(QuestionCollectionAdapter adapter) {
        adapter.setItemClickListener(new QuestionCollectionAdapter.OnItemClickListener(){
            @Override
            public void onItemClick(int position, QuestionCollection entity) {
            }
        });
        adapter.setItemLongClickListener(new QuestionCollectionAdapter.OnItemLongClickListener(){
            @Override
            public void onItemLongClick(int position, QuestionCollection entity) {
            }
        });
        adapter.setButtonClickListener(new QuestionCollectionAdapter.OnItemButtonClickListener(){
            @Override
            public void onItemButtonClick(View v, int position, String content, QuestionCollection entity) {
                switch (v.getId()) {
                    case R.id.btn_question_answer_item_question_group_user_check_update:
                        //跳转到修正数据页面
                        //将问题存储到SharedPreference中
                        Gson gson = new Gson();
                        SharedPrefs.putString(getApplicationContext(),"questionCollection",gson.toJson(entity));
                        Intent intent = new Intent(GroupUserCheckQuestionActivity.this, UpdateCheckQuestionActivity.class);
                        startActivity(intent);
                        break;
                }
            }
        });
    }

    /**
     * Sleeps one second off the main thread, then notifies the adapter and ends the refresh
     * indicator on the main thread. The result is always null, and an interrupt only shortens the
     * wait.
     */
    class RefreshTask extends AsyncTask<Void, Void, String[]> { //普通异步任务模拟下拉刷新或者上拉加载更多
        @Override
        protected String[] doInBackground(Void... params) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            //刷新与加载更多通知总数据集发生了变化
            adapter.notifyDataSetChanged();
            listView.setRefreshing(false);
            listView.onRefreshComplete();
            super.onPostExecute(result);
        }
    }

    //刷新监听器
    class RefreshListener implements PullToRefreshBase.OnRefreshListener2<ListView> {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            // The page is incremented before the call. For example, with page 1 and totalPage 3,
            // page 2 is requested and page becomes 2. Once page reaches totalPage nothing is
            // requested, but RefreshTask still ends the indicator.
            if (page < totalPage) { //总页数
                requestPage(1, null, ++page);
            }
            new RefreshTask().execute();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            // A pull-up sends no request. It only runs RefreshTask, which ends the indicator after
            // a second.
            new RefreshTask().execute();
        }
    }

    //最后一个条目监听器
    class LastItemListener implements PullToRefreshBase.OnLastItemVisibleListener {
        @Override
        public void onLastItemVisible() {
            listView.setRefreshing(false);
        }
    }
}
