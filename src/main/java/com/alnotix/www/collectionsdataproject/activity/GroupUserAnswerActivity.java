/*
 * Shows, page by page, the questions one user answered inside a group, in a pull-to-refresh list.
 * onCreate reads the user and group from the intent, binds the views, wires the list to a
 * QuestionAdapter over the shared answerList, and then asks for page 1. Each request posts a JSON
 * body. Its callback passes the response text to appendAnswers, which parses it, updates
 * totalPage, appends the items to answerList and notifies the adapter. Pulling down asks for the
 * next page while currentPage is below totalPage, and RefreshTask closes the refresh indicator
 * after about a second.
 */
package com.alnotix.www.collectionsdataproject.activity;

import okhttp3.Call;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.question.adapter.QuestionAdapter;
import app.collection.UserSession;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alnotix.www.collectionsdataproject.R;
import com.alnotix.www.collectionsdataproject.base.BaseActivity;
import com.alnotix.www.collectionsdataproject.bean.UserAndGroup;
import com.alnotix.www.collectionsdataproject.bean.UserAnswerQuestion;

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

/**
 * 功能描述：小组中用户的答题情况
 *
 */
public class GroupUserAnswerActivity extends BaseActivity {

    /** 问题列表*/
    public PullToRefreshListView listView;
    /** 显示问题用的Adapter*/
    public QuestionAdapter adapter;
    /** 总页数*/
    public Integer totalPage = 1;
    /** 当前页数*/
    public int currentPage =1;
    /** 保存着需要显示的数据*/
    public LinkedList<UserAnswerQuestion> answerList = new LinkedList<>();
    public int pageSize;
    /** 跳转到主页*/
    public TextView mainTextView;
    public ImageView backPreviewImage;

    /** 回到顶部按钮*/
    public ImageButton topButton;
    /** 附加的字符串*/
    public String userName ,groupNumber;
    //请求的路径
    public String requestUrl;
    public RecyclerView recyclerView;

    public ImageButton backButton;

    /**
     * groupNumber and userName read here are sent with every page request. The intent must carry a
     * UserAndGroup under "userAndGroup", or the getter calls below fail on null.
     */
    private void readIntent() {
        Intent intent = getIntent();
        intent.getStringExtra("position");

        UserAndGroup userAndGroup = intent.getParcelableExtra("userAndGroup");
        groupNumber = userAndGroup.getGroupNumber();
        userName = userAndGroup.getUserName();



    }

    /**
     * 设置刷新列表数据
     */
    private void setupListView() {
        // One RefreshListener handles both pull directions, because OnRefreshListener2 splits
        // pull-down and pull-up into separate callbacks.
        listView.setOnRefreshListener(new RefreshListener());
        listView.setOnLastItemVisibleListener(new LastItemListener());
        // The pull-to-refresh widget wraps a plain ListView. The adapter, the context menu and the
        // long-press listener are attached to that inner view.
        ListView actualListView = listView.getRefreshableView();
        registerForContextMenu(actualListView);
        /*
        加载数据，
         */
        if (adapter == null) {
            // The adapter is built over answerList itself, so items later added with addAll appear
            // once notifyDataSetChanged is called, with no new adapter needed.
            adapter = new QuestionAdapter(this,R.layout.item_group_answer_user,answerList);
        } else {
            adapter.notifyDataSetChanged();
        }
        actualListView.setAdapter(adapter);
        /*
        设置长按问题列表的监听
         */
        actualListView.setOnItemLongClickListener(new ItemLongClickListener());
    }

    /**
     * The first argument is the order and the second is the page index. Page 1 matches the
     * starting value of currentPage.
     */
    private void requestFirstPage() {
        requestPage(1,1);
    }

