/*
 * Builds the list of programmes drawn in a channel's guide row for a two-hour window. display
 * merges the channel's schedule and following lists from VisibleGuide by start time. It then
 * checks whether coverage reaches the end of the window that starts at
 * ProgrammeCursor.displayStart. When coverage falls short, it appends contiguous programmes from
 * the following list, then from cached schedules of other channels with the same normalised
 * service name. Both caches are WeakHashMaps keyed on the GuideView.
 */
package app.tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import stream.backwhen.VisibleGuide;

public final class GuideRows {
    private static final long WINDOW = 7200;
    private static final WeakHashMap<GuideView, Map<String, Merged>> MERGED = new WeakHashMap<>();
    /**
     * Matches a trailing quality tag preceded by spaces or by a dash or bar separator, with an
     * optional closing bar, so "news hd" and "news - hd" both reduce to "news".
     */
    private static final Pattern QUALITY = Pattern.compile("(?:\\s*[-|]\\s*|\\s+)(?:sd|hd|fhd|uhd|4k)\\s*\\|?$");
    private static final WeakHashMap<GuideView, Variants> CHANNELS = new WeakHashMap<>();

    /**
     * Groups pluto channels that have a plutoId by serviceName and leaves out names that normalise
     * to empty. channels keeps the source list so that display can spot a replaced list by
     * identity.
     */
    private static final class Variants {
        final Map<String, List<Channel>> groups;
        final List<Channel> channels;

        Variants(List<Channel> list) {
            this.channels = list;
            this.groups = new HashMap();
            for (Channel channel : list) {
                if (channel.plutoId != null && channel.isPluto()) {
                    String service = GuideRows.serviceName(channel.name);
                    if (!service.isEmpty()) {
                        List<Channel> values = this.groups.get(service);
                        if (values == null) {
                            values = new ArrayList<>();
                            this.groups.put(service, values);
                        }
                        values.add(channel);
                    }
                }
            }
        }
    }

    /**
     * A merged list cached per view and plutoId. primary and more are the exact schedule and
     * following objects it was built from, compared by identity to tell when the entry is stale.
     */
    private static final class Merged {
        final Object primary;
        final List<Programme> programmes;
        final Object more;

        Merged(Object relevant, Object current, List<Programme> list) {
            this.primary = relevant;
            this.more = current;
            this.programmes = list;
        }
    }

    public static Object preview(GuideView guideView, Channel channel) {
        return display(guideView, channel, System.currentTimeMillis());
    }

