/*
 * Shows one history group's answered questions in a pull-to-refresh list, paging them in from the
 * server. onCreate wires the views, builds the QuestionAdapter4 over the shared questions list,
 * then requests page 1 for the group number carried by the launching intent's HistoryInformation.
 * Later pages are requested by a pull-down or by the adapter's submit button, and only while
 * currentPage is below totalPage. Each response goes through parseQuestions, which also refreshes
 * totalPage, and is appended to questions. The adapter reads that same list, so
 * notifyDataSetChanged is what makes new rows appear.
 */
package com.alnotix.www.collectionsdataproject.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alnotix.www.collectionsdataproject.R;
import com.alnotix.www.collectionsdataproject.base.BaseActivity;
import com.alnotix.www.collectionsdataproject.bean.HistoryInformation;
import com.alnotix.www.collectionsdataproject.bean.UserAnswerQuestion;

import app.collection.UserSession;
import app.question.adapter.QuestionAdapter4;

import i.h.a.a.e.d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Call;
import okhttp3.MediaType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAnswerActivity extends BaseActivity {

	// 答案列表
	public LinkedList<UserAnswerQuestion> questions = new LinkedList<UserAnswerQuestion>();
	public int selectedIndex;
	
	/**
	 * Last page asked for: pre-incremented before each later request and decremented again by
	 * AnswerCallback's exception overload.
	 */
	public int currentPage = 1;
	/**
	 * Starts at 1, so no page past the first is requested until a response supplies a larger
	 * totalPage.
	 */
	public Integer totalPage = 1;

	public QuestionAdapter4 adapter;
	public RecyclerView recyclerView;
	
	public ImageView backImage;

	//在界面显示
	public PullToRefreshListView refreshListView;

	public ImageButton topButton;

	public String requestUrl;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_answer);
		initViews();
		//设置答案列表
		initListView();
		// 加载网络问题
		requestFirstPage();
	}

	private void initViews() {
		backImage = (ImageView) findViewById(R.id.img_back_preview_question);
		refreshListView = (PullToRefreshListView) findViewById(R.id.refresh_list_view_mastermind);
		topButton = (ImageButton) findViewById(R.id.ib_mastermind_top);
		backImage.setOnClickListener(new ClickListener());
		topButton.setOnClickListener(new ClickListener());
		refreshListView.setOnItemClickListener(new ItemClickListener());
	}

	private void initListView() {
		// 设置监听器
		refreshListView.setOnRefreshListener(new RefreshListener());
		refreshListView.setOnLastItemVisibleListener(new LastItemListener());
		ListView listView = refreshListView.getRefreshableView();
		// 为ListView注册一个上下文菜单
		registerForContextMenu(listView);
		// 创建适配器，并且设置
		if (adapter == null) {
			adapter = new QuestionAdapter4(UserAnswerActivity.this, R.layout.item_answer_user,
					questions);
		} else {
			adapter.notifyDataSetChanged();
		}
		listView.setAdapter(adapter);

		bindAdapterListeners(adapter);

		listView.setOnItemLongClickListener(new ItemLongClickListener());
	}

	public class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int viewId = v.getId();
			if (viewId == R.id.ib_mastermind_top) {
				refreshListView.getRefreshableView().smoothScrollToPosition(0);
			} else if(viewId == R.id.img_back_preview_question){
				finish();
			}
		}

	}

	/**
	 * Precondition: the launching intent must carry a HistoryInformation parcelable under
	 * "historyInformation", otherwise getGroupNumber is called on null and throws.
	 */
	private String readGroupNumber() {
		Intent intent = getIntent();
		String position = intent.getStringExtra("position");
		HistoryInformation historyInformation = intent.getParcelableExtra("historyInformation");
		return historyInformation.getGroupNumber();
	}
	/**
	 * Leaves currentPage at its initial 1, so the first guarded request from either paging path
	 * asks for page 2.
	 */
	private void requestFirstPage() {
		String uuid = UserSession.getCurrentUser().getUuid();
		String groupNumber = readGroupNumber();
		requestQuestions(1, uuid, groupNumber, 1);
	}

	public class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Example: with 5 questions, a click reported at position 6 is clamped to 5 and reads
			// questions.get(4).
			int size = questions.size();//position 从1开始，0是刷新的View
			if(position > size)//主要是最后点击的那一项
				position = size;
			UserAnswerQuestion question = questions.get(position - 1); //因为上面有一项刷新的View
		}
	
	}

	public class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Returning false leaves the long press unconsumed, so the context menu registered in
			// initListView can still open.
			return false;
			
		}
	}
	
	/**
	 *  下拉刷新的监听器类
	 */
	public class RefreshListener implements PullToRefreshBase.OnRefreshListener2<ListView> {

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// With totalPage 3 and currentPage 2 this requests page 3 and sets currentPage to 3;
			// after that, pulls only run RefreshTask.
			if(currentPage < totalPage){
				String uuid = UserSession.getCurrentUser().getUuid();
				String groupNumber = readGroupNumber();
				requestQuestions(1, uuid, groupNumber, ++currentPage);
			}
			// 下拉刷新任务
			new RefreshTask().execute();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Pull-up requests nothing; it only redraws and ends the indicator.
			new RefreshTask().execute();
		}

	}
	/**
	 * 上拉加载监听器类
	 */
	public class LastItemListener implements PullToRefreshBase.OnLastItemVisibleListener {

		@Override
		public void onLastItemVisible() {
		}

	}

	/**
	 * 作用是实现异步刷新数据的任务
	 */
	public class RefreshTask extends AsyncTask<Void, Void, String[]> {

		/**
		 * Sleeps about a second off the main thread and returns null. The network rows arrive
		 * separately through AnswerCallback, so they may land before or after this redraw.
		 */
		@Override
		public String[] doInBackground(Void... params) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			return null;
		}

		//此方法在主线程执行，任务执行的结果作为此方法的参数返回
		@Override
		public void onPostExecute(String[] result) {
			// Redraws before ending the refresh so rows appended meanwhile show as the indicator
			// closes.
			adapter.notifyDataSetChanged();
			refreshListView.onRefreshComplete();
			super.onPostExecute(result);
		}

	}

	private void bindAdapterListeners(QuestionAdapter4 questionAdapter) {
		questionAdapter.setAnswerClickListener(new QuestionAdapter4.OnAnswerClickListener() {

			@Override
			public void onAnswerClick(int position, UserAnswerQuestion question) {
			}
		});

		questionAdapter.setLongClickListener(new QuestionAdapter4.OnAnswerLongClickListener() {

			@Override
			public void onAnswerLongClick(int position, final UserAnswerQuestion question) {
			}

		});

		questionAdapter.setQuestionSelectListener(new QuestionAdapter4.OnQuestionSelectListener() {

			@Override
			public void onQuestionSelected(View radioButton, int position, String questionId, String radioId) {
				// Only the row's submit button advances paging; other selections are ignored. It
				// shares currentPage and the guard with the pull-down path, so either one moves
				// the same counter.
				if(radioButton.getId() == R.id.btn_question_answer_preview_submit){//如果是预览页面选中回答页面的提交的id
					if(currentPage < totalPage){
						String uuid = UserSession.getCurrentUser().getUuid();
						String groupNumber = readGroupNumber();
						requestQuestions(1, uuid, groupNumber, ++currentPage);
					}
				}
			}
		});
	}
	
	/**
	 * Created fresh for each request in requestQuestions; the overrides that only call super keep
	 * the inherited behaviour.
	 */
	public class AnswerCallback extends d {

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
			// Undoes the ++currentPage done before the request, so the same page is asked for next
			// time: a failed page-3 request drops currentPage from 3 back to 2.
			currentPage--;
		}

		@Override
		public void a(String response, int id) {
			// A null response appends nothing.
			if(response != null)
				appendQuestions(response);
		}

		@Override
		public void a(float progress, long total, int id) {
			super.a(progress, total, id);
		}
	}
	private void appendQuestions(String response) {
		List<UserAnswerQuestion> questionList = parseQuestions(response);
		// An empty list from parseQuestions skips both the append and the redraw.
		if (questionList != null && questionList.size() > 0) {
			questions.addAll(questionList);
			adapter.notifyDataSetChanged();
		}
	}
	/**
	 * Never returns null. A JSONException ends parsing where it occurs and returns the questions
	 * built before it, after printing the stack trace.
	 */
	private List<UserAnswerQuestion> parseQuestions(String response) {
		List<UserAnswerQuestion> questionList = new ArrayList<>();
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(response);
			String totalPageString = jsonObject.optString("totalPage");
			// A missing or empty totalPage keeps the previous value, so paging limits stay where
			// they were.
			if(!TextUtils.isEmpty(totalPageString))
				totalPage = Integer.parseInt(totalPageString);
			JSONArray jsonArray = jsonObject.optJSONArray("data");
			if (jsonArray != null && jsonArray.length() > 0) {
				for(int i=0; i< jsonArray.length(); i++){
					JSONObject json = (JSONObject) jsonArray.get(i);
					UserAnswerQuestion question;
					if (json != null) {
						question = new UserAnswerQuestion();
						String idString = json.optString("id");
						// An empty id leaves the question's id unset.
						if(!TextUtils.isEmpty(idString))
							question.setId(Long.parseLong(idString));
						question.setTitle(json.optString("title"));
						question.setUserName(json.optString("userName"));
						question.setIcon(json.optString("icon"));
						question.setMtype(json.optString("mtype"));
						question.setAnswer1(json.optString("answer1"));
						question.setAnswer2(json.optString("answer2"));
						question.setAnswer3(json.optString("answer3"));
						question.setAnswer4(json.optString("answer4"));
						question.setAnswer5(json.optString("answer5"));
						question.setAnswer6(json.optString("answer6"));
						question.setAnswer7(json.optString("answer7"));
						question.setAnswer8(json.optString("answer8"));
						// Relative image paths get the server base path prepended; a value that
						// already contains it, and an empty value, are stored unchanged.
						String imgUrl = json.optString("imgUrl");
						if (!TextUtils.isEmpty(imgUrl)) {
							if(!imgUrl.contains("http://www.collections.example/collectionsData/"))
								imgUrl = "http://www.collections.example/collectionsData/" + imgUrl;
						}
						question.setImgUrl(imgUrl);
						question.setPraise(json.optString("praise"));
						question.setUuid(json.optString("uuid"));
						question.setGroupNumber(json.optString("groupNumber"));
						question.setListSelect(json.optString("listSelect"));
						question.setInputValue(json.optString("inputValue"));
						question.setTotal(json.optString("total"));
						question.setFans(json.optString("fans"));
						question.setOperate_time(json.optString("operate_time"));
						questionList.add(question);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return questionList;
	}
	/**
	 * Stores the endpoint in requestUrl, then hands the JSON body from buildRequestBody, a JSON
	 * media type and a new AnswerCallback to the i.h.a.a.b request chain.
	 */
	private void requestQuestions(int action, String uuid, String groupNumber,
			int page) {
		//进行网络请求
		requestUrl = "https://www.collections.example/collectionsData/UserAnswerQuestionCollectionServlet";
		i.h.a.a.b.j()
				.a(requestUrl)
				.a(115)
				.b(buildRequestBody(uuid,groupNumber,page))
				.a(MediaType.parse("application/json; charset=utf-8"))
				.a()
				.b(new AnswerCallback());
	}

	/**
	 * Sends userNumber from the current user's phone and page as a string. For example, page 2
	 * gives {"infor":{...,"page":"2",...}}, with key order set by the HashMap rather than by
	 * insertion.
	 */
	private String buildRequestBody(String uuid, String groupNumber, int page) {
		Map<String, String> map = new HashMap<>();
		map.put("uuid", uuid);
		map.put("userNumber", UserSession.getCurrentUser().getPhone());
		map.put("groupNumber", groupNumber);
		map.put("order", "ASC");
		map.put("page", "" + page);
		JSONObject jsonObject = new JSONObject(map);
		return "{\"infor\":" + jsonObject + "}";
	}
}
