/*
 * Shows a browsing panel that acts like a Dialog but is inserted as a plain view into the
 * FrameLayout holding the guide. Each panel is registered against its guide in a weak map, so
 * static hooks can find the open panel. Key events come in through dispatch, which either hands
 * them to the open panel or decides whether MENU or a left-edge press should open one. The
 * category browser calls the static hooks to switch between a plain category list and a
 * GuideCatalogue grid, and leaveCatalogue resets that state. Searches run on one background thread
 * and are applied on the UI thread only while a generation counter still matches.
 */
package stream.backwhen;

import app.tasks.GuideView;
import app.tasks.Mode;
import app.tasks.ProgrammeCursor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Category and media browsing panel drawn over the mounted guide. */
public final class GuideSidebar extends Dialog {

    static final int HEADER = -16247470;
    static final int BLUE = -14860360;
    static final int GOLD = -11745;
    static final int ORANGE = -687585;
    /**
     * Maps each guide to its showing panel, weak on both sides so the map keeps neither one alive.
     * show adds an entry, dismiss removes it, and current reads it.
     */
    private static final WeakHashMap<GuideView, WeakReference<GuideSidebar>> SIDEBARS =
            new WeakHashMap<>();
    /**
     * One executor shared by all panels, so searches queue one after another and never run
     * concurrently.
     */
    private static final ExecutorService SEARCH_WORKER = Executors.newSingleThreadExecutor();
    private final MainActivity activity;
    private final GuideView guide;
    private View body;
    /**
     * An empty string stands for the root page, as set through rootPage.
     */
    private String section = "";
    private GuideCatalogue catalogue;
    private ProviderCategories browser;
    private RetroProviderSession session;
    private ListView categories;
    /**
     * Set by beginCategories for Movies and Series, then consumed once by initialCategory to open
     * the first category automatically.
     */
    private boolean openFirst;
    /**
     * True while that automatic first category opens, so beginItems leaves focus on the category
     * list instead of moving it to the grid.
     */
    private boolean automatic;
    private boolean mediaSection;
    /**
     * favouriteShelf and sectionSearch decide where returnFromShelf goes back to.
     */
    private boolean favouriteShelf;
    private boolean sectionSearch;
    /**
     * True only during a three-section search from startSearch; drawSearchBase and the posted
     * search results both check it.
     */
    private boolean searching;
    private boolean inlineWide;
    private View inlineDetails;
    private DialogInterface.OnKeyListener listener;
    /**
     * Bumped by each startSearch and by leaveCatalogue. For example, a search takes generation 1
     * and leaving the grid bumps it to 2, so the late results for 1 are dropped.
     */
    private int searchGeneration;
    /**
     * Set when startLive is asked to tune while a grid is open; leaveCatalogue then performs the
     * tune it put off, using the guide's tuned channel.
     */
    private boolean retuneLive;
    /**
     * Records whether the DOWN of a left press began in the grid's first column, so the matching
     * UP moves focus back to the category list.
     */
    private boolean leftKeyCaptured;

    public GuideSidebar(Activity activity, int theme) {
        super(activity, theme);
        // The cast requires the host to be a MainActivity; any other Activity fails here with a
        // ClassCastException.
        this.activity = (MainActivity) activity;
        guide = this.activity.guideView;
    }

    /**
     * Returns true when the event is consumed. When a panel is open, every key goes to that panel.
     * Otherwise back navigation gets the first chance, and the remaining checks only run in GUIDE
     * mode.
     */
    static boolean dispatch(Activity activity, GuideView guide, KeyEvent event) {
        GuideSidebar sidebar = current(guide);
        int key = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        if (sidebar != null) return sidebar.handleSidebarKey(key, event, down);
        MainActivity mainActivity = (MainActivity) activity;
        if (LiveNavigation.handleBack(mainActivity, guide, event)) return true;
        if (guide == null || guide.getMode() != Mode.GUIDE) return false;
        if (PreviewFavourites.guideKey(mainActivity, guide, event)) return true;
        // A MENU release is swallowed even when nothing opens, so it does not reach later
        // handlers.
        if (key == KeyEvent.KEYCODE_MENU && !down) return true;
        // && binds tighter than ||, so MENU always qualifies, while left qualifies only when the
        // programme cursor is at the left edge.
        if (down && (key == KeyEvent.KEYCODE_MENU || key == KeyEvent.KEYCODE_DPAD_LEFT
                && ProgrammeCursor.atLeftEdge(guide))) {
            // Auto-repeats are consumed without opening anything. Otherwise the provider session
            // may open its own categories first; it receives the left keycode even when MENU was
            // pressed.
            if (event.getRepeatCount() != 0
                    || RetroProviderSession.openCategories(activity, KeyEvent.KEYCODE_DPAD_LEFT, event)) {
                return true;
            }
            // Without free access the event is not consumed, so other handlers can still take it.
            if (!ServiceAccess.free(activity)) return false;
            openFree(activity);
            return true;
        }
        return false;
    }

