/*
 * Runs the live TV screen of MainActivity after a provider sign-in against the stub servers,
 * changing the stubs' data beforehand to shape each case. It watches what the player was handed,
 * the stub request log, log tags and drawn guide text while device time is advanced. Cases cover
 * the lineup and first tune, a repeated slate, channel keys and digit entry with the last channel
 * restored, the format retry ending in no signal, the loading still, and pod schedule rows.
 */
package stream.backwhen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.media3.common.MediaItem;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import app.tasks.BackwhenApi;
import app.tasks.Mode;
import app.ui.ActivityUpdate;
import stubs.Host;
import stubs.StubServers;

/** The live TV screen after a provider sign-in (issues 9, 4, 3, 5), through MainActivity as the app joins it, against the stubs. */
@SuppressWarnings("unchecked")
public class LiveScreenTest extends StubbedApp {
    /** Signs in as viewer and returns the live screen once the player has been handed a stream. */
    private static MainActivity live() throws Exception {
        signIn("Stub TV", "viewer", "secret");
        MainActivity live = (MainActivity) Host.current();
        // Sign-in counts as done only once the player holds a media item.
        assertTrue(Host.waitFor(() -> playing(live) != null));
        return live;
    }

    /** The address the app handed the player. */
    private static String playing(MainActivity live) {
        MediaItem item = live.player.getCurrentMediaItem();
        // Null until a media item is set.
        return item == null ? null : item.localConfiguration.uri.toString();
    }

    /** Lets device time pass (players retry and reload on its clock) until the condition holds; false after 40 s of it. */
    private static boolean after(BooleanSupplier condition) {
        // Up to 80 steps of 500 ms is 40 s of device time, with the condition checked before each
        // step.
        for (int step = 0; step < 80 && !condition.getAsBoolean(); step++) Host.advance(500);
        return condition.getAsBoolean();
    }

    private static Map<String, Object> stubStream(String id) {
        // Stream ids are compared as strings because the stub may hold them as numbers; the
        // returned map is the stub's own, so changing it changes what the stub serves.
        for (Object stream : (List<Object>) StubServers.data("live")) if (id.equals(String.valueOf(((Map<String, Object>) stream).get("stream_id")))) return (Map<String, Object>) stream;
        throw new IllegalArgumentException(id);
    }

    @Test public void theLiveScreenShowsTheLineupTunesTheProviderStreamAndSpotsARepeatedSlate() throws Exception {
        // Stub News loops one headline segment and two one-segment runs of the same slate, so every playlist holds a repeat.
        stubStream("101").put("runs", List.of(List.of("headlines", 1), List.of("ptv_slate", 1), List.of("ptv_slate", 1)));
        MainActivity live = live();
        assertEquals(Mode.GUIDE, live.guideView.getMode());
        assertTrue(drawn(live.guideView).toString(), drawn(live.guideView).containsAll(List.of("Stub News", "Stub Sports", "Stub Kids", "Stub Classics")));
        // The first channel is tuned with the address liveUrl gives without retry, that is, m3u8.
        assertEquals(RetroProviderSession.liveUrl(live.channels.get(0).plutoId, false), playing(live));
        assertTrue(StubServers.requests().toString(), StubServers.requests().contains("provider /live/viewer/secret/101.m3u8"));
        // The swap check logs the repeated slate and the length of one play.
        assertTrue(after(() -> ShadowLog.getLogsForTag("BWSWAP").stream().anyMatch(log -> log.msg.equals("slate: ptv_slate repeated on Stub News, one play = 6000 ms"))));
    }

    @Test public void channelKeysAndDigitsTuneByNumberAndTheLastChannelIsRestored() throws Exception {
        MainActivity live = live();
        press("CHANNEL_UP");
        assertTrue(Host.waitFor(() -> playing(live).endsWith("/102.m3u8")));
        press("CHANNEL_DOWN");
        // Channel up and down step through the lineup and tune the next stream.
        assertTrue(Host.waitFor(() -> playing(live).endsWith("/101.m3u8")));
        // The entry is committed 1.8 s after the last digit.
        press("4");
        // Two seconds passes the 1.8 s commit delay, and digit 4 tunes channel number 4, which is
        // lineup index 3.
        Host.advance(2000);
        assertEquals(3, live.guideView.getTuned());
        assertTrue(Host.waitFor(() -> playing(live).endsWith("/104.m3u8")));
        // Closing every activity and launching again must bring back index 3 and its stream.
        Host.closeAll();
        MainActivity again = (MainActivity) Host.launch(MainActivity.class);
        assertEquals(3, again.guideView.getTuned());
        assertTrue(Host.waitFor(() -> playing(again) != null && playing(again).endsWith("/104.m3u8")));
    }

