/*
 * Shows a paged list of question collections for the group number passed in the launching intent,
 * fetching each page from a server and appending it to one linked list that backs the adapter.
 * onCreate binds views first, then the list and its listeners, then requests data, because each
 * step uses what the previous one set up. requestPage builds a JSON body from the current user and
 * page number, and PreviewCallback hands the reply to appendQuestions. appendQuestions parses the
 * reply, updates totalPage and total, and posts message 2 so the handler shows either the empty
 * layout or the count. Submitting an answer, or pulling down, requests the next page while
 * currentPage is below totalPage.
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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alnotix.www.collectionsdataproject.R;
import com.alnotix.www.collectionsdataproject.base.BaseActivity;
import com.alnotix.www.collectionsdataproject.bean.Person;
import com.alnotix.www.collectionsdataproject.bean.QuestionCollection;

import app.question.adapter.QuestionAdapter2;
import app.collection.ToastHelper;
import app.collection.UserSession;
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

public class PreviewActivity extends BaseActivity {

    public String serviceUrl;
    public LinearLayout cafeLayout;
    public TextView questionCountView;
    public TextView mainLinkView;

    /**
     * Static accessors like this one let the inner listener and callback classes reach instance
     * fields; each reads the live field, so callers see the latest parsed value.
     */
    public static String getTotal(PreviewActivity previewActivity) {
        return previewActivity.total;
    }
    public PullToRefreshListView listView;
    public QuestionAdapter2 adapter;
    public ImageButton topButton;
    public ImageView backButton;
    public String groupNumber;
    /**
     * Starts at 1, equal to currentPage, so no further page is requested until a reply's totalPage
     * raises it; parseQuestions overwrites it only when that field is non-empty.
     */
    public Integer totalPage = 1;
    public LinearLayout finishLayout;
    /**
     * Text shown by message 2; parseQuestions overwrites it for every item, so it ends up holding
     * the last parsed item's total.
     */
    public String total;

    public static QuestionAdapter2 getAdapter(PreviewActivity previewActivity) {
        return previewActivity.adapter;
    }

    public static LinearLayout getFinishLayout(PreviewActivity previewActivity) {
        return previewActivity.finishLayout;
    }
    public static PullToRefreshListView getListView(PreviewActivity previewActivity) {
        return previewActivity.listView;
    }

    public static Handler getHandler(PreviewActivity previewActivity) {
        return previewActivity.handler;
    }

    public static int getCurrentPage(PreviewActivity previewActivity) {
        return previewActivity.currentPage;
    }

    /**
     * Pre-increments, so it returns the new value: from 1 it sets currentPage to 2 and returns 2,
     * and that is the page requested.
     */
    public static int incrementPage(PreviewActivity previewActivity) {
        return ++previewActivity.currentPage;
    }

    /**
     * initData requests page 1, so counting starts here; the field only grows, through
     * incrementPage.
     */
    public int currentPage = 1;
    /**
     * The adapter is built over this same list, so appended pages appear once notifyDataSetChanged
     * runs; nothing in this class removes items.
     */
    public LinkedList<QuestionCollection> questions = new LinkedList<QuestionCollection>();
    public static LinkedList<QuestionCollection> getQuestions(PreviewActivity previewActivity) {
        return previewActivity.questions;
    }

    public static TextView getQuestionCountView(PreviewActivity previewActivity) {
        return previewActivity.questionCountView;
    }

    public static LinearLayout getCafeLayout(PreviewActivity previewActivity) {
        return previewActivity.cafeLayout;
    }

    public static Integer getTotalPage(PreviewActivity previewActivity) {
        return previewActivity.totalPage;
    }

    public static ToastHelper getToaster(PreviewActivity previewActivity) {
        return previewActivity.toastHelper;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: initListView uses listView from initViews, and the reply handled after
        // initData needs the adapter from initListView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        initViews();
        initListView();
        initData();
    }

    /**
     * Created as a field of an activity, so it is bound to the main thread and its delayed
     * messages may touch views. Message 1 opens MainActivity; message 2 follows each appended
     * reply.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    startActivity(new Intent(PreviewActivity.this,MainActivity.class));
                    break;
                case 2:
                    // After a reply an empty list shows cafeLayout; otherwise the count view shows
                    // total, for example "12", and cafeLayout is hidden.
                    if( (PreviewActivity.getQuestions(PreviewActivity.this)==null) || (PreviewActivity.getQuestions(PreviewActivity.this).size()<1) ){
                        PreviewActivity.getCafeLayout(PreviewActivity.this).setVisibility(View.VISIBLE);
                    }else{
                        PreviewActivity.getQuestionCountView(PreviewActivity.this).setText(total+"");
                        PreviewActivity.getCafeLayout(PreviewActivity.this).setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };




    private void initViews() {
        backButton = (ImageView) findViewById(R.id.img_back_preview_question);
        listView = (PullToRefreshListView)findViewById(R.id.refresh_list_view_mastermind);
        topButton = (ImageButton) findViewById(R.id.ib_mastermind_top);
        finishLayout = (LinearLayout) findViewById(R.id.ll_finish_preview);
        cafeLayout = (LinearLayout) findViewById(R.id.ll_preview_cafe);
        mainLinkView = (TextView) findViewById(R.id.tv_preview_main);
        questionCountView = (TextView) findViewById(R.id.tv_preview_question_count);

        // All three clickable views share one listener class that dispatches on view id.
        mainLinkView.setOnClickListener(new PreviewClickListener());
        backButton.setOnClickListener(new PreviewClickListener());
        topButton.setOnClickListener(new PreviewClickListener());
        listView.setOnItemClickListener(new PreviewItemClickListener());
    }

    /**
     *初始化ListView
     */
    private void initListView(){
        listView.setOnRefreshListener(new RefreshListener());
        listView.setOnLastItemVisibleListener(new LastItemListener());
        ListView refreshableView = listView.getRefreshableView();
        // The context menu is registered on the inner ListView, but onCreateContextMenu only
        // defers to the superclass.
        registerForContextMenu(refreshableView);
        // On the first call adapter is null, so it is created over questions, the list
        // appendQuestions later fills.
        if( adapter == null ) {
            adapter = new QuestionAdapter2(this, R.layout.item_question_answer, questions);
            refreshableView.setAdapter(adapter);
        }else{
            adapter.notifyDataSetChanged();
        }

        // 绑定监听器
        bindAdapterListeners(adapter);
    }

    /**
     * Ini the data
     */
    private void initData() {
        // Read before requestPage because buildRequestBody puts groupNumber into the request body.
        groupNumber = getIntent().getStringExtra("groupNumber");
        requestPage(1,null,1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    // Associate listeners with list view items.
    private void bindAdapterListeners(QuestionAdapter2 adapter){
        adapter.setClickListener(new QuestionAdapter2.OnItemClickListener() {
            @Override
            public void onItemClick(int position, QuestionCollection entryItem) {

            }
        });

        adapter.setLongClickListener(new QuestionAdapter2.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(int position, QuestionCollection entryItem) {
            }
        });

        adapter.setAnswerListener(new QuestionAdapter2.OnAnswerListener(){

            // Only the submit button pages forward, and only while pages remain. With currentPage
            // 1 and totalPage 3, it requests page 2; after page 3 it requests nothing.
            @Override
            public void onAnswerSelected(View v, int i, String qid, String answerIndex) {
                //刷新一个page
                if( ( v.getId() == R.id.btn_question_answer_preview_submit)
                        && (getCurrentPage(PreviewActivity.this) < getTotalPage(PreviewActivity.this))){
                    requestPage(1,null,incrementPage(PreviewActivity.this));
                }
            }

            @Override
            public void onAnswerChanged() {
                // Swaps the list for the finish layout, then 1500 ms later message 1 makes the
                // handler open MainActivity.
                getListView(PreviewActivity.this).setVisibility(View.GONE);
                getFinishLayout(PreviewActivity.this).setVisibility(View.VISIBLE);
                getHandler(PreviewActivity.this).sendEmptyMessageDelayed(1,1500);
            }
        });
    }

    /**
     * Every call rebuilds the body for the given page and sends a new request; replies are
     * appended in the order they arrive.
     */
    private void requestPage(int action,String order,int page){
        // 提交请求
        serviceUrl = "https://www.quizserver.example/collectionsData/PreviewQuestionCollectionServlet";
        // The chain receives the service URL, the number 115, the JSON body and the UTF-8 JSON
        // media type. A new PreviewCallback is passed last, and its overrides route a string to
        // appendQuestions.
        i.h.a.a.b.j().a(serviceUrl).a(115).b(buildRequestBody(page))
                .a(MediaType.parse("application/json; charset=utf-8")).a().b(new PreviewCallback());

    }

    private String buildRequestBody(int page){
        // The current user is dereferenced directly, so a signed-in session must exist before this
        // screen loads data.
        Person currentPerson = UserSession.getCurrentUser();
        String uuid = currentPerson.getUuid();
        String userNumber = currentPerson.getPhone();
        Map<String, String> params = new HashMap<String, String>();
        params.put("uuid",uuid);
        params.put("groupNumber",groupNumber);
        params.put("userNumber",userNumber);
        params.put("order","ASC");
        params.put("page",page+"");
        // Every value is a string, the page included, and order is always ASC. For page 2 the
        // result is {"infor":{...,"page":"2",...}}, with the key order inside set by the HashMap.
        JSONObject jsonObject = new JSONObject(params);
        String jsonParams = jsonObject.toString();
        return "{" + "\"infor\":" + jsonParams + "}";
    }

    /**
     * Never returns null. If the reply lacks data or it is empty, the list is empty; a
     * JSONException stops parsing and returns the items built so far. It also updates totalPage
     * and total as side effects.
     */
    private List<QuestionCollection> parseQuestions(String data) {
        List<QuestionCollection> questionCollectionList = new ArrayList<QuestionCollection>();
        try
        {
            JSONObject jsonObj = new JSONObject(data);
            // An absent or empty totalPage leaves the previous value, so paging limits persist
            // across replies.
            String pages = jsonObj.optString("totalPage");
            if( !TextUtils.isEmpty(pages) ){
                totalPage = Integer.parseInt(pages);
            }

            JSONArray collectionsArray = jsonObj.optJSONArray("data");
            //更新试题列表
            if( (collectionsArray != null) && (collectionsArray.length()>0) ) {
                JSONObject jsonObject;
                for (int i = 0; i < collectionsArray.length(); i++) {
                    jsonObject = (JSONObject)collectionsArray.get(i);
                    if( jsonObject != null ) {
                        QuestionCollection questionCollection = new QuestionCollection();
                        // Ini the question object and add it into the list.
                        String id = jsonObject.optString("id");
                        // An id is set only when present; otherwise the object's default id is
                        // kept.
                        if (!TextUtils.isEmpty(id)) {
                            questionCollection.setId(Long.parseLong(id));
                        }
                        questionCollection.setUuid(jsonObject.optString("uuid"));
                        questionCollection.setGroupNumber(jsonObject.optString("groupNumber"));
                        questionCollection.setUserName(jsonObject.optString("userName"));
                        String icon = jsonObject.optString("icon");
                        // A relative icon path gets the fixed base prefix, so "a.png" becomes the
                        // base followed by a.png. Values already containing the base, and empty
                        // values, are kept as they are.
                        if( !icon.contains("http://www.quizserver.example/collectionsData/") && !TextUtils.isEmpty(icon) ){
                            icon = "http://www.quizserver.example/collectionsData/" + icon;
                        }
                        questionCollection.setIcon(icon);
                        questionCollection.setType(jsonObject.optString("type"));
                        questionCollection.setTitle(jsonObject.optString("title"));
                        String img = jsonObject.optString("imgUrl");
                        // Same prefixing rule as the icon, applied to the question image.
                        if( !img.contains("http://www.quizserver.example/collectionsData/") && !TextUtils.isEmpty(img) ){
                            img = "http://www.quizserver.example/collectionsData/" + img;
                        }
                        questionCollection.setImgUrl(img);
                        questionCollection.setAnswer1(jsonObject.optString("answer1"));
                        questionCollection.setAnswer2(jsonObject.optString("answer2"));
                        questionCollection.setAnswer3(jsonObject.optString("answer3"));
                        questionCollection.setAnswer4(jsonObject.optString("answer4"));
                        questionCollection.setAnswer5(jsonObject.optString("answer5"));
                        questionCollection.setAnswer6(jsonObject.optString("answer6"));
                        questionCollection.setAnswer7(jsonObject.optString("answer7"));
                        questionCollection.setAnswer8(jsonObject.optString("answer8"));
                        String total = jsonObject.optString("total");
                        questionCollection.setTotal(total);
                        // Written per item, so after the loop the activity shows the last item's
                        // total.
                        this.total = total;
                        questionCollection.setFans(jsonObject.optString("fans"));
                        questionCollection.setPraise(jsonObject.optString("praise"));
                        questionCollection.setOperate_time(jsonObject.optString("operate_time"));
                        questionCollectionList.add(questionCollection);
                    }
                }
            }

        } catch ( JSONException e) {
            e.printStackTrace();
        }

        return questionCollectionList;
    }

    private void appendQuestions(String result) {
        List<QuestionCollection> newQuestions = parseQuestions(result);

        // onRefreshComplete runs only when items arrived, but message 2 is posted 500 ms later
        // either way, so an empty first page shows the empty layout.
        if( newQuestions != null && (newQuestions.size() > 0) ){
            questions.addAll(newQuestions);
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
        }
        handler.sendEmptyMessageDelayed(2,500);
    }

    /**
     * The listener of the preview button.
     */
    public class PreviewClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int vid = v.getId();
            switch (vid){
                case (R.id.img_back_preview_question):
                    PreviewActivity.this.finish();
                    break;

                case (R.id.ib_mastermind_top):
                    listView.getRefreshableView().smoothScrollToPosition(0);
                    break;

                // Last case, so the missing break changes nothing.
                case (R.id.tv_preview_main):
                    startActivity(new Intent(PreviewActivity.this,MainActivity.class));
            }
        }
    }

    /**
     * The listener of question item.
     */
    public class PreviewItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item is read at position-1. A position past the list size is clamped to it, so
            // with 5 items position 6 reads index 4.
            int lastPosition = PreviewActivity.getQuestions(PreviewActivity.this).size();
            if( position > lastPosition ){
                position = lastPosition;
            }
            QuestionCollection questionCollection = PreviewActivity.getQuestions(PreviewActivity.this).get(position-1);

        }
    }

    /**
     * Refresh the list view.
     */
    public class RefreshTask extends AsyncTask<Void, Void, String[]> {

        /**
         * doInBackground runs off the main thread, and onPostExecute runs back on it, where it may
         * refresh the adapter and stop the refresh indicator about one second after the pull.
         */
        @Override
        public String[] doInBackground(Void... params) {
            // Simulates a background job.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            return null;
        }

        @Override
        public void onPostExecute(String[] result) {
            PreviewActivity.getAdapter(PreviewActivity.this).notifyDataSetChanged();
            PreviewActivity.getListView(PreviewActivity.this).setRefreshing(false);
            PreviewActivity.getListView(PreviewActivity.this).onRefreshComplete();
            super.onPostExecute(result);
        }
    }

    /**
     * The listener of the list view refreshing.
     */
    public class RefreshListener implements PullToRefreshBase.OnRefreshListener2<ListView> {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            // Pull-down fetches the next page only while pages remain. RefreshTask runs either way
            // so the refresh indicator always ends.
            if( PreviewActivity.getCurrentPage(PreviewActivity.this) < PreviewActivity.getTotalPage(PreviewActivity.this)){
               requestPage(1,null,incrementPage(PreviewActivity.this));
            }
            new RefreshTask().execute();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            // Pull-up fetches nothing and only ends the indicator after the delay.
            new RefreshTask().execute();
        }
    }

    /**
     * The listener of the last item.
     */
    public class LastItemListener implements PullToRefreshBase.OnLastItemVisibleListener {

        @Override
        public void onLastItemVisible() {
            // Reaching the last item only clears the refreshing state; it does not request another
            // page.
            PreviewActivity.getListView(PreviewActivity.this).setRefreshing(false);
        }
    }

    /**
     * Overrides that only call super keep the inherited behaviour; two of them act on the
     * response.
     */
    public class PreviewCallback extends d {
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
            // The override that receives an exception shows a fixed toast. No message 2 is posted,
            // so the empty layout and count stay as they were.
            getToaster(PreviewActivity.this).show("\u4eb2\uff0c\u670d\u52a1\u5668\u6b63\u5fd9\uff01");
        }

        @Override
        public void a(String result, int id) {
            // A null string is ignored, so appendQuestions and message 2 do not run.
            if( result == null ){
                return;
            }
            PreviewActivity.onResponse(PreviewActivity.this,result);
        }

        @Override
        public void a(float progress, long total, int id) {
            super.a(progress, total, id);
        }
    }

    /**
     * Static bridge to the private requestPage for callers outside the instance.
     */
    public static void requestPage(PreviewActivity previewActivity, int action, String order, int page) {
        previewActivity.requestPage(action,order,page);
    }

    /**
     * Static bridge that PreviewCallback uses to reach the private appendQuestions.
     */
    public static void onResponse(PreviewActivity previewActivity, String result) {
        previewActivity.appendQuestions(result) ;
    }
}
