/*
 * Matches XMLTV programme entries and provider short-EPG listings to playable channels, and stores
 * each match as a [start, stop, title, description] array. parse builds a lookup from numeric
 * stream ids and from unique stream names, merges the caller's id map into it, then reads the XML
 * once. Channel elements can add name matches to that lookup, so a name match only reaches
 * programme elements that come after its channel. Both parse and shortGuide keep only programmes
 * near the current time, and at most 256 per list.
 */
package stream.backwhen;

import android.os.SystemClock;
import android.util.Base64;
import android.util.Xml;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

final class ProviderGuide {
    private ProviderGuide(){}

    /**
     * Adds programmes to output under each target id, looking up the channel id in ids exactly
     * before trying the normalized lookup. Reading stops at the end of the document or once 20
     * seconds have elapsed, and whatever was already added is kept.
     */
    static void parse(InputStream input, JSONObject output,
            Map<String,List<String>> ids, JSONArray streams) throws Exception {
        Map<String,List<String>> streamIds=new HashMap<>();
        Map<String,String> streamNames=new HashMap<>();
        for (int index=0; index < streams.length(); index++) {
            JSONObject stream=streams.optJSONObject(index);
            if (stream==null) continue;
            String id=stream.optString("stream_id");
            if (!id.matches("[0-9]+")) continue;
            String guideId="xtream-" + id;
            streamIds.put(id, Collections.singletonList(guideId));
            String name=normalized(stream.optString("name"));
            if (!name.isEmpty()) {
                // A name shared by two streams gets an empty target, so display-name lookups treat
                // it as ambiguous instead of picking one of them.
                if (streamNames.containsKey(name)) streamNames.put(name, "");
                else streamNames.put(name, guideId);
            }
        }
        for (Map.Entry<String,List<String>> entry : ids.entrySet()) {
            String id=normalized(entry.getKey());
            if (id.isEmpty()) continue;
            List<String> exact=streamIds.get(id);
            // If a caller id collides with a stream id but maps somewhere else, the key gets an
            // empty list. The programme branch skips empty lists, so neither mapping is used.
            if (exact != null && !exact.equals(entry.getValue())) streamIds.put(id, Collections.emptyList());
            else streamIds.put(id, entry.getValue());
        }
        XmlPullParser parser=Xml.newPullParser();
        // Document type declarations in the feed are not processed when the parser supports
        // turning that off.
        if (parser.getFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL)) parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL,false);
        parser.setInput(input,null);
        long deadline=SystemClock.elapsedRealtime() + 20_000L;
        long now=System.currentTimeMillis() / 1_000L;
        SimpleDateFormat dateFormat=new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT);
        dateFormat.setLenient(false);
        for (int event=parser.next(); event != XmlPullParser.END_DOCUMENT && SystemClock.elapsedRealtime() < deadline; event=parser.next()) {
            if (event != XmlPullParser.START_TAG) continue;
            String tag=parser.getName();
            if ("channel".equals(tag)) {
                String guideId=parser.getAttributeValue(null,"id");
                // Channels already mapped by the caller or by stream id keep that mapping; name
                // matching only fills the gaps.
                if (guideId == null || ids.containsKey(guideId) || streamIds.containsKey(normalized(guideId))) continue;
                int depth=parser.getDepth();
                String matched="";
                // The loop ends at this channel's own end tag, found by depth. nextText leaves the
                // parser on a child's end tag one level deeper, so the loop does not stop early.
                for (int token=parser.next(); token != XmlPullParser.END_DOCUMENT && !(token == XmlPullParser.END_TAG && parser.getDepth() == depth); token=parser.next()) {
                    if (token == XmlPullParser.START_TAG && "display-name".equals(parser.getName())) {
                        String target=streamNames.get(normalized(parser.nextText()));
                        if (target == null || target.isEmpty()) continue;
                        // Example: display names resolving to xtream-5 and then xtream-9 reach the
                        // else branch and leave the channel unmatched, while two names that both
                        // resolve to xtream-5 keep it.
                        if (matched.isEmpty() || matched.equals(target)) matched=target;
                        else {
                            // Conflicting display names: stop matching this channel.
                            matched="";
                            // The channel's remaining children are then read by the outer loop,
                            // which only acts on channel and programme start tags.
                            break;
                        }
                    }
                }
                if (!matched.isEmpty()) streamIds.put(normalized(guideId),Collections.singletonList(matched));
            } else if ("programme".equals(tag)) {
                String guideId=parser.getAttributeValue(null,"channel");
                List<String> targets=ids.get(guideId);
                if (targets == null) targets=streamIds.get(normalized(guideId));
                if (targets == null || targets.isEmpty()) continue;
                long start=date(parser.getAttributeValue(null,"start"),dateFormat);
                long stop=date(parser.getAttributeValue(null,"stop"),dateFormat);
                // A missing or unparseable time becomes 0 through date and then fails the window
                // check.
                if (!inWindow(start,stop,now)) continue;
                int depth=parser.getDepth();
                String title="";
                String description="";
                for (int token=parser.next(); token != XmlPullParser.END_DOCUMENT && !(token == XmlPullParser.END_TAG && parser.getDepth() == depth); token=parser.next()) {
                    // Only direct children count, and the first non-empty title and desc are kept;
                    // later ones are skipped.
                    if (token != XmlPullParser.START_TAG || parser.getDepth() != depth+1) continue;
                    if ("title".equals(parser.getName()) && title.isEmpty()) title=parser.nextText().trim();
                    else if ("desc".equals(parser.getName()) && description.isEmpty()) description=parser.nextText().trim();
                }
                if (title.isEmpty()) continue;
                JSONArray program=programme(start,stop,title,description);
                for (String target : targets) {
                    JSONArray array=output.optJSONArray(target);
                    if (array == null) {
                        array=new JSONArray();
                        output.put(target,array);
                    }
                    if (array.length() < 256) array.put(program);
                }
            }
        }
    }

    static JSONArray shortGuide(RetroProviderSession session, String streamId) {
        return shortGuide(session,streamId,false);
    }

    /**
     * Fetches one stream's short EPG and converts it to the same programme arrays. With bounded
     * set, the request asks for at most 256 listings and goes through ProviderActivity.fetch. Any
     * exception ends the work, and the entries collected so far, possibly none, are returned.
     */
    static JSONArray shortGuide(RetroProviderSession session, String streamId, boolean bounded) {
        JSONArray output=new JSONArray();
        try {
            String raw=bounded
                    ? ProviderActivity.fetch(session.requestAddress("get_short_epg","stream_id",streamId) + "&limit=256",false)
                    : session.request("get_short_epg","stream_id",streamId);
            JSONObject value=new JSONObject(raw);
            JSONArray programs=value.optJSONArray("epg_listings");
            if (programs == null) return output;
            long now=System.currentTimeMillis() / 1_000L;
            for (int index=0; index < programs.length() && output.length() < 256; index++) {
                JSONObject program=programs.optJSONObject(index);
                if (program == null) continue;
                long start=program.optLong("start_timestamp",0L);
                long stop=program.optLong("stop_timestamp",program.optLong("end_timestamp",0L));
                // Values above 100,000,000,000 are treated as milliseconds, so 150,000,000,000
                // becomes 150,000,000 seconds.
                if (start > 100_000_000_000L) start /= 1_000L;
                if (stop > 100_000_000_000L) stop /= 1_000L;
                if (!inWindow(start,stop,now)) continue;
                String title=epgText(program.optString("title",""));
                if (title.isEmpty()) continue;
                output.put(programme(start,stop,title,epgText(program.optString("description",""))));
            }
        } catch (Exception ignored) {
        }
        return output;
    }

    private static String normalized(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Keeps programmes, in epoch seconds, that end after one hour ago and start before 24 hours
     * from now. Example: with now at 100,000, a stop of 97,000 passes because it is above 96,400,
     * while a stop of 96,000 fails.
     */
    private static boolean inWindow(long start, long stop, long now) {
        return start > 0L && stop > start && stop > now - 3_600L && start < now + 86_400L;
    }

    private static long date(String value, SimpleDateFormat format) {
        if (value == null || !value.trim().matches("[0-9]{14}(?:\\s*[+-][0-9]{4})?")) return 0L;
        String text=value.trim();
        // A bare 14-digit time is read as UTC. Otherwise the offset is trimmed and joined with
        // exactly one space, the layout the non-lenient format expects.
        String offset=text.length() == 14 ? "+0000" : text.substring(14).trim();
        try { return format.parse(text.substring(0,14) + ' ' + offset).getTime() / 1_000L; }
        catch (Exception ignored) { return 0L; }
    }

    private static JSONArray programme(long start, long stop, String title, String description) {
        return new JSONArray().put(start).put(stop).put(limit(title,200)).put(limit(description,600));
    }

    private static String limit(String value, int maximum) {
        return value.length() > maximum ? value.substring(0,maximum) : value;
    }

    // Decodes base64-encoded EPG text; ordinary text is returned unchanged.
    private static String epgText(String value) {
        String text=value.trim();
        if (text.isEmpty() || "null".equalsIgnoreCase(text)) return "";
        // Decoding is only tried on text made entirely of the base64 alphabet, with at most two
        // trailing '='; anything containing spaces is returned as it is.
        if (!text.matches("[A-Za-z0-9+/]+={0,2}")) return text;
        try {
            byte[] bytes=Base64.decode(text,Base64.DEFAULT);
            String decoded=new String(bytes,StandardCharsets.UTF_8).trim();
            // A replacement character means the bytes were not valid UTF-8, so a plain word that
            // happens to fit the alphabet is kept as written.
            if (decoded.isEmpty() || decoded.indexOf('\uFFFD') >= 0) return text;
            for (int index=0; index < decoded.length(); index++) {
                char character=decoded.charAt(index);
                if (Character.isISOControl(character) && !Character.isWhitespace(character)) return text;
            }
            return decoded;
        } catch (IllegalArgumentException ignored) {
            return text;
        }
    }
}
