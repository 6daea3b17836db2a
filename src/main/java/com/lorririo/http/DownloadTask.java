/*
 * Runs one video's download. run loops for up to MAX_RETRIES + 1 passes, and each pass marks the
 * task as status 1 and calls downloadSegments. That method sums the item sizes and resolves each
 * segment URL through redirects. It saves currentPart and then writes segment m to its part path
 * via downloadFile, so a later pass restarts at that segment. Status 2 is set once retries are
 * exhausted, and status 3 when every segment finishes. persistState saves the task and broadcasts
 * a state change through HttpCommands, while progress is broadcast per buffer and saved by the
 * throttle only after more than 10 seconds since the last save.
 */
package com.lorririo.http;

import android.text.TextUtils;

import com.lorririo.common.DownloadTaskStore;
import com.lorririo.common.HttpUtils;
import com.lorririo.model.CacheManager;
import com.lorririo.model.PlayItemInfo;
import com.lorririo.videostationlib.PlayerInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads one video's segments in order on its own thread. Each isTaskValid call reloads
 * taskInfo from CacheManager, so a status of 0 stops the work at the next check.
 */
public class DownloadTask extends Thread {
    /**
     * Bounds both the number of run passes and the number of redirect hops per segment.
     */
    private final int MAX_RETRIES = 10;
    private String videoId;
    /**
     * Counts the passes so far. run stops once the count exceeds MAX_RETRIES, and setting it to
     * MAX_RETRIES after success ends the loop at the next increment.
     */
    private int retryCount;
    /**
     * Shared by persistState and saveProgressThrottled, so a save from either one restarts the
     * 10-second window.
     */
    private long lastSaveTime = 0;
    private com.lorririo.model.DownloadTask taskInfo;

    public DownloadTask(String videoId) {
        this.videoId = videoId;
        retryCount = 0;
    }

    private void downloadSegments(String id, int definition) {
        // Sum of the item sizes, used as the total only when the stored total is not positive.
        int totalSize = 0;
        List<PlayerInfo.PlayItem> urls = new ArrayList<>();
        for (PlayItemInfo item : taskInfo.getItems().getItems()) {
            totalSize += item.getSize();
            PlayerInfo.PlayItem pi = new PlayerInfo.PlayItem();
            pi.url = item.getDownUrl();
            pi.seconds = item.getSeconds();
            urls.add(pi);
        }
        if (taskInfo.getTotalSize() <= 0) {
            taskInfo.setTotalSize(totalSize);
        }

        // With no segments the pass fails. Status 2 is set only once retries are used up.
        if (urls.size() == 0) {
            if (retryCount >= MAX_RETRIES) {
                taskInfo.setStatus(2);
                persistState();
            }
            return;
        }

        if (!isTaskValid()) {
            return;
        }

        // Resumes from the segment index saved in currentPart.
        for (int m = taskInfo.getCurrentPart(); m < urls.size(); m++) {
            String playUrl = urls.get(m).url;
            //逐级解析地址，最多10次，取最后一个非空结果
            String modifiedUrl = null;
            for (int j = 0; j < MAX_RETRIES; j++) {
                // Each hop feeds the last result back in. For example, if A resolves to B, B to C
                // and C to empty, modifiedUrl ends as C; if A itself resolves to empty,
                // modifiedUrl stays null.
                String result = HttpUtils.resolveRedirect(playUrl);
                if (TextUtils.isEmpty(result)) {
                    break;
                }
                playUrl = result;
                modifiedUrl = playUrl;
            }

            if (!isTaskValid()) {
                return;
            }

            // A segment URL that never resolved ends this pass. run then starts another pass,
            // which resumes at this same segment.
            if (modifiedUrl == null || !modifiedUrl.startsWith("http")) {
                if (retryCount >= MAX_RETRIES) {
                    taskInfo.setStatus(2);
                    persistState();
                }
                return;
            }

            // currentPart is saved before the download so a restart begins with this segment and
            // rewrites its part file from the start.
            taskInfo.setCurrentPart(m);
            persistState();
            boolean downSuccess = downloadFile(modifiedUrl, id, m);
            if (downSuccess) {
                //验证分片文件是否存在，是否有内容
                File part = new File(DownloadTaskStore.getPartPath(id, m));
                // A reported success with a missing or empty part file ends the pass without
                // marking failure, so the next pass retries this segment.
                if (part.exists() == false || part.length() <= 0) {
                    return;
                }
                continue;
            }
            if (!isTaskValid()) {
                return;
            }
            if (retryCount >= MAX_RETRIES) {
                taskInfo.setStatus(2);
                persistState();
            }
            return;
        }

        // Makes run's increment push retryCount past MAX_RETRIES, so a finished download is not
        // run again.
        retryCount = MAX_RETRIES;
        if (!isTaskValid()) {
            return;
        }
        // Status 3 marks completion, reached only after every segment from currentPart onward has
        // downloaded.
        taskInfo.setStatus(3);
        persistState();
    }

