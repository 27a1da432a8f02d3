/*
 * Checks the catalogue rules directly, with no servers: ProviderCatalog.sources builds stream
 * addresses, ProviderSubtitles gathers subtitle links, SeriesSeasons.group orders episodes, and
 * EpisodeProgress keeps positions in the backwhen_episode_progress preferences. Robolectric builds
 * plain Activities whose intent carries backwhen.episode.key, which ties each activity to what was
 * remembered or saved under that key.
 */
package stream.backwhen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.Host;

/** The rules movies and series rest on: stream addresses, subtitle links, season grouping, resume positions. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueRulesTest {
    private static Activity activity(String key) {
        return Robolectric.buildActivity(Activity.class, new Intent().putExtra("backwhen.episode.key", key)).setup().get();
    }

    /** The view of the dialog on top showing text (read without Host, whose idle would start the player). */
    private static View dialogText(String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches views whose text contains the string, ignoring case.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertFalse(text, found.isEmpty());
        return found.get(0);
    }

    @Test public void streamUrlTriesTheDirectLinkFirstAndCleansTheContainerExtension() throws Exception {
        // The user and password carry a space and a plus, which the expected addresses show
        // encoded as %20 and %2B.
        RetroProviderSession session = RetroProviderSession.create("http://tv.example:8080", "us er", "p+ss",
                new JSONObject(), new JSONArray("[{stream_id: 1, name: 'One'}]"));
        String movie = "http://tv.example:8080/movie/us%20er/p%2Bss/7.";
        // A padded extension with a leading dot is trimmed to mkv; the text null and an extension
        // with other characters both fall back to mp4.
        assertEquals(movie + "mkv", ProviderCatalog.sources(session, new JSONObject("{stream_id: 7, container_extension: ' .mkv'}"), false));
        assertEquals(movie + "mp4", ProviderCatalog.sources(session, new JSONObject("{stream_id: 7, container_extension: 'null'}"), false));
        assertEquals(movie + "mp4", ProviderCatalog.sources(session, new JSONObject("{stream_id: 7, container_extension: 'm3u8?x=1'}"), false));
        // For series the path uses /series/ and the entry's id 12 instead of stream_id 3, with the
        // extension taken from info.
        assertEquals("http://tv.example:8080/series/us%20er/p%2Bss/12.avi",
                ProviderCatalog.sources(session, new JSONObject("{id: '12', stream_id: 3, info: {container_extension: 'avi'}}"), true));
        // A direct source is trimmed and offered first, then a newline, then the built address as
        // the second choice.
        assertEquals("https://cdn.example/a.mp4\n" + movie + "mp4",
                ProviderCatalog.sources(session, new JSONObject("{stream_id: 7, direct_source: ' https://cdn.example/a.mp4 '}"), false));
        assertEquals("http://cdn.example/b.mp4", ProviderCatalog.sources(session,
                new JSONObject("{stream_id: 'x', info: {direct_source: 'http://cdn.example/b.mp4'}}"), false));
        // The result is null when the direct source carries a user and password or uses ftp, and
        // no numeric id gives a fallback.
        assertNull(ProviderCatalog.sources(session, new JSONObject("{stream_id: 'x', direct_source: 'http://u:p@cdn.example/c.mp4'}"), false));
        assertNull(ProviderCatalog.sources(session, new JSONObject("{direct_source: 'ftp://cdn.example/d.mp4'}"), false));
    }

    @Test public void subtitleLinksAreFoundInEveryShapeTheProviderSends() throws Exception {
        ProviderSubtitles.rememberEpisode("links", new JSONObject("{subtitles: 'https://s.example/a.srt',"
                + " captions: [{url: '//s.example/b.vtt', lang: 'fr'}, {src: 'ftp://s.example/c.srt'}],"
                + " info: {external_subtitles: {de: 'http://s.example/d.srt', es: 'http://u:p@s.example/e.srt'},"
                + " subtitle_url: {file: 'https://s.example/a.srt', label: 'again'}}}"));
        List<String> found = new ArrayList<>();
        ProviderSubtitles.load(activity("links"), tracks -> { for (ProviderSubtitles.Track t : tracks) found.add(t.name + " " + t.url); });
        assertTrue(Host.waitFor(() -> !found.isEmpty()));
        // The bare top-level string is named Provider track 1 and the // link gains https. The ftp
        // link, the link with a user and password, and the second a.srt are all dropped, the last
        // despite its own label.
        assertEquals(List.of("Provider track 1 https://s.example/a.srt", "fr https://s.example/b.vtt", "de http://s.example/d.srt"), found);
    }

    @Test public void episodesGroupIntoNumberedSeasonsThenOtherEpisodes() throws Exception {
        Map<String, JSONArray> byKey = SeriesSeasons.group(new JSONObject("{'10': [{id: 1}], '2': [{id: 2}, {id: 3, season: '1'}], '01': [{id: 4}]}"));
        // Keys sort as numbers, 1, 2, 10, and 01 joins 1.
        assertEquals(List.of("1", "2", "10"), new ArrayList<>(byKey.keySet()));
        // The entry with season 1 leaves key 2 for season 1 and comes before the entry from 01.
        assertEquals("[{\"id\":3,\"season\":\"1\"},{\"id\":4}]", byKey.get("1").toString());
        Map<String, JSONArray> byPlace = SeriesSeasons.group(new JSONArray("[[{id: 1}], [{id: 2}], {id: 3, season: 3}, {id: 4}, {id: 5, season: 'null'}]"));
        // In the array form, nested arrays take their place numbers 1 and 2, an explicit season
        // keeps its number, and entries with no season or with null go last, together in one
        // group.
        assertEquals(List.of("1", "2", "3", ""), new ArrayList<>(byPlace.keySet()));
        assertEquals(2, byPlace.get("").length());
    }

    @Test public void resumeOffersTheSavedPositionUntilTheTitleIsWatched() {
        Activity guide = activity("none");
        SharedPreferences saved = guide.getSharedPreferences("backwhen_episode_progress", 0);
        saved.edit().putInt("ep.position", 3_665_000).putInt("ep.duration", 7_200_000).apply();
        EpisodeProgress.choose(guide, "Pilot", "http://tv.example/1.mp4", "ep");
        // 3 665 000 ms is 1 h 1 min 5 s, hence 1:01:05.
        dialogText("Continue watching from 1:01:05");
        dialogText("Resume").performClick();
        assertEquals(3_665_000, shadowOf(guide).getNextStartedActivity().getIntExtra("backwhen.episode.start", -1));
        EpisodeProgress.choose(guide, "Pilot", "http://tv.example/1.mp4", "ep");
        dialogText("Start from beginning").performClick();
        assertEquals(0, shadowOf(guide).getNextStartedActivity().getIntExtra("backwhen.episode.start", -1));
        // Starting from the beginning starts at 0 and also forgets the saved position.
        assertFalse(saved.contains("ep.position"));

        EpisodeProgress progress = EpisodeProgress.from(activity("ep"));
        progress.save(60_000, 120_000, true);
        progress.save(70_000, 120_000, false);
        // The call with false leaves the stored 60 000 in place.
        assertEquals(60_000, saved.getInt("ep.position", 0));
        progress.save(120_000, 120_000, true);
        progress.save(10_000, 120_000, true);
        // A save at the full duration marks the title watched and drops the position; the later 10
        // 000 save does not bring it back.
        assertTrue(saved.getBoolean("ep.watched", false));
        assertFalse(saved.contains("ep.position"));
        EpisodeProgress.choose(guide, "Pilot", "http://tv.example/1.mp4", "ep");
        // A watched title starts at 0 with no click needed.
        assertEquals(0, shadowOf(guide).getNextStartedActivity().getIntExtra("backwhen.episode.start", -1));
    }
}
