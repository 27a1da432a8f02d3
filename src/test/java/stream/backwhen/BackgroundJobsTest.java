/*
 * Drives MainActivity's background work end to end after signIn against StubServers. The tests
 * post the same Runnables the app uses, ActivityUpdate and UpdateDownloader, on mainHandler or
 * call BackgroundTask.run directly. They then let Host.idle, Host.advance and Host.waitFor move
 * the looper and clock before checking activity fields, players and files. StubServers data is
 * edited before sign-in to shape the backend's answers, and one test stops the servers to force a
 * failure, restarting them in finally so later tests find them up.
 */
package stream.backwhen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import androidx.media3.exoplayer.ExoPlayer;

import org.junit.Test;

import app.clips.ClipStore;
import app.tasks.BackgroundTask;
import app.tasks.BackwhenApi;
import app.tasks.Mode;
import app.tasks.UpdateDownloader;
import app.tasks.UpdateInfo;
import app.ui.ActivityUpdate;
import stubs.Host;
import stubs.StubServers;

/** MainActivity's background jobs (issue 7): the in-guide update, the clip swap and the watch-time report. */
public class BackgroundJobsTest extends StubbedApp {
    @Test
    public void longPressOfOkInTheGuideDownloadsTheOfferedUpdateAndChecksItsHash() throws Exception {
        signIn("Stub TV", "viewer", "secret");
        MainActivity activity = (MainActivity) Host.current();
        // The offer arrives from background work after sign-in, so it is polled rather than read
        // at once.
        assertTrue("No update offered", Host.waitFor(() -> activity.updateInfo != null));
        assertEquals("1.93", activity.updateInfo.version);
        // Holding OK on a provider channel toggles its favourite; on the backend's channels (the
        // lineup kind 0 posts) it reaches the update.
        activity.mainHandler.post(new ActivityUpdate(activity, BackwhenApi.parseChannels(BackwhenApi.fetchText(5000, "https://guide-server.example/api/lineup")), 2));
        // Runs the posted lineup update before the key press, so the hold lands on the backend's
        // channels.
        Host.idle();
        assertEquals(Mode.GUIDE, activity.guideView.getMode());
        Host.hold("OK");
        assertTrue(Host.waitFor(() -> !activity.updateDownloading));
        File apk = new File(activity.getCacheDir(), "update/BackWhenTV.apk");
        // The downloaded package must match, byte for byte, the file named by the stub.update
        // system property.
        assertArrayEquals(Files.readAllBytes(new File(System.getProperty("stub.update")).toPath()), Files.readAllBytes(apk.toPath()));
        assertEquals("UPDATE 1.93 READY - HOLD OK", activity.guideView.getUpdateNote());

        // This round posts UpdateDownloader directly with kind 2 and the sha256 given here; the
        // assertions below expect the failure note and no package left in the cache.
        activity.mainHandler.post(new UpdateDownloader(activity, new UpdateInfo("1.93", "0".repeat(64)), 2));
        Host.idle();
        Host.hold("OK");
        assertTrue(Host.waitFor(() -> !activity.updateDownloading));
        assertEquals("UPDATE FAILED - TRY LATER", activity.guideView.getUpdateNote());
        assertFalse(apk.exists());
    }

    @Test
    public void redKeyWithSyncedClipsStartsASwapOnTheSecondPlayer() throws Exception {
        signIn("Stub TV", "viewer", "secret");
        MainActivity activity = (MainActivity) Host.current();
        // Five clips listed shows the sync finished, since loadClips lists nothing until
        // clips.json exists.
        assertTrue("Clips never synced", Host.waitFor(() -> ClipStore.loadClips(activity).size() == 5));
        press("RED");
        ExoPlayer swap = activity.swapPlayer;
        assertTrue(activity.swapActive && swap != null && swap.getMediaItemCount() > 0);
        for (int i = 0; i < swap.getMediaItemCount(); i++) {
            assertTrue(swap.getMediaItemAt(i).localConfiguration.uri.getPath().startsWith(new File(activity.getFilesDir(), "clips").getPath()));
        }
        // While the swap plays on the second player, the main player must be paused.
        assertFalse(activity.player.getPlayWhenReady());
    }

