/*
 * Shared base of the screens. A subclass stores its layout id, then super.onCreate inflates the
 * shell, puts that layout into base_content, binds the header views, wires the search and back
 * clicks and calls initViews, where the subclass shows the header it wants. It also tracks whether
 * the screen is in the foreground, keeps the background tasks it starts so that cancelTasks can
 * stop them, and offers keyboard and event-logging helpers.
 */
package com.lorririo.lolvideostation;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lorririo.common.BackgroundTask;

import com.baidu.mobstat.StatService;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens. The subclass names its layout with setContentLayout before
 * super.onCreate; onCreate puts that layout into a shell holding the main header, the title bar,
 * the sub header and the bottom tab bar (all hidden until a subclass shows them), binds the header
 * fields and then calls initViews.
 */
public class BaseActivity extends com.lorririo.application.BaseActivity {

	/**
	 * 0 means no layout was set; the shell is then shown with an empty content area.
	 */
	private int layoutResId = 0;
	private boolean foreground = false;
	/** Tasks started by this activity since the last cancelTasks. */
	private List<BackgroundTask<Object, Object, LoadResult>> tasks = new ArrayList<BackgroundTask<Object, Object, LoadResult>>();

	protected View mainHeader;
	protected TextView mainTitleView;
	protected View headerActionView;
	protected View headerBackView;

	protected View titleBar;
	protected TextView titleView;
	protected View headerButton;

	protected View subHeader;
	protected TextView subTitleView;
	protected View subHeaderBack;

	protected View tabBar;

	/** Marks the focused view as selected, so focus shows like a press. */
	protected View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			v.setSelected(hasFocus);
		}
	};

	private View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * Must be called before super.onCreate.
	 */
	protected void setContentLayout(int layoutResId) {
		this.layoutResId = layoutResId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base);
		if (layoutResId != 0) {
			ViewGroup content = (ViewGroup) findViewById(R.id.base_content);
			// Attached to base_content, so the subclass views become its children.
			LayoutInflater.from(this).inflate(layoutResId, content, true);
		}

		// These ids belong to the shell, so they are found whatever the subclass layout holds.
		mainHeader = findViewById(R.id.main_header);
		mainTitleView = (TextView) findViewById(R.id.main_title);
		headerActionView = findViewById(R.id.header_action);
		headerBackView = findViewById(R.id.header_back);

		titleBar = findViewById(R.id.title_bar);
		titleView = (TextView) findViewById(R.id.title_view);
		headerButton = findViewById(R.id.header_button);

		subHeader = findViewById(R.id.sub_header);
		subTitleView = (TextView) findViewById(R.id.sub_title);
		subHeaderBack = findViewById(R.id.sub_header_back);

		tabBar = findViewById(R.id.tab_bar);

		// The header action is the way into search.
		headerActionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(BaseActivity.this, ActivitySearch.class));
			}
		});
		// All three back controls share one listener that finishes the activity.
		headerBackView.setOnClickListener(backClickListener);
		headerButton.setOnClickListener(backClickListener);
		subHeaderBack.setOnClickListener(backClickListener);

		// Called last, so subclasses see every header field bound and their own views inflated.
		initViews();
	}

	/**
	 * Subclasses find their views here; they call super.initViews() first.
	 */
	protected void initViews() {
	}

	protected void initTitleBar() {
		titleBar.setVisibility(View.VISIBLE);
	}

	protected void initSubHeader() {
		subHeader.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		foreground = true;
	}

	@Override
	protected void onPause() {
		// Cleared before super.onPause, so the flag already reads false during the pause.
		foreground = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		foreground = false;
		super.onDestroy();
	}

	/** True between onResume and onPause. */
	public boolean isForeground() {
		return foreground;
	}

	/** Cancels every task this activity started; finished ones are not affected. */
	public void cancelTasks() {
		// Walks a copy, so the list is not changed while it is iterated. Finished tasks stay in
		// the list until this call clears it.
		for (BackgroundTask<Object, Object, LoadResult> task : new ArrayList<BackgroundTask<Object, Object, LoadResult>>(tasks)) {
			task.cancel(true);
		}
		tasks.clear();
	}

	public void hideKeyboard() {
		View view = getCurrentFocus();
		if (view == null) {
			// With nothing focused, the decor view's window token is used, which still closes the
			// keyboard for this window.
			view = getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public void showKeyboard(EditText editText) {
		// Focus comes first, so that the keyboard attaches to this field.
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	protected void logEvent(String eventId, String label) {
		// Each call counts one occurrence of the event with its label.
		StatService.onEvent(this, eventId, label, 1);
	}

	/**
	 * A background load tied to this activity: start() runs it, cancelTasks() cancels it.
	 */
	public abstract class BaseLoadTask extends BackgroundTask<Object, Object, LoadResult> {
		protected BaseLoadTask() {
		}

		public void start(Object... params) {
			// Registered before execute, so cancelTasks reaches the task from the moment it is
			// started.
			tasks.add(this);
			execute(params);
		}

		protected abstract LoadResult doInBackground(Object... params);
	}

	/**
	 * A task that shows the loading dialog while it runs; the dialog's cancel (back key) cancels
	 * the task. Subclasses call super.onPostExecute, which closes the dialog.
	 */
	public abstract class BaseTask extends BaseLoadTask implements DialogInterface.OnCancelListener {
		private LoadingDialog loadingDialog = null;

		protected BaseTask() {
		}

		@Override
		protected void onPreExecute() {
			// Created and shown in onPreExecute, before doInBackground starts.
			loadingDialog = new LoadingDialog(BaseActivity.this);
			// A touch outside does nothing; only the back key cancels the task, through onCancel.
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.setOnCancelListener(this);
			loadingDialog.show();
		}

		@Override
		protected void onPostExecute(LoadResult result) {
			dismissDialog();
		}

		@Override
		protected void onCancelled() {
			dismissDialog();
		}

		private void dismissDialog() {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				try {
					loadingDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Reset, so a second call after onPostExecute or onCancelled does nothing.
			loadingDialog = null;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Back on the dialog cancels the task, and onCancelled then closes the dialog.
			cancel(true);
		}
	}
}
