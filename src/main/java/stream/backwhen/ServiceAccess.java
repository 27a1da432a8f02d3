/*
 * Drives startup and service selection on the Android screen. bootstrap shows a loading pane and
 * loads panel settings for the current endpoint on a background pool. Back on the UI thread it
 * opens the login, restores a saved session or enters the TV service. Screens share a set of
 * helpers: body makes a gradient column, title and button append styled rows, and present wraps
 * the column in a centered scrolling pane and focuses its first button. Announcements show one at
 * a time, tracked by two static weak references to the owning activity and its dialog. Preferences
 * come from ServiceConfig's shared store.
 */
package stream.backwhen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

final class ServiceAccess {
    /**
     * Preference key holding the last service passed to enter, such as astv or retro.
     */
    private static final String MODE = "last_service";
    /**
     * Intent extra that, when true, sends startup straight to the login instead of restoring a
     * saved session.
     */
    private static final String CHOOSER = "ace_retro.choose_service";
    private static final String ENDPOINT = "panel_endpoint";
    /**
     * Settings loads run here rather than on the UI thread because ServiceConfig.load makes a
     * network request with six-second timeouts.
     */
    private static final Executor SETTINGS = Executors.newFixedThreadPool(2);
    /**
     * Weak references let a finished activity be collected; a non-null activity here makes
     * showMessage refuse to open a second announcement.
     */
    private static WeakReference<Activity> showingMessage = new WeakReference<>(null);
    private static WeakReference<AlertDialog> announcementDialog = new WeakReference<>(null);
    static void bootstrap(final ProviderActivity application) {
        // A finished update stage is cleared first; a pending permission stage restarts the update
        // and closes this activity without loading services.
        if ("success".equals(UpdateState.stage(application))) UpdateState.clearCompleted(application);
        if ("permission".equals(UpdateState.stage(application))) { AppUpdate.start(application); application.finish(); return; }
        ServiceAccounts.remember(application);
        application.serviceInvalidate();
        // Revision and endpoint are captured after the invalidate so the callback can detect a
        // newer start or endpoint change during the load and drop the stale result.
        final int startupRevision = application.serviceRevision();
        final String endpoint = application.serviceEndpoint();
        preferences(application).edit().putString(ENDPOINT, endpoint).apply();
        loading(application);
        SETTINGS.execute(() -> {
            final ServiceConfig configuration = ServiceConfig.load(application, endpoint);
            application.runOnUiThread(() -> {
                if (gone(application) || startupRevision != application.serviceRevision() || !endpoint.equals(application.serviceEndpoint())) return;
                // The chooser extra wins over a saved login; with neither, the TV service is
                // entered.
                if (application.getIntent().getBooleanExtra(CHOOSER, false)) application.serviceLogin();
                else if (ProviderVault.hasSaved(application)) application.serviceRestore();
                else enter(application, "astv");
            });
        });
    }

    /**
     * Stores the choice under the MODE key and calls RetroProviderSession.activate(null) on both
     * paths; retro invalidates the service and opens the guide, anything else goes to login.
     */
    private static void enter(ProviderActivity application, String service) {
        if (gone(application)) return;
        preferences(application).edit().putString(MODE, service).apply();
        if ("retro".equals(service)) {
            application.serviceInvalidate();
            RetroProviderSession.activate(null);
            application.serviceOpenGuide();
        } else { RetroProviderSession.activate(null); application.serviceLogin(); }
    }

    /**
     * Buttons appear only for services the config enables. Saved accounts sit under the TV button,
     * and the extra sign-in button appears only when a login is saved. The update button is always
     * added.
     */
    private static void chooser(final ProviderActivity application, ServiceConfig configuration) {
        LinearLayout box = body(application);
        Branding.logo(box, 95);
        title(box, "Ace Retro TV", 29, 0xFFFFD46B);
        title(box, "Choose your service", 18, 0xFFD7E2FA);
        if (configuration.astv) button(box, "TV service", () -> enter(application, "astv"));
        if (configuration.astv) ServiceAccounts.addSaved(application, box);
        if (configuration.astv && ProviderVault.hasSaved(application)) button(box, "Sign into another TV service", () -> ServiceAccounts.other(application));
        if (configuration.retro) button(box, "Free Retro Channels", () -> enter(application, "retro"));
        if (application.serviceTrial()) button(box, "Panel setup", application::serviceSetup);
        button(box, "Update app", () -> AppUpdate.start(application));
        present(application, box);
    }

