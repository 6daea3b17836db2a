/*
 * Android service that turns download commands into DownloadManager calls and status changes on
 * the cached task objects. Each command is handled at once in onStartCommand. After changing a
 * task, it saves the task with DownloadTaskStore and then announces the change with
 * HttpCommands.notifyStateChanged. Status 0 means paused, 1 downloading and 4 waiting, as stopAll
 * and startAll use them.
 */
package com.lorririo.http;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lorririo.common.DownloadTaskStore;
import com.lorririo.model.CacheManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the commands HttpCommands sends: the "type" extra is 0 start all, 1 start one, 2 cancel one
 * and 5 stop all, and "video_id" names the task. Tasks are run by DownloadManager.
 */
public class HttpService extends Service {
    // Tasks that the last stop all paused, so that start all can resume them.
    private List<String> stoppedIds = new ArrayList<String>();

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so clients reach the service only through start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing extra gives -1, and any type other than 0, 1, 2 or 5 is ignored.
        int type = intent.getIntExtra("type", -1);
        String videoId = intent.getStringExtra("video_id");
        if (type == 0) {
            startAll();
        } else if (type == 1) {
            DownloadManager.getInstance().enqueue(videoId);
        } else if (type == 2) {
            cancel(videoId);
        } else if (type == 5) {
            stopAll();
        }
        // A killed service is not restarted, so an unfinished command is not delivered again.
        return START_NOT_STICKY;
    }

    /**
     * The caller has set the task's status to 0, so its thread stops at the next check.
     */
    private void cancel(String videoId) {
        DownloadManager.getInstance().cancel(videoId);
        com.lorririo.model.DownloadTask task = CacheManager.getInstance().getTask(videoId);
        if (task != null) {
            DownloadTaskStore.saveTask(task);
            HttpCommands.notifyStateChanged(videoId);
        }
    }

    /**
     * Pauses every downloading (1) or waiting (4) task. A running thread stops by itself at its
     * next check; a queued one is taken out of the queue.
     */
    private void stopAll() {
        // Works on a copy of the cache's task list rather than iterating the cache's own list.
        List<com.lorririo.model.DownloadTask> tasks = new ArrayList<com.lorririo.model.DownloadTask>(CacheManager.getInstance().getTasks());
        // Each stop all replaces the remembered ids, so start all resumes only the tasks of the
        // latest stop.
        stoppedIds.clear();
        for (com.lorririo.model.DownloadTask task : tasks) {
            if (task.getStatus() == 1 || task.getStatus() == 4) {
                stoppedIds.add(task.getId());
                task.setStatus(0);
                // A task with a live thread stays in runningTasks until it sees status 0 and
                // exits; only tasks without a live thread are removed here.
                if (!DownloadManager.getInstance().isRunning(task.getId())) {
                    DownloadManager.getInstance().cancel(task.getId());
                }
                DownloadTaskStore.saveTask(task);
                HttpCommands.notifyStateChanged(task.getId());
            }
        }
    }

    /**
     * Resumes the tasks the last stop all paused and that are still paused. A thread that has not
     * stopped yet goes on downloading; the others are queued again.
     */
    private void startAll() {
        List<com.lorririo.model.DownloadTask> tasks = new ArrayList<com.lorririo.model.DownloadTask>(CacheManager.getInstance().getTasks());
        for (com.lorririo.model.DownloadTask task : tasks) {
            if (task.getStatus() == 0 && stoppedIds.contains(task.getId())) {
                // If the thread has not yet noticed the pause, status 1 lets it carry on; queueing
                // it again would start a second task for the same id.
                if (DownloadManager.getInstance().isRunning(task.getId())) {
                    task.setStatus(1);
                } else {
                    task.setStatus(4);
                    DownloadManager.getInstance().enqueue(task.getId());
                }
                DownloadTaskStore.saveTask(task);
                HttpCommands.notifyStateChanged(task.getId());
            }
        }
        // Cleared, so a second start all with no stop all in between resumes nothing.
        stoppedIds.clear();
    }
}
