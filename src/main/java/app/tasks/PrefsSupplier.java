/*
 * Supplies values for MainActivity through invoke(): kind 0 opens the private preferences file
 * "backwhen", and any other kind returns the installation id stored under "iid", creating a random
 * UUID on the first call.
 */
package app.tasks;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import stream.backwhen.MainActivity;

public final class PrefsSupplier implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final MainActivity activity;

    public PrefsSupplier(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override // Function0
    public final Object invoke() {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                return mainActivity.getSharedPreferences("backwhen", Context.MODE_PRIVATE);
            default:
                SharedPreferences prefs = mainActivity.prefs();
                String id = prefs.getString("iid", null);
                if (id != null) {
                    return id;
                }
                // First run: create and persist an installation id.
                String uuid = UUID.randomUUID().toString();
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so a later read already sees this id.
                mainActivity.prefs().edit().putString("iid", uuid).apply();
                return uuid;
        }
    }
}
