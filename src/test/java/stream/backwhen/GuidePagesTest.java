/*
 * Reads back what GuideView draws, through drawn, to check two pages after signIn. The info
 * panel's heading for the selected row must name a title from the first live channel's data, and
 * the board channel's QR modules must decode to the support address. The QR test rebuilds the
 * module grid from the drawn rectangles and hands it to the zxing Decoder.
 */
package stream.backwhen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.Decoder;

import org.junit.Test;

import app.tasks.BackwhenApi;
import app.tasks.GuideView;
import app.tasks.Mode;
import app.ui.ActivityUpdate;
import stubs.Host;
import stubs.StubServers;

/** The guide's info panel with provider EPG (issue 6) and the support page's QR code (issue 3), signed in against the stubs. */
public class GuidePagesTest extends StubbedApp {
    @Test @SuppressWarnings("unchecked")
    public void selectedRowShowsTheProviderProgrammeFromEpgInTheInfoPanel() throws Exception {
        signIn("Stub TV", "viewer", "secret");
        GuideView guide = ((MainActivity) Host.current()).guideView;
        assertEquals(Mode.GUIDE, guide.getMode());
        // Matches a clock time such as 9:05 p.m., two spaces, a middle dot and two spaces, and
        // captures the programme title after them.
        Pattern heading = Pattern.compile("\\d{1,2}:\\d{2} [ap]\\.m\\.  \u00b7  (.+)");
        List<String> texts = new ArrayList<>();
        // Polled because the programme guide loads after sign-in; texts is refilled on each try,
        // so a failure message shows the last frame.
        assertTrue("No programme heading: " + texts, Host.waitFor(() -> {
            texts.clear();
            texts.addAll(drawn(guide));
            return texts.stream().anyMatch(t -> heading.matcher(t).matches());
        }));
        assertTrue(texts.toString(), texts.contains("CH 1  Stub News"));
        Matcher shown = texts.stream().map(heading::matcher).filter(Matcher::matches).findFirst().get();
        Map<String, Object> news = (Map<String, Object>) ((List<Object>) StubServers.data("live")).get(0);
        assertTrue(shown.group(), ((List<Object>) news.get("titles")).contains(shown.group(1)));
    }

    @Test
    public void supportPageDrawsAQrCodeOfItsUrl() throws Exception {
        signIn("Stub TV", "viewer", "secret");
        MainActivity activity = (MainActivity) Host.current();
        // A signed-in lineup has no board channel: the backend's lineup brings one, as kind 0 posts it.
        activity.mainHandler.post(new ActivityUpdate(activity, BackwhenApi.parseChannels(BackwhenApi.fetchText(5000, "https://guide-server.example/api/lineup")), 2));
        Host.idle();
        // BACK hides the guide and leaves the board channel tuned, with its page drawn.
        press("BACK");
        assertEquals(Mode.HIDDEN, activity.guideView.getMode());
        assertTrue(activity.channels.get(activity.guideView.getTuned()).isBoard());
        List<RectF> modules = new ArrayList<>();
        List<String> texts = drawn(activity.guideView, modules);
        assertTrue(texts.toString(), texts.contains("KEEP THE LIGHTS ON") && texts.contains("SCAN WITH YOUR PHONE") && texts.contains("guide-server.example/support"));
        // Reads the drawn modules back into a matrix and decodes it.
        float size = modules.get(0).width(), left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = 0;
        for (RectF module : modules) { left = Math.min(left, module.left); top = Math.min(top, module.top); right = Math.max(right, module.right); }
        // Side length in modules: for example, a 200 px span of 8 px modules gives 25, and each
        // drawn module sets one bit.
        BitMatrix bits = new BitMatrix(Math.round((right - left) / size));
        for (RectF module : modules) bits.set(Math.round((module.left - left) / size), Math.round((module.top - top) / size));
        // Decoder takes the grid as it is, one bit per module, with no image detection.
        assertEquals("https://guide-server.example/support", new Decoder().decode(bits).getText());
    }
}
