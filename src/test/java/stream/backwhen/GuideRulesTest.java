/*
 * Checks two pure rules with no UI. The first feeds ProviderGuide.parse a built XMLTV document and
 * a stream list, then reads which programmes land under which "xtream-" keys. The second checks
 * the reminder window and expiry in ReminderRules. Times are built from the current hour so every
 * kept programme lies inside the parser's next-24-hours window.
 */
package stream.backwhen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the guide's EPG and reminders rest on: XMLTV times and channel matching, reminder due time. */
@RunWith(RobolectricTestRunner.class)
public class GuideRulesTest {

    @Test
    public void xmltvTimesAndChannelMatching() throws Exception {
        // Epoch seconds of the next whole hour plus one more, so a run at 10:17 UTC gives 12:00
        // UTC; even the +0100 programme, one hour earlier, still lies ahead.
        long base = (System.currentTimeMillis() / 1000 / 3600 + 2) * 3600;
        // Formatting in UTC makes an offset-less string parse back to exactly base.
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String start = utc.format(new Date(base * 1000)), stop = utc.format(new Date((base + 1800) * 1000));
        // Stream 1 has an explicit EPG id, stream 2 has a numeric rather than string id, and
        // streams 3 and 4 share a name that differs only in case.
        JSONArray streams = new JSONArray()
                .put(new JSONObject().put("stream_id", "1").put("name", "Alpha").put("epg_channel_id", "alpha.tv"))
                .put(new JSONObject().put("stream_id", 2).put("name", "Beta"))
                .put(new JSONObject().put("stream_id", "3").put("name", "Gamma"))
                .put(new JSONObject().put("stream_id", "4").put("name", "gamma"));
        // The alpha.tv channel is also named Beta, yet its programmes go only to stream 1 through
        // the explicit map, while the padded upper-case " BETA " of b-id still matches stream 2 by
        // name.
        String xml = "<?xml version=\"1.0\"?><tv>"
                + "<channel id=\"alpha.tv\"><display-name>Beta</display-name></channel>"
                + "<channel id=\"b-id\"><display-name> BETA </display-name></channel>"
                + "<channel id=\"g-id\"><display-name>Gamma</display-name></channel>"
                // With an offset the time is local to it; without one it is UTC.
                + programme("alpha.tv", start + " +0100", stop + " +0100", "<title>Alpha One</title><desc>First.</desc>")
                + programme("b-id", start, stop, "<title>Beta One</title><x><title>nested</title></x>")
                // A numeric channel id is the stream id; a name shared by two streams matches neither.
                + programme("2", stop, utc.format(new Date((base + 3600) * 1000)), "<title>Beta Two</title>")
                + programme("g-id", start, stop, "<title>Gamma One</title>")
                // An impossible month, a missing title and a programme past the next 24 hours are dropped.
                + programme("alpha.tv", "20241301000000", "20241301010000", "<title>Bad date</title>")
                + programme("alpha.tv", start, stop, "<desc>untitled</desc>")
                + programme("alpha.tv", utc.format(new Date((base + 2 * 86400) * 1000)), utc.format(new Date((base + 2 * 86400 + 60) * 1000)), "<title>Too late</title>")
                + "</tv>";
        JSONObject out = new JSONObject();
        // The map takes an EPG channel id to the channel keys it feeds, and out is filled with one
        // array per channel key.
        ProviderGuide.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), out,
                Collections.singletonMap("alpha.tv", Collections.singletonList("xtream-1")), streams);

        JSONArray alpha = out.getJSONArray("xtream-1");
        assertEquals(1, alpha.length());
        // Each programme is [start, end, title, desc]: 12:00 +0100 is 11:00 UTC, so both ends sit
        // 3600 s before base.
        assertEquals("[" + (base - 3600) + "," + (base + 1800 - 3600) + ",\"Alpha One\",\"First.\"]", alpha.get(0).toString());
        JSONArray beta = out.getJSONArray("xtream-2");
        // The nested title under x leaves "Beta One" in place, and the missing desc becomes an
        // empty string.
        assertEquals("[" + base + "," + (base + 1800) + ",\"Beta One\",\"\"]", beta.get(0).toString());
        assertEquals("Beta Two", beta.getJSONArray(1).getString(2));
        // The b-id programme and the one on channel "2" both land under stream 2, in time order.
        assertEquals(2, beta.length());
        assertNull(out.optJSONArray("xtream-3"));
        assertNull(out.optJSONArray("xtream-4"));
    }

    /**
     * Builds one programme element; the arguments go in unescaped, so they must hold no quotes or
     * markup.
     */
    private static String programme(String channel, String start, String stop, String body) {
        return "<programme channel=\"" + channel + "\" start=\"" + start + "\" stop=\"" + stop + "\">" + body + "</programme>";
    }

    @Test
    public void reminderIsDueWithinThreeMinutesOfTheStartAndOnlyOnce() {
        // The first argument is the start and the second is now: 1180 − 1000 = 180 s ahead is due,
        // and 181 s is not.
        assertTrue(ReminderRules.due(1180, 1000, false));
        assertFalse(ReminderRules.due(1181, 1000, false));
        // The true flag marks a reminder already shown, so it is never due again.
        assertFalse(ReminderRules.due(1100, 1000, true));
        // A programme starting now is expired, not due.
        assertFalse(ReminderRules.due(1000, 1000, false));
        // A start equal to now already counts as expired, one second later does not.
        assertTrue(ReminderRules.expired(1000, 1000));
        assertFalse(ReminderRules.expired(1001, 1000));
    }
}
