package app.tasks;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import n.P_2;

import s0.G_2;
import s0.Y_2;

import stream.backwhen.MainActivity;

import x.E_2;

/**
 * Posted job whose branch is picked by kind: 0 handles a finished update download, 1 pushes radar
 * and weather into the guide, 2 refreshes a selection queue, and any other value hands extra to an
 * E_2 handler.
 */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;
    public final Object extra;

    /**
     * Radar constructor, always kind 1. Its argument order differs from the generic constructor,
     * where target comes first.
     */
    public DispatchRunnable(byte[] radar, MainActivity mainActivity, WeatherInfo weatherInfo) {
        this.kind = 1;
        this.payload = radar;
        this.target = mainActivity;
        this.extra = weatherInfo;
    }

    /**
     * target, payload and extra must have the types the chosen kind casts them to, or run throws
     * ClassCastException.
     */
    public DispatchRunnable(Object target, Object payload, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.target;
                // Cleared before either outcome is handled, so the flag is off even if the install
                // step below throws.
                mainActivity.updateDownloading = false;
                File file = (File) this.payload;
                final UpdateInfo updateInfo = (UpdateInfo) this.extra;
                // A null file marks a failed download. The note is shown and UpdateDownloader is
                // posted again after 5000 ms.
                if (file == null) {
                    GuideView guideView = mainActivity.guideView;
                    if (guideView == null) {
                        K0.a_2.g("cable");
                        throw null;
                    }
                    guideView.setUpdateNote("UPDATE FAILED - TRY LATER");
                    mainActivity.mainHandler.postDelayed(new UpdateDownloader(mainActivity, updateInfo, 1), 5000);
                } else {
                    GuideView guideView2 = mainActivity.guideView;
                    if (guideView2 == null) {
                        K0.a_2.g("cable");
                        throw null;
                    }
                    guideView2.setUpdateNote("UPDATE " + updateInfo.version + " READY - HOLD OK");
                    // Below API 26 there is no per-app install permission to check. From 26 on,
                    // without it the user is sent to this package's unknown-sources settings, and
                    // the installer is not opened on this pass.
                    if (Build.VERSION.SDK_INT < 26 || mainActivity.getPackageManager().canRequestPackageInstalls()) {
                        d.b_2 strategy = FileProvider.c(mainActivity, mainActivity.getPackageName() + ".updates");
                        String canonicalPath;
                        // The canonical path resolves symlinks and ".." before root matching. An
                        // IOException is rethrown as IllegalArgumentException.
                        try {
                            canonicalPath = file.getCanonicalPath();
                        } catch (IOException e) {
                            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
                        }
                        // Pick the configured root with the longest path that contains the file.
                        Map.Entry entry = null;
                        for (Map.Entry entry2 : (Set<Map.Entry>) strategy.b.entrySet()) {
                            String path = ((File) entry2.getValue()).getPath();
                            if (d.b_2.a(canonicalPath, path) && (entry == null || path.length() > ((File) entry.getValue()).getPath().length())) {
                                entry = entry2;
                            }
                        }
                        // A file outside every configured root stops here with
                        // IllegalArgumentException.
                        if (entry == null) {
                            throw new IllegalArgumentException("Failed to find configured root that contains " + canonicalPath);
                        }
                        String path2 = ((File) entry.getValue()).getPath();
                        String relative;
                        // Strips the root plus its separator. For example, root "/x/updates" and
                        // file "/x/updates/a.apk" give "a.apk", the same as root "/x/updates/".
                        if (path2.endsWith("/")) {
                            relative = canonicalPath.substring(path2.length());
                        } else {
                            relative = canonicalPath.substring(path2.length() + 1);
                        }
                        Uri uri = new Uri.Builder().scheme("content").authority(strategy.a).encodedPath(Uri.encode((String) entry.getKey()) + '/' + Uri.encode(relative, "/")).build();
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                        // 268435457 is FLAG_ACTIVITY_NEW_TASK | FLAG_GRANT_READ_URI_PERMISSION, so
                        // the installer can read the content URI.
                        intent.addFlags(268435457);
                        mainActivity.startActivity(intent);
                    } else {
                        // 268435456 is FLAG_ACTIVITY_NEW_TASK alone.
                        mainActivity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + mainActivity.getPackageName())).addFlags(268435456));
                    }
                }
                // The redraw runs after both outcomes so the new update note is shown.
                GuideView guideView3 = mainActivity.guideView;
                if (guideView3 != null) {
                    guideView3.invalidate();
                    return;
                } else {
                    K0.a_2.g("cable");
                    throw null;
                }
            case 1:
                byte[] radar = (byte[]) this.payload;
                MainActivity mainActivity2 = (MainActivity) this.target;
                // A null radar leaves the previous image in place. The weather below is set even
                // when it is null.
                if (radar != null) {
                    GuideView guideView4 = mainActivity2.guideView;
                    if (guideView4 != null) {
                        guideView4.setRadar(radar);
                    } else {
                        K0.a_2.g("cable");
                        throw null;
                    }
                }
                GuideView guideView5 = mainActivity2.guideView;
                if (guideView5 == null) {
                    K0.a_2.g("cable");
                    throw null;
                }
                guideView5.setWxExtra((WeatherInfo) this.extra);
                GuideView guideView6 = mainActivity2.guideView;
                if (guideView6 != null) {
                    guideView6.invalidate();
                    return;
                } else {
                    K0.a_2.g("cable");
                    throw null;
                }
            case 2:
                P_2 owner = (P_2) this.target;
                // These getClass() calls only force an early NullPointerException when the object
                // is null.
                owner.getClass();
                Y_2 selections = ((s0.D_2) this.payload).g();
                o.e_2 component = owner.c;
                K.e_2 host = component.n;
                host.getClass();
                o.d_2 queue = component.k;
                queue.getClass();
                queue.b = G_2.i(selections);
                // An empty selection list replaces b but leaves e and f as they were. extra is
                // read, and must be non-null, only when there is at least one selection.
                if (!selections.isEmpty()) {
                    queue.e = (x.A_2) selections.get(0);
                    x.A_2 current = (x.A_2) this.extra;
                    current.getClass();
                    queue.f = current;
                }
                // d is built once, from the values present on the first run. Later runs only
                // update the fields before calling d(...).
                if (queue.d == null) {
                    queue.d = o.d_2.b(host, queue.b, queue.e, queue.a);
                }
                queue.d(((n.D_2) host).j());
                return;
            default:
                q.d_2 source = (q.d_2) this.target;
                int id = source.a;
                Object receiver = this.payload;
                x.w value = (x.w) this.extra;
                E_2 handler = (E_2) receiver;
                handler.f(id, source.b, value);
                return;
        }
    }
}
