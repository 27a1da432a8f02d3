/*
 * Runs one deferred step whose inputs were captured at construction: run() casts target, payload
 * and extra back to the types its kind expects, so each caller must pair a kind with matching
 * objects or the cast throws ClassCastException. Kinds 0 and 1 write into the activity's guideView
 * and then redraw it, and those branches throw UninitializedPropertyAccessException if guideView
 * is still null. Kind 2 and the default branch only pass their objects on to media3 collaborators.
 */
package app.tasks;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;
import androidx.media3.exoplayer.analytics.AnalyticsCollector;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MediaSourceEventListener;

import com.google.common.collect.ImmutableList;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

import stream.backwhen.MainActivity;

/**
 * Posted job whose branch is picked by kind: 0 handles a finished update download, 1 pushes radar
 * and weather into the guide, 2 refreshes a selection queue, and any other value hands extra to an
 * event handler (MediaSourceEventListener).
 */
public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch in run(); the byte[] constructor always sets 1, while the general
     * constructor takes the value from the caller.
     */
    public final int kind;
    public final Object target;
    public final Object payload;
    public final Object extra;

    /**
     * Fixes kind 1. radar may be null, in which case run() keeps the current radar image and still
     * applies weatherInfo.
     */
    public DispatchRunnable(byte[] radar, MainActivity mainActivity, WeatherInfo weatherInfo) {
        this.kind = 1;
        this.payload = radar;
        this.target = mainActivity;
        this.extra = weatherInfo;
    }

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
                // Cleared before either outcome is handled, so the flag ends up false whether or
                // not the download produced a file.
                mainActivity.updateDownloading = false;
                File file = (File) this.payload;
                final UpdateInfo updateInfo = (UpdateInfo) this.extra;
                // A null file stands for a failed download: the note reports it, and a new
                // UpdateDownloader with the same updateInfo and kind 1 is posted to run 5000 ms
                // later.
                if (file == null) {
                    GuideView guideView = mainActivity.guideView;
                    if (guideView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("cable");
                        throw null;
                    }
                    guideView.setUpdateNote("UPDATE FAILED - TRY LATER");
                    mainActivity.mainHandler.postDelayed(new UpdateDownloader(mainActivity, updateInfo, 1), 5000);
                } else {
                    GuideView guideView2 = mainActivity.guideView;
                    if (guideView2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("cable");
                        throw null;
                    }
                    guideView2.setUpdateNote("UPDATE " + updateInfo.version + " READY - HOLD OK");
                    // Before API 26 there is no per-app install permission to check. The ||
                    // short-circuits, so canRequestPackageInstalls(), which exists only from API
                    // 26, is never called on older systems.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || mainActivity.getPackageManager().canRequestPackageInstalls()) {
                        // The authority is the package name plus ".updates". getUriForFile throws
                        // IllegalArgumentException unless a FileProvider with that authority
                        // covers the file's directory.
                        Uri uri = FileProvider.getUriForFile(mainActivity, mainActivity.getPackageName() + ".updates", file);
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                        // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        mainActivity.startActivity(intent);
                    } else {
                        // Without the permission, the settings page for allowing installs from
                        // this package opens instead. The note still reads READY, and no install
                        // intent is sent in this run.
                        mainActivity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + mainActivity.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }
                // Both outcomes end with a redraw so the new update note appears; invalidate()
                // must be called on the UI thread.
                GuideView guideView3 = mainActivity.guideView;
                if (guideView3 != null) {
                    guideView3.invalidate();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("cable");
                    throw null;
                }
            case 1:
                byte[] radar = (byte[]) this.payload;
                MainActivity mainActivity2 = (MainActivity) this.target;
                if (radar != null) {
                    GuideView guideView4 = mainActivity2.guideView;
                    if (guideView4 != null) {
                        guideView4.setRadar(radar);
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("cable");
                        throw null;
                    }
                }
                GuideView guideView5 = mainActivity2.guideView;
                if (guideView5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("cable");
                    throw null;
                }
                // The weather extra is passed on every run of this kind, whether or not radar
                // bytes came with it.
                guideView5.setWxExtra((WeatherInfo) this.extra);
                GuideView guideView6 = mainActivity2.guideView;
                if (guideView6 != null) {
                    guideView6.invalidate();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("cable");
                    throw null;
                }
            case 2:
                AnalyticsCollector owner = (AnalyticsCollector) this.target;
                // This getClass() call only forces an early NullPointerException when the object
                // is null.
                owner.getClass();
                ImmutableList selections = ((ImmutableList.Builder) this.payload).build();
                // An empty selection list leaves the playing and reading periods as they were. extra is
                // read, and must be non-null, only when there is at least one selection.
                owner.updateMediaPeriodQueueInfo(selections, (MediaSource.MediaPeriodId) this.extra);
                return;
            default:
                MediaSourceEventListener.EventDispatcher source = (MediaSourceEventListener.EventDispatcher) this.target;
                // windowIndex and mediaPeriodId are read from the dispatcher when the job runs,
                // not when it was built.
                int id = source.windowIndex;
                MediaLoadData value = (MediaLoadData) this.extra;
                MediaSourceEventListener handler = (MediaSourceEventListener) this.payload;
                handler.onDownstreamFormatChanged(id, source.mediaPeriodId, value);
                return;
        }
    }
}
