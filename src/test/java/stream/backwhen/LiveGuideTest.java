/*
 * Drives the live guide of MainActivity after a provider sign-in, using the StubbedApp helpers to
 * press keys and read drawn text against the stub servers. It covers the EPG from the provider's
 * XMLTV and the per-channel short EPG fallback, the programme cursor with adding and removing
 * reminders, and a reminder popping up on device time. It also covers the categories sidebar with
 * favourites, content refresh, the account page and the panel announcement receipt. Live programme
 * titles are read at a "now" kept clear of half-hour boundaries so the current programme cannot
 * change mid-test.
 */
package stream.backwhen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.tasks.GuideView;
import app.tasks.Programme;
import stubs.Host;
import stubs.StubServers;

/** The live guide of a provider sign-in (issue 9): EPG, programme cursor and reminders, categories sidebar, announcements. */
public class LiveGuideTest extends StubbedApp {
    /**
     * Request prefix of the provider's player API as the stub logs it; tests append an action to
     * look for one exact request.
     */
    private static final String API = "provider /player_api.php?username=viewer&password=secret";

    /** Signed in with the announcement read, and the provider's guide loaded. */
    private static MainActivity signedIn() throws Exception {
        signIn("Stub TV", "viewer", "secret");
        MainActivity activity = (MainActivity) Host.current();
        // Four schedules, one per channel of the stub lineup, mean the provider's guide has been
        // loaded.
        assertTrue(Host.waitFor(() -> activity.guideView.getEpg().size() == 4));
        return activity;
    }

    /** The info panel's programme line: "time  ·  title". */
    private static String heading(GuideView view) {
        // The programme line is told apart from other drawn text by its " · " separator.
        for (String text : drawn(view)) if (text.contains("  \u00b7  ")) return text;
        return null;
    }

    private static String titleAt(List<Programme> programmes, long now) {
        // Programmes are half-open: one ending at now is already over, and one starting at now is
        // current.
        for (Programme programme : programmes) if (programme.start <= now && now < programme.end) return programme.title;
        return null;
    }

