/*
 * setContentLayout runs before super.onCreate, and initViews fills the sub-header, the app name
 * and the version.
 */
package com.lorririo.lolvideostation;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class ActivityAbout extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentLayout(R.layout.activity_about);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initViews() {
		super.initViews();

		initSubHeader();

		subTitleView.setText(R.string.about_title);
		subHeaderBack.setVisibility(View.VISIBLE);

		((TextView) findViewById(R.id.about_name)).setText(R.string.app_name);

		String version;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			// If the package info cannot be read, an empty version is shown instead of failing.
			version = "";
		}
		((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
	}
}
