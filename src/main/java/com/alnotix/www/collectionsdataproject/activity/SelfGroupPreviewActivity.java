/*
 * Shows a paged list of QuestionCollection items fetched from the address passed in the
 * "ipAdrress" extra. onCreate binds the views, builds QuestionAdapter3 over the collections list
 * and requests page 1. Each reply is parsed, appended to collections and shown via
 * notifyDataSetChanged. Message 1 is posted 200 ms later to refresh the empty-state layout and the
 * count. A later page is requested either by pulling down or by the adapter's preview-submit
 * button. Both paths advance currentPage only while it is below totalPages, and every reply
 * updates totalPages. The adapter's onSubmitted shows the finish layout, and message 2 opens
 * MainActivity two seconds later.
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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alnotix.www.collectionsdataproject.R;
import com.alnotix.www.collectionsdataproject.base.BaseActivity;
import com.alnotix.www.collectionsdataproject.bean.QuestionCollection;

import app.question.adapter.QuestionAdapter3;
import app.collection.UserSession;

import i.h.a.a.e.d;

import okhttp3.Request;
import okhttp3.MediaType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Title: SelfGroupPreviewActivity
 */

public class SelfGroupPreviewActivity extends BaseActivity {

    public RecyclerView recyclerView;
    public PullToRefreshListView listView;
    public TextView questionCountView;
    public QuestionAdapter3 answerAdapter;
    public ImageButton toolButton, topButton;
    public ImageView backImage;
    public LinearLayout finishLayout, cafeLayout;
    public int pageLimit;
    /**
     * Starts at 1, so the currentPage < totalPages check fails until a reply carries a larger
     * "totalPage".
     */
    public Integer totalPages = 1;
    /**
     * The 1-based number of the page last requested. The pre-increments below raise it before the
     * request is sent, whether or not that request succeeds.
     */
    public int currentPage = 1;
    public String serverAddress;

    /**
     * Backs the adapter and the count text. This class only appends to it and never clears it, so
     * each loaded page adds to the earlier ones.
     */
    public LinkedList<QuestionCollection> collections = new LinkedList<QuestionCollection>();


    private void initViews() {
        questionCountView = (TextView) findViewById(R.id.tv_question_count);
        backImage = (ImageView) findViewById(R.id.img_back_self_group_preview_question);
        listView = (PullToRefreshListView) findViewById(R.id.refresh_list_view_self_group_mastermind);
        topButton = (ImageButton) findViewById(R.id.ib_self_group_mastermind_top);
        finishLayout = (LinearLayout) findViewById(R.id.ll_finish_self_group_answer);
        cafeLayout = (LinearLayout) findViewById(R.id.ll_self_group_cafe);

        backImage.setOnClickListener(new NavClickListener());
        topButton.setOnClickListener(new NavClickListener());
        listView.setOnItemClickListener(new ItemClickListener());
    }

    /**
     * The adapter is built only once, over collections. setAdapterListeners runs in both branches,
     * so the listeners are always attached. The context menu registered on the inner ListView adds
     * no items, because onCreateContextMenu only calls super.
     */
    private void initListView() {
        listView.setOnRefreshListener(new RefreshListener());
        listView.setOnLastItemVisibleListener(new LastItemListener());
        ListView list = listView.getRefreshableView();
        registerForContextMenu(list);
        if (answerAdapter == null) {
            answerAdapter = new QuestionAdapter3(this, R.layout.item_self_question_answer, collections);
            list.setAdapter(answerAdapter);
        } else {
            answerAdapter.notifyDataSetChanged();
        }
        setAdapterListeners(answerAdapter);
    }