    /** Now (epoch s), waiting first while a half-hour boundary, where the current programme changes, is under a minute off. */
    private static long clearOfBoundary() throws InterruptedException {
        while (System.currentTimeMillis() / 1000 % 1800 > 1740) Thread.sleep(1000);
        // Reached only when at least 60 s remain in the half hour; at 1750 s into a slot the loop
        // sleeps about 50 s into the next slot instead.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Presses the key count times in a row, so a walk of the cursor reads as one step.
     */
    private static void times(int count, String key) { for (int i = 0; i < count; i++) press(key); }

    @Test public void guideShowsTheProvidersXmltvAndShortEpg() throws Exception {
        GuideView guide = signedIn().guideView;
        assertTrue(StubServers.requests().contains("provider /xmltv.php?username=viewer&password=secret"));
        // Titles are read only after this, so both sides of each assertion see the same current
        // programme.
        long now = clearOfBoundary();
        // Stub Kids has no EPG id: its XMLTV channel is matched by its stream id.
        String news = titleAt(guide.getEpg().get("xtream-101"), now), kids = titleAt(guide.getEpg().get("xtream-103"), now);
        // Any of the news titles may be current, depending on the hour the test runs.
        assertTrue(news, Arrays.asList("Morning Report", "World Desk", "Business Hour", "Evening Report").contains(news));
        assertTrue(kids, Arrays.asList("Cartoon Club", "Puppet Time").contains(kids));
        assertTrue(drawn(guide).containsAll(Arrays.asList("Stub News", news, "Stub Kids", kids)));

        // Without the provider's guide, each row asks the short EPG of its channel.
        guide.getEpg().clear();
        // Waits both for the rows to redraw and for stream 101's short EPG to arrive.
        assertTrue(Host.waitFor(() -> drawn(guide).containsAll(Arrays.asList(news, kids))
                && VisibleGuide.schedule(guide.getEpg(), "xtream-101", guide) != null));
        assertTrue(StubServers.requests().contains(API + "&action=get_short_epg&stream_id=101"));
        // The short EPG must name the same current programme the XMLTV did.
        assertEquals(news, titleAt((List<Programme>) VisibleGuide.schedule(guide.getEpg(), "xtream-101", guide), now));
    }

    @Test public void programmeCursorWalksTwentyFourHoursAndTogglesAReminder() throws Exception {
        GuideView guide = signedIn().guideView;
        // Start of the current half-hour slot in epoch seconds; now 3700 gives 3600.
        long window = clearOfBoundary() / 1800 * 1800;
        assertTrue(heading(guide), heading(guide).startsWith(guide.formatTime(window * 1000) + "  \u00b7  "));
        press("RIGHT");
        assertTrue(heading(guide), heading(guide).startsWith(guide.formatTime((window + 1800) * 1000) + "  \u00b7  "));
        // The cursor stops at the last programme starting within 24 hours; the grid's two hours end there.
        times(50, "RIGHT");
        long last = window + 86400 - 1800;
        assertTrue(heading(guide), heading(guide).startsWith(guide.formatTime(last * 1000) + "  \u00b7  "));
        // The two-hour grid ends where the last slot ends, at last + 1800, so its first column is
        // last + 1800 − 7200 = last − 5400.
        assertTrue(drawn(guide).contains(guide.formatTime((last - 5400) * 1000)));
        // 47 × 1800 s walks back exactly from last to window.
        times(47, "LEFT");
        assertTrue(heading(guide), heading(guide).startsWith(guide.formatTime(window * 1000) + "  \u00b7  "));
        // LEFT at the left edge opens the categories.
        press("LEFT");
        waitFor("Categories");
        press("MENU");

        // Focuses the programme after the current one and asks to add a reminder for it.
        press("RIGHT", "OK");
        waitFor("Add programme reminder");
        assertTrue(Host.texts().toString(), Host.shows("Stub News") && Host.shows("Remind you three minutes before it starts?"));
        press("OK");
        waitFor("Reminder saved. It will pop up while you are watching in this app.");
        press("OK");
        // A saved reminder is shown as a suffix on the programme line.
        assertTrue(heading(guide), heading(guide).endsWith("  \u2022 Reminder"));
        // OK on a programme that already has a reminder offers to remove it.
        press("OK");
        waitFor("Remove this reminder?");
        press("OK");
        waitFor("Reminder removed.");
        press("OK");
        assertFalse(heading(guide), heading(guide).contains("Reminder"));
    }

    @SuppressWarnings("unchecked")
    @Test public void reminderPopsUpShortlyBeforeTheProgramme() throws Exception {
        // One-minute programmes, so the one after next starts within the three minutes' notice.
        Field data = StubServers.class.getDeclaredField("data");
        // The stub's data map is private, so reflection sets its one-minute programme length
        // before sign-in loads the guide.
        data.setAccessible(true);
        ((Map<String, Object>) data.get(null)).put("slot_minutes", 1);
        GuideView guide = signedIn().guideView;
        // Two programmes ahead starts within one to two minutes, inside the three-minute notice.
        press("RIGHT", "RIGHT", "OK");
        waitFor("Add programme reminder");
        // The first OK confirms the reminder; the second closes the saved note.
        press("OK", "OK");
        // Takes the programme title from the heading by dropping the time before the separator and
        // the reminder suffix.
        String title = heading(guide).split("  \u00b7  ")[1].replace("  \u2022 Reminder", "");
        // Device time has to pass for the reminder check to run.
        Host.advance(5000);
        waitFor("Programme starting soon");
        assertTrue(Host.texts().toString(), Host.shows("Stub News\n" + title + "\nStarts at "));
        press("OK");
        // Another five seconds after dismissal must not show the reminder again.
        Host.advance(5000);
        assertFalse(Host.shows("Programme starting soon"));
    }

    @Test public void liveCategoriesAndFavouritesFilterTheGuide() throws Exception {
        GuideView guide = signedIn().guideView;
        press("MENU", "OK");
        waitFor("Live TV categories");
        waitFor("Music");
        // Music is five rows down and holds none of the stub channels, so selecting it only raises
        // a toast and keeps the sidebar open.
        times(5, "DOWN");
        press("OK");
        assertEquals("No channels in Music", ShadowToast.getTextOfLatestToast());
        // Three rows up is the category holding Stub News and Stub Classics but not Stub Sports.
        times(3, "UP");
        press("OK");
        assertFalse(Host.shows("Live TV categories"));
        List<String> news = drawn(guide);
        assertTrue(news.toString(), news.containsAll(Arrays.asList("Stub News", "Stub Classics")) && !news.contains("Stub Sports"));

        // Holding OK stars the selected channel; the favourites filter shows starred ones only.
        Host.hold("OK");
        assertTrue(drawn(guide).contains("\u2605 Stub News"));
        press("MENU", "OK");
        waitFor("Music");
        press("DOWN", "OK");
        List<String> favourites = drawn(guide);
        assertTrue(favourites.toString(), favourites.contains("\u2605 Stub News") && !favourites.contains("Stub Classics"));
        // Unstarring the last one brings the whole lineup back.
        Host.hold("OK");
        assertEquals("No favourite channels yet.", ShadowToast.getTextOfLatestToast());
        assertTrue(drawn(guide).containsAll(Arrays.asList("Stub News", "Stub Sports", "Stub Kids", "Stub Classics")));
    }

    @Test public void refreshContentReopensTheGuideOrSaysItCouldNot() throws Exception {
        MainActivity before = signedIn();
        // With the provider down, Refresh content four rows into the menu fails and keeps the same
        // activity.
        StubServers.setProviderUp(false);
        press("MENU");
        times(4, "DOWN");
        press("OK");
        assertTrue(Host.waitFor(() -> "Couldn\u2019t refresh content. Try again.".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(Host.current() == before && Host.shows("Refresh content"));
        StubServers.setProviderUp(true);
        // Holding the provider keeps its replies pending long enough to see the checking message;
        // hold(null) releases them.
        StubServers.hold("provider");
        press("OK");
        assertTrue(Host.shows("Checking the server for new content\u2026"));
        StubServers.hold(null);
        // A successful refresh replaces the MainActivity with a new one.
        assertTrue(Host.waitFor(() -> Host.current() != before));
        assertEquals("Content refreshed", ShadowToast.getTextOfLatestToast());
        assertEquals(4, ((MainActivity) Host.current()).guideView.getChannels().size());
    }

    @Test public void myAccountShowsTheUsernameAndExpiry() throws Exception {
        signedIn();
        press("MENU");
        times(7, "DOWN");
        press("OK");
        waitFor("My Account");
        // The expiry is expected in the device's long date format.
        assertTrue(Host.texts().toString(), Host.shows("viewer")
                && Host.shows(DateFormat.getDateInstance(DateFormat.LONG).format(new Date(1_924_992_000_000L))));
    }

    @Test public void panelAnnouncementShowsOnceAndItsReceiptIsPosted() throws Exception {
        signIn("Stub TV", "viewer", "secret");
        // Exactly one receipt is posted, and the acknowledgement request reaches the panel.
        assertTrue(Host.waitFor(() -> StubServers.receipts().size() == 1));
        assertTrue(StubServers.requests().contains("provider-panel.example /ZEROTV/zero3/index.php?message_ack=1"));
        // After thirty seconds of device time the announcement is gone and does not come back.
        Host.advance(30_000);
        assertFalse(Host.shows("Welcome to the stub panel"));
    }
}
