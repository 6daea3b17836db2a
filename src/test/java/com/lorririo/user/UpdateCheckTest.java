/*
 * Checks the app's update flow against the ContentServer: one check runs on its own when
 * ActivityMain starts, and another runs from the user tab's check-update row. updateDialogShown
 * recognises the update prompt by its title and can skip a dialog already seen, which lets a test
 * tell the manual prompt from the silent one. The last test serves a changed copy of the stub
 * data, then checks again with no server at all.
 */
package com.lorririo.user;

import static com.lorririo.user.UserTabTest.openUserTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.lorririo.application.App;
import com.lorririo.lolvideostation.ActivityMain;
import com.lorririo.lolvideostation.LoadingDialog;
import com.lorririo.lolvideostation.R;
import com.lorririo.stubserver.ContentServer;
import com.lorririo.testing.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Issue 8: the update check, silent at start and manual from the user tab. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Returns false when there is no alert or when the latest alert is the one passed in. Waiting
     * on it after a dialog was seen therefore only succeeds once a newer one shows.
     */
    private static boolean updateDialogShown(AlertDialog seen) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d != seen && d.isShowing()
                && App.getInstance().getString(R.string.check_update_title).equals(shadowOf(d).getTitle().toString());
    }

    @Test
    public void silentCheckAtStartOffersTheNewerVersionAndStoresTheRemoteSettings() {
        openUserTab();
        // The silent check must not show a loading dialog, which the loop below checks over every
        // dialog shown so far.
        StandIn.waitFor(() -> updateDialogShown(null));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof LoadingDialog);
        }
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("新增直播分类"));
        // The check response also carries settings the app stores: the replay filter list and a
        // server time above zero.
        assertEquals("[\"集锦\",\"回放\",\"半决赛\"]", App.getSettings().getReplayFilter());
        assertTrue(App.getSettings().getServerTime() > 0);
    }

    @Test
    public void manualCheckDownloadsTheUpdateButRefusesAnApkNotSignedLikeTheApp() {
        // External storage is reported as mounted, so the download has a place to write to.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityMain main = openUserTab();
        StandIn.waitFor(() -> updateDialogShown(null));
        AlertDialog silent = ShadowAlertDialog.getLatestAlertDialog();
        // Closes the silent prompt with its positive button; the prompt from the manual check must
        // then be a different dialog.
        silent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        main.findViewById(R.id.tab_checkupdate).performClick();
        // The manual check shows a LoadingDialog right away, and it is gone once the update prompt
        // arrives.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingDialog && loading.isShowing());
        StandIn.waitFor(() -> updateDialogShown(silent));
        assertFalse(loading.isShowing());
        // In this prompt the negative button starts the download; the progress dialog appears
        // after the looper idles.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        TextView percent = progress.findViewById(R.id.percent_text);
        // The progress dialog closes when the download ends. The percent reads 100%, yet the file
        // is refused with the failure toast, no update.apk remains, and no activity is started.
        StandIn.waitFor(() -> !progress.isShowing());
        assertEquals("100%", percent.getText().toString());
        assertEquals(main.getString(R.string.check_update_failure), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "update.apk").exists());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void manualCheckSaysNoUpdateForTheLatestVersionAndFailsWithoutTheServer() throws Exception {
        Path data = Files.createTempDirectory("data");
        // Copies every stub data file into a temporary directory with each "\"code\": 2" replaced
        // by "\"code\": 1". The server reading this copy makes the manual check report no update.
        for (File f : new File("stubs/data").listFiles()) {
            String json = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            Files.write(data.resolve(f.getName()), json.replace("\"code\": 2", "\"code\": 1").getBytes(StandardCharsets.UTF_8));
        }
        // The property is read when the server starts and cleared right after, so servers started
        // later use the normal data.
        System.setProperty("contentserver.data", data.toString());
        ContentServer latest = ContentServer.start(0);
        System.clearProperty("contentserver.data");
        // This test's own server replaces the rule's server for the app.
        App.getSettings().setServerAddress(latest.getAddress());
        ActivityMain main = openUserTab();
        String noUpdate = main.getString(R.string.check_no_update);
        try {
            main.findViewById(R.id.tab_checkupdate).performClick();
            StandIn.waitFor(() -> noUpdate.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            latest.stop();
        }
        // Neither check showed the update prompt.
        assertFalse(updateDialogShown(null));
        // latest is stopped, so the address now points at a closed port and the same click ends in
        // the check-failed toast.
        main.findViewById(R.id.tab_checkupdate).performClick();
        StandIn.waitFor(() -> main.getString(R.string.check_update_fail).equals(ShadowToast.getTextOfLatestToast()));
    }
}
