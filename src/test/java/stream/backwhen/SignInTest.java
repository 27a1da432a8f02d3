/*
 * Drives ProviderActivity's sign-in jobs against the stub panel and provider: the service list,
 * manual sign-in with the on-screen keyboard and password eye, field and password errors,
 * restoring a saved sign-in, linking with a PIN, and switching service. StubServers.hold delays a
 * host's replies so loading states stay on screen, and setProviderUp(false) makes the provider
 * fail. A relaunch is simulated by closing every activity and clearing the static session while
 * the saved sign-in stays in ProviderVault.
 */
package stream.backwhen;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import stubs.Host;
import stubs.StubServers;

/** The sign-in jobs (issue 8), through ProviderActivity as the launcher opens it, against the stubs. */
public class SignInTest extends StubbedApp {
    @Test public void launchShowsLoadingThenTheFormWithThePanelsServices() throws Exception {
        // Holding the panel keeps the loading text visible until it is released.
        StubServers.hold("provider-panel.example");
        launch();
        assertTrue(Host.texts().toString(), Host.shows("Ace Retro TV") && Host.shows("Loading services…"));
        StubServers.hold(null);
        waitFor("Select service");
        // OK opens the service picker with the first service focused.
        press("OK");
        assertTrue(Host.texts().toString(), Host.texts().contains("> Stub TV") && Host.shows("Stub TV Plus"));
    }

    @Test public void manualSignInWithTheKeyboardAndEyeOpensLiveTv() throws Exception {
        launch();
        pickService("Stub TV");
        press("OK");
        type("viewer");
        press("DOWN", "OK");
        type("secret");
        // The password field shows one dot per typed character.
        assertTrue(Host.texts().toString(), Host.texts().contains("> ••••••"));
        // RIGHT then OK toggles the eye, which shows the typed password.
        press("RIGHT", "OK");
        assertTrue(Host.texts().toString(), Host.texts().contains("secret") && Host.shows("[Hide password]"));
        // Back on the password field, DOWN reaches the sign-in button, and a successful sign-in
        // saves the account.
        press("LEFT", "DOWN", "OK");
        waitFor(MainActivity.class);
        assertTrue(ProviderVault.hasSaved(Host.current()));
    }

    @Test public void anEmptyFieldAndAWrongPasswordEachGiveTheirStatus() throws Exception {
        launch();
        pickService("Stub TV");
        press("OK");
        type("viewer");
        // Two steps down skip the empty password field and submit, which gives the empty-field
        // status.
        press("DOWN", "DOWN", "OK");
        assertTrue(Host.texts().toString(), Host.shows("Enter your username and password. Select a service if prompted."));
        // UP then OK returns to the password field to type a wrong one.
        press("UP", "OK");
        type("wrong");
        press("DOWN", "OK");
        waitFor("Sign-in rejected. Check your service and account details.");
    }

    @Test public void theNextLaunchRestoresTheSavedSignIn() throws Exception {
        signIn("Stub TV", "viewer", "secret");
        reopen();
        StubServers.hold("provider");
        launch();
        // While the provider is held, the restore shows its loading text along with the saved
        // service name.
        waitFor("Loading channels…");
        assertTrue(Host.texts().toString(), Host.shows("Stub TV"));
        StubServers.hold(null);
        waitFor(MainActivity.class);
    }

    @Test public void aRestoreWithTheProviderDownOffersRetryAndManualSignIn() throws Exception {
        signIn("Stub TV", "viewer", "secret");
        reopen();
        StubServers.setProviderUp(false);
        launch();
        // A failed restore keeps the saved sign-in and focuses Try again.
        waitFor("Couldn’t load channels. Your sign-in is saved.");
        assertTrue(Host.texts().toString(), Host.texts().contains("> Try again") && Host.shows("Sign in manually"));
        // Sign in manually opens the empty form.
        press("RIGHT", "OK");
        waitFor("(Username)");
    }

    @Test public void pickingAServiceWithASavedSignInReconnects() throws Exception {
        signIn("Stub TV", "viewer", "secret");
        reopen();
        launchSwitcher();
        // Picking a service that has a saved sign-in connects with no form.
        pickService("Stub TV");
        waitFor(MainActivity.class);
    }

    @SuppressWarnings("unchecked")
    @Test public void linkWithPinSignsIn() throws Exception {
        // The panel writes the server with a trailing slash.
        ((Map<String, Object>) ((List<Object>) StubServers.data("providers")).get(0)).put("path", "/");
        launch();
        waitFor("Select service");
        // Three rows down then right is the link option.
        press("DOWN", "DOWN", "DOWN", "RIGHT", "OK");
        waitFor("Read this code to your TV service provider.");
        String pin = StubServers.completeLink(null);
        // The code is shown in two groups after its fourth character, so "12345678" would read
        // "1234 5678".
        assertTrue(Host.texts().toString(), Host.shows(pin.substring(0, 4) + " " + pin.substring(4)));
        // The app polls every 4 s.
        assertTrue(Host.waitFor(() -> { Host.advance(500); return Host.current() instanceof MainActivity; }));
        assertTrue(ProviderVault.hasSaved(Host.current()));
        // The next launch restores the linked sign-in.
        reopen();
        launch();
        waitFor(MainActivity.class);
    }

    @Test public void switchServiceFromTheCategoriesAndBack() throws Exception {
        signIn("Stub TV", "viewer", "secret");
        press("LEFT");
        waitFor("Switch service");
        // Steps down at most nine rows until Switch service is focused.
        for (int row = 0; row < 9 && !Host.texts().contains("> Switch service"); row++) press("DOWN");
        press("OK");
        waitFor("Select service");
        assertTrue(Host.current() instanceof ProviderActivity);
        // BACK from the service picker returns to live TV.
        press("BACK");
        waitFor(MainActivity.class);
    }

    /** The app closed and opened again: a new process has no session. */
    private static void reopen() {
        // Closing the activities alone would leave the static session signed in, so it is cleared
        // too.
        Host.closeAll();
        RetroProviderSession.activate(null);
    }
}
