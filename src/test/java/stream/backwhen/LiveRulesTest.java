/*
 * Checks rules that live tuning and the lineup depend on, without any screen. Each test sets the
 * static RetroProviderSession state and the teardown clears it. The tests cover the stream address
 * built by liveUrl, the lineup order from BackwhenApi.parseChannels, and where a ScheduleCycle
 * places a time, both in the raw loop and in its grid form.
 */
package stream.backwhen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.tasks.BackwhenApi;
import app.tasks.Channel;
import app.tasks.ScheduleCycle;
import app.tasks.ScheduleSlot;

/** The rules live tuning and the lineup rest on: liveUrl's stream format, lineup order, the schedule loop. */
@RunWith(RobolectricTestRunner.class)
public class LiveRulesTest {
    /**
     * The session is static, so clearing it keeps one test's sign-in out of the next.
     */
    @After public void signOut() { RetroProviderSession.activate(null); }

    /**
     * The username and password hold a space and a plus so percent-encoding shows in the address
     * as %20 and %2B; the only stream has id 7.
     */
    private static void signedIn(String... formats) throws Exception {
        JSONObject user = new JSONObject().put("allowed_output_formats", new JSONArray(List.of(formats)));
        RetroProviderSession.activate(RetroProviderSession.create("http://tv.test", "a b", "p+q", user, new JSONArray().put(new JSONObject().put("stream_id", "7"))));
    }

    @Test public void liveUrlUsesM3u8UnlessOnlyTsIsAllowedAndTheRetryTakesTheOtherFormat() throws Exception {
        signedIn("m3u8", "ts");
        // When both formats are allowed, m3u8 comes first and the retry takes ts.
        assertEquals("http://tv.test/live/a%20b/p%2Bq/7.m3u8", RetroProviderSession.liveUrl("xtream-7", false));
        assertEquals("http://tv.test/live/a%20b/p%2Bq/7.ts", RetroProviderSession.liveUrl("xtream-7", true));
        signedIn("ts");
        // When only ts is allowed the order flips, and the retry still tries m3u8.
        assertEquals("http://tv.test/live/a%20b/p%2Bq/7.ts", RetroProviderSession.liveUrl("xtream-7", false));
        assertEquals("http://tv.test/live/a%20b/p%2Bq/7.m3u8", RetroProviderSession.liveUrl("xtream-7", true));
        signedIn();
        // An empty allowed list falls back to m3u8.
        assertEquals("http://tv.test/live/a%20b/p%2Bq/7.m3u8", RetroProviderSession.liveUrl("xtream-7", false));
        // Keys without the "xtream-" prefix or with a non-numeric id give no address.
        assertNull(RetroProviderSession.liveUrl("retro-news", false));
        assertNull(RetroProviderSession.liveUrl("xtream-7a", false));
    }

    @Test public void theLineupIsSortedByNumberKeepingFeedOrderForEqualNumbers() {
        List<String> ids = new ArrayList<>();
        for (Channel channel : BackwhenApi.parseChannels("{\"channels\":[{\"id\":\"c\",\"num\":2,\"name\":\"C\",\"kind\":\"pod\"},"
                + "{\"id\":\"a\",\"num\":1,\"name\":\"A\",\"kind\":\"board\"},{\"id\":\"b\",\"num\":2,\"name\":\"B\",\"kind\":\"pluto\",\"pluto\":\"b-live\"}]}")) ids.add(channel.id);
        // A sorts first by number, and C stays ahead of B at the shared number 2 because it comes
        // first in the feed.
        assertEquals(List.of("a", "c", "b"), ids);
    }

    @Test public void theScheduleLoopsBeforeItsAnchorAndTheGridFoldsAdsIntoTheShowBefore() throws Exception {
        ScheduleCycle cycle = BackwhenApi.parseSchedule(new JSONObject("{\"anchor\":1000,\"items\":[{\"t\":\"A\",\"u\":\"a\",\"d\":100},"
                + "{\"t\":\"Ad\",\"u\":\"x\",\"d\":20,\"a\":1},{\"t\":\"B\",\"u\":\"b\",\"d\":80,\"f\":\"b2\"}]}"));
        // 10 s before the anchor is the end of the previous loop: B, which began 80 s before it.
        ScheduleSlot before = cycle.positionAt(990);
        assertEquals("B", before.entry.title);
        assertEquals(920, before.start);
        assertEquals("b2", before.entry.fallbackUrl);
        // In the grid form the 20 s ad joins A, so 1110, which is 110 s into the loop and would be
        // the ad in the raw loop, lands in A lasting 120 s.
        ScheduleSlot grid = cycle.cycle.getValue().positionAt(1110);
        assertEquals("A", grid.entry.title);
        assertEquals(120, grid.entry.duration);
    }
}
