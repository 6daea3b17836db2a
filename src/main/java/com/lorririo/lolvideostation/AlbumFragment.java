/*
 * Shows one album image full screen in a zoomable view, loading it off the main thread and
 * finishing the host activity when the image is tapped. newInstance stores the image URL in the
 * arguments; onCreateView reads it back, builds the views and starts an AlbumLoadTask, which tries
 * a disk cache named by the MD5 hex of the sized URL before downloading and then caches what it
 * fetched. onDestroyView nulls the image view and releases the task, so a late result is dropped
 * and the bitmap is recycled.
 */
package com.lorririo.lolvideostation;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.lorririo.application.App;
import com.lorririo.common.BackgroundTask;
import com.lorririo.common.CommonUtils;
import com.lorririo.common.zoom.ZoomAttacher.ViewTapListener;
import com.lorririo.common.zoom.ZoomImageView;
import com.lorririo.config.ApiUrls;
import com.lorririo.config.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

@SuppressLint("InflateParams")
public class AlbumFragment extends Fragment implements ViewTapListener {

	private ZoomImageView imageView;
	private ProgressBar progressBar;
	private AlbumLoadTask loadTask;

	/**
	 * The key "albumUrl" must match the one onCreateView reads from the arguments.
	 */
	public static AlbumFragment newInstance(String url) {
		AlbumFragment fragment = new AlbumFragment();
		Bundle bundle = new Bundle();
		bundle.putString("albumUrl", url);
		fragment.setArguments(bundle);
		return fragment;
	}

	private class AlbumLoadTask extends BackgroundTask<Object, Void, Boolean> {

		private int screenWidth = App.getInstance().getResources().getDisplayMetrics().widthPixels;

		private int screenHeight = App.getInstance().getResources().getDisplayMetrics().heightPixels;

		private String imageUrl = null;

		private Bitmap bitmap = null;

		public AlbumLoadTask(String imageBaseUrl) {
			// The server is asked for twice the screen size on each axis, so a 1080 by 1920 screen
			// requests 2160 by 3840; the cache name is hashed from this URL, so each screen size
			// gets its own cache entry.
			imageUrl = ApiUrls.buildImageUrl(imageBaseUrl, screenWidth * 2, screenHeight * 2);
		}

		/**
		 * Does nothing unless external storage is mounted; an existing file is overwritten with a
		 * JPEG at quality 100, and errors are printed and swallowed so a failed cache write never
		 * fails the load.
		 */
		private void saveToCache(String fname, Bitmap bitmap) {
			if (CommonUtils.isExternalStorageMounted(false)) {
				File file = new File(Config.cachePath + fname);
				if (!file.exists()) {
					try {
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
						return;
					}
				}
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		@Override
		protected Boolean doInBackground(Object... params) {

			String imgName = CommonUtils.md5Hex(imageUrl);

			if (CommonUtils.isExternalStorageMounted(false)) {
				File file = new File(Config.cachePath + imgName);
				// A zero-length or undecodable cache file is treated as missing and fetched again.
				if (file.exists() && file.length() > 0) {
					bitmap = BitmapFactory.decodeFile(file.getPath());
					if (bitmap != null) {
						return true;
					}
				}
			}
			InputStream is = null;
			try {
				is = (InputStream) new URL(imageUrl).getContent();
				bitmap = BitmapFactory.decodeStream(is);
				if (bitmap == null) {
					// An undecodable response returns false without writing anything to the cache.
					return false;
				}
				saveToCache(imgName, bitmap);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// imageView is nulled in onDestroyView, so a result arriving after the view is gone is
			// ignored; on failure the progress bar stays visible.
			if (result && imageView != null) {
				progressBar.setVisibility(View.GONE);
				imageView.setImageBitmap(bitmap);
			}
		}

		/**
		 * Cancels the background work and recycles the bitmap so its memory is freed once the view
		 * is destroyed.
		 */
		public void release() {
			cancel(true);
			if (bitmap != null) {
				if (!bitmap.isRecycled()) {
					bitmap.recycle();
					bitmap = null;
				}
			}
		}
	}

	@Override
	public void onViewTap(View view, float x, float y) {
		if (view.getId() == R.id.album_image) {
			// A tap on the album image closes the whole activity, not just this fragment.
			getActivity().finish();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String albumUrl = getArguments().getString("albumUrl");
		View root = inflater.inflate(R.layout.fragment_album, null);
		progressBar = (ProgressBar) root.findViewById(R.id.album_progress);
		imageView = (ZoomImageView) root.findViewById(R.id.album_image);
		imageView.setOnViewTapListener(this);
		loadTask = new AlbumLoadTask(albumUrl);
		loadTask.execute(new Object[0]);
		return root;
	}

	@Override
	public void onDestroyView() {
		imageView = null;
		if (loadTask != null) {
			loadTask.release();
			loadTask = null;
		}
		super.onDestroyView();
	}
}
