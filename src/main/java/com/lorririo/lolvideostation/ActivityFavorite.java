/*
 * Puts one VideoListFragment2 into show_container, passing the favourite-list template, the token
 * extra and false. The template still holds its %s and %d placeholders when it is handed over.
 */
package com.lorririo.lolvideostation;

import android.os.Bundle;

import com.lorririo.config.ApiUrls;

/**
 * The signed-in user's favourite videos. The login token comes in the "intent_token" extra. The
 * list is a VideoListFragment2 over the favourite pages; a row opens ActivityDetail.
 */
public class ActivityFavorite extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Reuses the activity_show layout, which supplies show_container.
		setContentLayout(R.layout.activity_show);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initViews() {
		super.initViews();

		initSubHeader();
		subTitleView.setText(R.string.favorite_title);

		// A restored activity already holds its list fragment.
		if (getSupportFragmentManager().findFragmentById(R.id.show_container) == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.show_container,
					VideoListFragment2.newInstance(ApiUrls.getFavoriteListUrl(),
							getIntent().getStringExtra("intent_token"), false)).commit();
		}
	}
}
