/*
 * Keeps saved TV service logins in the provider_session preferences so a user can switch between
 * accounts. Each login is keyed by ServiceConfig.recipient's hash of server and username. archive
 * copies the current sealed login to saved_account:<key> and a display name to account_name:<key>;
 * the first archived identity becomes the default. capture records a name per activity that
 * signedIn consumes, and other sets a flag that skipRestore reads once.
 */
package stream.backwhen;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.LinearLayout;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

final class ServiceAccounts {
    private static final String DEFAULT_LOGIN_KEY = "default_sealed_login";
    /**
     * Weak keys drop an activity's entry once the activity is collected.
     */
    private static final Map<ProviderActivity, String> NAMES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final WeakHashMap<ProviderActivity, Boolean> OTHER = new WeakHashMap<>();

    static void capture(ProviderActivity activity) {
        NAMES.put(activity, activity.serviceSelectedName());
    }

    static void signedIn(ProviderActivity activity) {
        // remove makes the captured name single-use.
        archive(activity, NAMES.remove(activity));
    }

    static void remember(Context context) {
        archive(context, null);
    }

    /**
     * Does nothing without a sealed login or a readable vault entry. Any exception is swallowed
     * before commit, leaving preferences unchanged.
     */
    private static void archive(Context context, String displayName) {
        SharedPreferences settings = context.getSharedPreferences("provider_session", Context.MODE_PRIVATE);
        String sealed = settings.getString("sealed_login", "");
        if (sealed.isEmpty()) return;
        try {
            ProviderVault.Saved login = ProviderVault.read(context);
            if (login == null) return;
            String key = ServiceConfig.recipient(login.server, login.username);
            SharedPreferences.Editor editor = settings.edit().putString("saved_account:" + key, sealed);
            String fallback = login.server;
            // An activity uses the given name, else the stored name, else the server; other
            // contexts always use the server.
            String name = context instanceof ProviderActivity
                ? (displayName == null || displayName.isEmpty() ? settings.getString("account_name:" + key, fallback) : displayName)
                : fallback;
            editor.putString("account_name:" + key, name);
            String defaultKey = settings.getString("default_identity", "");
            // The default is set only when none exists or the same identity is archived again, so
            // a different account never replaces it.
            if (defaultKey.isEmpty() || defaultKey.equals(key)) {
                editor.putString(DEFAULT_LOGIN_KEY, sealed).putString("default_identity", key);
            }
            editor.commit();
        } catch (Exception ignored) {}
    }

    /**
     * Archives the current login first so it isn't lost when the active sealed login is
     * overwritten with the default.
     */
    static void restoreDefault(Context context) {
        remember(context);
        SharedPreferences settings = context.getSharedPreferences("provider_session", Context.MODE_PRIVATE);
        String defaultSealed = settings.getString(DEFAULT_LOGIN_KEY, "");
        if (!defaultSealed.isEmpty()) {
            settings.edit().putString("sealed_login", defaultSealed).commit();
        }
    }

    /**
     * Lists every saved account except the default, ordered by hash key through the TreeMap, named
     * "Saved TV service" when no name was stored.
     */
    static void addSaved(final ProviderActivity activity, LinearLayout box) {
        final SharedPreferences settings = activity.getSharedPreferences("provider_session", Context.MODE_PRIVATE);
        String defaultKey = settings.getString("default_identity", "");
        TreeMap<String, String> accounts = new TreeMap<>();
        for (String key : settings.getAll().keySet()) {
            if (!key.startsWith("saved_account:")) continue;
            String identity = key.substring("saved_account:".length());
            if (identity.equals(defaultKey)) continue;
            accounts.put(identity, settings.getString("account_name:" + identity, "Saved TV service"));
        }
        for (Map.Entry<String, String> account : accounts.entrySet()) {
            ServiceAccess.button(box, "Continue " + account.getValue(), () -> {
                // The sealed login is read at click time, so an entry removed since the screen was
                // built does nothing. It is committed before serviceLogin reads it.
                String selected = settings.getString("saved_account:" + account.getKey(), "");
                if (selected.isEmpty()) return;
                settings.edit().putString("sealed_login", selected).commit();
                RetroProviderSession.activate(null);
                ServiceConfig.preferences(activity).edit().putString("last_service", "astv").apply();
                activity.serviceLogin();
            });
        }
    }

    /**
     * Archives the current login, sets the flag that makes skipRestore true once, forces the TV
     * service and opens a fresh login.
     */
    static void other(ProviderActivity activity) {
        remember(activity);
        OTHER.put(activity, true);
        RetroProviderSession.activate(null);
        ServiceConfig.preferences(activity).edit().putString("last_service", "astv").apply();
        activity.serviceInvalidate();
        activity.serviceLogin();
    }

    static boolean skipRestore(ProviderActivity activity) {
        return OTHER.remove(activity) != null;
    }
}
