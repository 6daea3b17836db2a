/*
 * Uploader screen on the show layout with the sub header instead of the title bar. The title comes
 * from speaker_name. Only when the container is empty, one VideoListFragment2 is added over the
 * user-videos URL, keyed by youku_name.
 */
package com.lorririo.lolvideostation;

import android.os.Bundle;

import com.lorririo.api.ApiUrls;

/**
 * The videos of one uploader ("speaker"), started with the extras "speaker_name" (the title) and
 * "youku_name" (the uploader's user id on the video site). The list is a VideoListFragment2 over
 * the uploader's video pages; a row opens ActivityDetail.
 */
public class ActivityVideo extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Reuses the show layout, which holds the show_container this screen fills.
		setContentLayout(R.layout.activity_show);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initViews() {
		super.initViews();

		initSubHeader();
		subTitleView.setText(getIntent().getStringExtra("speaker_name"));

		// A restored activity already holds its list fragment.
		if (getSupportFragmentManager().findFragmentById(R.id.show_container) == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.show_container,
					VideoListFragment2.newInstance(ApiUrls.getUserVideosUrl(),
							getIntent().getStringExtra("youku_name"), false)).commit();
		}
	}
}
