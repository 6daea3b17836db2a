/*
 * Stand-in for DownloadTask of the JD points-wall SDK (package com.lorririo.sjd.integral, missing
 * from the tree; not com.lorririo.http.DownloadTask nor com.lorririo.model.DownloadTask): downloads
 * an offered app's APK into the cache folder, then tells the listener. It starts no install.
 */
package com.lorririo.sjd.integral;

import android.content.Context;
import android.os.AsyncTask;

import com.lorririo.sjd.model.DownloadInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashSet;

public class DownloadTask extends AsyncTask<String, Void, Boolean> {
	private static final HashSet<String> running = new HashSet<String>();

	private final Context context;
	private final DownloadInfo app;
	private DownloadListener callback;

	public DownloadTask(Context context, DownloadInfo app) {
		this.context = context.getApplicationContext();
		this.app = app;
	}

	public static boolean isRunning(String id) {
		synchronized (running) {
			return running.contains(id);
		}
	}

	public void setCallback(DownloadListener callback) {
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		synchronized (running) {
			running.add(this.app.getId());
		}
	}

	@Override
	protected Boolean doInBackground(String... urls) {
		File file = new File(this.context.getCacheDir(), this.app.getPackageName() + ".apk");
		try {
			InputStream in = new URL(urls[0]).openStream();
			OutputStream out = new FileOutputStream(file);
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) != -1;)
				out.write(b, 0, n);
			out.close();
			in.close();
			return true;
		} catch (Exception e) {
			file.delete();
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		synchronized (running) {
			running.remove(this.app.getId());
		}
		if (ok && this.callback != null)
			this.callback.onDownloadRequested(this.app.getPackageName(), this.app);
	}
}
