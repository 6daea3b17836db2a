/*
 * Shows the signed-in user's profile or a sign-in prompt, plus navigation entries. On each resume
 * refreshUserState reads the login from App: a valid login is shown from profile JSON saved in
 * settings, or, when none parses, a LoginTask loads the profile in the background with the stored
 * token. The task's outcome is applied at once if the fragment is resumed, or parked in loadState
 * and applied on the next onResume; a success also saves the profile so later refreshes restore it
 * without loading. onClick dispatches the buttons, checking network and login before screens that
 * need a token.
 */
package com.lorririo.lolvideostation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorririo.api.ApiUrls;
import com.lorririo.application.App;
import com.lorririo.common.BackgroundTask;
import com.lorririo.common.CommonUtils;
import com.lorririo.common.CommonUtils2;
import com.lorririo.glide.GlideImageView;
import com.lorririo.model.ContentRepository;
import com.lorririo.model.UserInfo;
import com.lorririo.model.UserProfile;

import org.json.JSONException;

/**
 * Shows user info and navigation buttons.
 */
public class UserFragment extends Fragment implements View.OnClickListener {
	private View yesLoginView;
	private View noLoginView;
	private GlideImageView avatarView;
	private TextView usernameView;
	private TextView descriptionView;
	private TextView loginExitView;

	private UserInfo currentUser;
	private View rootView;
	/**
	 * 0 means no pending result, 1 a login success and 2 a failure that arrived while the fragment
	 * was not resumed.
	 */
	private int loadState = 0;

	private enum LoadResult {SUCCESS, FAILED, EXCEPTION};
	private class LoginTask extends BackgroundTask {
		private String account;

		public LoginTask(String account) {
			this.account = account;
		}

		/**
		 * Calls loadProfile up to ten times in a row with no delay, returning SUCCESS at the first
		 * true and FAILED after ten false results; params are not used.
		 */
		protected LoadResult loginWithRetry(Object... params) {
			// retry 10 times during login
			for (int i = 0; i < 10; i++) {
				if (ContentRepository.getInstance().loadProfile(account)) {
					return LoadResult.SUCCESS;
				}
			}
			return LoadResult.FAILED;
		}

		protected void handleLoginResult(LoadResult result) {
			// A logout while the task ran leaves no valid login, so its result is dropped.
			if (!App.getInstance().isLoginValid(currentUser)) {
				return;
			}
			// UI changes run only while resumed; otherwise the outcome waits in loadState for
			// onResume.
			if (result == LoadResult.SUCCESS) {
				if (UserFragment.this.isResumed()) {
					onLoginSuccess();
				}
				else {
					loadState = 1;
				}
			}
			else {
				if (UserFragment.this.isResumed()) {
					onLoginFailed();
				}
				else {
					loadState = 2;
				}
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			handleLoginResult((LoadResult) result);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loginWithRetry(params);
		}
	}

	/**
	 * restore logged in state if possible.
	 */
	private void refreshUserState() {
		// reload current user info
		currentUser = App.getInstance().getLoginInfo();
		// A valid login shows the exit entry at once; the profile area appears only after its data
		// is restored from settings or loaded by LoginTask.
		if (App.getInstance().isLoginValid(currentUser)) {
			loginExitView.setVisibility(View.VISIBLE);
			if (restoreLogin()) {
				showUserInfo();
				yesLoginView.setVisibility(View.VISIBLE);
				noLoginView.setVisibility(View.GONE);
			}
			else {
				// try to login using account info in UserInfo
				yesLoginView.setVisibility(View.GONE);
				noLoginView.setVisibility(View.VISIBLE);
				// The current login's token is what LoginTask passes to loadProfile as its
				// account.
				new LoginTask(currentUser.getToken()).execute();
			}
		}
		else {
			loginExitView.setVisibility(View.GONE);
			yesLoginView.setVisibility(View.GONE);
			noLoginView.setVisibility(View.VISIBLE);

			// show toast if login overdue
			if (App.getInstance().getLoginStatus(currentUser) < 0) {
				CommonUtils.showToastResId(R.string.login_overdue);
			}
		}
	}

