/*
 * Shows a paged list of account money records fetched from the server, one text row per record.
 * onCreate builds the adapter over the shared items list and then requests the first page. Each
 * later page is requested when the list's footer asks for more through onLoadMore. loadPage raises
 * the page counter before it starts a background HTTP request. The handler then either appends the
 * returned records or steps the counter back, so the same page is asked for again on the next
 * load.
 */
package com.obmetra.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baixun.carslocation.R;
import com.obmetra.config.UserPrefs;
import com.obmetra.tool.AppHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zxm.adapter.ViewHolderAdapter;
import zxm.adapter.holder.ViewHolder;
import app.update.HttpGetTask;
import zxm.view.listview.FootLoadListView;

/**
 * 资金明细
 *
 */
public class GoldListActivity extends AppCompatActivity implements FootLoadListView.LoadListener{

	private FootLoadListView listView;
	private ViewHolderAdapter adapter;

	/**
	 * Backing list shared with the adapter. The handler appends each page's records here and then
	 * notifies the adapter, so rows build up across pages instead of being replaced.
	 */
	private List<JSONObject> items = new ArrayList<JSONObject>();
	/**
	 * Number of the last page requested, 0 before any load. loadPage raises it and every failed
	 * reply lowers it again, so it stays raised only once a page has actually arrived.
	 */
	private int page = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ds_footloadlistview);
		setTitle(R.string.payment_details);

		// The list and adapter must exist before loadPage, because the reply handler calls both
		// listView and adapter.
		initList();

		loadPage();
	}

	private void initList() {
		adapter = new ViewHolderAdapter<JSONObject>(this, items, R.layout.ds_textview2) {
			@Override
			public void convert(ViewHolder vh, JSONObject item) {
				// Any of these fields may be absent. A null value leaves that part of the text
				// empty, while the label lines are still added.
				String add_time = item.getString("add_time");
				String type = item.getString("type");
				String money_type = item.getString("money_type");
				String title = item.getString("title");
				String money = item.getString("money");

				StringBuilder sb = new StringBuilder();

				// add_time is read as seconds and multiplied by 1000 because Date wants
				// milliseconds. For example, "1500000000" becomes 1500000000000 ms before
				// formatting.
				if(add_time != null)
					sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(add_time) * 1000)));

				sb.append("\n" + getString(R.string.payment_type));

				if (type != null)
					sb.append(type);

				sb.append("\n" + getString(R.string.payment_change));

				if (money != null)
					sb.append(money);

				// money_type is appended directly after money on the same line, with no separator.
				if (money_type != null)
					sb.append(money_type);

				sb.append("\n" + getString(R.string.payment_purpose));

				if (title != null)
					sb.append(title);

				((TextView) vh.findView(R.id.textview)).setText(sb);
			}
		};

		listView = (FootLoadListView) findViewById(R.id.footloadlistview);
		listView.setOnLoadListener(this);
		listView.setAdapter(adapter);
	}

	/**
	 * Created on the main thread while the activity is constructed, so handleMessage runs there
	 * and can touch views while the HTTP task runs on its own thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A reply that arrives after the activity has started finishing is dropped without
			// touching the list.
			if(isFinishing())
				return;

			String response = msg.obj.toString();
			// The literal "url_request_exception" marks a failed request. The page counter is
			// stepped back so the next load asks for the same page.
			if("url_request_exception".equals(response)) {
				page--;
				listView.finishLoadWithMessage(false, null, getString(com.baixun.carslocation.R.string.slide_reload_hint));
				return;
			}

			try {
				JSONObject joResp = JSONObject.parseObject(response);
				String status = joResp.getString("status");
				String msgStr = joResp.getString("msg");

				if ("1".equals(status)) {
					String data = joResp.getString("data");
					if ("success".equals(msgStr)) {
						JSONArray gold_list = JSONObject.parseArray(data);

						for (int i = 0; i < gold_list.size(); i++) {
							items.add(gold_list.getJSONObject(i));
						}

						int totalPage = joResp.getIntValue("totalpage");

						// Worked case: with totalpage 3, the replies for pages 1 and 2 leave
						// loading on. After page 3 the test 3 > 3 fails, so the footer shows the
						// all-loaded text and stops further loads.
						if (totalPage > page) // 还有下一页
							listView.finishLoadWithMessage(true, null, null);
						else {
							listView.finishLoadWithMessage(true, null, getString(com.baixun.carslocation.R.string.all_loaded));
							listView.setStopFootLoad(true);
						}

						adapter.notifyDataSetChanged();
					} else if ("userfail".equals(msgStr)) {
						// Undo the increment from loadPage() so a later load retries this page.
						listView.finishLoadWithMessage(false, null, null);
						page--;
						AppHelper.startLoginActivity(GoldListActivity.this, data);
					} else {
						listView.finishLoadWithMessage(false, null, getString(com.baixun.carslocation.R.string.slide_reload_hint));
						page--;
					}
				} else {
					listView.finishLoadWithMessage(false, null, getString(com.baixun.carslocation.R.string.slide_reload_hint));
					page--;
				}
			} catch (Exception e) {
				// A body that is not the expected JSON lands here. Like the other failures, it
				// steps the page back and also reports the raw response.
				listView.finishLoadWithMessage(false, null, getString(com.baixun.carslocation.R.string.slide_reload_hint));
				page--;
				AppHelper.reportException(response, e);
			}
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onScrollEnd(int firstVisibleItem, int lastVisibleItem) {

	}

	@Override
	public void onLoadMore() {
		loadPage();
	}

	/**
	 * Runs once from onCreate and then from onLoadMore for each later page. The counter is raised
	 * before the URL is built, so page 0 is never requested and the first call sends page=1.
	 */
	private void loadPage() {
		String token = UserPrefs.getUserToken(this);
		page++;
		String reqUrl = "https://api.service.example/getMoneyRecord.html";
		final String reqArgs = "?token=" + token + "&page=" + page;
		Thread thread = new Thread(new HttpGetTask(reqUrl, reqArgs, handler));
		thread.start();
	}
}
