/*
 * Settings screen. initViews copies each stored value into its control, and every later change
 * goes straight back to AppSettings. The checkboxes save through onCheckedChanged, the save path
 * through its OK button and the thread count through its plus and minus buttons. Nothing is saved
 * when the screen is left.
 */
package com.lorririo.lolvideostation;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.lorririo.application.App;
import com.lorririo.common.AppSettings;
import com.lorririo.common.CommonUtils;

import java.io.File;

/**
 * Edits the settings that the app reads: keep the screen on in the download manager, play and
 * download on a mobile network, keep downloading after the app closes, the floating player, the
 * video save path and the number of download threads (1 to 6, as in the download manager).
 */
public class ActivitySetting extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	private EditText savePathEdit;
	private TextView threadNumView;
	/**
	 * Working copy of the stored thread count, which onClick keeps between 1 and 6.
	 */
	private int threadNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentLayout(R.layout.activity_setting);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initViews() {
		super.initViews();

		initSubHeader();

		subTitleView.setText(R.string.setting_title);
		subHeaderBack.setVisibility(View.VISIBLE);

		AppSettings settings = App.getSettings();

		// initCheckBox sets the checked state before attaching the listener, so loading the stored
		// values does not write them back.
		initCheckBox(R.id.setting_screen_on, settings.isKeepScreenOn());
		initCheckBox(R.id.setting_mobile_network, settings.isEnable2g3g());
		initCheckBox(R.id.setting_background_download, settings.isDownNotification());
		initCheckBox(R.id.setting_player_float, settings.isPlayerFloat());

		savePathEdit = (EditText) findViewById(R.id.setting_save_path);
		savePathEdit.setText(settings.getVideoSavePath());
		findViewById(R.id.setting_save_path_ok).setOnClickListener(this);

		threadNum = settings.getThreadMaxNum();
		threadNumView = (TextView) findViewById(R.id.setting_thread_num);
		// The empty string turns the number into text; setText with a bare int would look it up as
		// a resource id.
		threadNumView.setText("" + threadNum);
		findViewById(R.id.setting_thread_add).setOnClickListener(this);
		findViewById(R.id.setting_thread_cut).setOnClickListener(this);
	}

	private void initCheckBox(int id, boolean checked) {
		CheckBox checkBox = (CheckBox) findViewById(id);
		checkBox.setChecked(checked);
		checkBox.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.getId() == R.id.setting_screen_on) {
			App.getSettings().setKeepScreenOn(isChecked);
		} else if (buttonView.getId() == R.id.setting_mobile_network) {
			App.getSettings().setEnable2g3g(isChecked);
		} else if (buttonView.getId() == R.id.setting_background_download) {
			App.getSettings().setDownNotification(isChecked);
		} else if (buttonView.getId() == R.id.setting_player_float) {
			App.getSettings().setPlayerFloat(isChecked);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.setting_save_path_ok) {
			String path = savePathEdit.getText().toString().trim();
			if (TextUtils.isEmpty(path)) {
				CommonUtils.showToastResId(R.string.setting_path_empty);
				return;
			}
			// Download folders are built as path + id + "/", so the path ends with a slash.
			if (!path.endsWith("/")) {
				path += "/";
			}
			// The path is stored whether or not the folders could be created.
			new File(path).mkdirs();
			App.getSettings().setVideoSavePath(path);
			// Shows the stored form of the path, with the slash added.
			savePathEdit.setText(path);
			CommonUtils.showToastResId(R.string.setting_saved);
		} else if (v.getId() == R.id.setting_thread_add || v.getId() == R.id.setting_thread_cut) {
			// Example: at 6, plus gives 7 and the clamp below brings it back to 6; at 1, minus
			// gives 0 and it returns to 1.
			threadNum += v.getId() == R.id.setting_thread_add ? 1 : -1;
			threadNum = Math.max(1, Math.min(6, threadNum));
			threadNumView.setText("" + threadNum);
			// Stored on every press, also when the clamp left the value unchanged.
			App.getSettings().setMaxThreadNum(threadNum);
		}
	}
}
