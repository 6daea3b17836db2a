/*
 * Asks the server whether a newer app version exists, offers it in a dialog, downloads the APK to
 * external storage on a worker thread, and starts the installer only if the file's signatures
 * match the installed package. checkUpdate runs a VersionCheckTask, which also stores many
 * server-driven settings; accepting the offer starts an ApkDownloader and then shows a progress
 * dialog. The thread reports back through an UpdateHandler on the main looper using message codes,
 * and the progress views, the progress dialog and the cancelled flag are fields of the one shared
 * instance that both sides read and write.
 */
package com.lorririo.lolvideostation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorririo.application.App;
import com.lorririo.common.BackgroundTask;
import com.lorririo.common.CommonUtils;
import com.lorririo.common.HttpUtils;
import com.lorririo.config.ApiUrls;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class UpdateChecker {

	private ProgressBar progressBar;
	private TextView percentText;
	/**
	 * Set by the progress dialog's stop button on the main thread and polled by the download
	 * thread after each read; checkUpdate clears it.
	 */
	private boolean cancelled;

	/**
	 * Sent to the server as the version query parameter; if the package lookup throws, a fixed
	 * fallback code is used instead.
	 */
	private int currentVersionCode;
	private Handler handler;
	private Dialog progressDialog;

	private static UpdateChecker instance = null;

	private UpdateChecker() {
		// Bound to the main looper so messages posted from the download thread touch the dialog
		// views only on the UI thread.
		handler = new UpdateHandler(Looper.getMainLooper());
		try {
			String packageName = App.getInstance().getPackageName();
			PackageInfo pack = App.getInstance().getPackageManager().getPackageInfo(packageName, 0);
			currentVersionCode = pack.versionCode;
		} catch (Exception e) {
			currentVersionCode = 262;
		}
	}

	// what: 1 = progress, 2 = download finished, 3 = download failed
	private class UpdateHandler extends Handler {

		public UpdateHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			if (msg == null) {
				return;
			}

			if (msg.what == 1) {
				// The message object is the whole percent downloaded; updates are dropped while
				// the progress views do not exist yet, because the download starts before the
				// dialog is built.
				int progress = (Integer) msg.obj;
				if (percentText != null && progressBar != null) {
					percentText.setText(progress + "%");
					progressBar.setProgress(progress);
				}
			} else if (msg.what == 2) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				File apk = new File(Environment.getExternalStorageDirectory(), "update.apk");
				if (apk.exists()) {
					// A file under 1024 bytes is left alone: no installer and no toast.
					if (apk.length() < 1024) {
						return;
					}
					// A file whose signatures differ from the installed app's is deleted and
					// reported as a failure instead of being installed.
					if (!hasMatchingSignature(apk)) {
						apk.delete();
						CommonUtils.showToastResId(R.string.check_update_failure);
						return;
					}
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// FLAG_ACTIVITY_NEW_TASK is required because the installer is started from the
					// application context rather than an activity.
					intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
					App.getInstance().startActivity(intent);
				}
			} else if (msg.what == 3) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				CommonUtils.showToastResId(R.string.check_update_failure);
			}
		}
	}

	/**
	 * Accepts the archive only when it parses, names the same package as the running app, and
	 * carries exactly the same set of signatures as the installed package; comparing HashSets
	 * ignores their order. Any exception counts as no match.
	 */
	private static boolean hasMatchingSignature(File apk) {
		try {
			PackageManager pm = App.getInstance().getPackageManager();
			String packageName = App.getInstance().getPackageName();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !packageName.equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Lazily creates the single instance; synchronized so two concurrent first calls cannot each
	 * build one.
	 */
	public static synchronized UpdateChecker getInstance() {
		if (instance == null) {
			instance = new UpdateChecker();
		}
		return instance;
	}

	private class ApkDownloader extends Thread {

		private String apkUrl;
		private int fileSize;

		public ApkDownloader(String url, int size) {
			apkUrl = url;
			fileSize = size;
		}

		public void run() {

			// Any earlier update.apk is removed before the new download is written to the same
			// path.
			File file = new File(Environment.getExternalStorageDirectory(), "update.apk");
			if (file.exists()) {
				file.delete();
			}
			InputStream is = null;
			FileOutputStream fos = null;
			HttpURLConnection conn = null;
			try {
				fos = new FileOutputStream(file);
				URL url = new URL(apkUrl);
				conn = (HttpURLConnection) HttpUtils.openConnection(url);
				conn.setDoInput(true);
				conn.setRequestMethod("GET");
				// Redirects are not followed automatically here; instead one Location header that
				// starts with "http" is followed by hand with a fresh connection.
				conn.setInstanceFollowRedirects(false);
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				conn.connect();
				String location = conn.getHeaderField("Location");
				if (!TextUtils.isEmpty(location) && location.startsWith("http")) {
					conn.disconnect();
					url = new URL(location);
					conn = (HttpURLConnection) HttpUtils.openConnection(url);
					conn.setDoInput(true);
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(30000);
					conn.setReadTimeout(30000);
					conn.connect();
				}

				is = conn.getInputStream();

				int down = 0;

				byte[] buffer = new byte[80 * 1024];
				for (;;) {
					int numread = is.read(buffer, 0, buffer.length);
					if (numread == -1) {
						// End of stream posts message 2, which triggers the size and signature
						// checks and then the installer.
						handler.obtainMessage(2).sendToTarget();
						break;
					}
					// Cancellation is checked only after a read returns data, and breaking here
					// posts no message, so no install follows.
					if (cancelled) {
						break;
					}
					down += numread;
					fos.write(buffer, 0, numread);
					// Multiplying as a long avoids int overflow on large files; 40960 bytes of a
					// 409600-byte file gives 10. A fileSize of 0 makes this division throw, which
					// lands in the catch like any other error.
					int percent = (int) (down * 100L / fileSize);
					Message msg = handler.obtainMessage(1, percent);
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				// Any failure, including opening the file or connecting, posts message 3 and
				// deletes the partly written file.
				handler.obtainMessage(3).sendToTarget();
				file.delete();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}

	private class VersionCheckTask extends BackgroundTask implements DialogInterface.OnCancelListener {

		/**
		 * Built once, when the task is created, from the current server address; the two %d slots
		 * take the version code and the app type.
		 */
		private String versionUrlFormat = App.getSettings().getServerAddress() + "/service/user/version" + "?version=%d&apptype=%d";

		private String apkUrl;
		private int apkSize;
		private String changeLog;

		private LoadingDialog loadingDialog = null;
		private Activity activity;
		private boolean silent = false;

		public VersionCheckTask(Activity context, boolean isSilent) {
			super();
			activity = context;
			silent = isSilent;
		}

		/**
		 * Returns 1 when a newer version is offered, 0 when not, and -1 on empty or unparsable
		 * input. Settings are written as fields are read, so values stored before a JSON error
		 * stay stored even when -1 is returned.
		 */
		private int parseVersion(String jsonRes) {
			if (TextUtils.isEmpty(jsonRes)) {
				return -1;
			}
			try {
				JSONObject root = new JSONObject(jsonRes);
				long timeStamp = root.optLong("timestamp");
				App.getSettings().setServerTime(timeStamp);
				JSONObject data = root.getJSONObject("data");
				String tag = data.optString("flvcd_tag");
				// optString gives an empty string for a missing key, so an empty value leaves the
				// stored setting unchanged.
				if (!TextUtils.isEmpty(tag)) {
					App.getSettings().setFlvcdTag(tag);
				}
				// Missing numeric keys are stored with the defaults given in these calls, so an
				// absent key overwrites the earlier setting.
				App.getSettings().setBannerTag(data.optInt("banner_tag", 70));
				App.getSettings().setSplashTag(data.optInt("splash_tag", 70));
				App.getSettings().setSplashTime(data.optLong("splash_time", 3000));
				App.getSettings().setPlayerAdSw(data.optInt("player_adsw", 100));
				String liveCates = data.optString("live_cates");
				if (!TextUtils.isEmpty(liveCates)) {
					App.getSettings().setLiveCateArray(liveCates);
				}
				String newLiveCates = data.optString("new_live_cates");
				if (!TextUtils.isEmpty(newLiveCates)) {
					App.getSettings().setNewLiveCateArray(newLiveCates);
				}
				JSONArray autoLiveArray = data.optJSONArray("auto_live_cates");
				if (autoLiveArray != null) {
					App.getSettings().setAutoLiveCateArray(autoLiveArray.toString());
				}
				JSONArray newLiveTabArray = data.optJSONArray("new_live_tabs");
				if (newLiveTabArray != null) {
					App.getSettings().setNewLiveTabArray(newLiveTabArray.toString());
				}
				JSONObject extjson = data.optJSONObject("extinfo");
				if (extjson != null) {
					String newsUrl = extjson.optString("news_url");
					if (!TextUtils.isEmpty(newsUrl)) {
						App.getSettings().setQtNewsUrl(newsUrl);
					}
					String redbagUrl = extjson.optString("redbag_url");
					// Unlike its neighbours, this link is stored even when empty, replacing any
					// earlier value.
					App.getSettings().setRedbagLink(redbagUrl);
					String gamerFavids = extjson.optString("gamer_favid");
					if (!TextUtils.isEmpty(gamerFavids)) {
						App.getSettings().setGamerFavId(gamerFavids);
					}
					String game2Favids = extjson.optString("game2_favid");
					if (!TextUtils.isEmpty(game2Favids)) {
						App.getSettings().setGame2FavId(game2Favids);
					}
					String replayFavids = extjson.optString("replay_favid");
					if (!TextUtils.isEmpty(replayFavids)) {
						App.getSettings().setReplayFavId(replayFavids);
					}
					String replayFilters = extjson.optString("replay_filter");
					if (!TextUtils.isEmpty(replayFilters)) {
						App.getSettings().setReplayFilter(replayFilters);
					}
					String offersNames = extjson.optString("offers_namelist");
					if (!TextUtils.isEmpty(offersNames)) {
						App.getSettings().setOffersNameList(offersNames);
					}
					// The default of -1 marks a missing key; only zero or positive amounts are
					// stored.
					int sixthSlotAmount = extjson.optInt("sixth_slot_amount", -1);
					if (sixthSlotAmount >= 0) {
						App.getSettings().setSixthSlotAmount(sixthSlotAmount);
					}
					String moneyExtend = extjson.optString("money_extend");
					if (!TextUtils.isEmpty(moneyExtend)) {
						App.getSettings().getCache().putValue("money_extend", moneyExtend);
					}
				}
				// A missing hasNewVersion key throws, and the whole parse then returns -1.
				boolean hasNewVersion = data.getBoolean("hasNewVersion");
				if (hasNewVersion) {
					JSONObject versionJson = data.getJSONObject("version");
					changeLog = versionJson.getString("version_log");
					apkUrl = versionJson.getString("url");
					// These fields carry the offer to showUpdateDialog and on to startDownload.
					apkSize = versionJson.getInt("size");
					return 1;
				} else {
					return 0;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return -1;
			}
		}

		private void showUpdateDialog() {

			// Skips the dialog if the activity is no longer alive, since the builder needs its
			// window.
			if (!CommonUtils.isActivityAlive(activity)) {
				return;
			}

			AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
			dialog.setTitle(R.string.check_update_title);
			dialog.setNegativeButton(R.string.check_update_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The download starts before the progress dialog exists; the handler drops
					// progress messages until its views are set.
					startDownload(apkUrl, apkSize);
					showProgressDialog();
					dialog.dismiss();
				}
			});
			dialog.setPositiveButton(R.string.check_update_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			if (!TextUtils.isEmpty(changeLog)) {
				dialog.setMessage(changeLog);
			}
			dialog.setCancelable(false);
			dialog.create().show();
		}

		private void showProgressDialog() {

			if (!CommonUtils.isActivityAlive(activity)) {
				return;
			}

			AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
			LayoutInflater inflater = LayoutInflater.from(activity);
			View view = inflater.inflate(R.layout.progress_view, null);
			percentText = (TextView) view.findViewById(R.id.percent_text);
			percentText.setText("0%");
			progressBar = (ProgressBar) view.findViewById(R.id.progress_view);
			dialog.setView(view);
			dialog.setPositiveButton(R.string.check_update_kill, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only raises the flag; the download thread stops after its next successful
					// read.
					cancelled = true;
					dialog.dismiss();
				}
			});
			// Not cancelable, so the progress dialog closes only through the stop button or the
			// handler's dismissal.
			dialog.setCancelable(false);
			progressDialog = dialog.create();
			progressDialog.show();
		}

		protected Integer checkVersion(Void... params) {
			String res = HttpUtils.httpGet(String.format(versionUrlFormat, currentVersionCode, ApiUrls.getAppType()));
			return parseVersion(res);
		}

		@Override
		protected void onPreExecute() {
			// A silent check shows no loading dialog, and onPostExecute shows no toast for it
			// unless an update is offered.
			if (!silent && activity != null) {
				loadingDialog = new LoadingDialog(activity);
				loadingDialog.setCanceledOnTouchOutside(false);
				// Cancelling the loading dialog, for example with the back key, cancels the task
				// through onCancel.
				loadingDialog.setOnCancelListener(this);
				loadingDialog.show();
			}
		}

		protected void onPostExecute(Integer result) {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			if (result == 1) {
				showUpdateDialog();
			} else if (result == 0) {
				if (!silent) {
					CommonUtils.showToastResId(R.string.check_no_update);
				}
			} else {
				if (!silent) {
					CommonUtils.showToastResId(R.string.check_update_fail);
				}
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			// The raw BackgroundTask type gives an Object callback; it forwards to the Integer
			// overload, where 1 shows the offer and any other value shows a toast unless silent.
			onPostExecute((Integer) result);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return checkVersion((Void[]) params);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			cancel(true);
		}
	}

	private void startDownload(String apkUrl, int apkSize) {
		// Without mounted external storage the download is refused with a toast, since the APK is
		// written there.
		if (CommonUtils.isExternalStorageMounted(false)) {
			new ApkDownloader(apkUrl, apkSize).start();
		} else {
			CommonUtils.showToastResId(R.string.check_update_nosd);
		}
	}

	public void checkUpdate(Activity activity, boolean silent) {
		new VersionCheckTask(activity, silent).execute(new Void[0]);
		// Clears the flag for the coming download; the thread reads it only after the user accepts
		// the offer.
		cancelled = false;
	}
}