    /**
     * 将控件绑定在对应的id上
     */
    private void bindViews() {

        backPreviewImage = (ImageView)findViewById(R.id.img_back_preview_question);
        listView =  (PullToRefreshListView)findViewById(R.id.refresh_list_view_mastermind);
        topButton = (ImageButton)findViewById(R.id.ib_mastermind_top);
        mainTextView = (TextView)findViewById(R.id.tv_group_user_main);
        // Each view gets its own ClickListener, and onClick tells them apart by view id.
        mainTextView.setOnClickListener(new ClickListener());
        backPreviewImage.setOnClickListener(new ClickListener());
        topButton.setOnClickListener(new ClickListener());

        //设置及点击事件打开
        listView.setOnItemClickListener(new ItemClickListener());
    }
    @Override
       public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order of these steps matters: findViewById in bindViews needs the layout set first,
        // and requestFirstPage needs userName and groupNumber from readIntent. setupListView must
        // also create the adapter before any response reaches appendAnswers, which notifies it.
        setContentView(R.layout.activity_group_user_answer);
        readIntent();
        bindViews();
        /*
        初始化列表
         */
        setupListView();
        /*
        请求第一页，
         */
        requestFirstPage();



    }

    public class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.ib_mastermind_top:
                    listView.getRefreshableView().smoothScrollToPosition(0);
                    break;

                //回退
                case R.id.img_back_preview_question:
                    finish();
                    break;
                // This is the last case, so the missing break only ends the switch.
                case R.id.tv_group_user_main :
                    startActivity(new Intent(GroupUserAnswerActivity.this, MainActivity.class));
            }
        }
    }

    /**
     * item点击事件。
     */
    public class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            /**
            * 如果点击在最后列表上，直接定位到最后一个元素上。
             */
            // position 从1开始，0是headerview
            int listSize = answerList.size();
            // List positions are shifted by one for the header row. A click past the data is
            // clamped to the last item: with 3 items, position 4 becomes 3, which is answerList
            // index 2.
            if (position> listSize) {
                position = listSize;
            }
            /**
             * 取出被点击的问题，目前没有使用。
             */
            UserAnswerQuestion question = answerList.get(position - 1);



        }

    }

    /**
     * 长按问题列表中一个条目，不做处理。
     */
    public class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
          // Returning false leaves the long press unconsumed, so the list can go on to show the
          // context menu registered in setupListView.
          return false;
        }
    }



    /**
     * 完成分页的功能。
     */
    public class RefreshListener implements  PullToRefreshBase.OnRefreshListener2<ListView> {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            // 如果当前页数小于总页数，开始请求后台下一页的数据
            if (currentPage < totalPage) {
                // Pre-increment moves currentPage forward before the request. With currentPage 1
                // and totalPage 3, page 2 is requested and currentPage becomes 2. Once currentPage
                // equals totalPage, no request is made, but RefreshTask still runs so the
                // indicator closes.
                requestPage(1, ++currentPage);
            }
            // 延时后结束刷新状态
            new RefreshTask().execute();
        }

        @Override
        public void onPullUpToRefresh(
                PullToRefreshBase<ListView> refreshView) {

            // Pulling up loads nothing and only ends the refresh indicator after the delay.
            new RefreshTask().execute();
        }

    }
    public class LastItemListener implements  PullToRefreshBase.OnLastItemVisibleListener {

        @Override
        public void onLastItemVisible() {

        }
    }

    /**
     * 刷新数据的异步任务。
     *
     *
     *
     */
    public class RefreshTask extends AsyncTask<Void, Void, String[]> {

        @Override
        public String[] doInBackground(Void... unused) {

            try {
                // The pause runs off the UI thread and delays the end of the refresh animation by
                // one second. An interruption just ends the wait early.
                Thread.sleep(1 * 1000);
            } catch (InterruptedException e) {
            }
            return null;
        }



        @Override
        public void onPostExecute(String[] result) {

            // onPostExecute runs on the UI thread. onRefreshComplete must be called, or the list
            // stays in its refreshing state.
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
            super.onPostExecute(result);
        }
    }
    /**
     * 请求问题列表的回调。
     */
    public class AnswerListCallback extends i.h.a.a.e.d {

        @Override
        public void a(int id) {
            super.a(id);
        }

        @Override
        public void a(float progress, long total, int id) {
            super.a(progress, total, id);
        }

        /**
         * 请求失败
         *
         * @param call
         * @param e
         * @param id
         */
        @Override
        public void a(Call call, Exception e, int id) {
            toastHelper.show("亲，服务器正忙！");
            // Rolls currentPage back by one, so the page requested last is asked for again on the
            // next pull down. For example, 2 becomes 1, and the next pull requests page 2 again.
            currentPage--;
        }

        /**
         * 请求到数据之后追加到列表
         *
         * @param response
         * @param id
         */
        @Override
        public void a(String response, int id) {
            // A null response is ignored. Any other response is parsed and appended.
            if (response != null) {
                appendAnswers(response);
            }
        }

        @Override
        public void a(Request httpResponse, int id) {
            super.a(httpResponse, id);
        }
    }

    /**
     * 追加问题到适配器
     *
     * @param response
     */
    private void appendAnswers(String response) {
        /*
        调用下面方法解析数据
         */
        List<UserAnswerQuestion> list = parseAnswers(response);
        // When the response holds no items or cannot be parsed, both the list and the adapter are
        // left unchanged.
        if (list != null && list.size() > 0) {
            answerList.addAll(list);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 请求指定页的数据，结果在回调中解析后加入到answerList中。
     */
    private void requestPage(int order, int pageIndex) {

        /*
        定义body，需要上传的参数，放在里面。
         */
        Map<String, String> params = new HashMap<String, String>();
        // Every value is a string, including the page number, which is turned into decimal text.
        // userName is sent under the key userNumber.
        params.put("uuid", UserSession.getCurrentUser().getUuid());
        params.put("userNumber", userName);
        params.put("groupNumber", groupNumber);
        params.put("order", "ASC");
        params.put("page", "" + pageIndex);


       /*
       整理成json格式
        */
        JSONObject json = new JSONObject(params);

        StringBuilder stringBuilder = new StringBuilder();

        // Wraps the parameters under one key, giving {"infor":{...}}, for example
        // {"infor":{"page":"2",...}}. HashMap does not fix the order of the inner keys.
        String body = stringBuilder.append("{\"infor\":")

                .append(json)

                .append("}").toString();

        requestUrl = "http://www.collector.example/collectionsData/GroupUserAnswerQuestionCollectionServlet";


        // A new AnswerListCallback is created for each request, and every callback writes into the
        // same answerList and currentPage.
        i.h.a.a.b
                .j()
                .a(requestUrl)
                .a(115)
                .b(body)
                .a(MediaType.parse("application/json; charset=utf-8"))
                .a()
                .b(new AnswerListCallback());
    }

    /**
     * 解析问题列表
     *
     * @param response
     * @return
     */
    private List<UserAnswerQuestion> parseAnswers(String response) {
        List<UserAnswerQuestion> answers = new ArrayList<UserAnswerQuestion>();
        try {
            // If the response is not a JSON object, this constructor throws and an empty list is
            // returned.
            JSONObject responseJson = new JSONObject(response);
            String totalPageString = responseJson.optString("totalPage");
            // totalPage keeps its previous value when the response omits totalPage or leaves it
            // empty, so the pull-down limit stays in force.
            if (!TextUtils.isEmpty(totalPageString)) {
                this.totalPage = Integer.parseInt(totalPageString);
            }
            // A missing or empty "data" array yields an empty list.
            JSONArray array = responseJson.optJSONArray("data");
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    //将array数据进行提取
                    JSONObject object = (JSONObject) array.get(i);
                    if (object != null) {
                        //将提取到的字段信息存储后加入到集合
                        UserAnswerQuestion question = new UserAnswerQuestion();

                        // The id is set only when present and not empty. optString returns an
                        // empty string for a missing key, so the other fields default to empty
                        // text rather than null.
                        String idStr = object.optString("id");
                        if (!TextUtils.isEmpty(idStr)) {
                            question.setId(Long.parseLong(idStr));
                        }

                        question.setTitle(object.optString("title"));
                        question.setUserName(object.optString("userName"));
                        question.setIcon(object.optString("icon"));
                        question.setMtype(object.optString("mtype"));
                        question.setAnswer1(object.optString("answer1"));
                        question.setAnswer2(object.optString("answer2"));
                        question.setAnswer3(object.optString("answer3"));
                        question.setAnswer4(object.optString("answer4"));
                        question.setAnswer5(object.optString("answer5"));
                        question.setAnswer6(object.optString("answer6"));
                        question.setAnswer7(object.optString("answer7"));
                        question.setAnswer8(object.optString("answer8"));
                        String imgUrl = object.optString("imgUrl");
                        // A relative image path gets the service base path prefixed. For example,
                        // "img/a.png" becomes base + "img/a.png", while paths that already contain
                        // the base, and empty values, are left as they are.
                        if (!TextUtils.isEmpty(imgUrl) && !imgUrl.contains("http://www.collector.example/collectionsData/")) {
                            imgUrl = "http://www.collector.example/collectionsData/" + imgUrl;
                        }
                        question.setImgUrl(imgUrl);
                        question.setSelected(object.optString("selected"));
                        //点赞
                        question.setPraise(object.optString("praise"));
                        //uuid
                        question.setUuid(object.optString("uuid"));
                        question.setGroupNumber(object.optString("groupNumber"));
                        question.setListSelect(object.optString("listSelect"));
                        question.setInputValue(object.optString("inputValue"));
                        question.setTotal(object.optString("total"));
                        question.setFans(object.optString("fans"));
                        question.setOperate_time(object.optString("operate_time"));

                        answers.add(question);
                    }
                }
            }
        } catch (JSONException e) {
            // Items added before a later JSONException are still returned, so a partly parsed page
            // is still appended.
            e.printStackTrace();
        }
        return answers;
    }

}
