/*
 * Keeps one process-wide set of download tasks loaded from DownloadTaskStore, and rebuilds it
 * whenever the login token differs from the one seen at construction. Each task is held twice: in
 * a synchronized list for ordered iteration and in a map keyed by task id for lookup. addTask and
 * removeTask keep the two in step. A timer periodically drops tasks whose directory no longer
 * exists.
 */
package com.lorririo.model;

import com.lorririo.application.App;
import com.lorririo.common.DownloadTaskStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class CacheManager {
    private static CacheManager instance;
    private static String cachedAccountId;

    private List<DownloadTask> tasks;
    private Map<String, DownloadTask> tasksByKey;

    private Timer timer;

    private CacheManager() {
        // The login token is recorded when the instance is built, so getInstance can detect a
        // switch.
        cachedAccountId = App.getSettings().getLoginToken();
        tasks = Collections.synchronizedList(new ArrayList<DownloadTask>());
        tasksByKey = new ConcurrentHashMap<String, DownloadTask>();
        List<DownloadTask> array = DownloadTaskStore.loadAllTasks();
        for (DownloadTask task : array) {
            addTask(task);
        }

        // 启动定时任务,定时清理已删除的任务
        timer = new Timer();
        // cleanupTask is an instance field initializer, so it already exists when this runs. The
        // first sweep starts after 100 ms and then repeats every 20 seconds.
        timer.schedule(cleanupTask, 100, 20000);
    }

    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        } else {
            //账号变化时重建任务列表
            if (isAccountChanged()) {
                // The old timer is cancelled so its sweeps stop touching the discarded instance.
                instance.timer.cancel();
                instance = new CacheManager();
            }
        }
        return instance;
    }

    private static boolean isAccountChanged() {
        String accountId = App.getSettings().getLoginToken();
        // A null stored token counts as a change only when a token now exists; null followed by
        // null is no change.
        if (cachedAccountId == null) {
            return accountId != null;
        }
        return !cachedAccountId.equals(accountId);
    }

    public DownloadTask getTask(String key) {
        return tasksByKey.get(key);
    }

    public void addTask(DownloadTask task) {
        tasks.add(task);
        // A duplicate id adds a second list entry, but the map keeps only the last task.
        // ConcurrentHashMap rejects a null id.
        tasksByKey.put(task.getId(), task);
    }

    /**
     * Returns the live synchronized list, so a caller that iterates it must hold its lock, as
     * hasTask does.
     */
    public List<DownloadTask> getTasks() {
        return tasks;
    }

    public void removeTask(DownloadTask task) {
        tasks.remove(task);
        tasksByKey.remove(task.getId());
    }

    public boolean hasTask(String localId) {
        synchronized (tasks) {
            for (DownloadTask iter : tasks) {
                if (iter.getId().equals(localId)) {
                    return true;
                }
            }
        }
        return false;
    }


    public void updateTask(DownloadTask task) {
        // Part paths are stored before the task replaces any entry with its id.
        DownloadTaskStore.updatePartPaths(task);
        // Removes whatever object was indexed under this id, which may differ from task, before
        // re-adding. If there was no previous entry, nothing is removed from the list.
        tasks.remove(tasksByKey.get(task.getId()));
        addTask(task);
    }

    private TimerTask cleanupTask = new TimerTask() {
        @Override
        public void run() {
            // Tasks to drop are collected first and removed after the lock is released, because
            // removing from the list inside the for-each loop would throw
            // ConcurrentModificationException.
            List<DownloadTask> list = new ArrayList<DownloadTask>();
            synchronized (tasks) {
                for (DownloadTask task : tasks) {
                    String taskDir = DownloadTaskStore.getTaskDir(task.getId());
                    File file = new File(taskDir);
                    //任务目录不存在，则移除任务
                    if (!file.exists()) {
                        list.add(task);
                    }
                }
            }

            for (DownloadTask task : list) {
                removeTask(task);
            }
        }
    };
}
