/*
 * Tracks the programme picked in the selected channel's guide row and which two-hour slice of the
 * next 24 hours is in view. One Selection per GuideView lives in a WeakHashMap. key steps between
 * programmes on Left and Right and sets reminders on select. displayStart, previewTime,
 * previewTitle and highlighted read the same state for drawing. GuideRows.display takes its window
 * start from displayStart, so both classes agree on the visible range.
 */
package app.tasks;

import android.app.Activity;
import android.view.KeyEvent;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.WeakHashMap;

import stream.backwhen.Reminders;

public final class ProgrammeCursor {
    /**
     * All times are in seconds; the view may scroll 24 hours ahead of the current half-hour slot.
     */
    private static final long HORIZON = 86400;
    private static final WeakHashMap<GuideView, Selection> SELECTIONS = new WeakHashMap<>();
    private static final long SLOT = 1800;
    private static final long WINDOW = 7200;

    /**
     * channel is the row this state belongs to and chosen is the programme navigated to. shown is
     * the programme last resolved for preview, and view is the window start.
     */
    private static final class Selection {
        Channel channel;
        Programme chosen;
        Programme shown;
        long view;
    }

    /**
     * True when there is no valid row, or when Left would change nothing: stepping back keeps the
     * same programme and the view already sits at the current slot.
     */
    public static boolean atLeftEdge(GuideView guideView) {
        if (guideView.channels != null && guideView.selection >= 0 && guideView.selection < guideView.channels.size()) {
            Channel channel = guideView.channels.get(guideView.selection);
            long now = System.currentTimeMillis() / 1000;
            Selection selection = selection(guideView, channel, now);
            List<Programme> schedule = schedule(guideView, channel);
            Programme programme = find(schedule, Math.max(now, selection.view), selection.chosen);
            if (step(schedule, now, programme, false) != programme || selection.view != windowStart(now)) {
                return false;
            }
        }
        return true;
    }

    public static int categoriesKey(GuideView guideView, int key) {
        // In guide mode the Menu key becomes D-pad Left; other keys and modes pass through
        // unchanged.
        if (guideView != null && guideView.getMode() == Mode.GUIDE && key == KeyEvent.KEYCODE_MENU) {
            return KeyEvent.KEYCODE_DPAD_LEFT;
        }
        return key;
    }

    public static boolean key(GuideView guideView, int key) {
        if (guideView == null || guideView.getMode() != Mode.GUIDE) {
            return false;
        }
        boolean select = key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_NUMPAD_ENTER;
        if (select || key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (guideView.channels == null || guideView.selection < 0 || guideView.selection >= guideView.channels.size()) {
                // Without a valid row, Left and Right are still consumed, but select is not.
                return !select;
            }
            Channel channel = guideView.channels.get(guideView.selection);
            long now = System.currentTimeMillis() / 1000;
            Selection selection = selection(guideView, channel, now);
            List<Programme> schedule = schedule(guideView, channel);
            // The search starts from the later of now and the view start, and it prefers the
            // chosen programme while that programme is still in the list.
            Programme programme = find(schedule, Math.max(now, selection.view), selection.chosen);
            if (select) {
                // Reminders apply only to programmes that have not started yet.
                if (programme == null || programme.start <= now) {
                    return false;
                }
                Reminders.choose((Activity) guideView.getContext(), channel.plutoId, channel.name, programme.start, programme.title);
                return true;
            }
            Programme stepped = step(schedule, now, programme, key == KeyEvent.KEYCODE_DPAD_RIGHT);
            if (stepped != null) {
                selection.chosen = stepped;
                selection.shown = stepped;
                ensureVisible(selection, stepped, now);
                guideView.invalidate();
            }
            // Left on the earliest reachable programme scrolls back to the current slot and clears
            // the pick, so the next press starts from now.
            if (key == KeyEvent.KEYCODE_DPAD_LEFT && stepped == programme && selection.view > windowStart(now)) {
                selection.view = windowStart(now);
                selection.chosen = null;
                selection.shown = null;
                guideView.invalidate();
            }
            return true;
        }
        return false;
    }

    /**
     * Before any selection exists, the window starts at the current slot; after that the stored
     * view is clamped against now.
     */
    public static long displayStart(GuideView guideView, long now) {
        Selection selection = SELECTIONS.get(guideView);
        if (selection == null) {
            return windowStart(now);
        }
        return clamp(selection.view, now);
    }

    /**
     * Records the programme to preview and scrolls the view to it when needed. Returns that
     * programme's start in milliseconds, or nowMillis when none is found.
     */
    public static long previewTime(GuideView guideView, Channel channel, long nowMillis) {
        long now = nowMillis / 1000;
        Selection selection = selection(guideView, channel, now);
        selection.shown = find(schedule(guideView, channel), Math.max(now, selection.view), selection.chosen);
        if (selection.shown != null) {
            ensureVisible(selection, selection.shown, now);
        }
        return selection.shown != null ? selection.shown.start * 1000 : nowMillis;
    }

