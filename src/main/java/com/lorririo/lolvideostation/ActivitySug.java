/*
 * Feedback screen. onClick trims the text and refuses empty text or a missing network before
 * starting SendTask. SendTask posts the URL-encoded text with the token to the feedback URL in the
 * background. On success it shows a toast and closes the screen; on failure it shows a toast and
 * keeps the text for another try. A send still running is cancelled when the screen is destroyed.
 */
package com.lorririo.lolvideostation;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lorririo.common.CommonUtils;
import com.lorririo.common.HttpUtils;
import com.lorririo.config.ApiUrls;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Feedback form: sends the typed text with the login token from the "intent_token" extra and
 * says whether it arrived. Empty text is refused.
 */
public class ActivitySug extends BaseActivity implements View.OnClickListener {

	private EditText contentEdit;
	private String token;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentLayout(R.layout.activity_sug);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initViews() {
		super.initViews();

		initSubHeader();

		subTitleView.setText(R.string.sug_title);
		subHeaderBack.setVisibility(View.VISIBLE);

		// Read once; it goes into the request body as given.
		token = getIntent().getStringExtra("intent_token");

		contentEdit = (EditText) findViewById(R.id.sug_content);
		findViewById(R.id.sug_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.sug_submit) {
			String content = contentEdit.getText().toString().trim();
			if (TextUtils.isEmpty(content)) {
				CommonUtils.showToastResId(R.string.sug_empty);
				return;
			}
			// A negative network type is taken as no connection.
			if (CommonUtils.getNetworkType() < 0) {
				CommonUtils.showToastResId(R.string.network_status_error);
				return;
			}
			new SendTask(content).start();
		}
	}

	private class SendTask extends BaseLoadTask {
		private String content;

		public SendTask(String content) {
			super();
			this.content = content;
		}

		@Override
		protected void onPostExecute(LoadResult result) {
			if (result == LoadResult.SUCCESS) {
				CommonUtils.showToastResId(R.string.sug_ok);
				finish();
			} else {
				CommonUtils.showToastResId(R.string.sug_fail);
			}
		}

		/**
		 * Success only for an answer whose errno is 0.
		 */
		@Override
		protected LoadResult doInBackground(Object... params) {
			try {
				// The text is URL-encoded as UTF-8 to fit the form body; the token is inserted
				// without encoding.
				String body = String.format(ApiUrls.getFeedbackParamsFormat(), token,
						URLEncoder.encode(content, "utf-8"));
				String json = HttpUtils.post(ApiUrls.getFeedbackUrl(), body);
				// A reply without an integer errno throws, and the catch below turns that into
				// FAILED.
				if (!TextUtils.isEmpty(json) && new JSONObject(json).getInt("errno") == 0) {
					return LoadResult.SUCCESS;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return LoadResult.FAILED;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelTasks();
	}
}
