package stream.backwhen;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.AndroidKeyStoreStandIn;
import stubs.Host;
import stubs.StubServers;

/**
 * Test base: the stub servers run for each test class and start every test with fresh data; the
 * keystore stand-in is installed, no session is active and no activity is open. The helpers
 * drive the app as a person with a remote would (stubs.Host does the host's part).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public abstract class StubbedApp {
    @BeforeClass public static void startStubs() throws Exception { StubServers.start(); }
    @AfterClass public static void stopStubs() { StubServers.stop(); }

    @Before public void freshState() throws Exception {
        StubServers.reset();
        StubServers.setProviderUp(true);
        // This passes a method reference, not a reading: StubServers gets Robolectric's uptime
        // clock, which Host.advance moves and Host.idle leaves still.
        StubServers.followDevice(SystemClock::uptimeMillis);
        AndroidKeyStoreStandIn.install();
        RetroProviderSession.activate(null);
    }

    @After public void closeActivities() { Host.closeAll(); }

    /** Opens the app from the launcher. */
    protected static Activity launch() throws Exception { return Host.launch(ProviderActivity.class); }

    /** Opens the service switcher as SavedServices.open does. */
    protected static Activity launchSwitcher() throws Exception {
        // A request code of -1 marks a launch that expects no result; Host.follow hands results
        // back only for codes of 0 or more.
        return Host.launch(new Intent(RuntimeEnvironment.getApplication(), ProviderActivity.class).putExtra("ace_retro.choose_service", true), -1);
    }

    /** Presses remote keys by name ("OK", "DOWN"...), idling after each. */
    protected static void press(String... keys) { for (String key : keys) Host.press(key); }

    /** Types on the on-screen keyboard that is open and selects Done. */
    protected static void type(String text) { Host.type(text); }

    /** Waits (background work finishing meanwhile) until the screen shows the text. */
    protected static void waitFor(String text) {
        assertTrue("The screen never showed \"" + text + "\": " + Host.texts(), Host.waitFor(() -> Host.shows(text)));
    }

    protected static void waitFor(Class<? extends Activity> activity) {
        assertTrue("Never reached " + activity.getSimpleName() + ": " + Host.current(), Host.waitFor(() -> activity.isInstance(Host.current())));
    }

    /** The form's service picker: opens it and picks the service with that name. */
    protected static void pickService(String name) {
        waitFor("Select service");
        press("OK");
        // Host.texts prefixes the focused row with "> ", so the scan stops on the named row; a
        // name in the fourth row takes three DOWNs. After 9 DOWNs without a match, OK picks
        // whichever row has focus.
        for (int row = 0; row < 9 && !Host.texts().contains("> " + name); row++) press("DOWN");
        press("OK");
        // This passes at once if the checking text never appeared.
        assertTrue(Host.waitFor(() -> !Host.shows("Checking saved sign-in…")));
    }

    /**
     * Signs in through the form as a person would, waits for the live TV screen and reads the
     * panel's announcement: it shows at the first check that finds the guide with window focus,
     * at once or 30 s on.
     */
    protected static void signIn(String service, String user, String password) throws Exception {
        launch();
        pickService(service);
        press("OK");
        type(user);
        press("DOWN", "OK");
        type(password);
        press("DOWN", "OK");
        waitFor(MainActivity.class);
        // Host.waitFor only idles and never moves the device clock, so this loop advances it a
        // second at a time. An announcement due at the 30 s check needs all 30 steps before the
        // waitFor below can see it.
        for (int waited = 0; waited < 30_000 && !Host.shows("Welcome to the stub panel"); waited += 1000) Host.advance(1000);
        waitFor("Welcome to the stub panel");
        press("DOWN", "OK");
    }

    /** The texts a view draws on its canvas (GuideView draws all of its texts), in order; rects drawn in opaque black go to blacks. */
    protected static List<String> drawn(View view, List<RectF> blacks) {
        List<String> texts = new ArrayList<>();
        // Bitmap.createBitmap throws for a zero width or height, so the view must already be laid
        // out.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            // Only this drawText overload is recorded, and nothing is painted; texts drawn through
            // other overloads or through a layout are missed.
            @Override public void drawText(String text, float x, float y, Paint paint) { texts.add(text); }
            @Override public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                // This is an exact match, so only fully opaque black counts; a translucent or
                // near-black fill is not collected.
                if (paint.getColor() == 0xff000000) blacks.add(new RectF(left, top, right, bottom));
            }
        });
        return texts;
    }

    protected static List<String> drawn(View view) { return drawn(view, new ArrayList<>()); }
}
