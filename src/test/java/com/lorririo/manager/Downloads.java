/*
 * Support for the download tests. fresh resets CacheManager's singleton and timer by reflection,
 * deletes saved tasks, and clears VideoManager's list. task and saved build DownloadTasks whose
 * parts sit under a given base, and saved also writes them to the store. runService drains
 * started-service intents from the application shadow into a single HttpService, which is kept
 * across calls until fresh clears it.
 */
package com.lorririo.manager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lorririo.application.App;
import com.lorririo.common.DownloadTaskStore;
import com.lorririo.http.HttpService;
import com.lorririo.model.CacheManager;
import com.lorririo.model.DownloadTask;
import com.lorririo.model.PlayItemInfo;
import com.lorririo.model.PlaySource;
import com.lorririo.video.VideoManager;

import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/** Test support: tasks saved as the detail screen saves them, and the system's part in running HttpService. */
class Downloads {
    /**
     * The HTTPS test serves exactly this many bytes per part, and the resume test writes a part of
     * this size.
     */
    static final int PART = 262144; // the stand-in's media_size
    /**
     * Built lazily by runService and dropped by fresh, so each test starts without a service.
     */
    private static HttpService service;

    /** Empty save folder, no task list built yet (singletons outlive a test), no service. */
    static void fresh() throws Exception {
        Field f = CacheManager.class.getDeclaredField("instance");
        Field timer = CacheManager.class.getDeclaredField("timer");
        f.setAccessible(true);
        timer.setAccessible(true);
        // The old instance's timer is cancelled before the field is nulled, so it stops firing;
        // the next getInstance then builds a new instance.
        if (f.get(null) != null) {
            ((Timer) timer.get(f.get(null))).cancel();
        }
        f.set(null, null);
        // list returns null when the folder does not exist, which is treated as empty; each entry
        // name is taken as a task id.
        String[] ids = new File(App.getSettings().getVideoSavePath()).list();
        for (String id : ids == null ? new String[0] : ids) {
            DownloadTaskStore.deleteTask(id);
        }
        VideoManager.getInstance().getVideos().clear();
        service = null;
    }

    /** A task as ActivityDetail.addDownloadTask builds it, its parts at partBase + id_n.mp4. */
    static DownloadTask task(String partBase, String id, String published, int priority, int parts) {
        DownloadTask t = new DownloadTask();
        // The priority argument is stored as the status; the tests pass 4 or 0.
        t.setStatus(priority);
        t.setId(id);
        t.setTitle("video " + id);
        t.setPublished(published + " 10:00:00");
        t.setDuration("1626.2");
        t.setThumbnail(partBase + "/img/" + id + ".png");
        t.setCategory(App.getInstance().getPlatformType());
        PlaySource source = new PlaySource();
        for (int i = 0; i < parts; i++) {
            PlayItemInfo item = new PlayItemInfo();
            // For example, faultyBase("/hang") with id v1024 gives the path
            // /hang/media/v1024_0.mp4, which the faulty server holds open.
            item.setDownUrl(partBase + "/media/" + id + "_" + i + ".mp4");
            item.setSize(PART);
            item.setSeconds(40);
            source.getItems().add(item);
        }
        t.setPartCount(parts);
        t.setItems(source);
        t.setDefinition(1);
        return t;
    }

    /** Saved to its folder as CacheManager.updateTask does, but not added to the list. */
    static DownloadTask saved(String partBase, String id, String published, int priority, int parts) {
        DownloadTask t = task(partBase, id, published, priority, parts);
        // The store test reads the JSON file this call leaves in the task's folder.
        DownloadTaskStore.updatePartPaths(t);
        return t;
    }

    /** The system's part: hands the commands started so far to the one HttpService; their types. */
    static List<Integer> runService() {
        List<Integer> types = new ArrayList<>();
        Intent intent;
        // Every started-service intent is consumed, including ones for other services, which are
        // skipped.
        while ((intent = shadowOf(App.getInstance()).getNextStartedService()) != null) {
            if (!intent.getComponent().getClassName().equals(HttpService.class.getName())) {
                continue;
            }
            if (service == null) {
                service = Robolectric.buildService(HttpService.class).create().get();
            }
            types.add(intent.getIntExtra("type", -1));
            // The start id is the number of HttpService commands handed over in this call, so it
            // restarts at 1 on each call.
            service.onStartCommand(intent, 0, types.size());
        }
        return types;
    }

    static DownloadTask get(String id) {
        return CacheManager.getInstance().getTask(id);
    }
}
