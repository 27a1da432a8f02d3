/*
 * Routes the back key and channel picks for the live guide. Back toggles between the hidden guide
 * and the open guide. Picking the channel already tuned hides the guide instead of retuning,
 * unless ChannelFreeze has an expansion or capture pending.
 */
package stream.backwhen;

import app.tasks.GuideView;
import app.tasks.Mode;

import android.view.KeyEvent;

/** Back-key and channel-selection handling for the live guide. */
final class LiveNavigation {
    static boolean handleBack(MainActivity host, GuideView tile, KeyEvent key) {
        // Both the down and up events of Back are consumed, and only an uncanceled up acts, so one
        // press acts once.
        if (tile == null || key.getKeyCode() != KeyEvent.KEYCODE_BACK) return false;
        if (key.getAction() == KeyEvent.ACTION_UP && !key.isCanceled()) back(host);
        return true;
    }

    static void back(MainActivity host) {
        GuideView tile = host.guideView;
        if (tile == null) return;
        ChannelFreeze.cancelFullscreen(host);
        if (tile.getMode() == Mode.HIDDEN) host.openGuide();
        else host.setViewMode(Mode.HIDDEN);
    }

    static void select(MainActivity host, int index) {
        if (ChannelFreeze.expandPending(host, index)) return;
        if (index == host.guideView.getTuned() && !ChannelFreeze.capturePending(host)) {
            host.setViewMode(Mode.HIDDEN);
            return;
        }
        host.tuneChannel(index, true);
    }
}