    /**
     * If the extra is missing or empty, no request is made and message 1 is never posted. The
     * empty-state layout then keeps its layout default.
     */
    private void loadFirstPage() {
        String serverAddress = getServerIp();
        if (!TextUtils.isEmpty(serverAddress)) {
            requestPage(1, serverAddress, 1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_group_preview);
        initViews();
        initListView();
        // initListView must come first, because the reply handler calls
        // answerAdapter.notifyDataSetChanged.
        loadFirstPage();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    public class NavClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.img_back_self_group_preview_question:
                    SelfGroupPreviewActivity.this.finish();
                    break;
                case R.id.ib_self_group_mastermind_top:
                    listView.getRefreshableView().smoothScrollToPosition(0);
                    break;
            }
        }
    }

    /**
     * Only currentPage reaches the body, through buildRequestBody. A synchronous exception while
     * building the chain shows the address toast, and currentPage stays as the caller already set
     * it.
     */
    private void requestPage(int flag, String serverAddress, int currentPage) {
        try {
            i.h.a.a.b.j()
                    .a(serverAddress)
                    .a(115)
                    .b(buildRequestBody(currentPage))
                    .a(MediaType.parse("application/json; charset=utf-8"))
                    .a()
                    .b(new QuestionCallback());
        } catch (Exception e) {
            toastHelper.show("请求地址不正确！");
        }
    }

    /**
     * A failed request shows a busy toast and posts no message 1, so the list, count and
     * empty-state layout stay unchanged.
     */
    public class QuestionCallback extends d {

        @Override
        public void a(int id) {
            super.a(id);
        }

        @Override
        public void a(Call call, Exception e, int id) {
            toastHelper.show("亲，服务器正忙！");
        }

        @Override
        public void a(String response, int id) {
            if (response != null) {
                onQuestionsLoaded(response);
            }
        }

        @Override
        public void a(float progress, long total, int id) {
            super.a(progress, total, id);
        }

        @Override
        public void a(Request request, int id) {
            super.a(request, id);
        }
    }

    /**
     * The local list shadows the field. An empty page appends nothing and leaves the refresh
     * indicator alone, but message 1 is still posted so the count and empty state are
     * re-evaluated.
     */
    private void onQuestionsLoaded(String response) {
        List<QuestionCollection> collections = parseQuestions(response);
        if (collections != null && collections.size() > 0) {
            this.collections.addAll(collections);
            answerAdapter.notifyDataSetChanged();
            listView.setRefreshing(false);
        }
        messageHandler.sendEmptyMessageDelayed(1, 200);
    }

    /**
     * Always returns a list, never null. If a JSONException hits partway through, the items
     * already built are still returned.
     */
    private List<QuestionCollection> parseQuestions(String response) {
        List<QuestionCollection> collections = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(response);

            String pageCount = json.optString("totalPage");
            String serverAddress = json.optString("serverUrl");

            // An empty or missing "totalPage" keeps the previous totalPages.
            if (!TextUtils.isEmpty(pageCount)) {
                totalPages = Integer.parseInt(pageCount);
            }

            JSONArray dataArray = json.optJSONArray("data");

            if (dataArray != null && dataArray.length() > 0) {
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject object = (JSONObject) dataArray.get(i);
                    if (object != null) {
                        QuestionCollection collection = new QuestionCollection();
                        String id = object.optString("id");
                        String uuid = object.optString("uuid");
                        String groupNumber = object.optString("groupNumber");
                        String name = object.optString("userName");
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
                        String paperTotal = object.optString("total");
                        String fans = object.optString("fans");
                        String time = object.optString("operate_time");

                        // Without an "id" the bean keeps its default id.
                        if (!TextUtils.isEmpty(id)) {
                            collection.setId(Long.parseLong(id));
                        }

                        collection.setUuid(uuid);
                        collection.setGroupNumber(groupNumber);
                        collection.setUserName(name);
                        collection.setIcon(icon);
                        collection.setType(type);
                        collection.setTitle(title);
                        collection.setImgUrl(imgUrl);
                        collection.setAnswer1(answer1);
                        collection.setAnswer2(answer2);
                        collection.setAnswer3(answer3);
                        collection.setAnswer4(answer4);
                        collection.setAnswer5(answer5);
                        collection.setAnswer6(answer6);
                        collection.setAnswer7(answer7);
                        collection.setAnswer8(answer8);
                        collection.setTotal(paperTotal);
                        collection.setFans(fans);
                        // The top-level "serverUrl" value is stored through setPraise, and every
                        // item from the same reply gets that same value.
                        collection.setPraise(serverAddress);
                        collection.setOperate_time(time);
                        collections.add(collection);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return collections;
    }

    /**
     * For page 2 it gives {"infor":{...}}, where the inner object holds uuid from the current
     * user, groupNumber as the literal "groupNumber", userNumber "", order "ASC" and page "2". The
     * page number is sent as a string.
     */
    private String buildRequestBody(int pageNumber) {
        HashMap<String, String> request = new HashMap<>();
        request.put("uuid", UserSession.getCurrentUser().getUuid());
        request.put("groupNumber", "groupNumber");
        request.put("userNumber", "");
        request.put("order", "ASC");
        request.put("page", "" + pageNumber);
        JSONObject object = new JSONObject(request);

        StringBuilder body = new StringBuilder();
        body.append("{")
                .append("\"infor\":").append(object.toString())
                .append("}");

        return body.toString();
    }

    private void setAdapterListeners(QuestionAdapter3 answerAdapter) {
        answerAdapter.setCollectionClickListener(new QuestionAdapter3.OnItemClickListener() {
            @Override
            public void onItemClick(int index, QuestionCollection collection) {
                // An item click only refreshes the count shown from collections.size().
                questionCountView.setText("" + collections.size());
            }
        });

        answerAdapter.setCollectionLongClickListener(new QuestionAdapter3.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(int index, QuestionCollection collection) {

            }
        });

        answerAdapter.setItemActionListener(new QuestionAdapter3.ItemActionListener() {
            @Override
            public void onItemPreview(View view, int position, String answer, String remark) {
                switch (view.getId()) {
                    case R.id.btn_question_answer_preview_submit:
                        questionCountView.setText("" + collections.size());

                        // Example: with totalPages 3 and currentPage 1, this requests page 2 and
                        // sets currentPage to 2. Once currentPage reaches 3, further presses load
                        // nothing.
                        if (currentPage < totalPages) {
                            requestPage(1, getServerIp(), ++currentPage);
                        }
                        break;
                }
            }

            @Override
            public void onSubmitted() {
                // The finish layout appears at once. Message 2 opens MainActivity 2000 ms later.
                finishLayout.setVisibility(View.VISIBLE);
                messageHandler.sendEmptyMessageDelayed(2, 2000);
            }
        });
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // list positions start at 1 because of the pull-to-refresh header
            int size = collections.size();
            // Clamps the position to the list size. With 5 items, position 7 becomes 5, which
            // reads index 4. With an empty list the position becomes 0 and the guard below
            // returns.
            if (position > size) {
                position = size;
            }
            if (position < 1) {
                return;
            }
            QuestionCollection collection = collections.get(position - 1);

        }
    }

    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    // cafeLayout acts as the empty-state view: it is shown only while collections
                    // holds no items.
                    if (collections != null && collections.size() >= 1) {
                        cafeLayout.setVisibility(View.GONE);
                    } else {
                        cafeLayout.setVisibility(View.VISIBLE);
                    }
                    questionCountView.setText("" + collections.size());

                    break;
                case 2:
                    // MainActivity is started without finishing this activity.
                    Intent intent = new Intent(SelfGroupPreviewActivity.this, MainActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    public class LastItemListener implements PullToRefreshBase.OnLastItemVisibleListener {

        @Override
        public void onLastItemVisible() {
            // Reaching the last item only clears the refresh indicator and loads no page.
            listView.setRefreshing(false);
        }
    }

    public class RefreshListener implements PullToRefreshBase.OnRefreshListener2<ListView> {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> view) {
            // Pulling down loads the next page rather than reloading page 1. In both directions
            // RefreshTask ends the refresh animation, whatever the request does.
            if (currentPage < totalPages) {
                requestPage(1, getServerIp(), ++currentPage);
            }
            new RefreshTask().execute();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> view) {
            new RefreshTask().execute();
        }
    }

    public class RefreshTask extends AsyncTask<Void, Void, String[]> {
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
            answerAdapter.notifyDataSetChanged();
            listView.setRefreshing(false);
            listView.onRefreshComplete();

            super.onPostExecute(result);
        }
    }

    private String getServerIp() {
        // getStringExtra returns null when the extra is absent.
        return getIntent().getStringExtra("ipAdrress");
    }
}
