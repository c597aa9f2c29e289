/*
 * Shows a paged list of question collections for one group and user, lets the user answer them,
 * and marks the set as finished. onCreate binds the views, attaches QuestionAdapter5 to the
 * pull-to-refresh list, then reads groupNumber and userNumber from the intent and loads page 1
 * through loadPage. Each page response reaches appendPage through PreviewCallback; appendPage
 * parses it with parseCollections, adds the items to the shared collections list and posts handler
 * messages that update the counter and the empty view. The adapter's submit callback loads the
 * next page while pageIndex is below totalPage. Its onNext callback hides the list and sends the
 * finish body, and an "ok" status in the reply leads to MainActivity.
 */
package com.alnotix.www.collectionsdataproject.activity;

import okhttp3.Call;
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

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alnotix.www.collectionsdataproject.R;
import com.alnotix.www.collectionsdataproject.base.BaseActivity;
import com.alnotix.www.collectionsdataproject.bean.QuestionCollection;
import com.alnotix.www.collectionsdataproject.bean.Person;

import app.question.adapter.QuestionAdapter5;
import app.collection.SharedPrefs;
import app.collection.UserSession;

import i.h.a.a.b;
import i.h.a.a.e.d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import okhttp3.Request;
import okhttp3.MediaType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPreviewActivity extends BaseActivity {

    public ImageButton topButton;
    public LinearLayout finishAnswerLayout;
    public TextView sampleTextView;
    public PullToRefreshListView refreshListView;
    public RecyclerView recyclerView;
    public ImageView backButton;
    /**
     * The single list that backs the adapter; shown code only ever appends to it, so every loaded
     * page stays in it and in the same order.
     */
    public LinkedList<QuestionCollection> collections = new LinkedList<>();
    public QuestionAdapter5 adapter;
    public String previewUrl;
    /**
     * Starts at 1 and is overwritten by the server's totalPage in parseCollections; pageIndex is
     * pre-incremented before each next-page load, so with totalPage 3 pages 2 and 3 are requested,
     * then 3 < 3 stops further loads.
     */
    public Integer totalPage = 1;
    public int pageIndex = 1;
    /**
     * Index into collections of the item handed to AnswerActivity; as an int field it starts at 0.
     */
    public int position;
    public ImageButton extraImageButton;
    /**
     * Holds the "total" string of the last item parsed, used as the denominator of the
     * loaded/total counter.
     */
    public String totalCount;
    /**
     * Both numbers come from the launching intent and are sent in every page body and in the
     * finish body.
     */
    public String groupNumber;
    public String userNumber;
    public LinearLayout noDataLayout;
    public TextView questionCountView;
    // 1: go to main screen, 2: refresh the question counter, 3: toggle the empty view
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    Intent intent = new Intent(UserPreviewActivity.this, MainActivity.class);
                    startActivity(intent);
                    break;
                case 2:
                    // Example: with 10 items loaded and totalCount "25" the counter reads "10/25";
                    // nothing changes while the list is empty.
                    if (collections != null && collections.size()>0){
                        questionCountView.setText(collections.size()+"/"+totalCount);
                    }
                    break;
                case 3:
                    // An empty list shows the no-data layout and hides the sample text view, which
                    // is the entry point into AnswerActivity.
                    if (collections.size()<1 || collections == null){
                        sampleTextView.setVisibility(View.GONE);
                        noDataLayout.setVisibility(View.VISIBLE);
                    }else {
                        sampleTextView.setVisibility(View.VISIBLE);
                        noDataLayout.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Must run after setContentView, since the findViewById lookups need the inflated layout; each
     * view gets its own ClickListener, which dispatches on the view id.
     */
    private void bindViews(){
        backButton = (ImageView) findViewById(R.id.img_back_preview_question);
        sampleTextView = (TextView) findViewById(R.id.et_content_sample);
        refreshListView = (PullToRefreshListView) findViewById(R.id.refresh_list_view_mastermind_user_preview);
        topButton = (ImageButton) findViewById(R.id.ib_mastermind_top);
        finishAnswerLayout = (LinearLayout)findViewById(R.id.ll_finish_user_answer);
        noDataLayout = (LinearLayout) findViewById(R.id.ll_user_preview_no_data);
        questionCountView = (TextView) findViewById(R.id.tv_question_count);
        sampleTextView.setOnClickListener(new ClickListener());
        backButton.setOnClickListener(new ClickListener());
        topButton.setOnClickListener(new ClickListener());
        refreshListView.setOnItemClickListener(new ItemClickListener());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_preview);
        // Order matters: setupList needs refreshListView from bindViews, and the adapter must
        // exist before loadFromIntent starts a load whose response calls notifyDataSetChanged.
        bindViews();
        setupList();
        loadFromIntent();
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Only a non-empty page is appended and ends the refresh indicator, but message 3 is always
     * posted, so an empty first page shows the no-data layout after 200 ms.
     */
    private void appendPage(String body){
        List<QuestionCollection> questionCollections = parseCollections(body);
        if (questionCollections != null && questionCollections.size()>0){
            collections.addAll(questionCollections);
            adapter.notifyDataSetChanged();
            refreshListView.setRefreshing(false);
            handler.sendEmptyMessageDelayed(2,200);
        }
        handler.sendEmptyMessageDelayed(3,200);
    }

    /**
     * Wraps the field map in an outer object under "infor", for example
     * {"infor":{"uuid":…,"page":"2",…}}; key order follows the HashMap, and it needs a current
     * user from UserSession because getUuid is called on the result.
     */
    private String buildPageBody(int pageIndex){
        Person person = UserSession.getCurrentUser();
        HashMap<String, String> map = new HashMap<>();
        map.put("uuid",person.getUuid());
        map.put("groupNumber",groupNumber);
        map.put("userNumber",userNumber);
        map.put("order","ASC");
        map.put("page",pageIndex+"");
        JSONObject jsonObject = new JSONObject(map);
        return "{\"infor\":"+jsonObject+"}";
    }

    /**
     * Same chain as loadPage, but with the finish endpoint, the finish body and FinishCallback as
     * the receiver.
     */
    private void postFinishQuestions(){
        b.j()
                .a("http://www.collector.example/collectionsData/FinishQuestionCollectionServlet")
                .a(115)
                .b(buildFinishBody())
                .a(MediaType.parse("application/json; charset=utf-8"))
                .a().b(new FinishCallback());
    }

    /**
     * Carries only the group and user numbers, with no uuid or page, in the same "infor" wrapper.
     */
    private String buildFinishBody(){
        HashMap<String, String> map = new HashMap<>();
        map.put("groupNumber",groupNumber);
        map.put("userNumber",userNumber);
        JSONObject jsonObject = new JSONObject(map);
        return "{\"infor\":"+jsonObject+"}";
    }

    /**
     * The adapter is created only once, over the same collections list, so later appends show
     * after notifyDataSetChanged without a new adapter.
     */
    private void setupList(){
        refreshListView.setOnRefreshListener(new RefreshListener());
        refreshListView.setOnLastItemVisibleListener(new LastItemVisibleListener());
        ListView actualListView = refreshListView.getRefreshableView();
        registerForContextMenu(actualListView);
        if (adapter == null) {
            adapter = new QuestionAdapter5(this, R.layout.item_question_answer_user, collections);
            actualListView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        setupAdapterListeners(adapter);
    }


    /**
     * Missing extras leave the numbers null; the first load always asks for page 1, matching the
     * initial pageIndex.
     */
    private void loadFromIntent(){
        Intent intent = getIntent();
        groupNumber = intent.getStringExtra("groupNumber");
        userNumber = intent.getStringExtra("userNumber");
        loadPage(1,null,1);
    }



    public class ClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.et_content_sample){
                // Only acts once at least one item is loaded, since collections.get(position)
                // needs a valid index.
                if (collections != null && collections.size()>=1){
                    QuestionCollection questionCollection = collections.get(position);
                    // Position, item id, totalPage and the whole loaded list are serialized with
                    // Gson and stored under the "answer" key in SharedPrefs before AnswerActivity
                    // starts, rather than being passed as intent extras.
                    Gson gson = new Gson();
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("position",position);
                    map.put("itemIndex",questionCollection.getId());
                    map.put("totalPage",totalPage);
                    map.put("data",collections);
                    String json = gson.toJson(map);
                    SharedPrefs.putString(getApplicationContext(), "answer", json);
                    Intent intent = new Intent(UserPreviewActivity.this, AnswerActivity.class);
                    startActivity(intent);
                }
            }else if (viewId == R.id.ib_mastermind_top){
                // Scrolls the inner ListView, not the pull-to-refresh wrapper, back to the first
                // row.
                refreshListView.getRefreshableView().smoothScrollToPosition(0);
            }else if (viewId == R.id.img_back_preview_question){
                finish();
            }
        }
    }

    public class RefreshListener implements PullToRefreshBase.OnRefreshListener2<ListView> {

        /**
         * Pull-down advances to the next page as well as running RefreshTask, so repeated pulls
         * walk through pages until pageIndex reaches totalPage.
         */
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView){
            // load the next page while there is one
            if (pageIndex < totalPage){
                loadPage(1,null,++pageIndex);
            }
            // Runs on every pull, even with no more pages, so the refresh animation always ends
            // about a second later.
            new RefreshTask().execute();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            // Pull-up loads nothing and only waits for RefreshTask to end the refresh.
            new RefreshTask().execute();
        }
    }

    public class LastItemVisibleListener implements PullToRefreshBase.OnLastItemVisibleListener{

        @Override
        public void onLastItemVisible() {
            // Reaching the last row clears the refreshing state instead of loading more.
            refreshListView.setRefreshing(false);
        }
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int lastIndex = collections.size() - 1;
        }
    }



    /**
     * Always returns a list, never null: empty when "data" is missing or empty. As a side effect
     * it updates totalPage and totalCount.
     */
    private List<QuestionCollection> parseCollections(String json){
        List<QuestionCollection> list = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            String totalPageStr = jsonObject.optString("totalPage");
            if(!TextUtils.isEmpty(totalPageStr)){
                totalPage = Integer.parseInt(totalPageStr);
            }
            JSONArray jsonArray = jsonObject.optJSONArray("data");
            if (jsonArray != null && jsonArray.length()>0) {
                for (int i=0;i<jsonArray.length();i++){
                    JSONObject object =(JSONObject) jsonArray.get(i);
                    if (object != null){
                        QuestionCollection collection = new QuestionCollection();
                        String id = object.optString("id");
                        String uuid = object.optString("uuid");
                        String groupNumber = object.optString("groupNumber");
                        String userName = object.optString("userName");
                        String icon = object.optString("icon");
                        String type = object.optString("type");
                        String title = object.optString("title");
                        String imgUrl = object.optString("imgUrl");
                        String answer1 = object.optString("answer1");
                        String answer2 = object.optString("answer2");
                        String answer3 = object.optString("answer3");
                        String answer4 = object.optString("answer4");
                        String answer5 = object.optString("answer5");
                        String answer6 = object.optString("answer6");
                        String answer7 = object.optString("answer7");
                        String answer8 = object.optString("answer8");
                        String total = object.optString("total");
                        String fans = object.optString("fans");
                        String praise = object.optString("praise");
                        String operate_time = object.optString("operate_time");
                        // The id is parsed only when present, so items without one keep
                        // QuestionCollection's default id.
                        if (!TextUtils.isEmpty(id)) {
                            collection.setId(Long.parseLong(id));
                        }
                        collection.setUuid(uuid);
                        // userNumber comes from the activity field, while groupNumber here is the
                        // local read from the JSON item and shadows the field.
                        collection.setUserNumber(userNumber);
                        collection.setGroupNumber(groupNumber);
                        collection.setUserName(userName);
                        collection.setType(type);
                        collection.setTitle(title);
                        collection.setTotal(total);
                        // Overwritten per item, so after the loop totalCount holds the last item's
                        // total.
                        totalCount = total;
                        collection.setFans(fans);
                        collection.setPraise(praise);
                        collection.setOperate_time(operate_time);
                        collection.setAnswer1(answer1);
                        collection.setAnswer2(answer2);
                        collection.setAnswer3(answer3);
                        collection.setAnswer4(answer4);
                        collection.setAnswer5(answer5);
                        collection.setAnswer6(answer6);
                        collection.setAnswer7(answer7);
                        collection.setAnswer8(answer8);
                        // relative paths are completed with the server base address
                        if(!TextUtils.isEmpty(icon) && !icon.contains("http://www.collector.example/collectionsData/")){
                            icon = "http://www.collector.example/collectionsData/"+icon;
                        }
                        collection.setIcon(icon);
                        // Same rule as for icon; only this one base address is checked, so any
                        // other value, even a full address on another host, gets the prefix.
                        if (!TextUtils.isEmpty(imgUrl) && !imgUrl.contains("http://www.collector.example/collectionsData/")){
                            imgUrl = "http://www.collector.example/collectionsData/"+imgUrl;
                        }
                        collection.setImgUrl(imgUrl);
                       list.add(collection);
                    }
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Always targets the same preview servlet; only index reaches the body through buildPageBody,
     * and the response goes to PreviewCallback.
     */
    private void loadPage(int type,String value,int index){
        String servletName;
        servletName =  "PreviewQuestionCollectionServlet";
        previewUrl = "http://www.collector.example/collectionsData/"+servletName;
        b.j()
                .a(previewUrl)
                .a(115)
                .b(buildPageBody(index))
                .a(MediaType.parse("application/json; charset=utf-8"))
                .a().b(new PreviewCallback());
    }


    /**
     * Wires the adapter's item, long-click and submit callbacks back into this activity's list and
     * counter.
     */
    private void setupAdapterListeners(QuestionAdapter5 questionAdapter) {
        questionAdapter.setOnItemClickListener(new QuestionAdapter5.OnItemClickListener() {
            @Override
            public void onItemClick(int position, QuestionCollection item) {
                if (item == null) {
                    return;
                }
                // Refreshes the counter directly rather than through handler message 2.
                questionCountView.setText(collections.size()+"/"+totalCount);
            }
        });
        questionAdapter.setOnItemLongClickListener(new QuestionAdapter5.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(int position, QuestionCollection item) {

            }
        });
        questionAdapter.setSubmitListener(new QuestionAdapter5.SubmitListener() {
            @Override
            public void onSubmit(View v, int position, String type, String answer) {
                // Only the item's submit button counts, and each submit loads one more page while
                // pages remain, so pages arrive as the user answers.
                if (v.getId() == R.id.btn_item_question_answer_submit){
                    if (pageIndex < totalPage){
                        loadPage(1,null,++pageIndex);
                    }
                }
            }

            @Override
            public void onNext() {
                refreshListView.setVisibility(View.GONE);
                finishAnswerLayout.setVisibility(View.VISIBLE);
                postFinishQuestions();
            }
        });
    }

    /**
     * Waits a second off the main thread, then on the main thread refreshes the adapter and ends
     * both refresh states.
     */
    public class RefreshTask extends AsyncTask<Void, Void, String[]> {

        public RefreshTask(){

        }

        @Override
        public String[] doInBackground(Void... params) {
            try {
                // An interrupt only cuts the wait short; the result is always null and
                // onPostExecute ignores it.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            return null;
        }

        @Override
        public void onPostExecute(String[] result) {
            adapter.notifyDataSetChanged();
            refreshListView.setRefreshing(false);
            refreshListView.onRefreshComplete();
            super.onPostExecute(result);
        }
    }

    public class PreviewCallback extends d{
        @Override
        public void a(Request request, int id) {
            super.a(request, id);
        }

        @Override
        public void a(int id) {
            super.a(id);
        }

        /**
         * On failure a toast is shown and nothing is appended, so the list keeps its earlier
         * pages.
         */
        @Override
        public void a(Call call, Exception e, int id) {
            toastHelper.show("亲，服务器正忙！");
        }

        @Override
        public void a(String response, int id) {
            // A null response is dropped without touching the list or the handler.
            if (response != null){
              appendPage(response);
            }
        }

        @Override
        public void a(float progress, long total, int id) {
            super.a(progress, total, id);
        }
    }

    public class FinishCallback extends d{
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
            toastHelper.show("亲，服务器正忙！");
        }

        /**
         * Only status "ok" posts message 1, which opens MainActivity after 1.5 s; any other status
         * leaves the finish layout shown.
         */
        @Override
        public void a(String response, int id) {
            try {
                if (response != null){
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.optString("status");
                    if ("ok".equals(status)) {
                        handler.sendEmptyMessageDelayed(1,1500);
                    }
                }
            } catch (Exception e) {
                // Parse errors are only printed, with the same result as a non-ok status.
                e.printStackTrace();
            }
        }

        @Override
        public void a(float progress, long total, int id) {
            super.a(progress, total, id);
        }
    }

}