    /**
     * Returns null when the channel has no plutoId, otherwise a List of Programme that may be the
     * cached merge itself. append copies a list before adding to it, so the cached list is never
     * modified here.
     */
    public static Object display(GuideView screen, Channel channel, long nowMillis) {
        List programmes;
        String plutoId = channel.plutoId;
        if (plutoId == null) {
            return null;
        }
        Object relevant = VisibleGuide.schedule(screen.epg, plutoId, screen);
        if (relevant instanceof List) {
            programmes = (List) relevant;
        } else {
            programmes = Collections.emptyList();
        }
        Object current = VisibleGuide.following(channel.plutoId, screen);
        if (current instanceof List) {
            Map<String, Merged> cache = MERGED.get(screen);
            if (cache == null) {
                cache = new HashMap<>();
                MERGED.put(screen, cache);
            }
            Merged merged = cache.get(channel.plutoId);
            // The TreeMap keyed on start sorts ascending. Schedule entries are inserted second, so
            // they replace following entries that have the same start.
            if (merged == null || merged.primary != relevant || merged.more != current) {
                Map<Object, Object> sorted = new TreeMap<>();
                Iterator it = ((List) current).iterator();
                while (it.hasNext()) {
                    Programme programme = (Programme) it.next();
                    sorted.put(Long.valueOf(programme.start), programme);
                }
                Iterator it2 = programmes.iterator();
                while (it2.hasNext()) {
                    Programme programme2 = (Programme) it2.next();
                    sorted.put(Long.valueOf(programme2.start), programme2);
                }
                merged = new Merged(relevant, current, new ArrayList(sorted.values()));
                // Size bound: once more than 384 channels are cached, the whole map is cleared
                // rather than trimmed.
                if (cache.size() > 384) {
                    cache.clear();
                }
                cache.put(channel.plutoId, merged);
            }
            programmes = merged.programmes;
        }
        // Times are in seconds. Example: a window start of 36000 gives an end of 43200.
        long visibleGuideStart = ProgrammeCursor.displayStart(screen, (nowMillis / 1000));
        long end = WINDOW + visibleGuideStart;
        Programme last = tail(programmes, visibleGuideStart, end);
        if (last == null || last.end >= end) {
            return programmes;
        }
        Object following = VisibleGuide.following(channel.plutoId, screen);
        if (following instanceof List) {
            programmes = append(programmes, (List) following, last, end);
        }
        Programme lastExtended = tail(programmes, visibleGuideStart, end);
        // Not null, because the list still holds last, which overlaps the window.
        if (lastExtended.end >= end) {
            return programmes;
        }
        Variants schedules = CHANNELS.get(screen);
        if (schedules == null || schedules.channels != screen.channels) {
            schedules = new Variants(screen.channels);
            CHANNELS.put(screen, schedules);
        }
        List<Channel> variants = schedules.groups.get(serviceName(channel.name));
        if (variants == null) {
            return programmes;
        }
        // Extend the schedule from other channels carrying the same service, keeping the one that reaches furthest.
        long coverageEnd = lastExtended.end;
        List furthest = programmes;
        for (Channel variant : variants) {
            if (variant == channel || channel.plutoId.equals(variant.plutoId)) {
                continue;
            }
            Object cached = VisibleGuide.cached(screen.epg, variant.plutoId);
            if (!(cached instanceof List)) {
                continue;
            }
            List other = (List) cached;
            // A variant is used only if its cached schedule holds the same programme as last (same
            // start and end, and the same trimmed title ignoring case), which shows the feeds line
            // up.
            if (!containsAnchor(other, last)) {
                continue;
            }
            // Each variant extends the same base from lastExtended, not a previous variant's
            // result, and only the one reaching furthest is kept. Example: end 43200 and own
            // coverage 39600; variant A reaches 41400 and B reaches 43200, so B wins and the loop
            // stops.
            List<Programme> extended = append(programmes, other, lastExtended, end);
            Programme lastOfVariant = tail(extended, visibleGuideStart, end);
            if (lastOfVariant.end <= coverageEnd) {
                continue;
            }
            coverageEnd = lastOfVariant.end;
            furthest = extended;
            if (coverageEnd >= end) {
                break;
            }
        }
        return furthest;
    }

    /**
     * Example: "  Movies   HD " trims and collapses to "movies hd" after lowercasing in
     * Locale.ROOT, then loses " hd" to give "movies".
     */
    static String serviceName(String name) {
        if (name == null) {
            return "";
        }
        String normalized = name.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
        return QUALITY.matcher(normalized).replaceFirst("").trim();
    }

    /**
     * Titles must be non-null; both are trimmed before the case-insensitive comparison.
     */
    static boolean containsAnchor(List<Programme> programmes, Programme anchor) {
        Iterator it = programmes.iterator();
        while (it.hasNext()) {
            Programme programme = (Programme) it.next();
            if (programme.start == anchor.start && programme.end == anchor.end) {
                String title = programme.title.trim();
                String anchorTitle = anchor.title.trim();
                if (title.equalsIgnoreCase(anchorTitle)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Among programmes whose end is after their start and that overlap [from, to), returns the one
     * ending latest; on a tie the earlier one is kept, and null means none. Example: a window of
     * 36000 to 43200 with 34200–37800 and 37800–39600 gives the second.
     */
    static Programme tail(List<Programme> programmes, long from, long to) {
        Programme last = null;
        for (Programme programme : programmes) {
            if (programme.start < to && programme.end > from && programme.end > programme.start && (last == null || programme.end > last.end)) {
                last = programme;
            }
        }
        return last;
    }

    /**
     * Chains forward from last.end. Each round takes the programme in source that starts exactly
     * at the current end, has a non-empty title and ends soonest. The chain stops once end is
     * reached or no such programme exists. The input is copied on the first addition and comes
     * back unchanged if nothing fits.
     */
    static List<Programme> append(List<Programme> programmes, List<Programme> source, Programme last, long end) {
        List result = programmes;
        long currentEnd = last.end;
        while (currentEnd < end) {
            Programme candidate = null;
            for (Programme programme : source) {
                if (programme.start == currentEnd && programme.end > currentEnd && !programme.title.isEmpty() && (candidate == null || programme.end < candidate.end)) {
                    candidate = programme;
                }
            }
            if (candidate == null) {
                break;
            }
            if (result == programmes) {
                result = new ArrayList(programmes);
            }
            result.add(candidate);
            currentEnd = candidate.end;
        }
        return result;
    }
}
