/*
 * Shows a paged history of currency records in a pull-to-refresh list. A load task builds a signed
 * URL for the next page, fetches it off the main thread and parses the JSON into pendingRecords;
 * onLoadResult then merges those into records, which the adapter displays. The page counter,
 * lastCount and both lists are shared between the fragment and the task. A result that arrives
 * while the fragment is not resumed is parked in resultPending and pendingState and applied in
 * onResume.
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

import com.lorririo.application.App;
import com.lorririo.api.ApiUrls;
import com.lorririo.common.CommonUtils;
import com.lorririo.common.HttpUtils;
import com.lorririo.common.CommonUtils2;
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

public class DouHistoryFragment extends BaseFragment implements PullToRefreshListView.OnRefreshListener {

	/**
	 * One list entry; all three fields keep the raw strings from the response.
	 */
	public static class DouHistoryRecord {
		public String timeStamp;
		public String currency;
		public String adName;
	}

	private PullToRefreshListView listView;

	/**
	 * Filled by the running task and copied into records only when the load succeeds, so a failed
	 * page never changes the shown list.
	 */
	private List<DouHistoryRecord> pendingRecords;
	private List<DouHistoryRecord> records;

	private DouHistoryAdapter adapter;

	private boolean resultPending = false;
	private TaskResult pendingState;

	/**
	 * Size of records when the current load began, used afterwards to tell whether the load added
	 * anything.
	 */
	private int lastCount = 0;
	/**
	 * Index of the last page requested; it starts at -1 because the task increments before
	 * requesting, so the first request asks for page 0.
	 */
	private int page = -1;

	/**
	 * Applies a finished load on the main thread. Page 0 means a fresh start, so old rows and the
	 * growth baseline are dropped before the new rows are appended.
	 */
	private void onLoadResult(TaskResult result) {

		resultPending = false;

		if (result == TaskResult.SUCCESS) {

			if (page == 0) {
				records.clear();
				lastCount = 0;
			}

			records.addAll(pendingRecords);
			adapter.notifyDataSetChanged();

			// More pages may follow only if the list is long enough and has grown
			if (records.size() >= 20 && records.size() != lastCount) {
				// For example, 20 rows followed by a page that adds 5 gives 25, which differs from
				// lastCount 20, so more may be loaded; a page that adds none leaves 20 equal to
				// lastCount and paging ends.
				listView.onRefreshSuccess();
			} else {
				listView.onRefreshFinish();
			}

		} else {
			// Rolls back the increment made in doInBackground so the next attempt requests the
			// same page again.
			page--;
			listView.onRefreshFailed();
		}
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_dou_history, container, false);

		pendingRecords = new ArrayList<DouHistoryRecord>();
		records = new ArrayList<DouHistoryRecord>();
		adapter = new DouHistoryAdapter(getActivity(), records);

		listView = (PullToRefreshListView) view.findViewById(R.id.dou_history_list);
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
		new DouHistoryLoadTask().execute();
	}

	@Override
	public void onRefresh() {
		// Resetting to -1 makes the task request page 0, and onLoadResult then replaces the list
		// instead of appending to it.
		page = -1;
		new DouHistoryLoadTask().execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Replays a result that finished while the fragment was paused, so the list and its
		// refresh state catch up once it is shown again.
		if (resultPending) {
			onLoadResult(pendingState);
		}
	}

	@SuppressLint({ "ViewHolder", "InflateParams" })
	private class DouHistoryAdapter extends ArrayAdapter<DouHistoryRecord> {

		private class DouHistoryItemViewHolder {

			public TextView timeView;
			public TextView nameView;
			public TextView currencyView;
		}

		private LayoutInflater inflater;
		// Shared across calls; getView reassigns it from the row's tag before each use.
		private DouHistoryItemViewHolder holder;

		public DouHistoryAdapter(Context context, List<DouHistoryRecord> records) {
			super(context, R.layout.dou_history_item, records);
			inflater = LayoutInflater.from(context);
		}

		// The stamp is in seconds and is scaled to milliseconds, so 90 becomes 90000. A stamp that
		// is not a decimal integer makes Long.valueOf throw.
		private String formatTime(String stamp) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
			Date date = new Date(Long.valueOf(stamp) * 1000);
			return sdf.format(date);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// New rows get a holder stored in the view's tag; recycled rows read it back, avoiding
			// repeated findViewById calls.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.dou_history_item, null);
				holder = new DouHistoryItemViewHolder();
				holder.timeView = (TextView) convertView.findViewById(R.id.dou_history_time);
				holder.nameView = (TextView) convertView.findViewById(R.id.dou_history_name);
				holder.currencyView = (TextView) convertView.findViewById(R.id.dou_history_cury);

				convertView.setTag(holder);

			} else {
				holder = (DouHistoryItemViewHolder) convertView.getTag();
			}

			DouHistoryRecord record = records.get(position);

			holder.timeView.setText(formatTime(record.timeStamp));
			holder.currencyView.setText(App.getInstance().getString(R.string.history_cury, record.currency));

			// An empty name shows a generic label and the video-ad key maps to its own label; any
			// other name is shown as received.
			if (TextUtils.isEmpty(record.adName)) {
				holder.nameView.setText(R.string.history_name_unknow);
			} else if (record.adName.equals("youmi_video_ads")) {
				holder.nameView.setText(R.string.history_name_videos);
			} else {
				holder.nameView.setText(record.adName);
			}

			return convertView;
		}
	}

	private class DouHistoryLoadTask extends BaseTask {

		/**
		 * Appends each parsed entry to pendingRecords and returns false on an empty body or
		 * malformed JSON. A missing required key also returns false, and entries added before it
		 * are discarded with the buffer because the load counts as failed.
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
					DouHistoryRecord record = new DouHistoryRecord();

					record.timeStamp = recordObj.getString("time_stamp");
					record.currency = recordObj.getString("currency");
					record.adName = recordObj.getString("ad_name");

					// Entries whose currency does not parse to a value above zero are dropped, so
					// a page can yield fewer rows than the server sent.
					if (CommonUtils2.parseInt(record.currency) > 0) {
						pendingRecords.add(record);
					}
				}

				return true;

			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the request: captures the current size for the growth
			// check and empties the buffer left from the previous load.
			lastCount = records.size();
			pendingRecords.clear();
		}

		@Override
		protected void onPostExecute(TaskResult result) {
			if (isResumed()) {
				onLoadResult(result);
			} else {
				pendingState = result;
				resultPending = true;
			}
		}

		@Override
		protected TaskResult doInBackground(Object... params) {

			// Incremented before the request so page always names the page being fetched;
			// onLoadResult undoes it on failure.
			page++;

			String api = ApiUrls.getDouHistoryApi();
			// The signature is the MD5 hex of the device id followed by the API key; the URL
			// template receives device id, signature and page in that order.
			String hex = CommonUtils.md5Hex(CommonUtils.getDeviceUuid() + ApiUrls.getApiKey());
			String url = String.format(api, CommonUtils.getDeviceUuid(), hex, page);
			String jsonRecord = HttpUtils.get(ApiUrls.getApiHost() + url);

			if (parseRecords(jsonRecord)) {
				return TaskResult.SUCCESS;
			} else {
				return TaskResult.FAILED;
			}
		}
	}
}
