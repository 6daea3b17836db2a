/*
 * Lets any component drive the download service and hear about task changes without holding a
 * reference to either. Commands become explicit startService intents addressed to HttpService.
 * Notifications are local broadcasts on the "com.lorririo.action.APPRECEIVER" action carrying the
 * video id. DownloadTask sends these on each state save and on each buffer written.
 */
package com.lorririo.http;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lorririo.application.App;

/**
 * Static senders for download commands, with the "type" extra choosing the action. startAll sends
 * 0, startDownload 1, cancelDownload 2 and stopAll 5 to HttpService. notifyStateChanged 3 and
 * notifyProgress 4 go out as local broadcasts. Any exception is printed and swallowed.
 */
public class HttpCommands {

    public static void startAll() {
        try {
            // App.getInstance() supplies the context, so these methods can be called from code
            // that has no Context of its own.
            Intent intent = new Intent(App.getInstance(), HttpService.class);
            intent.putExtra("type", 0);
            App.getInstance().startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startDownload(String videoId) {
        try {
            Intent intent = new Intent(App.getInstance(), HttpService.class);
            intent.putExtra("type", 1);
            // The "video_id" extra names the task for per-video commands; startAll and stopAll
            // send none.
            intent.putExtra("video_id", videoId);
            App.getInstance().startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopAll() {
        try {
            Intent intent = new Intent(App.getInstance(), HttpService.class);
            intent.putExtra("type", 5);
            App.getInstance().startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void cancelDownload(String videoId) {
        try {
            Intent intent = new Intent(App.getInstance(), HttpService.class);
            intent.putExtra("type", 2);
            intent.putExtra("video_id", videoId);
            App.getInstance().startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void notifyStateChanged(String videoId) {
        try {
            Intent intent = new Intent("com.lorririo.action.APPRECEIVER");
            intent.putExtra("type", 3);
            intent.putExtra("video_id", videoId);
            // LocalBroadcastManager delivers these broadcasts only within this app's process.
            LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void notifyProgress(String videoId) {
        try {
            Intent intent = new Intent("com.lorririo.action.APPRECEIVER");
            intent.putExtra("type", 4);
            intent.putExtra("video_id", videoId);
            // DownloadTask calls this for every buffer written, so it fires far more often than
            // notifyStateChanged.
            LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
