/*
 * Singleton scheduler for downloads. Callers add video ids with enqueue. The manager's own thread
 * loops forever: it prunes finished tasks from runningTasks, takes the next queued task only while
 * fewer than the settings' limit are running, and starts it with retry. Every access to
 * runningTasks and the queue goes through synchronized methods of the one instance, so the
 * scheduler thread and callers such as HttpService never touch them at the same time.
 */
package com.lorririo.http;

import com.lorririo.application.App;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * One background thread that starts queued download tasks, with at most getThreadMaxNum() running
 * at once. The thread starts when the instance is created.
 */
public class DownloadManager extends Thread {
    /**
     * Created lazily by getInstance; creating it also starts the scheduler thread.
     */
    private static DownloadManager instance;
    private TaskQueue queue = new TaskQueue();
    private List<DownloadTask> runningTasks = new ArrayList<>();

    private DownloadManager() {
        start();
    }

    /**
     * static synchronized locks the class, so two first callers cannot create two instances and
     * two threads.
     */
    public synchronized static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    private synchronized void addRunning(DownloadTask r) {
        if (runningTasks == null || r == null) {
            return;
        }
        runningTasks.add(r);
    }

    private synchronized DownloadTask pollTask() {
        if (queue == null) {
            return null;
        }
        return queue.take();
    }

    private synchronized void removeFinished() {
        for (int i = 0; i < runningTasks.size(); i++) {
            DownloadTask task = runningTasks.get(i);
            // A dead thread is a finished task; dropping it frees a slot counted by
            // TaskQueue.take.
            if (!task.isAlive()) {
                runningTasks.remove(i);
            }
        }
    }

    public synchronized void enqueue(String videoId) {
        if (videoId == null) {
            return;
        }
        // Each call wraps the id in a new DownloadTask, so the same id enqueued twice is queued
        // twice.
        queue.offer(new DownloadTask(videoId));
        if (!isAlive()) {
            start();
        }
    }

    /**
     * Removes the first matching entry from the running list, then the first from the queue. This
     * does not interrupt a task thread; it only frees a slot under the limit.
     */
    public synchronized void cancel(String videoId) {
        if (videoId == null) {
            return;
        }
        //先在运行队列里查找
        for (int i = 0; i < runningTasks.size(); i++) {
            if (runningTasks.get(i).getVideoId().equals(videoId)) {
                runningTasks.remove(i);
                break;
            }
        }
        //然后在任务队列里查找
        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i).getVideoId().equals(videoId)) {
                queue.removeAt(i);
                break;
            }
        }
    }

    /**
     * True while a started task thread for this video is still alive.
     */
    public synchronized boolean isRunning(String videoId) {
        for (DownloadTask task : runningTasks) {
            // A task still in runningTasks whose thread has ended counts as not running.
            if (task.isAlive() && task.getVideoId().equals(videoId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void run() {
        // Polls forever. It sleeps 500 ms when no task can start, either because the queue is
        // empty or because the running limit is reached.
        for (; ; ) {
            // Pruning first lets a slot freed since the last pass be used at once.
            removeFinished();
            DownloadTask task = pollTask();
            if (task != null) {
                addRunning(task);
                // The task joins runningTasks before retry, so the limit counts it immediately.
                task.retry();
            } else {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class TaskQueue {
        private Queue<DownloadTask> items = new LinkedList<>();

        public TaskQueue() {
        }

        public DownloadTask take() {
            // The limit is read from the settings on every take, so a changed setting applies at
            // the next poll. With a setting of 3 and 3 tasks running, take returns null.
            int taskLimit = App.getSettings().getThreadMaxNum();
            // Limits outside 1 to 10 fall back to 1.
            if (taskLimit < 1 || taskLimit > 10) {
                taskLimit = 1;
            }

            // Returning null leaves the task queued until a running one finishes. This is reached
            // only under the manager's lock, through pollTask.
            if (runningTasks.size() >= taskLimit) {
                return null;
            }

            return items.poll();
        }

        public DownloadTask get(int index) {
            if (index >= size()) {
                return null;
            }

            // Queue has no index access, hence the LinkedList cast.
            return ((LinkedList<DownloadTask>) items).get(index);
        }

        public boolean offer(DownloadTask task) {
            return items.offer(task);
        }

        public int size() {
            return items.size();
        }

        public boolean removeAt(int index) {
            DownloadTask task = get(index);
            if (task == null) {
                return false;
            }
            // Removes the first element equal to the one found at index.
            return items.remove(task);
        }

    }
}