    @Test public void aPlayerErrorRetunesOnceInTheOtherFormatThenShowsNoSignal() throws Exception {
        MainActivity live = live();
        // The provider now refuses this account's streams.
        StubServers.account("viewer").put("password", "changed");
        press("CHANNEL_UP");
        // The failed m3u8 tune is retried once as ts, and only after that does NO SIGNAL show.
        assertTrue(after(() -> drawn(live.guideView).contains("NO SIGNAL")));
        assertTrue(StubServers.requests().containsAll(List.of("provider /live/viewer/secret/102.m3u8", "provider /live/viewer/secret/102.ts")));
    }

    @Test public void theFirstFrameClearsLoadingAndAStillOfTheLastFrameCoversTheVideoUntilTheNewChannelDraws() throws Exception {
        // No slate on Stub News: a repeated one starts a clip swap over the live picture.
        stubStream("101").put("runs", List.of(List.of("headlines", 1)));
        MainActivity live = live();
        assertTrue(after(() -> ShadowLog.getLogsForTag("BWTV").stream().anyMatch(log -> log.msg.matches("first frame \\d+ ms after tune: Stub News"))));
        assertTrue(drawn(live.guideView).stream().noneMatch(text -> text.startsWith("LOADING CHANNEL")));
        // The still of the last frame is placed in the same parent as the video surface.
        ViewGroup screen = (ViewGroup) live.surfaceView.getParent();
        press("CHANNEL_UP");
        assertTrue(drawn(live.guideView).stream().anyMatch(text -> text.startsWith("LOADING CHANNEL")));
        // The still sits directly after the surface, so it covers the video.
        View still = screen.getChildAt(screen.indexOfChild(live.surfaceView) + 1);
        assertTrue(still instanceof ImageView && ((ImageView) still).getDrawable() != null);
        assertEquals(live.surfaceView.getWidth(), still.getWidth());
        assertTrue(Host.waitFor(() -> playing(live).endsWith("/102.m3u8")));
        // The still stays while the new stream starts and is removed only later, once the channel
        // draws.
        assertEquals(screen, still.getParent());
        assertTrue(after(() -> still.getParent() == null));
    }

    @Test public void podScheduleRowsPlayTheLiveSlotShowTheNextShowAndAFailedFetch() throws Exception {
        // Rabbit Trouble now runs all day from the feed's midnight anchor, so it is the live slot at any hour.
        ((Map<String, Object>) ((List<Object>) ((Map<String, Object>) StubServers.data("pods")).get("cartoons")).get(0)).put("d", 86400);
        MainActivity live = live();
        // A lineup with pod channels, handed over as BackgroundTask kind 0 hands a fetched one; the feed has no "reruns" pod.
        live.mainHandler.post(new ActivityUpdate(live, BackwhenApi.parseChannels("{\"channels\":[{\"id\":\"cartoons\",\"num\":3,\"name\":\"Saturday Cartoons\",\"kind\":\"pod\"},"
                + "{\"id\":\"reruns\",\"num\":5,\"name\":\"Reruns\",\"kind\":\"pod\"}]}"), 2));
        // The first media request of the feed host must be the live slot's file.
        assertTrue(Host.waitFor(() -> StubServers.requests().stream().anyMatch(request -> request.startsWith("feed.example /media/"))));
        assertEquals("feed.example /media/rabbit_trouble.mp4", StubServers.requests().stream().filter(request -> request.startsWith("feed.example /media/")).findFirst().get());
        // The next row is the reruns pod, which the feed lacks, so its fetch fails and the row
        // keeps retrying.
        press("DOWN");
        assertTrue(Host.waitFor(() -> drawn(live.guideView).contains("NO LISTINGS RIGHT NOW - RETRYING...")));
        press("BACK", "INFO");
        // The info panel shows the row's current show and the one after it.
        assertTrue(drawn(live.guideView).containsAll(List.of("Saturday Cartoons", "Rabbit Trouble", "NEXT: Space Pups")));
    }
}
