/*
 * Subscription screen: with a valid login it shows the profile's subscription count, and otherwise
 * asks the user to log in first. The count is read once, when the views are built.
 */
package com.lorririo.lolvideostation;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorririo.application.App;
import com.lorririo.model.ContentRepository;

/**
 * The user's subscriptions: the subscription count of the signed-in user's profile.
 */
public class ActivitySubscribe extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentLayout(R.layout.activity_subscribe);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initViews() {
		super.initViews();

		initSubHeader();

		subTitleView.setText(R.string.subscribe_title);
		subHeaderBack.setVisibility(View.VISIBLE);

		TextView textView = (TextView) findViewById(R.id.subscribe_text);
		// The profile is read from ContentRepository only after the login check passes.
		if (App.getInstance().isLoginValid(App.getInstance().getLoginInfo())) {
			textView.setText(getString(R.string.subscribe_count,
					ContentRepository.getInstance().getProfile().getSubscribeCount()));
		} else {
			textView.setText(R.string.login_first);
		}
	}
}
