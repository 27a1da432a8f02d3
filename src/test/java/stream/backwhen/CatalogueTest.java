/*
 * Walks the movies and series screens the way a viewer would, through key presses from the guide's
 * MENU sidebar. The static helpers are shared by every test: openRow signs in and opens a root
 * row, loaded waits out loading, and screen joins the visible texts with " | ", dropping a > focus
 * mark only where it follows a separator. sees then looks for a run of neighbouring texts.
 * StubServers data is edited before a row opens to shape the catalogue, and setProviderUp(false)
 * makes provider calls fail.
 */
package stream.backwhen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;

import stubs.Host;
import stubs.StubServers;
import stubs.VlcStandIn;

/** Movies and series from the categories sidebar (issue 10), against the provider stub. */
@Config(shadows = {VlcStandIn.Native.class, VlcStandIn.Library.class, VlcStandIn.Item.class, VlcStandIn.Player.class, VlcStandIn.Output.class})
public class CatalogueTest extends StubbedApp {
    /** Signs in, opens the guide's categories sidebar with MENU and opens the root row that many rows down. */
    static void openRow(int down) throws Exception {
        signIn("Stub TV", "viewer", "secret");
        press("MENU");
        for (int i = 0; i < down; i++) press("DOWN");
        press("OK");
        loaded();
    }

    /** Waits for the page to load, then lets the delayed detail loads start. */
    static void loaded() {
        Host.advance(300);
        assertTrue(Host.waitFor(() -> !Host.shows("Loading…")));
        Host.advance(300);
    }

    /** The texts on screen, focus marks left out. */
    static String screen() { return String.join(" | ", Host.texts()).replace("| > ", "| "); }

    // The whole screen is the failure message, so a miss shows what was there; the texts must
    // appear together and in this order.
    static void sees(String texts) { assertTrue(screen(), screen().contains(texts)); }

    /** Waits until the player has opened the stream. */
    static void playing() {
        waitFor(ProviderPlayback.class);
        assertTrue(Host.waitFor(() -> !Host.shows("Opening stream…")));
    }

    static boolean artworkShown(View v) {
        if (v instanceof ImageView && v.isShown() && ((ImageView) v).getDrawable() != null) return true;
        // Searches depth first and stops at the first visible ImageView that has a drawable.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (artworkShown(((ViewGroup) v).getChildAt(i))) return true;
        return false;
    }

    @SuppressWarnings("unchecked")
    @Test public void moviesNewestFirstInPagesWithArtworkCreditsAndSynopsis() throws Exception {
        List<Object> vod = (List<Object>) StubServers.data("vod");
        // Adds 200 older titles, Extra 1000 to Extra 1199, so the movies list needs a second page.
        for (long i = 0; i < 200; i++) vod.add(Map.of("stream_id", 1000 + i, "name", "Extra " + (1000 + i), "category_id", "11", "added", "2020-01-01"));
        openRow(1);
        sees("All movies | Search | Favourites | Drama | Comedy");
        sees("| The Long Road | Paper Moon Night | Harbour Lights | Extra 1000");
        waitFor("Two brothers drive across the country to bury their father.");
        sees("Cast: Ann Lee, Bo Park, Cy Dunn, Di Moss");
        assertTrue(artworkShown(Host.current().getWindow().getDecorView()));
        // The first RIGHT reaches The Long Road, so two reach Paper Moon Night, shown before its
        // delayed synopsis load; one more reaches a title that has none.
        press("RIGHT", "RIGHT");
        sees("Paper Moon Night | Loading synopsis…");
        press("RIGHT");
        Host.advance(300);
        waitFor("No synopsis available.");
        for (int i = 0; i < 25; i++) press("DOWN");
        // The first page ends at Extra 1176 with a Next page control; the second runs to Extra
        // 1199 and, being last, offers only Previous page.
        sees("Extra 1176 | Next page");
        press("RIGHT", "RIGHT", "RIGHT", "OK");
        waitFor("Extra 1177");
        press("DOWN", "DOWN", "DOWN", "DOWN");
        sees("Extra 1199 | Previous page");
        assertFalse(Host.shows("Next page"));

        // MENU, two DOWNs and OK open the second root row, the series.
        press("MENU", "DOWN", "DOWN", "OK");
        loaded();
        sees("All series | Search | Favourites | Mystery | Family | ");
        sees("| Station Road | Night Shift");
    }

