/*
 * Plays a provider movie through libVLC with its native side replaced by the VlcStandIn shadows,
 * opened from the Movies section with the CatalogueTest helpers. Device time drives the playback
 * clock, so positions such as 0:06 follow the advanced milliseconds. The tests cover the control
 * bar, the exit question, resume from saved progress, aspect ratios and the watched mark, then
 * subtitle tracks including a downloaded provider track.
 */
package stream.backwhen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static stream.backwhen.CatalogueTest.openRow;
import static stream.backwhen.CatalogueTest.playing;
import static stream.backwhen.CatalogueTest.sees;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import stubs.Host;
import stubs.StubServers;
import stubs.VlcStandIn;

/** Movie playback in ProviderPlayback through libVLC (its native side stood in), from the categories sidebar (issue 10). */
@Config(shadows = {VlcStandIn.Native.class, VlcStandIn.Library.class, VlcStandIn.Item.class, VlcStandIn.Player.class, VlcStandIn.Output.class})
public class ProviderPlaybackTest extends StubbedApp {
    /** Plays the newest movie, The Long Road (made 90 s long; it holds an English subtitle track), from the Movies section. */
    @SuppressWarnings("unchecked")
    private static void playTheLongRoad() throws Exception {
        ((Map<String, Object>) ((List<Object>) StubServers.data("vod")).get(0)).put("duration_secs", 90);
        // Row 1 is the Movies section; RIGHT then OK starts the first movie, and playing() waits
        // for playback.
        openRow(1);
        press("RIGHT", "OK");
        playing();
    }

    @Test public void controlsExitQuestionResumePromptSavedProgressAndWatchedMark() throws Exception {
        playTheLongRoad();
        // Six seconds of device time reads as 0:06 on the bar.
        Host.advance(6_000);
        press("DOWN");
        sees("0:06 / 1:30 | −1 min | Pause | +1 min | Subtitles | Aspect ratio");
        assertTrue(Host.texts().contains("> Pause"));
        press("OK");
        assertTrue(Host.texts().contains("> Play"));
        // BACK twice asks before leaving, and RIGHT then OK picks Exit.
        press("BACK", "BACK");
        waitFor("Exit playback?");
        sees("Your progress will be saved. | Keep watching | Exit");
        press("RIGHT", "OK");
        waitFor(MainActivity.class);

        // Reopening the movie offers to continue from the saved 00:06.
        press("OK");
        waitFor("Continue watching from 00:06");
        assertTrue(Host.texts().contains("> Resume"));
        press("OK");
        playing();
        Host.advance(1_000);
        press("DOWN");
        sees("0:07 / 1:30");
        Host.click("Aspect ratio");
        sees("Original | Fill screen (crop) | Zoom in | Stretch to screen | 16:9 | 4:3");
        Host.click("4:3");
        // The 4:3 choice scales the surface width by 0.75, which is 4:3 divided by 16:9.
        assertEquals(0.75f, ((VlcPlayback) ReflectionHelpers.getField(Host.current(), "vlc")).surface().getScaleX(), 0.01f);
        // The +1 min control moves playback from 0:07 to 1:07.
        press("LEFT", "LEFT", "OK");
        sees("1:07 / 1:30");
        // Another 24 s runs past the 1:30 end, so playback closes by itself.
        Host.advance(24_000);
        waitFor(MainActivity.class);
        press("OK");
        playing();
        // A finished movie starts again with no resume prompt.
        assertFalse(Host.shows("Continue watching"));
    }

    @Test public void subtitlesListEmbeddedAndProviderTracksAndAttachTheDownloadedOne() throws Exception {
        playTheLongRoad();
        Host.advance(1_000);
        press("CAPTIONS");
        // The list holds the embedded English track and the provider's English and French tracks.
        waitFor("fr · Provider");
        sees("Subtitles | ✓  Off | English | en · Provider | fr · Provider | Close");
        StubServers.setProviderUp(false);
        Host.click("fr · Provider");
        // With the provider down, the French download fails and the list stays open.
        waitFor("Couldn’t load that subtitle track.");
        StubServers.setProviderUp(true);
        Host.click("fr · Provider");
        // A successful download closes the list.
        assertTrue(Host.waitFor(() -> !Host.shows("Close")));
        press("CAPTIONS");
        waitFor("✓  fr · Provider");
        // The downloaded file became a subtitle track of the player.
        sees(".srt | en · Provider");
    }
}
