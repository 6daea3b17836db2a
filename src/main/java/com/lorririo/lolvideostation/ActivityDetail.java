/*
 * Shows one video passed in through the intent and lets the user play it, download it, share it,
 * favorite it, and read or post comments on it. Play and download both open a bottom sheet with
 * three stream types, then fetch play sources with YoukuVideoFetcher. Comments load one page at a
 * time through LoadCommentsTask; the shared page and previousCount fields decide whether the list
 * is cleared, extended, or finished. Favoriting and commenting need a valid login. Without one, a
 * web login page opens and a pending flag is set, which onResume acts on once the user returns
 * logged in.
 */
package com.lorririo.lolvideostation;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorririo.api.ApiUrls;
import com.lorririo.application.App;
import com.lorririo.common.CommonUtils;
import com.lorririo.common.HttpUtils;
import com.lorririo.common.KeyboardAdjuster;
import com.lorririo.common.YoukuVideoFetcher;
import com.lorririo.glide.GlideImageView;
import com.lorririo.http.HttpCommands;
import com.lorririo.lolvideostation.wxapi.ShareHelper;
import com.lorririo.model.CacheManager;
import com.lorririo.model.Comment;
import com.lorririo.model.ContentRepository;
import com.lorririo.model.DownloadTask;
import com.lorririo.model.PlayItemInfo;
import com.lorririo.model.PlaySource;
import com.lorririo.model.UserInfo;
import com.lorririo.model.JsonUtils.StreamType;
import com.lorririo.model.VideoItem;
import com.lorririo.pulltorefreshview.PullToRefreshListView;
import com.lorririo.videostationlib.PlayerInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The suppression covers the inflate calls below that pass a null parent: the header view, the
 * format dialog and each comment row.
 */
@SuppressLint("InflateParams")
public class ActivityDetail extends BaseActivity {

	/**
	 * Key of the serializable VideoItem extra; initViews reads it and uses the video without a
	 * null check, so callers must always supply it.
	 */
	public static String EXTRA_VIDEO_INFO = "videoinfo";

	private VideoItem video;
	private UserInfo user;
	private YoukuVideoFetcher videoFetcher;

	private PullToRefreshListView commentList;
	private List<Comment> comments;
	private CommentAdapter commentAdapter;
	private View commentEmptyView;
	private EditText commentEdit;
	/**
	 * Number of the last comment page requested. The background task increments it before loading,
	 * and a FAILED result decrements it so the next load-more asks for the same page again; page 1
	 * replaces the list.
	 */
	private int page = 0;
	/**
	 * Comment count just before the latest load, recorded in onPreExecute, so handleResult can
	 * tell whether that load added anything.
	 */
	private int previousCount = 0;
	private int viewCount = 0;
	/**
	 * Id of the comment tapped for quoting; it is sent as reply_id only while the text still
	 * contains the "//@" marker, and is cleared after a successful post.
	 */
	private String replyId = null;

	/**
	 * Set when favoriting had to wait for login; onResume starts the favorite once a valid login
	 * is present.
	 */
	private boolean pendingFavorite;
	/**
	 * Set when a comment had to wait for login; the text stays in commentEdit and onResume sends
	 * it after login.
	 */
	private boolean pendingComment;
	/**
	 * Comment-load result that arrived while the activity was not in the foreground, replayed by
	 * onResume; only the most recent one is kept.
	 */
	private LoadResult pendingResult;
	private boolean hasPendingResult = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentLayout(R.layout.activity_detail);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelTasks();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The login info is re-read on every resume because the user may be coming back from the
		// login web page.
		user = App.getInstance().getLoginInfo();
		if (App.getInstance().isLoginValid(user)) {
			// Each flag is cleared before its action runs, so a later resume does not favorite or
			// post a second time.
			if (pendingFavorite) {
				pendingFavorite = false;
				new FavoriteTask().start(user.getToken());
			}
			if (pendingComment) {
				pendingComment = false;
				sendComment(user.getToken());
			}
		}