    /**
     * previewTitle replaces the default title with the time and title of the shown programme, plus
     * a marker if a reminder exists. selection.channel is set whenever shown is, because
     * selection() assigns the channel first.
     */
    public static String previewTitle(GuideView guideView, String str) {
        Selection selection = SELECTIONS.get(guideView);
        if (selection == null || selection.shown == null) {
            return str;
        }
        Programme programme = selection.shown;
        String displayed = heading(guideView.formatTime(programme.start * 1000), programme.title);
        if (!Reminders.has(guideView.getContext(), selection.channel.plutoId, programme.start)) {
            return displayed;
        }
        return displayed + "  \u2022 Reminder";
    }

    static String heading(String time, String title) {
        return time + "  \u00b7  " + title;
    }

    public static boolean highlighted(GuideView guideView, Programme programme, boolean selected) {
        Selection selection = SELECTIONS.get(guideView);
        return selected && selection != null && same(selection.shown, programme);
    }

    public static void reset(GuideView guideView) {
        SELECTIONS.remove(guideView);
    }

    /**
     * Only pluto channels with a non-empty plutoId have a schedule. A result from GuideRows that
     * is not a List counts as empty.
     */
    private static List<Programme> schedule(GuideView guideView, Channel channel) {
        if (!channel.isPluto() || channel.plutoId == null || channel.plutoId.isEmpty()) {
            return Collections.emptyList();
        }
        Object schedule = GuideRows.display(guideView, channel, System.currentTimeMillis());
        return schedule instanceof List ? (List<Programme>) schedule : Collections.emptyList();
    }

    /**
     * Creates the state on first use and re-clamps the view to the current time. Clears the pick
     * when the row changes or when the chosen programme ended before the current slot.
     */
    private static Selection selection(GuideView guideView, Channel channel, long now) {
        Selection selection = SELECTIONS.get(guideView);
        if (selection == null) {
            selection = new Selection();
            selection.view = windowStart(now);
            SELECTIONS.put(guideView, selection);
        }
        selection.view = clamp(selection.view, now);
        if (selection.channel != channel) {
            selection.channel = channel;
            selection.chosen = null;
            selection.shown = null;
        }
        if (selection.chosen != null && selection.chosen.end <= windowStart(now)) {
            selection.chosen = null;
            selection.shown = null;
        }
        return selection;
    }

    /**
     * Scrolls only when the programme starts outside [view, view + WINDOW). Example: view 36000
     * and a programme at 44100 move the view to 43200.
     */
    private static void ensureVisible(Selection selection, Programme programme, long now) {
        if (programme.start < selection.view || programme.start >= selection.view + WINDOW) {
            selection.view = clamp(windowStart(programme.start), now);
        }
    }

    /**
     * Example: now 37000 gives slot 36000, so the value is kept between 36000 and 36000 + 86400 −
     * 7200 = 115200.
     */
    static long clamp(long value, long now) {
        long start = windowStart(now);
        return Math.max(start, Math.min((HORIZON + start) - WINDOW, value));
    }

    /**
     * Rounds down to a 1800-second boundary; for example, 37000 becomes 36000.
     */
    static long windowStart(long time) {
        return (time / SLOT) * SLOT;
    }

    /**
     * Returns the chosen programme if it is present. Otherwise it returns the one airing at time
     * with the latest start, else the next one to start, else null. Entries whose end is not after
     * their start are ignored.
     */
    static Programme find(List<Programme> list, long time, Programme chosen) {
        Programme current = null;
        Programme next = null;
        for (Programme candidate : list) {
            if (candidate != null && candidate.end > candidate.start) {
                if (same(chosen, candidate)) {
                    return candidate;
                }
                if (candidate.start <= time && candidate.end > time) {
                    if (current == null || candidate.start > current.start) {
                        current = candidate;
                    }
                } else if (candidate.start > time && (next == null || candidate.start < next.start)) {
                    next = candidate;
                }
            }
        }
        return current == null ? next : current;
    }

    /**
     * Forward picks the earliest start after programme.start and backward the latest start before
     * it. Only programmes overlapping [slot, slot + 24h) count. With nothing in that direction the
     * same programme comes back, which key and atLeftEdge use to detect the edge.
     */
    static Programme step(List<Programme> list, long now, Programme programme, boolean forward) {
        Programme best = null;
        if (programme == null) {
            return null;
        }
        long start = windowStart(now);
        for (Programme candidate : list) {
            if (candidate != null && candidate.end > candidate.start && candidate.end > start && candidate.start < HORIZON + start) {
                if (!forward || candidate.start <= programme.start) {
                    if (!forward && candidate.start < programme.start) {
                        if (best == null || candidate.start > best.start) {
                            best = candidate;
                        }
                    }
                } else if (best == null || candidate.start < best.start) {
                    best = candidate;
                }
            }
        }
        return best != null ? best : programme;
    }

    /**
     * Null never matches; otherwise the two match by identity or by equal start, end and title.
     */
    private static boolean same(Programme programme, Programme programme2) {
        if (programme != null && programme2 != null) {
            if (programme == programme2) {
                return true;
            }
            if (programme.start == programme2.start && programme.end == programme2.end && Objects.equals(programme.title, programme2.title)) {
                return true;
            }
        }
        return false;
    }
}
