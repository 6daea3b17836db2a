/*
 * Search results screen: the keyword extra is both the sub header title and the query handed to
 * the single VideoListFragment placed in search_result_content.
 */
package com.lorririo.lolvideostation;

import android.os.Bundle;
import android.view.View;

/**
 * Videos matching the "keyword" extra, a page at a time, shown by a VideoListFragment.
 */
public class ActivitySearchResult extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentLayout(R.layout.activity_search_result);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initViews() {
		super.initViews();

		initSubHeader();

		String keyword = getIntent().getStringExtra("keyword");
		subTitleView.setText(keyword);
		subHeaderBack.setVisibility(View.VISIBLE);

		// A recreated activity gets its fragment back from the fragment manager.
		if (getSupportFragmentManager().findFragmentById(R.id.search_result_content) == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.search_result_content, VideoListFragment.newInstance(keyword))
					.commit();
		}
	}
}