	/**
	 * show exit dialog and exit if ok
	 */
	private void showLogoutDialog(Context context) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setMessage(R.string.login_exit_message);
		dialogBuilder.setNegativeButton(R.string.login_exit_cancel, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialogBuilder.setPositiveButton(R.string.login_exit_ok, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Confirming clears the login in App, the cached currentUser, the avatar and the
				// saved profile JSON, so a later refreshUserState finds nothing to restore.
				App.getInstance().clearLogin();
				currentUser = null;

				avatarView.setImageResource(R.drawable.ic_user);

				noLoginView.setVisibility(View.VISIBLE);
				yesLoginView.setVisibility(View.GONE);
				loginExitView.setVisibility(View.GONE);

				clearSavedLogin();
			}
		});
		AlertDialog exitDialog = dialogBuilder.create();
		exitDialog.show();
	}

	/**
	 * Serializes the profile to JSON and stores it in settings, where restoreLogin reads it back.
	 */
	private void saveUserInfo(UserProfile info) {
		String toStore = ContentRepository.getInstance().toJson(info);
		App.getSettings().setLoginUserInfo(toStore);
	}

	/**
	 * Display content of the current UserProfile.
	 */
	private void showUserInfo() {
		// Reads the profile from ContentRepository, so a profile must already be parsed or loaded
		// there before this runs.
		UserProfile info = ContentRepository.getInstance().getProfile();

		usernameView.setText(info.getName());

		String description = info.getDescription();
		if (description == null || description.length() == 0) {
			// use default if no description
			description = getString(R.string.default_description);
		}
		descriptionView.setText(description);

		// The large avatar is preferred; the small one is used only when the large one is null.
		String avatar = info.getAvatarLarge();
		if (avatar == null) {
			avatar = info.getAvatar();
		}
		avatarView.load(avatar);
	}

	/**
	 * restore logged user info
	 * @return true if restoring succeeds
	 */
	private boolean restoreLogin() {
		// Returns false when nothing is saved or the JSON fails to parse; on true,
		// ContentRepository holds the parsed profile for showUserInfo.
		String content = App.getSettings().getLoginUserInfo();
		if (TextUtils.isEmpty(content)) {
			return false;
		}

		try {
			ContentRepository.getInstance().parseProfile(content);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	private void clearSavedLogin() {
		// An empty string counts as no saved login in restoreLogin.
		App.getSettings().setLoginUserInfo("");
	}

	private void onLoginSuccess() {
		// Resetting first keeps onResume from applying the same result again on a later resume.
		loadState = 0;
		showUserInfo();
		noLoginView.setVisibility(View.GONE);
		yesLoginView.setVisibility(View.VISIBLE);
		saveUserInfo(ContentRepository.getInstance().getProfile());
	}

	private void onLoginFailed() {
		loadState = 0;
		CommonUtils.showToastResId(R.string.login_userinfo_fail);
	}

	/**
	 * Must run before refreshUserState, which writes to the views found here; onCreateView calls
	 * it once, when it first inflates the layout.
	 */
	protected void initViews(View view) {
		noLoginView = view.findViewById(R.id.no_login);
		yesLoginView = view.findViewById(R.id.yes_login);
		avatarView = (GlideImageView) view.findViewById(R.id.avatar);
		usernameView = (TextView) view.findViewById(R.id.username);
		descriptionView = (TextView) view.findViewById(R.id.description);

		loginExitView = (TextView) view.findViewById(R.id.login_exit);
		loginExitView.setOnClickListener(this);
		Button btnLogin = (Button) view.findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(this);

		// handle navigation events
		view.findViewById(R.id.tab_history).setOnClickListener(this);
		view.findViewById(R.id.tab_collect).setOnClickListener(this);
		view.findViewById(R.id.tab_setting).setOnClickListener(this);
		view.findViewById(R.id.tab_guide).setOnClickListener(this);
		view.findViewById(R.id.tab_tieba).setOnClickListener(this);
		view.findViewById(R.id.tab_feedback).setOnClickListener(this);
		view.findViewById(R.id.tab_checkupdate).setOnClickListener(this);
		view.findViewById(R.id.tab_fivestar).setOnClickListener(this);
		view.findViewById(R.id.tab_scribe).setOnClickListener(this);

		// subscription item is only shown when App.isDebug() holds
		if (!App.isDebug()) {
			view.findViewById(R.id.tab_scribe).setVisibility(View.GONE);
			view.findViewById(R.id.line_scribe).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Each branch either builds an intent, started at the end, or acts directly and leaves it
		// null.
		Intent intent = null;
		Uri uri = null;
		// Handle button clicks in this fragment, either go to other activities
		// or display some web page contents.
		if (v.getId() == R.id.btn_login) {
			intent = new Intent(getActivity(), ActivityWebView.class);
			intent.putExtra("title", App.getInstance().getString(R.string.login_title));
			intent.putExtra("url", ApiUrls.getLoginUrl());
			intent.putExtra("banner", false);
		}
		else if (v.getId() == R.id.login_exit) {
			showLogoutDialog(getActivity());
		}
		else if (v.getId() == R.id.tab_history) {
			uri = CommonUtils2.buildUri("history");
			intent = new Intent(Intent.ACTION_VIEW, uri);
		}		
		else if (v.getId() == R.id.tab_collect) {
			// check validity of current user
			if (CommonUtils.getNetworkType() < 0) {
				CommonUtils.showToastResId(R.string.network_status_error);
				return;
			}
			if (!App.getInstance().isLoginValid(currentUser)) {
				CommonUtils.showToastResId(R.string.login_first);
				return;
			}

			intent = new Intent(getActivity(), ActivityFavorite.class);
			intent.putExtra("intent_token", currentUser.getToken());
		}
		else if (v.getId() == R.id.tab_scribe) {
			uri = CommonUtils2.buildUri("subscribe");
			intent = new Intent(Intent.ACTION_VIEW, uri);
		}
		else if (v.getId() == R.id.tab_setting) {
			uri = CommonUtils2.buildUri("setting");
			intent = new Intent(Intent.ACTION_VIEW, uri);
		}
		else if (v.getId() == R.id.tab_guide) {
			uri = CommonUtils2.buildUri("about");
			intent = new Intent(Intent.ACTION_VIEW, uri);
		}
		else if (v.getId() == R.id.tab_tieba) {
			intent = new Intent(getActivity(), ActivityWebView.class);
			intent.putExtra("title", App.getInstance().getString(R.string.tieba_title));
			intent.putExtra("url", "http://tieba.baidu.com/f?kw=lol%CA%D3%C6%B5%D5%BE");
			intent.putExtra("banner", false);
		}
		else if (v.getId() == R.id.tab_feedback) {
			if (CommonUtils.getNetworkType() < 0) {
				CommonUtils.showToastResId(R.string.network_status_error);
				return;
			}
			if (!App.getInstance().isLoginValid(currentUser)) {
				CommonUtils.showToastResId(R.string.login_first);
				return;
			}

			intent = new Intent(getActivity(), ActivitySug.class);
			intent.putExtra("intent_token", currentUser.getToken());
		}
		else if (v.getId() == R.id.tab_checkupdate) {
			if (CommonUtils.getNetworkType() < 0) {
				CommonUtils.showToastResId(R.string.network_status_error);
				return;
			}

			// The update check runs directly here, so no intent is built.
			UpdateChecker.getInstance().checkUpdate(getActivity(), false);
		}
		else if (v.getId() == R.id.tab_fivestar) {
			if (CommonUtils.getNetworkType() < 0) {
				CommonUtils.showToastResId(R.string.network_status_error);
				return;
			}

			// Opens the store page for this package; if starting it throws, a failure toast is
			// shown instead.
			try {
				uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(goToMarket);
			} catch (Exception e) {
				CommonUtils.showToastResId(R.string.fivestar_fail);
			}
		}

		if (intent != null) {
			startActivity(intent);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept for the fragment's lifetime, so a recreated view reuses it; it
		// must first be detached from any previous parent, since a view can have only one parent.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_user, container, false);

			initViews(rootView);
		}
		else {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A result parked while paused is applied first, then the login state is read again.
		if (loadState == 1) {
			onLoginSuccess();
		}
		else if (loadState == 2) {
			onLoginFailed();
		}
		refreshUserState();
	}
}
