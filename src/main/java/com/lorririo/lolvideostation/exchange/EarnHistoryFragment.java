/*
 * Shows a paged history of exchanges in a pull-to-refresh list, each row giving the time, item
 * name, card number and, when present, a secret. A task fetches the next signed page off the main
 * thread and parses it into pendingRecords. onLoadResult then appends to records, or replaces them
 * for page 0, and tells the list whether more pages may follow. A result that arrives while the
 * fragment is not resumed is held in resultPending and pendingState until onResume.
 */
package com.lorririo.lolvideostation.exchange;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorririo.api.ApiUrls;
import com.lorririo.common.CommonUtils;
import com.lorririo.common.HttpUtils;
import com.lorririo.lolvideostation.BaseFragment;
import com.lorririo.lolvideostation.R;
import com.lorririo.pulltorefreshview.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EarnHistoryFragment extends BaseFragment implements PullToRefreshListView.OnRefreshListener {

	public static class EarnHistoryRecord {
		public String timeStamp;
		public String exchangeName;
		public String cardNum;
		public String secret;
	}

	private PullToRefreshListView listView;

	/**
	 * Buffer for one load; it is merged into records only when the load succeeds.
	 */
	private List<EarnHistoryRecord> pendingRecords;
	private List<EarnHistoryRecord> records;

	private EarnHistoryAdapter adapter;

	private boolean resultPending = false;
	private TaskResult pendingState;

	/**
	 * records.size() captured when a load starts and compared afterwards to detect that nothing
	 * was added.
	 */
	private int lastCount = 0;
	/**
	 * Last requested page, -1 before any load; each task increments it first, so the first request
	 * is page 0.
	 */
	private int page = -1;

	private void onLoadResult(TaskResult result) {

		resultPending = false;

		if (result == TaskResult.SUCCESS) {

			// Page 0 is a first load or a refresh, so existing rows and the growth baseline are
			// reset.
			if (page == 0) {
				records.clear();
				lastCount = 0;
			}

			records.addAll(pendingRecords);
			adapter.notifyDataSetChanged();

			// More pages may follow only if the list is long enough and has grown
			if (records.size() >= 20 && records.size() != lastCount) {
				// For instance, a first page of 12 rows stops paging because 12 is below 20, while
				// 20 rows followed by 20 more (40 against lastCount 20) keep it going.
				listView.onRefreshSuccess();
			} else {
				listView.onRefreshFinish();
			}

		} else {
			// Undoes the increment from doInBackground so that a retry fetches the same page.
			page--;
			listView.onRefreshFailed();
		}
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_earn_history, container, false);

		pendingRecords = new ArrayList<EarnHistoryRecord>();
		records = new ArrayList<EarnHistoryRecord>();
		adapter = new EarnHistoryAdapter(getActivity(), R.layout.earn_history_item, records);

		listView = (PullToRefreshListView) view.findViewById(R.id.earn_history_list);
		listView.setOnRefreshListener(this);
		listView.setAdapter(adapter);
		listView.startLoadingMore();

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelCurrentTask();
	}

	@Override
	public void onLoadMore() {
		new EarnHistoryLoadTask().execute();
	}

	@Override
	public void onRefresh() {
		// Starting again from -1 makes the next request page 0, which clears the old rows when it
		// succeeds.
		page = -1;
		new EarnHistoryLoadTask().execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Applies a result that onPostExecute parked while the fragment was paused.
		if (resultPending) {
			onLoadResult(pendingState);
		}
	}

	@SuppressLint({ "InflateParams", "ViewHolder" })
	private class EarnHistoryAdapter extends ArrayAdapter<EarnHistoryRecord> {

		private LayoutInflater inflater;

		public EarnHistoryAdapter(Context context, int resource, List<EarnHistoryRecord> records) {
			super(context, resource, records);
			inflater = LayoutInflater.from(context);
		}

		private String formatTime(String stamp) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
			// Converts seconds to milliseconds, so 3600 becomes 3600000.
			Date date = new Date(Long.valueOf(stamp) * 1000);
			return sdf.format(date);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Each call inflates a fresh row and ignores convertView, so rows are not recycled.
			View view = inflater.inflate(R.layout.earn_history_item, null);
			TextView textView = (TextView) view.findViewById(R.id.history_prize_name);
			EarnHistoryRecord record = records.get(position);

			StringBuilder builder = new StringBuilder();
			// The card number text follows the header text directly, with no separator added here;
			// only the secret gets a line break before it.
			builder.append(getString(R.string.exchange_dou_card, formatTime(record.timeStamp), record.exchangeName));
			builder.append(getString(R.string.exchange_dou_cardnum, record.cardNum));

			if (!TextUtils.isEmpty(record.secret)) {
				builder.append("\n");
				builder.append(getString(R.string.exchange_dou_secret, record.secret));
			}

			textView.setText(builder.toString());
			return view;
		}
	}

	private class EarnHistoryLoadTask extends BaseTask {

		/**
		 * Parses data.list into pendingRecords and returns false for an empty body or any JSON
		 * error, including a missing cardnum, exchange_name or time_stamp. secret is optional and
		 * stays null when absent, which the adapter treats as nothing to show.
		 */
		private boolean parseRecords(String jsonRecord) {

			if (TextUtils.isEmpty(jsonRecord)) {
				return false;
			}

			try {
				JSONObject rootObj = new JSONObject(jsonRecord);
				JSONArray recordArray = rootObj.getJSONObject("data").getJSONArray("list");

				for (int i = 0; i < recordArray.length(); i++) {
					JSONObject recordObj = recordArray.getJSONObject(i);
					EarnHistoryRecord record = new EarnHistoryRecord();

					record.cardNum = recordObj.getString("cardnum");
					if (recordObj.has("secret")) {
						record.secret = recordObj.getString("secret");
					}

					record.exchangeName = recordObj.getString("exchange_name");
					record.timeStamp = recordObj.getString("time_stamp");

					pendingRecords.add(record);
				}

				return true;

			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPreExecute() {
			// Main-thread setup before the fetch: records the baseline size for the growth check
			// and empties the buffer.
			lastCount = records.size();
			pendingRecords.clear();
		}

		@Override
		protected void onPostExecute(TaskResult result) {
			// Only a resumed fragment updates the list directly; otherwise the result waits for
			// onResume.
			if (isResumed()) {
				onLoadResult(result);
			} else {
				pendingState = result;
				resultPending = true;
			}
		}

		@Override
		protected TaskResult doInBackground(Object... params) {

			page++;

			String api = ApiUrls.getEarnHistoryApi();
			// The signature is the MD5 hex of the device id plus the API key; the URL template
			// takes device id, signature and page in that order.
			String hex = CommonUtils.md5Hex(CommonUtils.getDeviceUuid() + ApiUrls.getApiKey());
			String url = String.format(api, CommonUtils.getDeviceUuid(), hex, page);
			String jsonRecord = HttpUtils.get(ApiUrls.getApiHost()+url);

			if (parseRecords(jsonRecord)) {
				return TaskResult.SUCCESS;
			} else {
				return TaskResult.FAILED;
			}
		}
	}
}
