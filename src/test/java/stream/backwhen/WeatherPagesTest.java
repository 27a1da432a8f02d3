/*
 * Signs in, loads the stub lineup, tunes to the weather channel and runs the background task once.
 * It then moves the device clock a second at a time, for up to 120 s, redrawing GuideView until
 * the current-conditions page is drawn. Finally it removes the stub's current report, reruns the
 * task and expects the not-available text.
 */
package stream.backwhen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import app.tasks.BackgroundTask;
import app.tasks.BackwhenApi;
import app.tasks.GuideView;
import app.ui.ActivityUpdate;
import stubs.Host;
import stubs.StubServers;

/**
 * The weather channel's pages (issue 6). GuideView is instrumented so that its clock, which turns
 * the pages, is the device clock the test moves.
 */
@Config(instrumentedPackages = "app.tasks.GuideView")
public class WeatherPagesTest extends StubbedApp {
    @Test @SuppressWarnings("unchecked")
    public void reportReachesCurrentConditionsAndAFailedOneSaysNotAvailable() throws Exception {
        // The weather channel plays a loop of the feed under its pages (the stub's feed has none).
        Map<String, Object> pods = (Map<String, Object>) StubServers.data("pods");
        pods.put("weather", pods.get("cartoons"));
        signIn("Stub TV", "viewer", "secret");
        MainActivity activity = (MainActivity) Host.current();
        GuideView guide = activity.guideView;
        activity.mainHandler.post(new ActivityUpdate(activity, BackwhenApi.parseChannels(BackwhenApi.fetchText(5000, "https://guide-server.example/api/lineup")), 2));
        Host.idle();
        press("BACK", "CHANNEL_UP");
        // This confirms that BACK then CHANNEL_UP left the guide tuned to a weather channel before
        // the task fetches its data.
        assertEquals("weather", activity.channels.get(guide.getTuned()).kind);
        new BackgroundTask(activity, 8).run();
        Host.idle();
        List<String> texts = drawn(guide);
        // ShadowSystemClock.advanceBy only moves the clock and runs no queued main-thread work, so
        // each redraw shows what GuideView derives from the new time.
        for (int second = 0; second < 120 && !texts.contains("Current Conditions"); second++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            texts = drawn(guide);
        }
        assertTrue(texts.toString(), texts.contains("Current Conditions") && texts.contains("SPRINGFIELD, IL") && texts.contains("68\u00b0") && texts.contains("PARTLY CLOUDY") && texts.contains("NW 9 mph"));

        ((Map<String, Object>) StubServers.data("weather")).remove("now");
        new BackgroundTask(activity, 8).run();
        Host.idle();
        assertTrue(drawn(guide).contains("FORECAST NOT AVAILABLE FOR YOUR AREA"));
    }
}