    private boolean downloadFile(String fileUrl, String taskId, int part) {
        byte[] buf = new byte[80 * 1024];
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        HttpURLConnection conn = null;
        int numRead;
        // Progress holds the bytes of a segment that did not finish. Subtracting it rolls those
        // bytes out of downloadedSize, because the part file is rewritten from the start. For
        // example, downloaded 5000 with progress 1200 becomes 3800.
        if (taskInfo.getProgress() > 0) {
            taskInfo.setDownloadedSize(taskInfo.getDownloadedSize() - taskInfo.getProgress());
            taskInfo.setProgress(0);
        }

        try {
            outputStream = new FileOutputStream(DownloadTaskStore.getPartPath(taskId, part));

            URL url = new URL(fileUrl);
            conn = (HttpURLConnection) HttpUtils.openConnection(url);
            conn.setDoInput(true);
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.connect();
            inputStream = conn.getInputStream();

            while ((numRead = inputStream.read(buf, 0, buf.length)) != -1) {
                //检查任务是否仍然有效
                if (!isTaskValid()) {

                    // A cancelled or missing task stops the transfer with false, and the caller
                    // then rechecks validity and returns without marking failure.
                    return false;
                }

                outputStream.write(buf, 0, numRead);
                taskInfo.addDownloadedSize(numRead);
                taskInfo.addProgress(numRead);
                saveProgressThrottled();

                // Reading stops once the downloaded total reaches getTotalSize(). When that value is
                // not positive, downloadSegments fills it with the summed item sizes.
                if (taskInfo.getDownloadedSize() < taskInfo.getTotalSize()) {
                    continue;
                }
                break;
            }
            // A finished segment's bytes stay counted only in downloadedSize, so nothing is rolled
            // back for it later.
            taskInfo.setProgress(0);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Refreshes taskInfo as a side effect. A missing task or status 0 means stop.
     */
    private boolean isTaskValid() {
        taskInfo = CacheManager.getInstance().getTask(videoId);
        if (taskInfo == null || taskInfo.getStatus() == 0) {
            return false;
        } else {
            return true;
        }
    }

    private void persistState() {
        // Broadcasts before saving. Resetting lastSaveTime also postpones the next throttled save.
        HttpCommands.notifyStateChanged(videoId);
        DownloadTaskStore.saveTask(taskInfo);
        lastSaveTime = System.currentTimeMillis();
    }

    private void saveProgressThrottled() {
        // Progress is broadcast for every buffer written, up to 80 KB each. The task is written to
        // storage here only when more than 10 seconds have passed since the last save.
        HttpCommands.notifyProgress(videoId);
        long now = System.currentTimeMillis();
        if (now - lastSaveTime > 10000) {
            DownloadTaskStore.saveTask(taskInfo);
            lastSaveTime = now;
        }
    }

    /**
     * Uses up one pass and then starts the thread. A Thread can be started only once, so this
     * applies only to a task whose thread has not been started yet.
     */
    public void retry() {
        retryCount++;
        start();
    }

    public String getVideoId() {
        return videoId;
    }

    @Override
    public void run() {
        // Allows up to MAX_RETRIES + 1 passes when retryCount starts at 0; retry() uses one of
        // them before starting.
        while (retryCount <= MAX_RETRIES) {
            if (!isTaskValid()) {
                return;
            }
            // Status 1 marks the task as downloading. It is persisted only when it changes, so a
            // pass does not cost an extra save and broadcast.
            if (taskInfo.getStatus() != 1) {
                taskInfo.setStatus(1);
                persistState();
            }

            downloadSegments(taskInfo.getId(), taskInfo.getDefinition());
            retryCount += 1;
        }
    }

}