    @Test @SuppressWarnings("unchecked")
    public void anAdSlotPlaysABreakOfLocalClips() throws Exception {
        // A pod of 20 s ad slots: each break (at least a sponsor, a trivia and a donate clip) outlasts its slot.
        ((Map<String, Object>) StubServers.data("pods")).put("cartoons", List.of(Map.of("t", "Commercial Break", "clip", "break_1", "d", 20L, "a", 1L)));
        signIn("Stub TV", "viewer", "secret");
        MainActivity activity = (MainActivity) Host.current();
        assertTrue("Clips never synced", Host.waitFor(() -> ClipStore.loadClips(activity).size() == 5));
        activity.mainHandler.post(new ActivityUpdate(activity, BackwhenApi.parseChannels(BackwhenApi.fetchText(5000, "https://guide-server.example/api/lineup")), 2));
        Host.idle();
        // The 2 s advance after the digit lets the channel change complete before the tuned id is
        // read.
        press("3");
        Host.advance(2000);
        assertEquals("cartoons", activity.channels.get(activity.guideView.getTuned()).id);
        // Polled because the break is built after tuning; every item checked below must be a file
        // in the clips directory.
        assertTrue(Host.waitFor(() -> activity.player.getMediaItemCount() >= 3));
        for (int i = 0; i < activity.player.getMediaItemCount(); i++) {
            assertTrue(activity.player.getMediaItemAt(i).localConfiguration.uri.getPath().startsWith(new File(activity.getFilesDir(), "clips").getPath()));
        }
    }

    @Test @SuppressWarnings("unchecked")
    public void theUpdateCheckOffersOnlyANewerVersion() throws Exception {
        Map<String, Object> update = (Map<String, Object>) ((Map<String, Object>) StubServers.data("panel")).get("update");
        update.put("name", "1.9");
        signIn("Stub TV", "viewer", "secret");
        MainActivity activity = (MainActivity) Host.current();
        // run is called on the test thread, and idle then drains the main looper before updateInfo
        // is read.
        new BackgroundTask(activity, 3).run();
        Host.idle();
        assertEquals(null, activity.updateInfo);
        // Parts compare as numbers: 1.100 is above 1.92.
        update.put("name", "1.100");
        new BackgroundTask(activity, 3).run();
        Host.idle();
        assertEquals("1.100", activity.updateInfo.version);
    }

    @Test @SuppressWarnings("unchecked")
    public void aMinuteOfPlayingReachesTheBackendAndAFailedReportPutsItBack() throws Exception {
        signIn("Stub TV", "viewer", "secret");
        MainActivity activity = (MainActivity) Host.current();
        // Stub Sports shows no slates, so no clip swap pauses it.
        press("CHANNEL_UP");
        String channel = activity.channels.get(activity.guideView.getTuned()).id;
        // PeriodicTask kind 1 counts a minute when the player is playing at its end.
        Host.advance(60_000);
        assertEquals(Integer.valueOf(1), activity.pendingSchedules.get(channel));
        StubServers.stop();
        try {
            // With the servers down, snapshotSchedules empties the map at once, and the failed
            // report later puts the count back.
            activity.snapshotSchedules();
            assertTrue(activity.pendingSchedules.isEmpty());
            assertTrue(Host.waitFor(() -> Integer.valueOf(1).equals(activity.pendingSchedules.get(channel))));
        } finally {
            StubServers.start();
        }
        activity.snapshotSchedules();
        // The count reaches the events as a Long inside the w map, keyed by channel id.
        assertTrue(Host.waitFor(() -> StubServers.events().stream().anyMatch(e -> Long.valueOf(1).equals(((Map<String, Object>) e.get("w")).get(channel)))));
    }
}
