/*
 * Lets the user star or unstar provider rows and live guide channels as favourites with a long
 * press of a confirm key, while a short press keeps its normal action. bind() wires this into a
 * list, and guideKey() does the same for the guide. Both hand key events to a Hold, which times
 * the press on the main-thread Handler and either toggles the favourite or runs the click on
 * release. label() and channelTitle() prefix a star to items that are already saved. Every lookup
 * goes through item(), which returns null for rows that cannot be favourited.
 */
package stream.backwhen;

import app.tasks.ProgrammeCursor;
import app.tasks.Mode;
import app.tasks.GuideView;
import app.tasks.Channel;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public final class PreviewFavourites {
    /**
     * A press held this many milliseconds counts as a long press and toggles the favourite.
     */
    private static final long HOLD = 1_100L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Keeps one Hold per guide so press state survives between the down and up events. Weak keys
     * let a discarded guide be collected.
     */
    private static final WeakHashMap<GuideView, Hold> GUIDE = new WeakHashMap<>();

    static void bind(AbsListView list, TextView instructions, List<ProviderCategories.Row> rows, Activity activity,
                     RetroProviderSession session, Runnable changed) {
        Hold hold = new Hold();
        // The hint is shown only when at least one row can be favourited, and stops after the
        // first such row.
        for (ProviderCategories.Row row : rows) if (item(activity, session, row) != null) {
            instructions.setText("Hold OK to toggle ★");
            instructions.setVisibility(View.VISIBLE);
            break;
        }
        Runnable update = () -> {
            if (list.getAdapter() instanceof BaseAdapter adapter) adapter.notifyDataSetChanged();
            changed.run();
        };
        // Touch long-clicks toggle straight away. Returning false for rows that cannot be
        // favourited leaves the long-click to default handling.
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            CategoryOptions.Favourite favourite = item(activity, session, rows.get(position));
            if (favourite == null) return false;
            favourite.toggle(activity, update);
            return true;
        });
        list.setOnKeyListener((view, keyCode, event) -> {
            // With no selection the position is -1, so it is clamped to the first item.
            int position = Math.max(0, list.getSelectedItemPosition());
            if (!select(keyCode)) return false;
            Object selectedItem = list.getItemAtPosition(position);
            // When the selected item is not a Row, a matching release is still consumed so a press
            // that began on a row does not leak an unpaired key-up.
            if (!(selectedItem instanceof ProviderCategories.Row row)) return hold.cancelRelease(event);
            // The focus check runs again when the timer fires and on release. It only passes if
            // the list is attached, focused and still on this same row, so moving away cancels
            // both the toggle and the click.
            return hold.key(event,
                    () -> list.isAttachedToWindow() && list.hasFocus()
                            && list.getItemAtPosition(Math.max(0, list.getSelectedItemPosition())) == row,
                    item(activity, session, row), activity, update, row.open);
        });
    }

    static boolean guideKey(MainActivity activity, GuideView guide, KeyEvent event) {
        // Only confirm keys in GUIDE mode are handled. Anything else returns false for normal
        // processing.
        if (guide == null || guide.getMode() != Mode.GUIDE || !select(event.getKeyCode())) return false;
        Channel channel = guide.selection >= 0 && guide.selection < guide.channels.size()
                ? guide.channels.get(guide.selection) : null;
        RetroProviderSession session = RetroProviderSession.activeSession();
        Hold hold = GUIDE.get(guide);
        // A Hold is created only once a channel that can be favourited is pressed. After that it
        // keeps handling key-ups for this guide.
        if (hold == null) {
            if (live(activity, session, channel) == null) return false;
            hold = new Hold();
            GUIDE.put(guide, hold);
        }
        // A key-down on a channel that cannot be favourited falls through to normal handling. Its
        // key-up then finds no matching pressed key in the Hold and also falls through.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && live(activity, session, channel) == null) return false;
        return hold.key(event,
                () -> guide.isAttachedToWindow() && activity.hasWindowFocus() && !GuideSidebar.isOpen(guide)
                        && guide.getMode() == Mode.GUIDE && guide.selection >= 0
                        && guide.selection < guide.channels.size() && guide.channels.get(guide.selection) == channel,
                live(activity, session, channel), activity,
                () -> LiveCategoryGuide.favouriteChanged(activity, session),
                () -> {
                    // A short press is passed on to the programme cursor first and otherwise to
                    // the activity's own key-up handling, so a plain click behaves as if this
                    // handler were absent. The event here is the release being handled.
                    if (!ProgrammeCursor.key(guide, event.getKeyCode())) activity.onKeyUp(event.getKeyCode(), event);
                });
    }

    /** Guide title of a channel, starred when it is a saved favourite. */
    public static String channelTitle(GuideView guide, Channel channel) {
        // Assumes the guide's context is an Activity.
        return saved(live((Activity) guide.getContext(), RetroProviderSession.activeSession(), channel))
                ? "★ " + channel.name : channel.name;
    }

    static CharSequence label(Context context, ProviderCategories.Row row) {
        CharSequence title = EpisodeProgress.rowTitle(context, row);
        Context current = context;
        // Unwraps ContextWrapper layers until an Activity is found. It stops when a wrapper
        // returns itself as its base, which prevents an endless loop.
        while (!(current instanceof Activity) && current instanceof ContextWrapper wrapper
                && wrapper.getBaseContext() != current) current = wrapper.getBaseContext();
        if (current instanceof Activity activity
                && saved(item(activity, RetroProviderSession.activeSession(), row))) {
            SpannableStringBuilder label = new SpannableStringBuilder("★ ");
            // Only the star character, range 0 to 1, is coloured, and the following space keeps
            // the default colour.
            label.setSpan(new ForegroundColorSpan(0xffffa72d), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return label.append(title);
        }
        return title;
    }

    /**
     * Builds a favourite record from the title plus those media fields that are present. Absent
     * keys are left out, and a null media yields a record holding only the name.
     */
    static JSONObject entry(String title, JSONObject media) {
        JSONObject item = new JSONObject();
        try {
            item.put("name", title);
            if (media == null) return item;
            for (String key : new String[]{"series_id", "stream_id", "container_extension", "direct_source",
                    "stream_icon", "cover", "cover_big", "movie_image", "poster", "tmdb_image",
                    "info", "plot", "description", "overview", "synopsis", "backdrop_path", "backdrop",
                    "fanart", "landscape", "background"}) {
                if (media.has(key)) item.put(key, media.opt(key));
            }
            return item;
        } catch (JSONException error) {
            // A JSONException is rethrown unchecked, so callers need not handle it.
            throw new IllegalStateException(error);
        }
    }

    private static CategoryOptions.Favourite live(Activity activity, RetroProviderSession session, Channel channel) {
        // Only channels whose id carries the "xtream-" prefix can be favourited. The remainder of
        // the id becomes the row's liveId, and the row's open action does nothing because the row
        // is used only for lookup.
        if (session == null || channel == null || channel.plutoId == null
                || !channel.plutoId.startsWith("xtream-")) return null;
        ProviderCategories.Row row = new ProviderCategories.Row(channel.name, () -> {});
        row.liveId = channel.plutoId.substring("xtream-".length());
        return item(activity, session, row);
    }

    private static CategoryOptions.Favourite item(Activity activity, RetroProviderSession session,
                                                  ProviderCategories.Row row) {
        // The && binds tighter than ||, so null is returned when there is no session, no row, or
        // media flagged preview_season. Otherwise the favourite comes from CategoryOptions.
        return session == null || row == null || row.media != null
                && row.media.optBoolean("preview_season")
                ? null : CategoryOptions.selectedFavourite(activity, session, row);
    }

    static boolean isSaved(Activity activity, RetroProviderSession session, ProviderCategories.Row row) {
        return saved(item(activity, session, row));
    }

    private static boolean saved(CategoryOptions.Favourite favourite) {
        // An item counts as saved only if its key is in the favourite's saved set. A null
        // favourite is never saved.
        return favourite != null && favourite.saved.contains(favourite.key);
    }

    /**
     * Treats the D-pad centre, Enter, gamepad A and numpad Enter keys as confirm keys.
     */
    private static boolean select(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    /**
     * Per-target press state, touched only from key events and main-thread timer callbacks.
     * pressed is the key code whose release is awaited, with 0 meaning none. held records that the
     * long-press toggle already ran.
     */
    private static final class Hold {
        private int pressed;
        private boolean held;
        private Runnable timer;

        boolean key(KeyEvent event, Callable<Boolean> focused, CategoryOptions.Favourite favourite,
                    Activity activity, Runnable changed, Runnable click) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Auto-repeat downs are consumed so that holding a key neither restarts the timer
                // nor triggers anything.
                if (event.getRepeatCount() != 0) return true;
                // Cancels a timer left from an earlier press that never received its release, so
                // only one toggle can be pending.
                if (timer != null) MAIN.removeCallbacks(timer);
                pressed = event.getKeyCode();
                held = false;
                if (favourite != null) {
                    // The timer toggles only if the same target is still selected. Setting held
                    // makes the later release skip the click.
                    timer = () -> {
                        if (!selected(focused)) return;
                        held = true;
                        favourite.toggle(activity, changed);
                    };
                    MAIN.postDelayed(timer, HOLD);
                }
                return true;
            }
            // Only the release of the key recorded on the down is handled. Other releases return
            // false.
            if (event.getAction() == KeyEvent.ACTION_UP && pressed == event.getKeyCode()) {
                pressed = 0;
                if (timer != null) MAIN.removeCallbacks(timer);
                timer = null;
                // The click runs only for a short press that the system did not cancel and while
                // the target is still selected.
                if (!held && !event.isCanceled() && selected(focused)) click.run();
                return true;
            }
            return false;
        }

        boolean cancelRelease(KeyEvent event) {
            // Clears press state and swallows the matching release without clicking or toggling.
            if (event.getAction() != KeyEvent.ACTION_UP || pressed != event.getKeyCode()) return false;
            pressed = 0;
            if (timer != null) MAIN.removeCallbacks(timer);
            timer = null;
            return true;
        }
        private boolean selected(Callable<Boolean> focused) {
            try {
                // Any exception from the focus check counts as not selected.
                return focused.call();
            } catch (Exception ignored) {
                return false;
            }
        }
    }
}