    /**
     * restoreDefault rewrites the active sealed login before serviceRestore runs, so the restore
     * picks up the default account.
     */
    private static void restoreDefaultSession(ProviderActivity application) { ServiceAccounts.restoreDefault(application); application.serviceRestore(); }
    private static void enterRetro(ProviderActivity application) { enter(application, "retro"); }
    private static void switchServiceAction(ProviderActivity application) { switchService(application); }

    static void restoreFailed(ProviderActivity application) {
        if (gone(application)) return;
        StartupScreen.show(application, true);
    }

    static String endpoint(Context application) { return PreviewPanel.updates(application); }
    static boolean free(Context application) { return false; }
    static void switchService(Activity application) { SavedServices.open(application); }

    /**
     * Returns true to consume the menu key only when free(application) holds, otherwise false so
     * the caller can pass the key on. Repeats from a held key are consumed without opening another
     * dialog.
     */
    static boolean freeMenu(Activity application, int key, KeyEvent event) {
        if (!free(application) || key != KeyEvent.KEYCODE_MENU) return false;
        if (event.getRepeatCount() == 0) {
            Dialog dialog = new Dialog(application);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout box = body(application);
            title(box, "Free Retro Channels", 23, 0xFFFFD46B);
            button(box, "Switch service", () -> { dialog.dismiss(); switchService(application); });
            button(box, "Update app", () -> { dialog.dismiss(); AppUpdate.start(application); });
            button(box, "Close", dialog::dismiss);
            dialog.setContentView(box);
            dialog.show();
            // Width is capped at 520dp or the screen minus 32dp; at density 2 on a 720px screen,
            // min(1040, 656) gives 656px.
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.getWindow().setLayout(Math.min(dp(application, 520), application.getResources().getDisplayMetrics().widthPixels - dp(application, 32)), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // Child 0 is the title, so child 1 is the Switch service button.
            box.getChildAt(1).requestFocus();
        }
        return true;
    }

    static void onGuideStart(Activity application) {
        AnnouncementWatcher.start(application, true);
    }

    /**
     * Flushes receipts first. When servicePolicy is set and the current service is disabled, it
     * switches service instead of announcing. Otherwise it shows the first unseen notice, so at
     * most one per call.
     */
    static void receiveAnnouncement(Activity application, ServiceConfig configuration, String endpoint, boolean servicePolicy) {
        if (gone(application)) return;
        MessageReceipts.flush(application, endpoint);
        if (servicePolicy && !configuration.enabled(free(application) ? "retro" : "astv")) { switchService(application); return; }
        for (final ServiceConfig.Notice notice : configuration.notices) {
            // A notice counts as seen if its per-id flag is set or its id matches the single value
            // stored for the endpoint.
            if (preferences(application).getBoolean("message_seen:" + endpoint + ":" + notice.id, false)
                    || notice.id.equals(preferences(application).getString("message_seen:" + endpoint, ""))) continue;
            showMessage(application, notice, endpoint);
            break;
        }
    }

    /**
     * Only the activity that opened the announcement can close it; calls from any other activity
     * are ignored.
     */
    static void dismissAnnouncement(Activity activity) {
        if (showingMessage.get() != activity) return;
        AlertDialog dialog = announcementDialog.get();
        if (dialog != null) dialog.dismiss();
        showingMessage.clear();
        announcementDialog.clear();
    }

    private static void showMessage(Activity application, final ServiceConfig.Notice notice, final String endpoint) {
        // Requires a live, focused activity, no announcement already open, and a notice with both
        // id and text.
        if (gone(application) || !application.hasWindowFocus() || showingMessage.get() != null || notice.text.isEmpty() || notice.id.isEmpty()) return;
        // The flag is scoped per endpoint and notice id, as message_seen:<endpoint>:<id>.
        final String seenKey = "message_seen:" + endpoint + ":" + notice.id;
        if (preferences(application).getBoolean(seenKey, false)) return;
        String messageTitle = notice.title.isEmpty() ? "Service announcement" : notice.title;
        ScrollView scrollView = new ScrollView(application);
        TextView textView = new TextView(application);
        textView.setText(notice.text);
        textView.setTextSize(18);
        textView.setTextColor(0xFFF2F5FF);
        int padding = dp(application, 20);
        textView.setPadding(padding, padding, padding, padding);
        scrollView.addView(textView);
        showingMessage = new WeakReference<>(application);
        // Only OK acknowledges the notice and sets its flag; cancelling leaves it unseen so it can
        // show again later. On dismiss the shared references are cleared only while this activity
        // still owns them.
        AlertDialog dialog = new AlertDialog.Builder(application).setTitle(messageTitle).setView(scrollView)
            .setPositiveButton("OK", (clickedDialog, which) -> { MessageReceipts.acknowledge(application, seenKey); preferences(application).edit().putBoolean(seenKey, true).apply(); })
            .setOnCancelListener(clickedDialog -> {})
            .setOnDismissListener(clickedDialog -> { if (showingMessage.get() == application) { showingMessage.clear(); announcementDialog.clear(); } }).create();
        announcementDialog = new WeakReference<>(dialog);
        dialog.show();
    }

    private static ServiceConfig currentConfig(Context application) {
        return ServiceConfig.cached(application, endpoint(application));
    }

    private static SharedPreferences preferences(Context application) {
        return ServiceConfig.preferences(application);
    }

    /**
     * True once the activity is finishing or destroyed; UI work is skipped then.
     */
    private static boolean gone(Activity application) { return application.isFinishing() || application.isDestroyed(); }
    private static void loading(Activity application) { LinearLayout box = body(application); Branding.logo(box, 95); title(box, "Ace Retro TV", 29, 0xFFFFD46B); title(box, "Loading services…", 18, 0xFFD7E2FA); present(application, box); }

    /**
     * Vertical, centered column with 22dp padding and a dark blue top-to-bottom gradient; callers
     * append rows with title and button.
     */
    static LinearLayout body(Activity application) {
        LinearLayout box = new LinearLayout(application);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = dp(application, 22);
        box.setPadding(padding, padding, padding, padding);
        box.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xFF142969, 0xFF080E26}));
        return box;
    }

    static void title(LinearLayout box, String text, int size, int color) {
        TextView view = new TextView(box.getContext());
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, dp(box.getContext(), 8), 0, dp(box.getContext(), 10));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, natural height.
        box.addView(view, new LinearLayout.LayoutParams(-1, -2));
    }

    static void button(LinearLayout box, String text, Runnable click) {
        Button button = new Button(box.getContext());
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(0xFFF4F7FF);
        button.setTextSize(17);
        button.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        button.setOnClickListener(view -> click.run());
        // Focus swaps in a fresh drawable, gold fill and gold stroke when focused, blue otherwise.
        // Once focus has moved, the unfocused stroke is 2dp, not the initial 1dp.
        button.setOnFocusChangeListener((view, hasFocus) -> {
            GradientDrawable focused = new GradientDrawable();
            focused.setColor(hasFocus ? 0xFF9E7836 : 0xFF23345C);
            focused.setCornerRadius(dp(box.getContext(), 7));
            focused.setStroke(dp(box.getContext(), 2), hasFocus ? 0xFFFFD46B : 0xFF536B9B);
            view.setBackground(focused);
        });
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(0xFF23345C);
        normal.setCornerRadius(dp(box.getContext(), 7));
        normal.setStroke(dp(box.getContext(), 1), 0xFF536B9B);
        button.setBackground(normal);
        // Full width, 47dp tall, with a 9dp gap above each button.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(box.getContext(), 47));
        params.topMargin = dp(box.getContext(), 9);
        box.addView(button, params);
    }

    private static void present(Activity application, LinearLayout box) {
        FrameLayout root = new FrameLayout(application);
        root.setBackgroundColor(0xFF080E26);
        ScrollView scroll = new ScrollView(application);
        scroll.setFillViewport(true);
        scroll.addView(box);
        int screenWidth = application.getResources().getDisplayMetrics().widthPixels;
        // Pane width is the smaller of 560dp and the screen minus 28dp, full height, centered.
        FrameLayout.LayoutParams pane = new FrameLayout.LayoutParams(Math.min(dp(application, 560), screenWidth - dp(application, 28)), -1, Gravity.CENTER);
        root.addView(scroll, pane);
        application.setContentView(root);
        // Posted so it runs after layout. Focus goes to the first Button child, past the logo and
        // titles; nothing is focused when the column has no buttons.
        root.post(() -> { if (gone(application)) return; for (int index = 0; index < box.getChildCount(); index++) if (box.getChildAt(index) instanceof Button) { box.getChildAt(index).requestFocus(); break; } });
    }

    /**
     * Converts dp to pixels with rounding; 22dp at density 1.5 gives 33px.
     */
    private static int dp(Context application, int value) { return Math.round(value * application.getResources().getDisplayMetrics().density); }

    static void attachLoginActions(final ProviderActivity application, LinearLayout box) {
        Branding.login(box);
    }
}
