/*
 * Runs the sign-in screen for services that answer a player_api.php JSON API. A service list is
 * fetched through PreviewPanel and chosen in a spinner. Credentials are then checked and live
 * streams downloaded on one background thread, and a RetroProviderSession is activated before the
 * guide activity starts. At startup, a sign-in saved in ProviderVault is replayed if its server is
 * still listed. Each background job captures the current generation number and posts results
 * through deliver, which drops them once generation has moved on, so a newer load, sign-in,
 * rebuild or destroy cancels older work.
 */
package stream.backwhen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProviderActivity extends Activity {
    private static final String PANEL_KEY = "panel_base_url";
    /**
     * A single worker thread, so loads, restores and sign-ins run strictly in submission order.
     */
    private final ExecutorService jobs = Executors.newSingleThreadExecutor();
    private final ArrayList<Provider> providers = new ArrayList<>();
    private Spinner picker; private EditText username, password; private TextView status; private Button signIn;
    /**
     * generation is volatile because workers read it in signIn while the UI thread bumps and
     * compares it. manualLogin makes the next restoreOrLoad skip the saved sign-in once.
     */
    private volatile int generation; private boolean manualLogin;
    /**
     * Converts dp to pixels, e.g. 12 at density 2.0 gives 24.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    private TextView text(String s, int size) {
        TextView t = new TextView(this); t.setText(s); t.setTextSize(size); t.setTextColor(0xFFECF0FF); return t;
    }
    private GradientDrawable background(int fill, int stroke) {
        GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(5)); d.setStroke(dp(2), stroke); return d;
    }
    /**
     * The focused state is added first because a StateListDrawable uses the first matching entry,
     * and the empty state set matches every state.
     */
    private void focusStyle(View v) {
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{android.R.attr.state_focused}, background(0xFF354871, 0xFFFFD582));
        d.addState(new int[]{}, background(0xFF222D4E, 0xFF465578));
        v.setBackground(d);
        int pad = dp(4); v.setPadding(dp(12), pad, dp(12), pad);
    }
    private Button button(String label, Runnable action) {
        Button b = new Button(this); b.setText(label); b.setTextColor(0xFFECF0FF); b.setAllCaps(false); b.setMinHeight(dp(42));
        focusStyle(b); b.setOnClickListener(v -> action.run()); return b;
    }
    private void addButton(LinearLayout row, Button b) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(4), dp(8), dp(4)); row.addView(b, lp);
    }

    private EditText field(String label, boolean secret) {
        EditText e = new EditText(this); e.setTextColor(0xFFECF0FF); e.setHintTextColor(0xFFB9C4E5); e.setTextSize(16);
        e.setHint(label);
        e.setContentDescription(label);
        // Secret fields get the password variation, while other fields only turn off suggestions.
        int variation = secret ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        e.setInputType(InputType.TYPE_CLASS_TEXT | variation); e.setSingleLine(true);
        focusStyle(e); return e;
    }
    private void addField(LinearLayout column, View v) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(41));
        lp.setMargins(0, dp(5), 0, 0);
        column.addView(v, lp);
    }
    private void login() {
        // Rebuilding the views invalidates any pending callback that would touch the old ones.
        ++generation;
        // Outside a service switch, any active session is cleared whenever the sign-in screen is
        // built.
        if (!SavedServices.switching(this)) RetroProviderSession.activate(null);
        providers.clear();
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF142969, 0xFF080E26}));
        setContentView(scroll);
        FrameLayout screen = new FrameLayout(this);
        screen.setPadding(dp(20), dp(12), dp(20), dp(12));
        scroll.addView(screen, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout in = new LinearLayout(this); in.setOrientation(LinearLayout.VERTICAL);
        in.setPadding(dp(24), dp(15), dp(24), dp(12));
        in.setBackground(background(0xFF101D48, 0xFFD8953A));
        // The card is 460dp wide, capped at screen width minus 40dp, e.g. a 720px screen at
        // density 2 gives min(920, 640) = 640px.
        int width = Math.min(dp(460), getResources().getDisplayMetrics().widthPixels - dp(40));
        screen.addView(in, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        TextView t = text("Ace Retro TV", 32); t.setGravity(Gravity.CENTER); t.setTypeface(Typeface.MONOSPACE, Typeface.BOLD); t.setTextColor(0xFFFFD582); in.addView(t);
        TextView s = text("Sign in", 15); s.setGravity(Gravity.CENTER); s.setPadding(0,0,0,dp(8)); s.setTextColor(0xFFBDCBED); in.addView(s);
        // setOptions needs picker assigned, so it runs right after construction. With no providers
        // loaded yet, it hides the picker.
        picker = new ServicePicker(this, Spinner.MODE_DROPDOWN); picker.setContentDescription("Service"); picker.setFocusable(true); focusStyle(picker); setOptions();
        addField(in, picker);
        username = field("Username", false); password = field("Password", true);
        // Turning off view state saving keeps typed credentials out of the saved instance state.
        username.setSaveEnabled(false); password.setSaveEnabled(false);
        addField(in, username); addField(in, LoginKeyboard.withEye(this, password));
        LoginKeyboard.attach(this, username, false); LoginKeyboard.attach(this, password, true);
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER);
        signIn = button("Sign in", this::signIn); addButton(row, signIn);
        DeviceLink.attach(this, row);
        in.addView(row);
        status = text("", 15); status.setGravity(Gravity.CENTER); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); in.addView(status);
        ServiceAccess.attachLoginActions(this, in);
        restoreOrLoad();
    }

    private void restoreOrLoad() {
        // While switching services, always present the selectable service list.
        if (SavedServices.switching(this)) { loadProviders(); return; }
        // The manual-login request is consumed once, so a later restore may replay the saved
        // sign-in again.
        if (manualLogin) { manualLogin = false; loadProviders(); return; }
        if (!ProviderVault.hasSaved(this)) { loadProviders(); return; }
        // The worker only reads the vault and the network, and every view change goes through
        // deliver with this revision.
        final int revision = ++generation;
        StartupScreen.show(this, false);
        jobs.execute(() -> {
            try {
                ProviderVault.Saved saved = ProviderVault.read(this);
                // A saved server that is no longer listed is treated like having no saved sign-in,
                // so restoreFailed runs.
                if (saved == null || !isSavedServerListed(saved.server)) throw new IOException("No saved provider");
                RetroProviderSession session = authenticate(saved, revision);
                deliver(revision, () -> { RetroProviderSession.activate(session); openGuide(); });
            } catch (Exception e) {
                deliver(revision, () -> ServiceAccess.restoreFailed(this));
            }
        });
    }

    private void loadProviders() {
        final int revision = ++generation;
        // Sign-in is disabled and the list emptied first, so nothing can be submitted against the
        // old list while the fetch runs.
        signIn.setEnabled(false); providers.clear(); setOptions();
        // Read on the UI thread and captured for the worker.
        final String defaultPanel = providersEndpoint();
        status.setText("Loading services…");
        jobs.execute(() -> {
            try {
                // Any exception, including a failed built-in fallback, ends in the connection
                // message below.
                ArrayList<Provider> loaded = (ArrayList<Provider>) PreviewPanel.providerList(this, defaultPanel);
                deliver(revision, () -> {
                    providers.clear(); providers.addAll(loaded); setOptions(); signIn.setEnabled(!providers.isEmpty());
                    // Focus goes to the picker, or to the username field when the picker refuses
                    // it, as it does when a single provider left it unfocusable.
                    if (!providers.isEmpty() && !picker.requestFocus()) username.requestFocus();
                    status.setText(providers.isEmpty() ? "No services are available. Please contact support." : "");
                });
            } catch (Exception e) {
                deliver(revision, () -> { providers.clear(); setOptions(); status.setText("Could not load services. Check your connection and reload."); });
            }
        });
    }

    static ArrayList<Provider> fetchProviders(String endpoint) throws Exception {
        // Expects an object with a providers array. A non-200 answer, a body over the small limit,
        // a missing array or an entry without a name throws and fails the whole list.
        JSONArray entries = new JSONObject(fetch(endpoint, true)).getJSONArray("providers");
        ArrayList<Provider> list = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            URL url;
            // Unparseable URLs are skipped. Accepted ones lose trailing slashes, so api can append
            // its path and saved servers can be matched by plain equality.
            try { url = new URL(entry.optString("url")); } catch (MalformedURLException e) { continue; }
            // Entries that are not plain base URLs are skipped.
            if (isBaseUrl(url)) list.add(new Provider(entry.getString("name"), url.toString().replaceAll("/+$", "")));
        }
        return list;
    }

    private void setOptions() {
        // Index 0 is a placeholder with an empty url, which signIn rejects, so a real service must
        // be chosen.
        ArrayList<Provider> items = new ArrayList<>(); items.add(new Provider("Select service", "")); items.addAll(providers);
        ArrayAdapter<Provider> adapter = new ArrayAdapter<Provider>(this, android.R.layout.simple_spinner_item, items) {
            @Override public View getView(int i, View c, ViewGroup p) { return text(getItem(i).name, 17); }
            @Override public View getDropDownView(int i, View c, ViewGroup p) {
                TextView t = text(getItem(i).name, 17); t.setBackgroundColor(0xFF222D4E);
                int pad = dp(12); t.setPadding(dp(14), pad, dp(14), pad); return t;
            }
        };
        picker.setAdapter(adapter);
        int count = providers.size();
        // More than one provider leaves the picker usable. Exactly one is preselected at index 1
        // and the picker is locked. None hides it.
        if (count > 1) { picker.setVisibility(View.VISIBLE); picker.setEnabled(true); picker.setFocusable(true); }
        else if (count == 1) { picker.setSelection(1); picker.setVisibility(View.VISIBLE); picker.setFocusable(false); picker.setEnabled(false); }
        else picker.setVisibility(View.GONE);
    }

    private void signIn() {
        ServiceAccounts.capture(this);
        Provider provider = (Provider) picker.getSelectedItem();
        final String user = username.getText().toString().trim(), pass = password.getText().toString();
        // The username is trimmed but the password is not, and the placeholder's empty url also
        // fails this check.
        if (provider == null || provider.url.isEmpty() || user.isEmpty() || pass.isEmpty()) { status.setText("Enter your username and password. Select a service if prompted."); return; }
        ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(password.getWindowToken(),0);
        // Taking a new revision cancels any pending load or restore results.
        final int revision = ++generation; signIn.setEnabled(false); status.setText("Signing in…");
        jobs.execute(() -> {
            try {
                ProviderVault.Saved saved = new ProviderVault.Saved(provider.url, user, pass);
                RetroProviderSession session = authenticate(saved, revision);
                // If another job or destroy took over during the network calls, nothing is saved
                // or shown.
                if (generation != revision) return;
                // Persist the newly authenticated provider before publishing
                // the session to the guide.
                boolean persisted = true;
                try {
                    // A save failure does not block the sign-in. It only produces a toast on the
                    // UI thread.
                    ProviderVault.save(this, saved); ServiceAccounts.signedIn(this);
                } catch (Exception e) { persisted = false; }
                final boolean continueLogin = persisted;
                // On any failure, including LoginRejected, the button is re-enabled only if
                // providers exist, and the message tells a refused account from other errors.
                deliver(revision, () -> {
                    if (!continueLogin) Toast.makeText(this, "Device could not save this sign-in.", Toast.LENGTH_LONG).show();
                    StartupScreen.serviceName(this, serviceSelectedName());
                    RetroProviderSession.activate(session); password.setText(""); openGuide();
                });
            } catch (Exception e) { deliver(revision, () -> { signIn.setEnabled(!providers.isEmpty()); status.setText(e instanceof LoginRejected ? "Sign-in rejected. Check your service and account details." : "Could not sign in or load live channels. Check the provider and retry."); }); }
        });
    }

    /**
     * Makes two calls. The plain player_api request returns user_info, and action=get_live_streams
     * then returns the stream array used to build the session.
     */
    RetroProviderSession authenticate(ProviderVault.Saved saved, int revision) throws Exception {
        Provider provider = new Provider("", saved.server);
        JSONObject info = new JSONObject(fetch(api(provider, saved.username, saved.password, ""), false)).optJSONObject("user_info");
        // auth must read "1" or "true" in any case, and a missing status counts as Active. So
        // {"auth":1} passes, while {"auth":1,"status":"Expired"} throws LoginRejected.
        boolean allowed = info != null && ("1".equals(info.optString("auth")) || "true".equalsIgnoreCase(info.optString("auth")));
        if (!allowed || !"Active".equalsIgnoreCase(info.optString("status", "Active"))) throw new LoginRejected();
        // The progress text goes through deliver, so it is dropped if this revision is stale. The
        // null check covers restores that run before login has built the views.
        deliver(revision, () -> { if (status != null) status.setText("Loading live channels for the retro guide…"); });
        JSONArray streams = new JSONArray(fetch(api(provider, saved.username, saved.password, "get_live_streams"), false));
        return RetroProviderSession.create(provider.url, saved.username, saved.password, info, streams);
    }

    private void openGuide() {
        Intent i = new Intent().setClassName(this, "stream.backwhen.MainActivity");
        boolean switching = SavedServices.switching(this);
        // During a service switch, the guide starts in a fresh task with RESULT_OK set for the
        // caller. Otherwise it starts normally. In both cases this activity finishes.
        if (switching) {
            setResult(RESULT_OK);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        startActivity(i); finish();
    }

    @Override protected void onDestroy() {
        // Invalidate before shutdown so no pending callback runs afterwards.
        ++generation;
        jobs.shutdownNow(); super.onDestroy();
    }

    private void deliver(final int revision, final Runnable r) {
        // Runs the action only if no newer revision has started and the activity is still alive.
        runOnUiThread(() -> { if (generation == revision && !isFinishing() && !isDestroyed()) r.run(); });
    }

    /**
     * UTF-8 is always supported, so the AssertionError is never reached.
     */
    private static String encode(String v) { try { return URLEncoder.encode(v, "UTF-8"); } catch (UnsupportedEncodingException e) { throw new AssertionError(e); } }
    private static String api(Provider p, String user, String pass, String action) {
        // Credentials are form-encoded into the query, e.g. user "a b" becomes username=a+b, and
        // action is appended only when non-empty.
        String url = p.url + "/player_api.php?username=" + encode(user) + "&password=" + encode(pass);
        return action.isEmpty() ? url : url + "&action=" + action;
    }
    static String fetch(String url, boolean smallResponse) throws IOException {
        HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
        // Redirects are not followed, so a 3xx answer fails the 200 check below.
        c.setInstanceFollowRedirects(false); c.setUseCaches(false); c.setConnectTimeout(12000); c.setReadTimeout(25000);
        c.setRequestProperty("Accept", "application/json");
        try {
            // Limits count chars, not bytes: 128K for provider lists and 48M for API answers such
            // as the live stream list.
            int maximum = smallResponse ? 128 * 1024 : 48 * 1024 * 1024;
            if (c.getResponseCode() != 200) throw new IOException("Unexpected response");
            try (Reader r = new InputStreamReader(c.getInputStream(), "UTF-8")) {
                StringBuilder b = new StringBuilder(); char[] buf = new char[8192]; int n;
                while ((n = r.read(buf)) != -1) {
                    // The check runs before appending, so the read stops as soon as the next chunk
                    // would pass the limit.
                    if (b.length() + n > maximum) throw new IOException("Response too large");
                    b.append(buf,0,n);
                }
                return b.toString();
            }
        } finally { c.disconnect(); }
    }
    private boolean isSavedServerListed(String saved) throws Exception {
        // Fetches the provider list again and compares the saved server with the normalized URLs.
        // On a match, it records that provider's name for the startup screen.
        for (Provider p : (ArrayList<Provider>) PreviewPanel.providerList(this, providersEndpoint())) if (saved.equals(p.url)) { StartupScreen.serviceName(this, p.toString()); return true; }
        return false;
    }

    private static boolean isBaseUrl(URL url) {
        // Only http or https URLs with a host and no user info, query or fragment pass, so an
        // entry carrying ?x=1 is dropped.
        return ("https".equals(url.getProtocol()) || "http".equals(url.getProtocol()))
            && !url.getHost().isEmpty() && url.getUserInfo() == null && url.getQuery() == null && url.getRef() == null;
    }
    private String providersEndpoint() {
        return "https://provider-panel.example/ZEROTV/zero3/index.php?providers=1";
    }
    /**
     * A distinct IOException subtype, so signIn can tell a refused account from a failed request.
     */
    private static final class LoginRejected extends IOException {}
    private static final class Provider {
        final String name, url; Provider(String name, String url) { this.name = name; this.url = url; } @Override public String toString() { return name; }
    }

    @Override public void onCreate(Bundle b) {
        // Fullscreen is set before any content view exists.
        super.onCreate(b); getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ServiceAccess.bootstrap(this);
    }

    /**
     * Package-level hooks through which the Service helpers drive this activity's steps and read
     * its state.
     */
    void serviceRestore() { restoreOrLoad(); }
    void serviceManualLogin() { manualLogin = true; login(); }
    void serviceLoadProviders() { loadProviders(); }
    void serviceStatus(String value) { status.setText(value); }
    /**
     * Lets helpers cancel pending results the same way a new job does.
     */
    void serviceInvalidate() { ++generation; }
    int serviceRevision() { return generation; }
    void serviceSetup() {}
    boolean serviceTrial() { return false; }
    String serviceEndpoint() { return providersEndpoint(); }
    /**
     * Empty when the picker has not been built or has no selection.
     */
    String serviceSelectedName() { return picker == null || picker.getSelectedItem() == null ? "" : picker.getSelectedItem().toString(); }
    /**
     * The placeholder at position 0 passes an empty url along with the credential fields and the
     * sign-in button.
     */
    void serviceChosen(int position) {
        Provider provider = (Provider) picker.getItemAtPosition(position);
        if (provider != null) SavedServices.choose(this, provider.url, username, password, signIn);
    }
    void serviceLogin() { login(); }
    void serviceOpenGuide() { openGuide(); }

}