    @Test public void searchesAllClassesAndOneSection() throws Exception {
        openRow(3);
        waitFor("Channel, movie or series");
        type("road");
        press("ENTER");
        waitFor("The Long Road");
        sees("Search · ROAD | Live TV | Movies | Series | ");
        press("DOWN");
        waitFor("Station Road");

        // Opens the movies row, then its Search entry, for a search limited to movies.
        press("MENU", "DOWN", "OK");
        loaded();
        press("DOWN", "OK");
        waitFor("Search movies");
        type("moon");
        press("ENTER");
        waitFor("Search · MOON");
        waitFor("Paper Moon Night");
        assertFalse(Host.shows("The Long Road"));

        // With the provider down, the live channel still matches while the Movies section reports
        // the failure.
        StubServers.setProviderUp(false);
        press("MENU", "DOWN", "DOWN", "DOWN", "OK");
        type("stub");
        press("ENTER");
        waitFor("Stub Sports");
        press("DOWN");
        waitFor("Could not search Movies. Try again.");
    }

    @Test public void holdingOkStarsMoviesAndSeriesForTheirFavouritesShelf() throws Exception {
        openRow(1);
        press("RIGHT");
        // A long press of OK stars the focused title, shown by the ★ prefix and by the Favourites
        // shelf listing only starred titles.
        Host.hold("OK");
        waitFor("★ The Long Road");
        press("LEFT", "DOWN", "DOWN", "OK");
        waitFor("Favourites · Movies");
        sees("★ The Long Road");
        assertFalse(Host.shows("Paper Moon Night"));

        press("MENU", "DOWN", "DOWN", "OK");
        loaded();
        press("RIGHT", "RIGHT");
        Host.hold("OK");
        waitFor("★ Night Shift");
        press("LEFT", "LEFT", "DOWN", "DOWN", "OK");
        waitFor("Favourites · Series");
        sees("★ Night Shift");
        assertFalse(Host.shows("Station Road"));
    }

    @SuppressWarnings("unchecked")
    @Test public void seriesOpenSeasonFoldersAndEpisodesThatTickOnceWatched() throws Exception {
        // The first episode of season 1 gets a 3 s length, so the 4 s advance runs past it,
        // MainActivity comes back and the episode shows ✓.
        Map<String, Object> station = (Map<String, Object>) ((List<Object>) StubServers.data("series")).get(0);
        ((Map<String, Object>) ((List<Object>) ((Map<String, Object>) station.get("episodes")).get("1")).get(0)).put("duration_secs", 3);
        openRow(2);
        press("RIGHT", "OK");
        waitFor("Season 2");
        // A season folder shows its episode count and the series overview.
        sees("Station Road | Season 1 | 2 episodes\n\nSeries overview\nA village detective");
        press("OK");
        waitFor("S1 E2  The Signal");
        sees("Station Road · Season 1 | S1 E1  Pilot | Pilot.");
        press("OK");
        playing();
        Host.advance(4_000);
        waitFor(MainActivity.class);
        Host.advance(100);
        sees("✓ | S1 E1  Pilot | S1 E2  The Signal");

        press("MENU", "DOWN", "DOWN", "OK");
        loaded();
        press("DOWN", "DOWN", "DOWN", "DOWN", "OK");
        loaded();
        press("RIGHT", "OK");
        // Episodes without a season land in Other episodes and are labelled S?.
        waitFor("Other episodes");
        press("OK");
        waitFor("S? E1  Arrivals");
    }
}
