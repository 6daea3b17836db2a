/*
 * Finds video files on external storage in the background, keeps the latest results in memory and
 * saves them as JSON in shared preferences. startScan runs a task that walks the storage tree,
 * sorts the videos it finds newest first and saves them to the cache. Unless the scan is silent,
 * the task then replaces the in-memory list and notifies the single listener. loadCache reads the
 * saved JSON back without touching the in-memory list, so the cache can be read independently of
 * any scan.
 */
package com.lorririo.video;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import com.lorririo.application.BaseApplication;
import com.lorririo.common.BackgroundTask;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoManager
{
    private static VideoManager instance;
    private VideoListener listener;
    private VideoScanTask scanTask;
    private List<VideoInfo> videos = new ArrayList<>();

    private VideoManager()
    {
    }

    /**
     * Entries that fail to serialize are skipped. The rest are stored as one JSON array string
     * that replaces the previous cache, and apply writes it asynchronously.
     */
    private void saveCache(List<VideoInfo> list)
    {
        // A null list leaves the existing cache untouched.
        if (list == null)
            return;
        JSONArray jsonArray = new JSONArray();
        for (VideoInfo videoInfo : list)
        {
            try
            {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("filePath", videoInfo.filePath);
                jsonObject.put("fileName", videoInfo.fileName);
                jsonObject.put("fileDate", videoInfo.fileDate);
                jsonObject.put("fileSize", videoInfo.fileSize);
                jsonArray.put(jsonObject);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // The key and file name must match loadCache.
        BaseApplication.getInstance().getSharedPreferences("phone_video_cache", Context.MODE_PRIVATE).edit().putString("video_cache", jsonArray.toString()).apply();
    }

    /**
     * Creates the instance lazily with double-checked locking. The second null check inside the
     * lock keeps two racing threads from each building an instance.
     */
    public static VideoManager getInstance()
    {
        if (instance == null)
        {
            synchronized (VideoManager.class)
            {
                if (instance == null)
                    instance = new VideoManager();
            }
        }
        return instance;
    }

    public void setListener(VideoListener listener)
    {
        this.listener = listener;
    }

    public void startScan(boolean silent)
    {
        // An earlier scan task is asked to cancel before a new one starts, so a fresh scan
        // supersedes it.
        if (this.scanTask != null)
        {
            this.scanTask.cancel(true);
            this.scanTask = null;
        }
        this.scanTask = new VideoScanTask(silent);
        this.scanTask.execute(new Void[0]);
    }

    /**
     * Returns the live list, which is filled only by non-silent scans and stays empty until one
     * finishes.
     */
    public List<VideoInfo> getVideos()
    {
        return this.videos;
    }

    public List<VideoInfo> loadCache()
    {
        SharedPreferences prefs = BaseApplication.getInstance().getSharedPreferences("phone_video_cache", Context.MODE_PRIVATE);
        String cache = prefs.getString("video_cache", "");
        List<VideoInfo> list = new ArrayList<>();
        // A missing or empty cache yields an empty list.
        if (TextUtils.isEmpty(cache))
            return list;
        // A malformed entry stops parsing there. The entries read before it are still returned.
        try
        {
            JSONArray jsonArray = new JSONArray(cache);
            int i = 0;
            while (i < jsonArray.length())
            {
                VideoInfo videoInfo = new VideoInfo();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                videoInfo.filePath = jsonObject.getString("filePath");
                videoInfo.fileName = jsonObject.getString("fileName");
                videoInfo.fileDate = jsonObject.getString("fileDate");
                videoInfo.fileSize = jsonObject.getString("fileSize");
                list.add(videoInfo);
                i++;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return list;
    }

    public static abstract interface VideoListener
    {
        public abstract void onVideosUpdated();
    }

    private class VideoDateComparator
            implements Comparator
    {
        private VideoDateComparator()
        {
        }

        @Override
        public int compare(Object first, Object second)
        {
            return compareByDate((VideoInfo)first, (VideoInfo)second);
        }

        public int compareByDate(VideoInfo first, VideoInfo second)
        {
            // yyyy-MM-dd strings sort lexically in date order, and swapping the arguments makes
            // the order descending, so newer days come first. Files from the same day compare
            // equal and, since Collections.sort is stable, keep their scan order.
            return second.fileDate.compareToIgnoreCase(first.fileDate);
        }
    }

    private class VideoScanTask extends BackgroundTask
    {
        private VideoDateComparator comparator = new VideoDateComparator();
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        private List<VideoInfo> results = new ArrayList<>();
        private boolean silent;

        private VideoScanTask(boolean silent)
        {
            this.silent = silent;
        }

        /**
         * Picks the largest unit the size reaches and prints two decimals. For example, 1536 is
         * below 1048576, so it becomes 1536 / 1024 = 1.5, printed as "1.50KB".
         */
        private String formatSize(long size)
        {
            DecimalFormat decimalFormat = new DecimalFormat("#.00");
            // Zero is special-cased because "#.00" would print it as ".00".
            if (size == 0L)
                return "0B";
            if (size < 1024L)
                return decimalFormat.format((double) size) + "B";
            if (size < 1048576L)
                return decimalFormat.format(size / 1024.0D) + "KB";
            if (size < 1073741824L)
                return decimalFormat.format(size / 1048576.0D) + "MB";
            return decimalFormat.format(size / 1073741824.0D) + "GB";
        }

        private void scanDirectory(File file)
        {
            if (!file.exists())
                return;
            // Checked at every file and folder, so a cancelled scan stops partway; scanStorage then
            // neither sorts nor saves what it has collected.
            if (isCancelled())
                return;
            String name = file.getName();
            if (file.isDirectory())
            {
                // listFiles returns null for unreadable directories. Such folders, like empty
                // ones, add nothing.
                File[] children = file.listFiles();
                if ((children == null) || (children.length <= 0))
                    return;
                for (File child : children)
                {
                    String childName = child.getName();
                    // A folder holding "<folder>_*.mp4" files is not scanned any further
                    if ((childName.startsWith(name + "_")) && (childName.endsWith(".mp4")))
                        return;
                    scanDirectory(child);
                }
                return;
            }
            if (TextUtils.isEmpty(name))
                return;
            // Files under 1024 bytes are skipped, so sizes from a scan always show in KB or
            // larger.
            if (file.length() < 1024L)
                return;
            // The extension match is case-sensitive, so a file ending in ".MP4" is not collected.
            if ((!name.endsWith(".wmv")) && (!name.endsWith(".rmvb")) && (!name.endsWith(".rm")) && (!name.endsWith(".avi")) && (!name.endsWith(".mp4")) && (!name.endsWith(".3gp")) && (!name.endsWith(".mkv")) && (!name.endsWith(".flv")) && (!name.endsWith(".asf")) && (!name.endsWith(".divx")) && (!name.endsWith(".mpg")) && (!name.endsWith(".mpeg")))
                return;
            VideoInfo videoInfo = new VideoInfo();
            videoInfo.fileName = name;
            videoInfo.filePath = file.getAbsolutePath();
            videoInfo.fileSize = formatSize(file.length());
            // The date comes from the file's last-modified time at day precision, which the
            // comparator then sorts on.
            videoInfo.fileDate = this.dateFormat.format(new Date(file.lastModified()));
            this.results.add(videoInfo);
        }

        protected Boolean scanStorage(Void[] params)
        {
            // Recursively walks the whole external storage root into this task's own results list.
            scanDirectory(Environment.getExternalStorageDirectory());
            if (isCancelled())
                return Boolean.valueOf(false);
            Collections.sort(this.results, this.comparator);
            // Only a completed scan reaches the cache, whether or not it is silent.
            VideoManager.this.saveCache(this.results);
            return Boolean.valueOf(true);
        }

        protected void onScanFinished(Boolean result)
        {
            // A silent scan only refreshes the cache. Otherwise results replace the list, and the
            // listener is notified.
            if (!this.silent)
            {
                VideoManager.this.videos.clear();
                VideoManager.this.videos.addAll(this.results);
                if (VideoManager.this.listener != null)
                    VideoManager.this.listener.onVideosUpdated();
            }
        }

        @Override
        protected void onPostExecute(Object result)
        {
            onScanFinished((Boolean) result);
        }

        /**
         * The untyped BackgroundTask hooks delegate to scanStorage and onScanFinished with casts.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            return scanStorage((Void[]) params);
        }
    }
}
