/*
 * Lists prizes that can be bought with the user's currency and runs the purchase. On creation, a
 * background task downloads the prize list, caches its JSON in settings and fills a two-column
 * grid. If the download fails, the cached JSON is parsed instead, and the retry view appears only
 * if that also fails. A result that arrives while the fragment is not resumed is kept and applied
 * in onResume. Pressing a prize's button starts a second task that requests the exchange, then the
 * card details, and shows the card in a dialog.
 */
package com.lorririo.lolvideostation.exchange;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorririo.application.App;
import com.lorririo.api.ApiUrls;
import com.lorririo.common.CommonUtils;
import com.lorririo.common.HttpUtils;
import com.lorririo.lolvideostation.ActivityMoney;
import com.lorririo.lolvideostation.BaseFragment;
import com.lorririo.lolvideostation.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class ExchangeFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * One prize as parsed from the list JSON. currency is the price as text, and url stays null
	 * when the entry has none.
	 */
	public static class ExchangeItem {
		public String currency;
		public String id;
		public String info;
		public String name;
		public String url;
	}

	private List<ExchangeItem> items;
	private LinearLayout itemsLayout;
	private LinearLayout progressView;
	private ScrollView scrollView;
	private TextView failView;
	/**
	 * Set together with pendingResult when a load finishes while the fragment is not resumed, and
	 * cleared once onLoadFinished runs.
	 */
	private boolean pendingRefresh = false;
	private TaskResult pendingResult;

	private void populateItems() {
		// Each inflated row holds two items, so five items give three rows. The second slot of the
		// last row is then made invisible, which keeps its space instead of removing it.
		for (int i = 0; i < items.size(); i += 2) {
			View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.earn_exchange_item, null);
			itemsLayout.addView(itemView);

			ExchangeViewHolder vh0 = new ExchangeViewHolder(itemView.findViewById(R.id.exchange_view0));
			vh0.setItemVisibility(View.VISIBLE);
			vh0.bind(items.get(i), this);

			ExchangeViewHolder vh1 = new ExchangeViewHolder(itemView.findViewById(R.id.exchange_view1));
			if (i + 1 < items.size()) {
				vh1.setItemVisibility(View.VISIBLE);
				vh1.bind(items.get(i + 1), this);
			} else {
				vh1.setItemVisibility(View.INVISIBLE);
			}
		}
	}

	private void onLoadFinished(TaskResult result) {
		pendingRefresh = false;
		if (result != TaskResult.SUCCESS) {
			// Items that a partly parsed download may have added are dropped before the cached
			// JSON is parsed as a fallback.
			items.clear();
			if (!parseItems(App.getSettings().getExchangePrize())) {
				progressView.setVisibility(View.GONE);
				scrollView.setVisibility(View.GONE);
				failView.setVisibility(View.VISIBLE);
				return;
			}
		}

		progressView.setVisibility(View.GONE);
		scrollView.setVisibility(View.VISIBLE);
		failView.setVisibility(View.GONE);

		populateItems();
	}

	/**
	 * Appends to items instead of replacing them, so callers clear the list first. Each entry must
	 * have currency, id, info and name. A missing key or a bad shape returns false, possibly after
	 * some entries were already added.
	 */
	private boolean parseItems(String json) {
		if (TextUtils.isEmpty(json)) {
			return false;
		}

		try {
			JSONObject rootObject = new JSONObject(json);
			JSONObject dataObject = rootObject.getJSONObject("data");
			JSONArray listArray = dataObject.getJSONArray("list");
			for (int i = 0; i < listArray.length(); i++) {
				JSONObject itemObject = listArray.getJSONObject(i);
				ExchangeItem item = new ExchangeItem();
				item.currency = itemObject.getString("currency");
				item.id = itemObject.getString("id");
				item.info = itemObject.getString("info");
				item.name = itemObject.getString("name");
				if (itemObject.has("url")) {
					item.url = itemObject.getString("url");
				}
				items.add(item);
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_earn_exchange, container, false);

		progressView = (LinearLayout) view.findViewById(R.id.earn_exchange_progress);
		progressView.setVisibility(View.VISIBLE);

		scrollView = (ScrollView) view.findViewById(R.id.earn_exchange_scroll);
		scrollView.setVisibility(View.GONE);

		failView = (TextView) view.findViewById(R.id.earn_exchange_fail);
		failView.setOnClickListener(this);
		failView.setVisibility(View.GONE);

		itemsLayout = (LinearLayout) view.findViewById(R.id.earn_exchange_layout);

		items = new ArrayList<ExchangeItem>();
		// The list is created here before the task starts, because the task's onPreExecute clears
		// it.
		new LoadExchangeTask().execute();
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.earn_exchange_fail) {
			progressView.setVisibility(View.VISIBLE);
			scrollView.setVisibility(View.GONE);
			failView.setVisibility(View.GONE);
			new LoadExchangeTask().execute();
		} else if (v.getId() == R.id.exchange_button) {
			int msgId;
			if (CommonUtils.getNetworkType() < 0) {
				msgId = R.string.network_status_error;
			} else {
				// The button's tag must hold its ExchangeItem. The price text is parsed as an
				// integer and compared with the balance. With a balance of 500, a price of "300"
				// starts the exchange, while "600" shows the not-enough message.
				ExchangeItem item = (ExchangeItem) v.getTag();
				if (App.getSettings().getUserCurrency() >= Integer.valueOf(item.currency)) {
					new ExchangeTask(item.id).execute();
					return;
				}
				msgId = R.string.exchange_dou_fail;
			}
			CommonUtils.showToastResId(msgId);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelCurrentTask();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (pendingRefresh) {
			onLoadFinished(pendingResult);
		}
	}

	private class LoadExchangeTask extends BaseTask {

		@Override
		protected void onPreExecute() {
			items.clear();
		}

		@Override
		protected void onPostExecute(TaskResult result) {
			// Views are updated only while the fragment is resumed. Otherwise the result waits for
			// onResume.
			if (isResumed()) {
				onLoadFinished(result);
			} else {
				pendingResult = result;
				pendingRefresh = true;
			}
		}

		@Override
		protected TaskResult doInBackground(Object... params) {
			String url = ApiUrls.getExchangeListUrl();
			String json = HttpUtils.get(ApiUrls.getBaseUrl() + url);
			if (parseItems(json)) {
				App.getSettings().setExchangePrize(json);
				return TaskResult.SUCCESS;
			}
			return TaskResult.FAILED;
		}

	}

	/**
	 * Requests the exchange, then the card details for the returned card id, and reports the
	 * outcome in dismissDialog. The parse methods fill the fields during doInBackground, and
	 * dismissDialog reads them afterwards.
	 */
	private class ExchangeTask extends DialogTask {
		private String exchangeId;
		private String cardId;
		private String secret;
		private String cardInfo;
		private String cardNum;
		private String errMsg;

		public ExchangeTask(String id) {
			super();
			exchangeId = id;
		}

		private boolean parseExchangeResult(String json) {
			if (TextUtils.isEmpty(json)) {
				return false;
			}
			try {
				JSONObject rootObject = new JSONObject(json);
				// errmsg is read before data, so a server error message is kept even when the data
				// part is missing and the parse fails.
				errMsg = rootObject.getString("errmsg");
				JSONObject dataObject = rootObject.getJSONObject("data");
				cardId = dataObject.getString("cardid");
				if (dataObject.has("cardinfo")) {
					cardInfo = dataObject.getString("cardinfo");
				}
				// A response without a non-empty card id counts as a failed exchange.
				if (TextUtils.isEmpty(cardId)) {
					return false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		private boolean parseCardDetail(String json) {
			if (TextUtils.isEmpty(json)) {
				return false;
			}
			try {
				JSONObject rootObject = new JSONObject(json);
				JSONObject dataObject = rootObject.getJSONObject("data");
				cardNum = dataObject.getString("cardnum");
				if (dataObject.has("secret")) {
					secret = dataObject.getString("secret");
				}
				// Card details need a non-empty card number; the secret is optional.
				if (TextUtils.isEmpty(cardNum)) {
					return false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		private void showMessage(String msg) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(msg);
			builder.setNegativeButton(R.string.downing_play_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setCancelable(false);
			builder.create().show();
		}

		@Override
		protected void dismissDialog(TaskResult result) {
			super.dismissDialog(result);
			String msg;
			// Success shows the card number, then the secret and the card info, each on its own
			// line when present.
			if (result == TaskResult.SUCCESS) {
				StringBuilder sb = new StringBuilder();
				sb.append(getString(R.string.exchange_dou_cardnum, cardNum));
				if (!TextUtils.isEmpty(secret)) {
					sb.append("\n").append(getString(R.string.exchange_dou_secret, secret));
				}
				if (!TextUtils.isEmpty(cardInfo)) {
					sb.append("\n").append(cardInfo);
				}
				msg = sb.toString();
			} else if (result == TaskResult.EXCEPTION) {
				msg = getString(R.string.exchange_dou_exception);
			} else {
				// Other results show a toast: the network error when offline, otherwise the
				// server's errmsg, otherwise a generic failure. None of these refresh user info.
				int msgId;
				if (CommonUtils.getNetworkType() < 0) {
					msgId = R.string.network_status_error;
				} else {
					if (!TextUtils.isEmpty(errMsg)) {
						CommonUtils.showToast(errMsg);
						return;
					} else {
						msgId = R.string.network_result_fail;
					}
				}
				CommonUtils.showToastResId(msgId);
				return;
			}
			// Only the success path reaches this point. The host activity must be an
			// ActivityMoney, since its user info is refreshed here.
			showMessage(msg);

			((ActivityMoney) getActivity()).refreshUserInfo();
		}

		@Override
		protected TaskResult doInBackground(Object... params) {
			// The signature is the MD5 hex of the seconds timestamp, written as text and followed
			// by the salt. The timestamp and signature go into the exchange URL together with the
			// device id and prize id.
			long timestamp = System.currentTimeMillis() / 1000;
			String sign = CommonUtils.md5Hex(timestamp + ApiUrls.getSignSalt());
			String url = String.format(ApiUrls.getExchangeUrlFormat(), CommonUtils.getDeviceUuid(), exchangeId,
					timestamp, sign);
			String result = HttpUtils.get(ApiUrls.getBaseUrl() + url);
			if (!parseExchangeResult(result)) {
				// A failed exchange step gives FAILED and a failed card-detail step gives
				// EXCEPTION, so dismissDialog can tell the two apart.
				return TaskResult.FAILED;
			}

			url = String.format(ApiUrls.getCardDetailUrlFormat(), CommonUtils.getDeviceUuid(), cardId);
			result = HttpUtils.get(ApiUrls.getBaseUrl() + url);
			if (!parseCardDetail(result)) {
				return TaskResult.EXCEPTION;
			}
			return TaskResult.SUCCESS;
		}

	}
}