    /**
     * When a catalogue grid is open, keys move focus between the category list and the grid.
     * Without a grid, right closes the panel and back or left go to the listener or close it. Most
     * actions fire on key-up, while the DOWN is also consumed so both halves of a press stay here.
     */
    private boolean handleSidebarKey(int key, KeyEvent event, boolean down) {
        if (key == KeyEvent.KEYCODE_MENU) {
            // Only the first DOWN acts. With a grid open, MENU returns to the section list;
            // otherwise it closes the panel.
            if (down && event.getRepeatCount() == 0) {
                if (catalogue != null) browser.catalogSections();
                else dismiss();
            }
            return true;
        }
        if (catalogue != null) {
            boolean gridFocused = catalogue.grid.hasFocus();
            if (key == KeyEvent.KEYCODE_DPAD_RIGHT && !gridFocused) {
                // Moves into the grid on release, and only when the grid has items to focus.
                if (!down && catalogue.grid.getCount() != 0) {
                    catalogue.focusGrid = true;
                    catalogue.grid.requestFocus();
                }
                return true;
            }
            if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (down) {
                    if (event.getRepeatCount() == 0) {
                        // With 4 columns, position 8 gives 8 % 4 == 0, so the press is captured.
                        // Position 9 is not captured and falls to the gridFocused check below,
                        // which lets the grid move its own selection.
                        leftKeyCaptured = gridFocused
                                && catalogue.grid.getSelectedItemPosition()
                                        % catalogue.grid.getNumColumns() == 0;
                    }
                    if (leftKeyCaptured) return true;
                } else if (leftKeyCaptured) {
                    leftKeyCaptured = false;
                    catalogue.focusGrid = false;
                    categories.requestFocus();
                    return true;
                }
                if (gridFocused) return false;
                // A left press while the category list has focus goes back one level when the key
                // is released.
                if (!down && !event.isCanceled()) returnFromShelf();
                return true;
            }
            // Back inside a grid subpage is not handled here. It falls through to the listener or
            // dismiss handling below.
            if (key == KeyEvent.KEYCODE_BACK && !(gridFocused && catalogue.isSubpage())) {
                if (!down && !event.isCanceled()) {
                    if (gridFocused) {
                        catalogue.focusGrid = false;
                        categories.requestFocus();
                    } else {
                        returnFromShelf();
                    }
                }
                return true;
            }
        }
        // While the wide inline details pane is visible, right into it and left out of it return
        // false, so the framework's own focus search moves between the list and the details.
        if (catalogue == null && inlineWide && inlineDetails != null
                && inlineDetails.isShown()) {
            if (key == KeyEvent.KEYCODE_DPAD_RIGHT && !inlineDetails.hasFocus()) {
                return false;
            }
            if (key == KeyEvent.KEYCODE_DPAD_LEFT && inlineDetails.hasFocus()) {
                return false;
            }
        }
        if (key == KeyEvent.KEYCODE_DPAD_RIGHT && catalogue == null) {
            if (!down && !event.isCanceled()) dismiss();
            return true;
        }
        if (key != KeyEvent.KEYCODE_BACK && key != KeyEvent.KEYCODE_DPAD_LEFT) return false;
        // A listener set through setOnKeyListener takes over back and left; without one, they
        // close the panel when released.
        if (listener != null) return listener.onKey(this, key, event);
        if (!down && !event.isCanceled()) dismiss();
        return true;
    }

    /**
     * A favourites shelf or an in-section search returns to that section's category list; an
     * ordinary category grid returns to the list of sections.
     */
    private void returnFromShelf() {
        if (favouriteShelf || sectionSearch) browser.openSection(section);
        else browser.catalogSections();
    }

    static void addFavourites(List<ProviderCategories.Row> rows, Dialog sidebar) {
        // The cast assumes the Dialog given is a GuideSidebar; the other static hooks below rely
        // on the same cast.
        GuideSidebar guideSidebar = (GuideSidebar) sidebar;
        // The Search row is offered only for Movies and Series, while Favourites is added for
        // every section.
        if (guideSidebar.mediaSection) {
            rows.add(new ProviderCategories.Row("Search", () -> PreviewOverlays.search(
                    guideSidebar.browser, guideSidebar.activity,
                    guideSidebar.session, guideSidebar.section)));
        }
        rows.add(new ProviderCategories.Row("Favourites", guideSidebar::openFavourites));
    }

    private void openFavourites() {
        if ("Live TV".equals(section)) {
            // For Live TV the favourites open in the live guide, and the panel closes only when
            // that call returns true.
            if (LiveCategoryGuide.favourites(activity, session)) dismiss();
            return;
        }
        if (categories != null) categories.setItemChecked(2, true);
        CategoryOptions.favouriteGroup(browser, activity, session,
                "Movies".equals(section) ? CategoryOptions.Group.MOVIES
                        : CategoryOptions.Group.SERIES);
    }

    static void attachBrowser(Dialog sidebar, ProviderCategories browser, RetroProviderSession session) {
        GuideSidebar guideSidebar = (GuideSidebar) sidebar;
        guideSidebar.browser = browser;
        guideSidebar.session = session;
    }

    /**
     * Does nothing unless the category is the current section. Otherwise it opens a grid with
     * focus on the grid and marks sectionSearch, so left or back returns to the section's
     * categories.
     */
    void startSectionSearch(String category, String rawQuery) {
        if (!category.equals(section)) return;
        Runnable sections = () -> browser.openSection(category);
        openCatalogue(session, "Search \u00b7 " + rawQuery, true);
        catalogue.refreshStars = () -> {};
        favouriteShelf = false;
        sectionSearch = true;
        if (categories != null) categories.setItemChecked(1, true);
        // Lowercased with Locale.ROOT and split on runs of whitespace, so "Star  Wars" becomes
        // ["star", "wars"].
        String[] words = rawQuery.toLowerCase(Locale.ROOT).split("\\s+");
        browser.catalogLoad("Search \u00b7 " + rawQuery, sections, () -> {
            String action = "Movies".equals(category) ? "get_vod_streams" : "get_series";
            // The last argument reruns this same search, so a retry repeats the query unchanged.
            List<ProviderCategories.Row> rows = ProviderCatalog.catalogue(browser, session, action, words, category,
                    () -> startSectionSearch(category, rawQuery));
            // A null catalogue is turned into an IOException, which catalogLoad receives instead
            // of rows.
            if (rows == null) throw new IOException("Catalogue unavailable");
            return rows;
        });
        guide.invalidate();
    }

    /**
     * Creates the three section rows before any results exist. Each row calls through a slot of
     * selectPage; the slots start as no-ops and are replaced on the UI thread once the worker
     * finishes.
     */
    void startSearch(ProviderCategories browser, RetroProviderSession session,
                     String rawQuery) {
        leaveCatalogue();
        String[] classes = {"Live TV", "Movies", "Series"};
        String rootTitle = "Search \u00b7 " + rawQuery;
        Runnable sections = browser::catalogSections;
        browser.catalogPage(rootTitle, sections);
        // Starts as three empty pages. An entry becomes null only when that section's search
        // returned no catalogue, which shows a retry message.
        List<List<ProviderCategories.Row>> pages = new ArrayList<>(Arrays.asList(
                Collections.<ProviderCategories.Row>emptyList(),
                Collections.<ProviderCategories.Row>emptyList(),
                Collections.<ProviderCategories.Row>emptyList()));
        List<ProviderCategories.Row> rows = new ArrayList<>();
        Runnable[] selectPage = {() -> {}, () -> {}, () -> {}};
        for (int i = 0; i < classes.length; i++) {
            int index = i;
            rows.add(new ProviderCategories.Row(classes[index], () -> selectPage[index].run()));
        }
        browser.catalogRows(rows);
        // Keeps its own reference to the list, because leaveCatalogue later sets the categories
        // field to null.
        ListView sectionList = categories;
        searching = true;
        openCatalogue(session, rootTitle, false);
        catalogue.loading(rootTitle);
        int generation = ++searchGeneration;
        guide.invalidate();

        String[] words = rawQuery.toLowerCase(Locale.ROOT).split("\\s+");
        SEARCH_WORKER.execute(() -> {
            JSONArray channels = session.liveChannels();
            List<ProviderCategories.Row> live = ProviderCatalog.hits(browser, channels, words,
                    classes[0], () -> selectPage[0].run());
            // Matches each live hit to its channel JSON by stream_id, so live rows carry media.
            // Rows with media widen the panel through inlineDetails.
            Map<String, JSONObject> byId = new HashMap<>();
            for (int i = 0; i < channels.length(); i++) {
                JSONObject channel = channels.optJSONObject(i);
                if (channel != null) byId.put(channel.optString("stream_id"), channel);
            }
            for (ProviderCategories.Row row : live) row.media = byId.get(row.liveId);
            List<ProviderCategories.Row> movies = ProviderCatalog.catalogue(browser, session,
                    "get_vod_streams", words, classes[1], () -> selectPage[1].run());
            List<ProviderCategories.Row> series = ProviderCatalog.catalogue(browser, session,
                    "get_series", words, classes[2], () -> selectPage[2].run());
            activity.runOnUiThread(() -> {
                // Results are applied only if the panel is still showing, still searching, on the
                // same generation and the activity is not finishing.
                if (!isShowing() || !searching || this.searchGeneration != generation
                        || activity.isFinishing()) return;
                pages.set(0, live);
                pages.set(1, movies);
                pages.set(2, series);
                for (int i = 0; i < classes.length; i++) {
                    int index = i;
                    selectPage[i] = () -> {
                        // Checked again on every selection, because leaving the search bumps the
                        // generation after these slots are installed.
                        if (!searching || this.searchGeneration != generation) return;
                        catalogue.rootPage = classes[index];
                        catalogue.focusGrid = catalogue.grid.hasFocus();
                        sectionList.setItemChecked(index, true);
                        browser.catalogPage(classes[index], sections);
                        List<ProviderCategories.Row> page = pages.get(index);
                        if (page == null) {
                            catalogue.show(Collections.emptyList());
                            catalogue.message("Could not search " + classes[index] + ". Try again.");
                        } else {
                            browser.catalogRows(page);
                        }
                    };
                }
                sectionList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                sectionList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override public void onItemSelected(AdapterView<?> parent, View view,
                                                         int position, long id) {
                        // Switches page only when the list itself has focus and the chosen section
                        // is not already shown, so moving the selection in code does not reload
                        // the current page.
                        if (sectionList.hasFocus() && position >= 0
                                && position < selectPage.length
                                && !catalogue.rootPage.equals(classes[position])) {
                            selectPage[position].run();
                        }
                    }
                    @Override public void onNothingSelected(AdapterView<?> parent) {}
                });
                // For example, with no live hits, three movies and the selection at 0, first
                // becomes 1 and the movie page opens.
                int first = Math.max(0, sectionList.getSelectedItemPosition());
                if (first == 0 && live.isEmpty()) {
                    if (movies != null && !movies.isEmpty()) first = 1;
                    else if (series != null && !series.isEmpty()) first = 2;
                }
                sectionList.setSelection(first);
                selectPage[first].run();
            });
        });
    }

    /**
     * Creates the grid only once and pauses the live preview when it does; later calls only
     * relabel it and set where focus goes. leaveCatalogue resumes the preview.
     */
    private void openCatalogue(RetroProviderSession session, String label, boolean gridFocus) {
        if (catalogue == null) {
            catalogue = new GuideCatalogue(activity, session, gutter());
            activity.previewLivePlaying(false);
        }
        catalogue.rootPage = label;
        catalogue.focusGrid = gridFocus;
    }

    /**
     * Returns false and leaves the canvas untouched unless a three-section search is active.
     */
    public static boolean drawSearchBase(GuideView guide, Canvas canvas) {
        GuideSidebar sidebar = current(guide);
        if (sidebar == null || !sidebar.searching) return false;
        canvas.drawColor(-16048262);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        paint.setColor(ORANGE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(sidebar.px(30));
        canvas.drawText("ARROWS  BROWSE     OK  SELECT     HOLD OK  FAVOURITES     MENU  CATEGORIES",
                guide.getWidth() / 2f, sidebar.px(1050), paint);
        return true;
    }

    private static void openFree(Activity activity) {
        GuideSidebar dialog = new GuideSidebar(activity, android.R.style.Theme_DeviceDefault);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView header = new TextView(activity);
        header.setText("Free Retro Channels");
        header.setTextColor(GOLD);
        root.addView(header);
        dialog.addAction(root, "Switch service", () -> ServiceAccess.switchService(activity));
        dialog.addAction(root, "Update app", () -> updateNotice(activity));
        dialog.setContentView(root);
        dialog.show();
        // Child 0 is the header, so focus starts on the first action.
        root.getChildAt(1).requestFocus();
    }

    private void addAction(LinearLayout panel, String label, Runnable action) {
        TextView row = new TextView(getContext());
        row.setText(label);
        styleRow(row);
        row.setTextSize(16f);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(10), 0, dp(10), 0);
        row.setFocusable(true);
        StateListDrawable rowBg = new StateListDrawable();
        rowBg.addState(new int[] {android.R.attr.state_focused}, new ColorDrawable(GOLD));
        rowBg.addState(new int[0], new ColorDrawable(BLUE));
        row.setBackground(rowBg);
        // Dismisses before running the action, so the action runs with the panel already removed.
        row.setOnClickListener(view -> {
            dismiss();
            action.run();
        });
        panel.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, rowHeight(getContext())));
    }

    public static void updateNotice(Activity activity) {
        Toast.makeText(activity, "Preview builds are installed separately.",
                Toast.LENGTH_LONG).show();
    }

    @Override public Window getWindow() { return null; }

    /**
     * Only stores the view; show attaches it to the guide's parent.
     */
    @Override
    public void setContentView(View view) {
        body = view;
    }

    @Override
    public void setOnKeyListener(OnKeyListener onKeyListener) {
        listener = onKeyListener;
    }

    @Override
    public void show() {
        // Does nothing when already showing, when there is no body or guide, or when the guide's
        // parent is not a FrameLayout.
        if (isShowing() || body == null || guide == null
                || !(guide.getParent() instanceof FrameLayout)) return;
        body.setBackground(frame(HEADER, ORANGE, px(4)));
        body.setPadding(dp(8), dp(6), dp(8), dp(6));
        // A TextView first child of a LinearLayout body is styled as the panel title.
        if (body instanceof LinearLayout && ((LinearLayout) body).getChildAt(0) instanceof TextView) {
            TextView title = (TextView) ((LinearLayout) body).getChildAt(0);
            title.setTextColor(GOLD);
            title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            title.setTextSize(18f);
            title.setPadding(dp(9), dp(2), dp(3), dp(5));
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
        }
        SIDEBARS.put(guide, new WeakReference<>(this));
        ((FrameLayout) guide.getParent()).addView(body, params());
        guide.invalidate();
    }

    /**
     * Showing means the body is attached to a parent, so the state follows the view hierarchy.
     */
    @Override public boolean isShowing() { return body != null && body.getParent() != null; }

    @Override
    public void dismiss() {
        if (!isShowing()) return;
        // leaveCatalogue runs first, so the preview and any tune that was put off are restored
        // before the panel is removed.
        leaveCatalogue();
        SIDEBARS.remove(guide);
        ((ViewGroup) body.getParent()).removeView(body);
        guide.invalidate();
    }

    /**
     * Resets any grid state first. openFirst is set only for Movies and Series, so only media
     * sections open their first category on their own.
     */
    static void beginCategories(Dialog sidebar, String sectionName) {
        GuideSidebar guideSidebar = (GuideSidebar) sidebar;
        guideSidebar.leaveCatalogue();
        guideSidebar.section = sectionName;
        guideSidebar.mediaSection = "Movies".equals(sectionName) || "Series".equals(sectionName);
        guideSidebar.openFirst = guideSidebar.mediaSection;
    }

    static void rootPage(Dialog sidebar) {
        beginCategories(sidebar, "");
    }

    /**
     * Returns true when it handled the request itself (Live TV) and false when the caller should
     * load items. For media sections it opens a grid, with focus in the grid unless the category
     * was opened automatically.
     */
    static boolean beginItems(Dialog sidebar, RetroProviderSession session, String sectionName,
                              String filterName, String itemsTitle,
                              ProviderCategories browser) {
        GuideSidebar guideSidebar = (GuideSidebar) sidebar;
        if ("Live TV".equals(sectionName)) {
            if (LiveCategoryGuide.filter(guideSidebar.activity, session, filterName, itemsTitle)) {
                guideSidebar.dismiss();
            }
            return true;
        }
        // Only media sections get a grid here.
        if (!guideSidebar.mediaSection) return false;
        guideSidebar.favouriteShelf = false;
        guideSidebar.sectionSearch = false;
        guideSidebar.browser = browser;
        guideSidebar.openCatalogue(session, itemsTitle, !guideSidebar.automatic);
        guideSidebar.catalogue.refreshStars = () -> {};
        guideSidebar.automatic = false;
        if (guideSidebar.categories != null) {
            int selected = Math.max(0, guideSidebar.categories.getSelectedItemPosition());
            guideSidebar.categories.setItemChecked(selected, true);
        }
        guideSidebar.guide.invalidate();
        return false;
    }

    static boolean cataloguePage(Dialog sidebar, String label) {
        GuideSidebar guideSidebar = (GuideSidebar) sidebar;
        // The two favourites shelves open a grid whose star refresh drops entries that are no
        // longer saved.
        if ("Favourites \u00b7 Movies".equals(label) || "Favourites \u00b7 Series".equals(label)) {
            guideSidebar.favouriteShelf = true;
            guideSidebar.openCatalogue(guideSidebar.session, label, true);
            guideSidebar.catalogue.refreshStars = () -> guideSidebar.catalogue.removeUnsaved();
            guideSidebar.guide.invalidate();
        }
        // Returns false when no grid is open, so the caller shows the page in its own list.
        if (guideSidebar.catalogue == null) return false;
        guideSidebar.catalogue.loading(label);
        return true;
    }

    static boolean catalogueRows(Dialog sidebar, List<ProviderCategories.Row> rows) {
        GuideSidebar guideSidebar = (GuideSidebar) sidebar;
        // Returns false when no grid is open, so the caller shows the rows itself.
        if (guideSidebar.catalogue == null) return false;
        guideSidebar.catalogue.show(rows);
        return true;
    }

    static void initialCategory(Dialog sidebar, ListView list, List<ProviderCategories.Row> rows) {
        GuideSidebar guideSidebar = (GuideSidebar) sidebar;
        guideSidebar.categories = list;
        // Records the list for every call, but opens the first row at most once for each
        // beginCategories, and never for an empty list.
        if (!guideSidebar.openFirst || rows.isEmpty()) return;
        guideSidebar.openFirst = false;
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        guideSidebar.automatic = true;
        rows.get(0).open.run();
    }

    static void inlineDetails(Dialog sidebar, View details, List<ProviderCategories.Row> rows) {
        GuideSidebar guideSidebar = (GuideSidebar) sidebar;
        guideSidebar.inlineDetails = details;
        // Widen the panel when any row carries media details.
        boolean wide = false;
        if (rows != null) {
            for (ProviderCategories.Row row : rows) {
                if (row.media != null) {
                    wide = true;
                    break;
                }
            }
        }
        // The layout is recomputed only when the width flag actually changes.
        if (guideSidebar.inlineWide == wide) return;
        guideSidebar.inlineWide = wide;
        if (guideSidebar.isShowing()) guideSidebar.body.setLayoutParams(guideSidebar.params());
        guideSidebar.guide.invalidate();
    }

    static void loadFailed(Dialog sidebar, String message) {
        GuideSidebar guideSidebar = (GuideSidebar) sidebar;
        if (guideSidebar.catalogue != null) guideSidebar.catalogue.message(message);
    }

    private void leaveCatalogue() {
        // Bumping the generation drops any pending search results and makes the installed
        // selectPage slots do nothing.
        searchGeneration++;
        searching = false;
        favouriteShelf = false;
        sectionSearch = false;
        if (catalogue != null) {
            catalogue.close();
            catalogue = null;
            activity.previewLivePlaying(true);
            if (retuneLive && !activity.isFinishing()) {
                retuneLive = false;
                activity.tuneChannel(guide.getTuned(), false);
            }
            guide.invalidate();
        }
        if (categories != null) {
            // Clears the checked rows and turns off choice mode so the next category list starts
            // unmarked.
            categories.clearChoices();
            categories.setChoiceMode(ListView.CHOICE_MODE_NONE);
            categories = null;
        }
        openFirst = false;
        automatic = false;
    }

    static void startLive(MainActivity activity, int channel, boolean byViewer) {
        GuideSidebar sidebar = current(activity.guideView);
        // While a grid is open, tuning is put off and carried out by leaveCatalogue.
        if (sidebar == null || sidebar.catalogue == null) activity.tuneChannel(channel, byViewer);
        else sidebar.retuneLive = true;
    }

    static void syncPlayback(MainActivity activity) {
        GuideSidebar sidebar = current(activity.guideView);
        // Keeps the live preview paused while a grid covers it.
        if (sidebar != null && sidebar.catalogue != null) activity.previewLivePlaying(false);
    }

    static GradientDrawable frame(int fill, int stroke, int width) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        // A width of zero or less draws no stroke.
        if (width > 0) drawable.setStroke(width, stroke);
        return drawable;
    }

    /**
     * Focused, selected and activated rows share the GOLD look. The empty state set matches
     * everything and is taken as the first match, so it must stay last as the default.
     */
    static void styleRow(TextView row) {
        int[][] states = {
            {android.R.attr.state_focused}, {android.R.attr.state_selected},
            {android.R.attr.state_activated}, new int[0]
        };
        row.setTextColor(new ColorStateList(states, new int[] {
            HEADER, HEADER, HEADER, Color.WHITE
        }));
        row.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        StateListDrawable background = new StateListDrawable();
        for (int i = 0; i < states.length; i++) {
            background.addState(states[i], new ColorDrawable(i == states.length - 1 ? BLUE : GOLD));
        }
        row.setBackground(background);
    }

    public static boolean isOpen(GuideView guide) {
        return current(guide) != null;
    }

    static GuideSidebar current(GuideView guide) {
        WeakReference<GuideSidebar> ref = SIDEBARS.get(guide);
        // Null when no panel is registered or the panel has already been garbage collected.
        return ref == null ? null : ref.get();
    }

    private int px(int source) {
        // Scales a size from the 1080-high design to the guide. For example, at a height of 720,
        // px(60) = round(720 * 60 / 1080) = 40.
        return Math.round(guide.getHeight() * source / 1080f);
    }

    private int gutter() {
        // At 1920x1080 the narrow gutter is round(1920 * .23) = 442 plus 60, giving 502; the wide
        // gutter is 826 + 60 = 886.
        return Math.round(guide.getWidth() * (inlineWide ? .43f : .23f)) + px(60);
    }

    /**
     * At 1920x1080 with the narrow gutter: top 450, bottom 80 and left 60, so the panel is 502 -
     * 60 - 16 = 426 wide and 1080 - 450 - 80 = 550 high.
     */
    private FrameLayout.LayoutParams params() {
        int height = guide.getHeight();
        int top = Math.round(height * 450f / 1080f);
        int bottom = Math.round(height * 80f / 1080f);
        int left = Math.round(height * 60f / 1080f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                gutter() - left - px(16), Math.max(0, height - top - bottom));
        params.leftMargin = left;
        params.topMargin = top;
        return params;
    }

    public static int rowHeight(Context context) {
        // Uses the full display height rather than the guide's. For example, 720 gives
        // round(36.67) = 37, and small screens never go below 22.
        return Math.max(22, Math.round(
                context.getResources().getDisplayMetrics().heightPixels * 55f / 1080f));
    }

    public static void beginGrid(GuideView guide, Canvas canvas) {
        // Saves before any early return, so each call leaves exactly one saved canvas state for
        // the caller to restore.
        canvas.save();
        GuideSidebar sidebar = current(guide);
        if (sidebar == null) return;
        if (sidebar.catalogue != null) {
            // While a grid is open, the guide's programme grid is clipped away entirely.
            canvas.clipRect(0, 0, 0, 0);
            return;
        }
        // Otherwise the guide grid draws only to the right of the gutter and below the panel's
        // top, shifted right by the gutter minus the left margin.
        canvas.clipRect(sidebar.gutter(), sidebar.px(450), guide.getWidth() - sidebar.px(60),
                guide.getHeight());
        canvas.translate(sidebar.gutter() - sidebar.px(60), 0f);
    }

    public static String footer(GuideView guide, String mainFooter) {
        GuideSidebar sidebar = current(guide);
        if (sidebar == null) return mainFooter;
        // The grid gets the same hint line that drawSearchBase paints.
        if (sidebar.catalogue != null) {
            return "ARROWS  BROWSE     OK  SELECT     HOLD OK  FAVOURITES     MENU  CATEGORIES";
        }
        return "UP/DOWN  BROWSE     OK  SELECT     BACK  PREVIOUS     MENU  CLOSE";
    }

    private int dp(int value) {
        // Converts density-independent units to pixels using the activity's display density.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
