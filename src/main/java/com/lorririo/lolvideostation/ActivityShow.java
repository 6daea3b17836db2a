/*
 * Show screen: the title bar shows the show_name extra. Only when the container is empty, one
 * VideoListFragment2 is added that loads from the show-videos URL with show_id as its key.
 */
package com.lorririo.lolvideostation;

import android.os.Bundle;
import android.view.View;

import com.lorririo.api.ApiUrls;

/**
 * The videos of one show, started with the extras "show_name" (title) and "show_id". The list is
 * a VideoListFragment2 over the show's video pages; a row opens ActivityDetail.
 */
public class ActivityShow extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentLayout(R.layout.activity_show);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
        super.initViews();

        initTitleBar();
        titleView.setText(getIntent().getStringExtra("show_name"));
        // The header button is already bound to finish by BaseActivity, so showing it gives the
        // screen a back control.
        headerButton.setVisibility(View.VISIBLE);

        // A restored activity already holds its list fragment.
        if (getSupportFragmentManager().findFragmentById(R.id.show_container) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.show_container,
                    VideoListFragment2.newInstance(ApiUrls.getShowVideosUrl(),
                            getIntent().getStringExtra("show_id"), false)).commit();
        }
    }
}