		if (hasPendingResult) {
			// handleResult resets hasPendingResult itself, so the stashed result is applied only
			// once.
			handleResult(pendingResult);
		}
	}

	private PullToRefreshListView.OnRefreshListener refreshListener = new PullToRefreshListView.OnRefreshListener() {
		// Left empty because the list runs in footer-only mode, so only load-more is used.
		public void onRefresh() {
		}

		@Override
		public void onLoadMore() {
			// Each load-more starts a new task for the next page.
			new LoadCommentsTask().start();
		}
	};

	private OnClickListener playClickListener = new OnClickListener() {
		public void onClick(View v) {
			showFormatDialog(true);
		}
	};

	private OnClickListener downloadClickListener = new OnClickListener() {
		public void onClick(View v) {
			if (!CommonUtils.isExternalStorageMounted(true)) {
				CommonUtils.showToastResId(R.string.video_not_storage);
				return;
			}

			// Type 0 is the network case gated by the 2G/3G setting. Downloading on it without
			// permission shows a warning instead of the format sheet.
			int type = CommonUtils.getNetworkType();
			boolean mobileAllowed = App.getSettings().isEnable2g3g();
			if (type == 0 && !mobileAllowed) {
				showMobileNetworkWarning();
				return;
			}

			showFormatDialog(false);
		}
	};

	private OnClickListener userClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			Intent intent = new Intent(ActivityDetail.this, ActivityVideo.class);
			// This header row is hidden when the author or the author's name is missing, so
			// video.uploader is set whenever it can be clicked.
			intent.putExtra("speaker_name", video.uploader.name);
			intent.putExtra("youku_name", getUploaderYoukuName());
			startActivity(intent);
		}
	};

	private OnClickListener shareClickListener = new OnClickListener() {
		public void onClick(View v) {
			// If the thumbnail has no drawable yet, or it is not a BitmapDrawable, the cast or
			// call throws and the app logo is shared instead.
			Bitmap bitmap = null;
			try {
				ImageView imageView = (ImageView) findViewById(R.id.thumbnail);
				BitmapDrawable drawable;
				drawable = (BitmapDrawable) imageView.getDrawable();
				bitmap = drawable.getBitmap();
			} catch (Exception e) {
				bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.logo)).getBitmap();
			}

			ShareHelper.shareToWeChat(ActivityDetail.this, video, bitmap);
		}
	};

	private OnClickListener commentClickListener = new OnClickListener() {
		public void onClick(View v) {
			hideKeyboard();

			// A negative network type is rejected with a network-error toast before any login
			// redirect, so an offline user is not sent to the login page.
			if (CommonUtils.getNetworkType() < 0) {
				CommonUtils.showToastResId(R.string.network_status_error);
				return;
			}

			user = App.getInstance().getLoginInfo();
			if (App.getInstance().isLoginValid(user)) {
				sendComment(user.getToken());
			} else {
				// The typed text is kept in the box; onResume posts it after a successful login.
				pendingComment = true;
				Intent intent = new Intent(ActivityDetail.this, ActivityWebView.class);
				intent.putExtra("title", getString(R.string.login_title));
				intent.putExtra("url", ApiUrls.getLoginUrl());
				intent.putExtra("banner", false);
				startActivity(intent);
			}
		}
	};

	private OnClickListener collectClickListener = new OnClickListener() {
		public void onClick(View v) {
			user = App.getInstance().getLoginInfo();
			if (App.getInstance().isLoginValid(user)) {
				new FavoriteTask().start(user.getToken());
			} else {
				pendingFavorite = true;
				Intent intent = new Intent(ActivityDetail.this, ActivityWebView.class);
				intent.putExtra("title", getString(R.string.login_title));
				intent.putExtra("url", ApiUrls.getLoginUrl());
				intent.putExtra("banner", false);
				startActivity(intent);
			}
		}
	};

	private AdapterView.OnItemClickListener commentItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Taps at or past the end of the comment list are treated as the load-more row.
			if (position < comments.size()) {

				String userName = comments.get(position).getUser().getName();
				String content = comments.get(position).getContent();
				replyId = comments.get(position).getId();
				commentEdit.requestFocus();
				// The "//@name:content" prefix is the marker CommentTask checks before adding
				// reply_id. The cursor goes to position 0 so the user types in front of the quote.
				commentEdit.setText("//@" + userName + ":" + content);
				commentEdit.setSelection(0);
				showKeyboard(commentEdit);
			} else {
				commentList.startLoadingMore();
			}
		}
	};

	@Override
	protected void initViews() {
		super.initViews();
		initTitleBar();

		KeyboardAdjuster.attach(this);
		titleView.setText(R.string.video_detail);
		headerButton.setVisibility(View.VISIBLE);

		videoFetcher = new YoukuVideoFetcher(this);
		video = (VideoItem) getIntent().getSerializableExtra(EXTRA_VIDEO_INFO);
		((GlideImageView) findViewById(R.id.thumbnail)).load(video.getThumbnail());

		// The view count arrives as text. Anything non-numeric counts as 0, which keeps the hot
		// badge hidden; for example "1500" shows the badge only if the threshold is below 1500.
		try {
			viewCount = Integer.valueOf(video.getViewCount());
		} catch (Exception e) {
			viewCount = 0;
		}

		if (viewCount > ApiUrls.getHotVideoThreshold()) {
			findViewById(R.id.hotvideo).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.hotvideo).setVisibility(View.GONE);
		}
		((TextView) findViewById(R.id.title)).setText(video.getTitle());
		((TextView) findViewById(R.id.published)).setText(getString(R.string.video_publish_time) + video.getPublished().substring(0, 10));
		((TextView) findViewById(R.id.duration)).setText(getString(R.string.video_duration_time) + CommonUtils.formatDuration(video.getDuration()));
		((TextView) findViewById(R.id.view_count)).setText(getString(R.string.video_view_count) + video.getViewCount());
		((TextView) findViewById(R.id.coment_count)).setText(getString(R.string.video_coment_count) + video.getCommentCount());

		TextView playText = (TextView) findViewById(R.id.play);
		playText.setOnClickListener(playClickListener);
		playText.setOnFocusChangeListener(focusListener);

		TextView downText = (TextView) findViewById(R.id.down);
		downText.setOnClickListener(downloadClickListener);
		downText.setOnFocusChangeListener(focusListener);

		TextView shareText = (TextView) findViewById(R.id.share);
		shareText.setOnClickListener(shareClickListener);
		shareText.setOnFocusChangeListener(focusListener);

		TextView collectText = (TextView) findViewById(R.id.collect);
		collectText.setOnClickListener(collectClickListener);
		collectText.setOnFocusChangeListener(focusListener);

		Button btn = (Button) findViewById(R.id.comment_send);
		btn.setOnClickListener(commentClickListener);

		commentEdit = (EditText) findViewById(R.id.comment_edit);

		// The keyboard is hidden again 300 ms after setup, so it is not left open when the screen
		// first appears.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ActivityDetail.this.hideKeyboard();
			}
		}, 300);

		// This uploader row is added as the comment list's header, so it scrolls together with the
		// comments.
		View view = getLayoutInflater().inflate(R.layout.activity_detail_user_ext, null);
		LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.uservideo_ext);
		linearLayout.setOnClickListener(userClickListener);

		// Hiding the row when the name is missing is what lets userClickListener read
		// video.uploader without a null check.
		if (video.uploader != null && !TextUtils.isEmpty(video.uploader.name)) {
			((TextView) linearLayout.findViewById(R.id.username_ext)).setText(getString(R.string.video_userext, video.uploader.name));
			linearLayout.setVisibility(View.VISIBLE);
		} else {
			linearLayout.setVisibility(View.GONE);
		}

		comments = new ArrayList<Comment>();
		commentEmptyView = findViewById(R.id.comment_notyet);

		commentList = (PullToRefreshListView) findViewById(R.id.comment_list);
		commentList.setOnRefreshListener(refreshListener);
		commentList.setOnItemClickListener(commentItemClickListener);

		commentAdapter = new CommentAdapter(this, R.layout.comment_list_row, comments);
		commentList.setHeaderView(view);
		commentList.setAdapter(commentAdapter);
		// Footer-only mode disables pull-down refresh. The first page of comments is then
		// requested through the same load-more path the footer uses.
		commentList.setMode(PullToRefreshListView.Mode.REFRESH_ONLY_FOOTER);
		commentList.setFooterBackgroundColor(0xFFF9FAFA);
		commentList.startLoadingMore();
	}

	private void showFormatDialog(final boolean forPlay) {
		final Dialog dialog = new Dialog(this, R.style.MMTheme_DataSheet);
		LayoutInflater inflater = getLayoutInflater();
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.format_select_dialog, null);
		// The oversized minimum width makes the sheet fill the full screen width.
		layout.setMinimumWidth(10000);

		// Normal, HD and HD2 map to FLV, MP4 and HD2 streams. The same buttons serve play or
		// download depending on forPlay.
		final Button normalButton = (Button) layout.findViewById(R.id.btn_normal);
		normalButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				if (forPlay) {
					playOnline(StreamType.FLV);
				} else {
					downloadVideo(StreamType.FLV);
				}
			}
		});

		final Button hdButton = (Button) layout.findViewById(R.id.btn_hd);
		hdButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				if (forPlay) {
					playOnline(StreamType.MP4);
				} else {
					downloadVideo(StreamType.MP4);
				}
			}
		});

		final Button hd2Button = (Button) layout.findViewById(R.id.btn_hd2);
		hd2Button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				if (forPlay) {
					playOnline(StreamType.HD2);
				} else {
					downloadVideo(StreamType.HD2);
				}
			}
		});

		Window w = dialog.getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.x = 0;
		// Bottom gravity with a large negative y keeps the sheet pinned to the bottom edge; the
		// attributes are applied before the content view is set and the dialog is shown.
		lp.y = -1000;
		lp.gravity = Gravity.BOTTOM;
		dialog.onWindowAttributesChanged(lp);
		dialog.setCanceledOnTouchOutside(true);

		dialog.setContentView(layout);

		dialog.show();
	}

	/**
	 * Builds a fresh download record with status 4 and all sizes and progress at zero. It copies
	 * the video metadata, stores one part per fetched play item starting at part 0, and saves the
	 * task in CacheManager before starting the download. The saved task must come first because
	 * startDownload receives only the id.
	 */
	private void addDownloadTask(int definition, PlaySource result) {
		DownloadTask task = new DownloadTask();
		task.setStatus(4);
		task.setDownloadedSize(0);
		task.setTotalSize(0);
		task.setProgress(0);

		task.setId(video.getId());
		task.setTitle(video.getTitle());
		task.setPublished(video.getPublished());
		task.setDuration(video.getDuration());
		task.setThumbnail(video.getThumbnail());
		task.setCategory(App.getInstance().getPlatformType());
		task.setPartCount(result.getItems().size());

		task.setItems(result);
		task.setDefinition(definition);
		task.setCurrentPart(0);

		CommonUtils.showToastResId(R.string.video_down_add);
		CacheManager.getInstance().updateTask(task);
		HttpCommands.startDownload(task.getId());
	}

	private void playOnline(final StreamType streamType) {
		// History and analytics are recorded before the fetch, so they are logged even when
		// fetching the stream fails.
		ActivityHistory.addToHistory(video);
		logEvent("play_online_video", video.getTitle());
		logEvent("play_online_video_type", streamType.toString());

		videoFetcher.start(video.getId(), streamType, new YoukuVideoFetcher.FetchListener() {

			@Override
			public void onFailure() {
				// When stream addresses cannot be fetched, the video opens in the web player by id
				// instead.
				ActivityPlayerWeb.start(ActivityDetail.this, video.getId());
			}

			@Override
			public void onSuccess(PlaySource result) {
				// Each fetched part becomes one player item with its length in seconds and its
				// address, in the order the fetcher returned them.
				List<PlayerInfo.PlayItem> playList = new ArrayList<PlayerInfo.PlayItem>();
				for (PlayItemInfo info : result.getItems()) {
					PlayerInfo.PlayItem playItem = new PlayerInfo.PlayItem();
					playItem.seconds = info.getSeconds();
					playItem.url = info.getDownUrl();
					playList.add(playItem);
				}

				PlayerInfo playerInfo = new PlayerInfo();
				// Definition code: MP4 is 1, HD2 is 2, and any other type (FLV here) is 3;
				// downloadVideo uses the same mapping.
				playerInfo.setDefinition(streamType == StreamType.MP4 ? 1 : streamType == StreamType.HD2 ? 2 : 3);
				playerInfo.setTitle(video.getTitle());
				playerInfo.setVid(video.getId());
				playerInfo.getPlayList().addAll(playList);

				ActivityPlayer.start(ActivityDetail.this, playerInfo);
			}
		});
	}

	/**
	 * On SUCCESS, the page just loaded is appended, after clearing the list when it is page 1. An
	 * empty list shows the empty view. The list stays open for more only when it holds at least 20
	 * comments and the load added some. For example, a first page of 12 finishes loading, while 20
	 * leaves the footer active, and a later empty page (still 20) finishes it. EXCEPTION shows the
	 * empty view; FAILED rolls page back and marks the footer failed.
	 */
	private void handleResult(LoadResult result) {
		hasPendingResult = false;
		if (result == LoadResult.SUCCESS) {
			if (page == 1) {
				comments.clear();
			}
			// Whatever the repository holds from the last load is appended, so handleResult must
			// run once per completed load.
			comments.addAll(ContentRepository.getInstance().getVideoComments());
			commentAdapter.notifyDataSetChanged();

			if (comments.size() == 0) {
				commentEmptyView.setVisibility(View.VISIBLE);
			} else if (comments.size() >= 20 && comments.size() != previousCount) {
				commentEmptyView.setVisibility(View.GONE);
			} else {
				commentEmptyView.setVisibility(View.GONE);
				commentList.onRefreshFinish();
				return;
			}
		} else if (result == LoadResult.EXCEPTION) {
			commentEmptyView.setVisibility(View.VISIBLE);
		} else {
			page--;
			commentList.onRefreshFailed();
			return;
		}

		commentList.onRefreshSuccess();
	}

	private void downloadVideo(final StreamType streamType) {
		// Only one download task per video id is allowed; a repeat request only shows a toast.
		if (CacheManager.getInstance().hasTask(video.getId())) {
			CommonUtils.showToastResId(R.string.video_down_yet);
			return;
		}

		logEvent("down_video", video.getTitle());
		logEvent("down_video_type", streamType.toString());

		videoFetcher.start(video.getId(), streamType, new YoukuVideoFetcher.FetchListener() {

			@Override
			public void onFailure() {
				CommonUtils.showToastResId(R.string.network_result_fail);
			}

			@Override
			public void onSuccess(PlaySource result) {
				int definition = streamType == StreamType.MP4 ? 1 : streamType == StreamType.HD2 ? 2 : 3;
				addDownloadTask(definition, result);
			}
		});
	}

	private void sendComment(String token) {
		String comment = commentEdit.getText().toString().trim();
		// After trimming, an empty or whitespace-only comment is rejected with a prompt and
		// nothing is sent.
		if (comment == null || comment.length() == 0) {
			CommonUtils.showToastResId(R.string.comment_input);
			return;
		}

		new CommentTask(comment, token).start();
	}

	private void showMobileNetworkWarning() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.detail_2g3g_tips);
		builder.setNegativeButton(R.string.manager_thread_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel saves the setting as disabled, so later downloads on that network show
				// this warning again.
				App.getSettings().setEnable2g3g(false);
			}
		});
		builder.setPositiveButton(R.string.manager_thread_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Confirming saves the permission and goes straight on to the format sheet.
				App.getSettings().setEnable2g3g(true);
				showFormatDialog(false);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Uses the last path segment of the uploader link as the name. For example, a link ending in
	 * "u/abc" gives "abc". A link ending in "/", an empty link, or one without "/" falls back to
	 * the uploader id.
	 */
	private String getUploaderYoukuName() {
		if (!TextUtils.isEmpty(video.uploader.link)) {
			int pos = video.uploader.link.lastIndexOf("/");
			if (pos >= 0) {
				try {
					String name = video.uploader.link.substring(pos + 1);
					return TextUtils.isEmpty(name) ? video.uploader.id : name;
				} catch (Exception e) {
				}
			}
		}
		return video.uploader.id;
	}

	class LoadCommentsTask extends BaseLoadTask {

		@Override
		protected void onPreExecute() {
			// Runs before doInBackground, so it records the count before this page is added.
			previousCount = comments.size();
		}

		@Override
		protected void onPostExecute(LoadResult result) {
			// A result that arrives while another screen is on top is kept and applied in
			// onResume, not dropped.
			if (ActivityDetail.this.isForeground()) {
				handleResult(result);
			} else {
				pendingResult = result;
				hasPendingResult = true;
			}
		}

		@Override
		protected LoadResult doInBackground(Object... params) {
			// The page is advanced on the worker thread before the request, so the first load asks
			// for page 1.
			page++;

			String commentsUrl = ApiUrls.getVideoCommentsUrl();
			int state = ContentRepository.getInstance().loadVideoComments(commentsUrl, video.getId(), page);

			// Repository state 1 means SUCCESS and state 2 means EXCEPTION; every other value is
			// FAILED, which handleResult treats as retryable.
			if (state == 1) {
				return LoadResult.SUCCESS;
			} else if (state == 2) {
				return LoadResult.EXCEPTION;
			}
			return LoadResult.FAILED;
		}
	}

	private class FavoriteTask extends BaseTask {

		@Override
		protected LoadResult doInBackground(Object... params) {
			String favoriteUrl = ApiUrls.getFavoriteUrl();
			// params[0] is the login token passed to start.
			String param = String.format(ApiUrls.getFavoriteParamsFormat(), params[0], video.getId());
			String result = HttpUtils.post(favoriteUrl, param);
			// No response is FAILED. A response containing an "id" string field is SUCCESS, and
			// any other response is EXCEPTION; the toast below reports which.
			if (result == null || result.length() == 0) {
				return LoadResult.FAILED;
			} else if (result.contains("\"id\":\"")) {
				return LoadResult.SUCCESS;
			} else {
				return LoadResult.EXCEPTION;
			}
		}

		@Override
		protected void onPostExecute(LoadResult result) {
			super.onPostExecute(result);
			CommonUtils.showToastResId(result == LoadResult.SUCCESS ? R.string.favorite_success : result == LoadResult.EXCEPTION ? R.string.favorite_exception
					: R.string.favorite_fail);
		}
	}

	private class CommentTask extends BaseTask {
		private String content;
		private String token;
		private int errorCode;

		private CommentTask(String content, String token) {
			this.content = content;
			this.token = token;
		}

		@Override
		protected LoadResult doInBackground(Object... params) {
			// The text is URL-encoded, so "&", "=", "+" and non-ASCII text reach the server intact.
			String postContent = String.format(ApiUrls.getCommentParamsFormat(), token, video.getId(), Uri.encode(content));
			// a quoted comment is sent as a reply to the selected one
			if (content.contains("//@") && !TextUtils.isEmpty(replyId)) {
				postContent = "reply_id=" + replyId + "&" + postContent;
			}

			// Posts up to five times and returns on the first response containing an "id" field.
			// After each miss, errorCode takes error.code from the JSON reply, or 0 when the reply
			// is null or cannot be parsed. The code from the last attempt decides the result:
			// nonzero is EXCEPTION, zero is FAILED.
			for (int i = 0; i < 5; i++) {
				String result = HttpUtils.post(ApiUrls.getCommentUrl(), postContent);
				if (result != null && result.contains("\"id\":\"")) {
					return LoadResult.SUCCESS;
				} else {
					try {
						JSONObject json = new JSONObject(result);
						errorCode = json.getJSONObject("error").getInt("code");
					} catch (Exception e) {
						errorCode = 0;
					}
				}
			}

			if (errorCode != 0) {
				return LoadResult.EXCEPTION;
			} else {
				return LoadResult.FAILED;
			}
		}

		@Override
		protected void onPostExecute(LoadResult result) {
			super.onPostExecute(result);

			int messageId;
			if (result == LoadResult.SUCCESS) {
				// The reply target and text are cleared only on success, so after a failure the
				// user can send the same comment again.
				replyId = null;
				commentEdit.setText("");
				messageId = R.string.comment_success;

			} else if (result == LoadResult.EXCEPTION) {
				// Known server error codes each get their own message; any other nonzero code
				// shows the generic unknown-error text.
				messageId = errorCode == 130030400 ? R.string.error_130030400 : errorCode == 130030052 ? R.string.error_130030052 : errorCode == 130030051 ? R.string.error_130030051
						: errorCode == 130030054 ? R.string.error_130030054 : R.string.error_unknown;
			} else {
				messageId = R.string.comment_failed;
			}
			CommonUtils.showToastResId(messageId);
		}
	}

	class CommentAdapter extends ArrayAdapter<Comment> {
		private LayoutInflater inflater;

		/**
		 * One holder field is shared across calls; each getView sets it to the holder of the row
		 * it is binding.
		 */
		private ViewHolder holder;

		public CommentAdapter(Context context, int resource, List<Comment> objects) {
			super(context, resource, objects);

			inflater = LayoutInflater.from(context);
		}

		/**
		 * New rows are inflated with their holder stored as the tag; recycled rows reuse it. Each
		 * row reads from the activity's comments list, which is the same list the adapter was
		 * built on.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.comment_list_row, null);

				holder = new ViewHolder();
				holder.contentView = (TextView) convertView.findViewById(R.id.content);
				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				holder.timeView = (TextView) convertView.findViewById(R.id.published);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.contentView.setText(comments.get(position).getContent());
			holder.nameView.setText(comments.get(position).getUser().getName());
			holder.timeView.setText(comments.get(position).getPublishedTime());

			return convertView;
		}

		private class ViewHolder {
			private TextView contentView;
			private TextView nameView;
			private TextView timeView;
		}
	}
}
