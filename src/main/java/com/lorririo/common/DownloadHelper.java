/*
 * Starts APK downloads through the system DownloadManager and keeps a persisted list of records,
 * one per URL hash, linking that hash to a title, package name and download id. The list is read
 * once from the "AppDownload" setting when the singleton is built and written back whole after
 * each addition. downloadApk checks a URL's existing record first: it reuses a running download or
 * opens the installer for a finished one, and only otherwise enqueues a new request.
 * installDownloaded and reportInstalled look records up later by id or package. UploadTask reports
 * an install to the server with a signed GET request. Every read and write of the list is guarded
 * by lock.
 */
package com.lorririo.common;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.lorririo.application.App;
import com.lorririo.config.ApiUrls;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadHelper {
	/**
	 * Created lazily on first call, so the records are loaded only once per process.
	 */
	private static DownloadHelper instance;
	private DownloadManager downloadManager;
	private List<DownloadRecord> records;
	/**
	 * Guards records; addRecord calls saveRecords while holding it, which works because Java
	 * monitors are reentrant.
	 */
	private final Object lock = new Object();

	private DownloadHelper() {
		downloadManager = (DownloadManager) App.getInstance()
			.getSystemService(Context.DOWNLOAD_SERVICE);
		// Restores records saved earlier, so download ids are still known after a restart.
		records = loadRecords();
	}

	public static DownloadHelper getInstance() {
		if (instance == null) {
			instance = new DownloadHelper();
		}

		return instance;
	}

	/**
	 * Returns the local file name of the download with this id, or null if there is no row or the
	 * query throws; the cursor is closed on every path.
	 */
	private String queryLocalPath(long downloadId) {
		DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
		Cursor c = downloadManager.query(query);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					return c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}

		return null;
	}

	/**
	 * Appends only when the exact key and id pair is absent, then writes the whole list back. For
	 * example, if key K is stored with id 5 and K is added with id 9, isSameRecord drops the old
	 * entry and the new one is stored.
	 */
	private void addRecord(String md5Key, String title, String packageName, long downloadId) {
		synchronized (lock) {
			if (!isSameRecord(md5Key, downloadId)) {
				records.add(new DownloadRecord(md5Key, title, packageName, downloadId));
				App.getSettings().putString("AppDownload", saveRecords());
			}
		}
	}

	/**
	 * Returns false when the file is missing. FLAG_ACTIVITY_NEW_TASK is needed because callers
	 * pass the application context rather than an activity.
	 */
	private boolean openApk(Context context, String apkFilePath) {
		File file = new File(apkFilePath);
		if (file.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return true;
		}

		return false;
	}

	/**
	 * Called only while addRecord holds lock. Besides answering, it removes the first record that
	 * has this key but a different id, so one key does not build up stale ids.
	 */
	private boolean isSameRecord(String md5Key, long downloadId) {
		for (int i = 0; i < records.size(); i++) {
			if (md5Key.equals(records.get(i).md5Key)) {
				if (records.get(i).downloadId == downloadId) {
					return true;
				} else {
					records.remove(i);
					return false;
				}
			}
		}

		return false;
	}

	/**
	 * Returns the id of the first record with this key, or -1 when there is none.
	 */
	private long findRecordId(String md5Key) {
		synchronized (lock) {
			for (int i = 0; i < records.size(); i++) {
				if (md5Key.equals(records.get(i).md5Key)) {
					return records.get(i).downloadId;
				}
			}

			return -1;
		}
	}

	/**
	 * Any exception, such as a missing setting or bad JSON, keeps the records parsed so far. The
	 * JSON keys must match the ones saveRecords writes.
	 */
	private List<DownloadRecord> loadRecords() {
		List<DownloadRecord> records = new ArrayList<>();
		try {
			JSONArray jsonArray = new JSONArray(App.getSettings().getString("AppDownload"));
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				DownloadRecord record = new DownloadRecord();
				record.md5Key = jsonObject.getString("md5Key");
				record.title = jsonObject.getString("titlename");
				record.packageName = jsonObject.getString("packagename");
				record.downloadId = jsonObject.getLong("downloadId");
				records.add(record);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return records;
	}

	private boolean hasRecord(long downloadId) {
		synchronized (lock) {
			for (DownloadRecord record : records) {
				if (record.downloadId == downloadId) {
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Returns true when the caller should not enqueue again: the download is pending, running or
	 * paused, or it succeeded and the installer was opened. A failed, unknown or unreadable
	 * download returns false.
	 */
	private boolean handleDownloadStatus(Context context, long downloadId) {
		DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
		Cursor c = downloadManager.query(query);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
					switch (status) {
					case DownloadManager.STATUS_SUCCESSFUL:
						// COLUMN_LOCAL_FILENAME is refused to apps that target N or later; the
						// local URI names the same file.
						String localFile = Uri.parse(c
							.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath();
						return openApk(context, localFile);
					case DownloadManager.STATUS_FAILED:
						// Drops the failed entry from DownloadManager; its record stays until
						// addRecord replaces it with the new id.
						downloadManager.remove(downloadId);
						return false;
					case DownloadManager.STATUS_PAUSED:
					case DownloadManager.STATUS_PENDING:
					case DownloadManager.STATUS_RUNNING:
						return true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return false;
	}

	private DownloadRecord findRecordByPackage(String packageName) {
		synchronized (lock) {
			for (DownloadRecord record : records) {
				if (record.packageName.equals(packageName)) {
					return record;
				}
			}

			return null;
		}
	}

	/**
	 * Serializes under lock using the same keys loadRecords reads. If building the JSON throws,
	 * the stored value will not parse, so the next load yields no records.
	 */
	private String saveRecords() {
		try {
			JSONArray jsonArray = new JSONArray();

			synchronized (lock) {
				for (int i = 0; i < records.size(); i++) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("md5Key", records.get(i).md5Key);
					jsonObject.put("titlename", records.get(i).title);
					jsonObject.put("packagename", records.get(i).packageName);
					jsonObject.put("downloadId", records.get(i).downloadId);
					jsonArray.put(jsonObject);
				}
			}

			return jsonArray.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * The no-argument form leaves id -1 and empty strings for loadRecords to fill in.
	 */
	private class DownloadRecord {
		String md5Key;
		String title;
		String packageName;
		long downloadId;

		public DownloadRecord() {
			this("", "", "", -1);
		}

		public DownloadRecord(String md5Key, String title, String packageName, long downloadId) {
			this.md5Key = md5Key;
			this.title = title;
			this.packageName = packageName;
			this.downloadId = downloadId;
		}
	}

	/**
	 * Acts only on ids this helper recorded and ignores other downloads. A null path from
	 * queryLocalPath makes new File throw, and the catch swallows it.
	 */
	public void installDownloaded(Context context, long id) {
		if (hasRecord(id)) {
			try {
				String localPath = queryLocalPath(id);
				openApk(context, localPath);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends the stored title and the package name without encoding, unlike reportUpload.
	 */
	public void reportInstalled(String packageName) {
		CommonUtils.debugPrint("isDownloadedApk: " + packageName);

		DownloadRecord record = findRecordByPackage(packageName);
		if (record != null) {
			UploadTask task = new UploadTask(record.title, record.packageName);
			task.execute();
		}
	}

	/**
	 * If the UTF-8 encode throws, it falls back to the encode overload that uses the platform
	 * default encoding.
	 */
	public void reportUpload(String taskName, String packageName) {
		try {
			UploadTask task = new UploadTask(taskName, URLEncoder.encode(packageName, "UTF-8"));
			task.execute();
		} catch (Exception e) {
			UploadTask task = new UploadTask(taskName, URLEncoder.encode(packageName));
			task.execute();
		}

	}

	/**
	 * The key is the MD5 hex of the URL. For a URL seen before whose download is running,
	 * handleDownloadStatus returns true and nothing is enqueued. If that download failed, it is
	 * removed and a new request is made, and addRecord replaces the old id.
	 */
	public void downloadApk(String url, String title, String packageName) {
		long id = findRecordId(CommonUtils.md5Hex(url));
		if (id != -1) {
			if (handleDownloadStatus(App.getInstance(), id)) {
				return;
			}
		}

		try {
			DownloadManager.Request request = new DownloadManager.Request(
				Uri.parse(url));
			// Wi-Fi only, and the notification stays after completion. The file name comes from
			// the URL hash, so the same URL always gets the same name.
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			request.setDestinationInExternalFilesDir(App.getInstance(),
				Environment.DIRECTORY_DOWNLOADS, CommonUtils.md5Hex(url) + ".apk");
			request.setDescription("应用下载中...");
			request.setTitle(title);

			long downloadId = downloadManager.enqueue(request);
			addRecord(CommonUtils.md5Hex(url), title, packageName, downloadId);
		} catch (Exception e) {
			// If enqueueing throws, another app is asked to open the URL. The record stores id -1,
			// which findRecordId returns just as it does for a missing key, so the next call tries
			// to enqueue again.
			Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			App.getInstance().startActivity(intent);
			addRecord(CommonUtils.md5Hex(url), title, packageName, -1);
		}
	}

	private class UploadTask extends BackgroundTask {
		/**
		 * Both templates are filled when the task is built. Server time is in seconds, so it is
		 * multiplied by 1000 for Date and formatted in the default time zone.
		 */
		private String urlTemplate = App.getSettings().getServerAddress() + "/app/currency/taskupload?uid=%s&title=%s&package=%s&taskid=%s&token=%s";
		private String today = new SimpleDateFormat("yyyy-MM-dd")
			.format(new Date(App.getSettings().getServerTime() * 1000L));
		private String packageName;
		private String title;

		public UploadTask(String title, String packageName) {
			super();
			this.packageName = packageName;
			this.title = title;
		}

		/**
		 * True only when the reply is JSON with errno 0. An empty reply, a parse error or a
		 * missing errno, which makes getInt throw, all give false.
		 */
		private boolean parseSuccess(String ret) {
			CommonUtils.debugPrint("UploadAsyncTask: " + ret);
			try {
				if (TextUtils.isEmpty(ret)) {
					return false;
				}

				JSONObject jsonObject = new JSONObject(ret);
				int errno = jsonObject.getInt("errno");
				if (errno == 0) {
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return false;
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			// The task id depends on the package and the day, so the same package gets the same id
			// all day. The token is an MD5 over the title, package, task id and sign key.
			String taskId = CommonUtils.md5Hex(packageName + today);
			String md5 = CommonUtils.md5Hex(title + packageName + taskId + ApiUrls.getSignKey());
			// Only the title is URI-encoded here; the package goes in as the caller gave it.
			String url = String.format(urlTemplate,
				CommonUtils.getDeviceUuid(),
				Uri.encode(title),
				packageName,
				taskId,
				md5);
			// Tries up to three times and stops at the first reply with errno 0.
			for (int i = 0; i < 3; i++) {
				String ret = HttpUtils.doGet(url);
				if (parseSuccess(ret)) {
					return true;
				}
			}

			return false;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			// Shows the toast only on success and when the package value does not start with
			// "http".
			if ((Boolean) result && !packageName.startsWith("http"))
				CommonUtils.showToast("安装成功，去按要求完成任务吧");
		}
	}
}
