/*
 * Plays a key script against the app launched under Robolectric, printing screen texts, toasts and
 * stub requests and saving a PNG after each step; the stubs start before the launch and always
 * stop in the finally block.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not app code, not a test): run by stubs/start.sh through surefire. Starts the stubs
 * (their live streams on the device's clock), installs the device stand-ins (keystore, TV
 * resources, video decoder and display, libVLC's native side, signing sets), launches
 * ProviderActivity as the TV's launcher would on a 1920x1080 TV screen and plays the script
 * given by -Dstart.script, one step a line:
 * a key name (UP, DOWN, LEFT, RIGHT, OK, BACK, MENU, GUIDE, RED, 0-9, ...) with an optional count,
 * "hold KEY", "type TEXT", "wait MS", "link" (the provider links the PIN on screen), "relaunch"
 * (the app is opened again), "# ..." a comment. After each step it prints the texts on screen, any
 * toast and the requests the stubs answered, and writes a PNG of the screen to -Dstart.out
 * (target/start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = {
        VlcStandIn.Native.class, VlcStandIn.Library.class, VlcStandIn.Item.class, VlcStandIn.Player.class, VlcStandIn.Output.class})
public class StartHost {
    @Test
    public void run() throws Exception {
        File script = new File(System.getProperty("start.script", "stubs/example.script"));
        File out = new File(System.getProperty("start.out", "target/start"));
        out.mkdirs();
        StubServers.start();
        StubServers.followDevice(android.os.SystemClock::uptimeMillis);
        AndroidKeyStoreStandIn.install();
        UpdateSigning.sign(RuntimeEnvironment.getApplication(), UpdateSigning.DEVICE);
        try {
            Host.launch(launcher(), -1);
            show(0, "launch", out);
            int step = 0;
            for (String line : Files.readAllLines(script.toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] word = line.split("\\s+", 2);
                String rest = word.length > 1 ? word[1] : "";
                switch (word[0].toLowerCase(Locale.ROOT)) {
                    case "type": Host.type(rest); break;
                    case "wait": Host.advance(Long.parseLong(rest)); break;
                    case "hold": Host.hold(rest); break;
                    case "link": System.out.println("The provider linked PIN " + StubServers.completeLink(null)); break;
                    case "relaunch": Host.closeAll(); Host.launch(launcher(), -1); break;
                    default: for (int i = rest.isEmpty() ? 1 : Integer.parseInt(rest); i > 0; i--) { Host.press(word[0]); Host.settle(); }
                }
                show(++step, line, out);
            }
        } finally { StubServers.stop(); }
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), "stream.backwhen.ProviderActivity");
    }

    private static void show(int step, String line, File out) throws Exception {
        Host.settle();
        File png = new File(out, String.format(Locale.ROOT, "%02d.png", step));
        System.out.println("== " + step + ": " + line + "   [" + (Host.current() == null ? "no activity" : Host.current().getClass().getSimpleName()) + "]");
        System.out.println("   " + String.join(" | ", Host.texts()).replace(" | [window", "\n   [window"));
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            System.out.println("   started outside the app: " + started);
        String toast = Host.newToast();
        if (toast != null) System.out.println("   toast: " + toast);
        for (String request : StubServers.answered()) System.out.println("   stub answered: " + request);
        Host.screenshot(png);
        System.out.println("   screenshot: " + png);
    }
}
