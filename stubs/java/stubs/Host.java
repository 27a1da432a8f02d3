/*
 * Keeps its own stack of Robolectric activity controllers, a parallel list of request codes, and
 * one static window root that holds window focus; launch, follow and closeAll change the stack and
 * then recompute focus. Every input helper ends in idle, which runs the main looper, calls follow
 * to launch the app's queued activities and retire finished ones, then runs the looper again.
 * advance adds device time around that step and waitFor adds real time.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextWrapper;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

/**
 * The host's part (not app code), with Robolectric standing in for the TV: launches activities
 * as the system would (the ones the app starts, results back to the caller, finished ones
 * dropped), gives window focus to the top window that takes it, delivers remote keys to the
 * focused window and moves focus as Android does, types on
 * the app's on-screen keyboard, reads the texts on screen and takes screenshots. Used by the
 * start runner (StartHost) and the tests.
 */
public final class Host {
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private static final List<Integer> requestCodes = new ArrayList<>();
    /** Request codes of the intents started for a result, until they are launched. */
    private static final Map<Intent, Integer> codes = new IdentityHashMap<>();
    /** The window that has window focus. */
    private static View focusRoot;

    /** Launches an activity as the launcher or another activity would, above the current one. */
    public static Activity launch(Intent intent, int requestCode) throws ClassNotFoundException {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        // Of the intent flags only FLAG_ACTIVITY_CLEAR_TASK is read. Android's other launch flags
        // and launch modes, such as single top or clear top, are not applied, so every launch
        // stacks a new instance.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) closeAll();
        if (!stack.isEmpty()) top().pause().stop();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        stack.add(Robolectric.buildActivity(type, intent).setup());
        requestCodes.add(requestCode);
        giveWindowFocus();
        shadowOf(Looper.getMainLooper()).idle();
        return current();
    }

    public static Activity launch(Class<? extends Activity> type) throws ClassNotFoundException {
        return launch(new Intent(RuntimeEnvironment.getApplication(), type), -1);
    }

    /** Destroys every activity, as a process restart would leave none (static state stays). */
    public static void closeAll() {
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> gone = stack.remove(stack.size() - 1);
            requestCodes.remove(requestCodes.size() - 1);
            try { gone.pause().stop().destroy(); } catch (RuntimeException alreadyGone) { }
        }
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        codes.clear();
        focusRoot = null;
    }

    public static Activity current() { return stack.isEmpty() ? null : top().get(); }
    private static ActivityController<? extends Activity> top() { return stack.get(stack.size() - 1); }

    /**
     * Starts the app's activities that it asked for and drops finished ones, handing results
     * back. An intent for outside the app (an installer, settings) stops there, left for the
     * caller to read with Robolectric's getNextStartedActivity().
     */
    public static void follow() {
        ShadowContextWrapper started = shadowOf(RuntimeEnvironment.getApplication());
        for (ShadowActivity.IntentForResult forResult; (forResult = started.getNextStartedActivityForResult()) != null; ) codes.put(forResult.intent, forResult.requestCode);
        for (Intent next; (next = started.peekNextStartedActivity()) != null && next.getComponent() != null
                && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()); ) {
            started.getNextStartedActivity();
            Integer code = codes.remove(next);
            try { launch(next, code == null ? -1 : code); } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (!activity.isFinishing()) continue;
            boolean wasTop = i == stack.size() - 1;
            ActivityController<? extends Activity> gone = stack.remove(i);
            int request = requestCodes.remove(i);
            gone.pause().stop().destroy();
            if (!wasTop || stack.isEmpty()) continue;
            // A result reaches the caller only when the finishing activity was on top. One that
            // finishes beneath another is dropped without its result, unlike Android, which still
            // delivers the result to the caller.
            if (request >= 0) shadowOf(current()).callOnActivityResult(request, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            if (!current().isFinishing()) top().restart().resume();
        }
        giveWindowFocus();
    }

    /**
     * As the window manager does: the top shown window that can take focus has window focus and
     * no other, each change told once to the window, a dialog's going hands it back below.
     */
    private static void giveWindowFocus() {
        View top = focusable();
        if (top == focusRoot) return;
        if (focusRoot != null && focusRoot.getViewRootImpl() != null) windowFocus(focusRoot, false);
        focusRoot = top;
        if (top != null) windowFocus(top, true);
    }

    private static void windowFocus(View root, boolean has) {
        ((ShadowViewRootImpl) Shadow.extract(root.getViewRootImpl())).callWindowFocusChanged(has);
    }

    /** Window roots, bottom to top, that are shown. */
    static List<View> windows() {
        List<View> out = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) if (root.isAttachedToWindow() && root.getVisibility() == View.VISIBLE) out.add(root);
        return out;
    }

    private static View focusable() {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            if ((((WindowManager.LayoutParams) roots.get(i).getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) return roots.get(i);
        }
        return null;
    }

    private static View focusedWindow() {
        View root = focusable();
        if (root == null) throw new IllegalStateException("No window is shown");
        return root;
    }

    /** A remote key by name: UP, DOWN, LEFT, RIGHT, OK, BACK, MENU, GUIDE, RED..., 0-9, or any KEYCODE_ name. */
    public static int keyCode(String name) {
        String n = name.toUpperCase(Locale.ROOT);
        switch (n) {
            case "UP": case "DOWN": case "LEFT": case "RIGHT": case "CENTER": n = "DPAD_" + n; break;
            case "OK": n = "DPAD_CENTER"; break;
            case "RED": case "GREEN": case "YELLOW": case "BLUE": n = "PROG_" + n; break;
            default:
        }
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + n);
        if (code <= 0) throw new IllegalArgumentException("Unknown key " + name);
        return code;
    }

    public static void press(String key) { press(keyCode(key), false); }
    public static void hold(String key) { press(keyCode(key), true); }

    /** Key down and up; a hold repeats the down as a long press and lets 1.2 s pass before the up. */
    public static void press(int code, boolean hold) {
        long down = SystemClock.uptimeMillis();
        send(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
        if (hold) for (int repeat = 1; repeat <= 12; repeat++) {
            advance(100);
            send(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, repeat, 0, -1, 0, repeat == 1 ? KeyEvent.FLAG_LONG_PRESS : 0));
        }
        send(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        idle();
    }

    private static void send(KeyEvent event) {
        View root = focusedWindow();
        if (root.dispatchKeyEvent(event) || event.getAction() != KeyEvent.ACTION_DOWN) return;
        int direction;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP: direction = View.FOCUS_UP; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: direction = View.FOCUS_DOWN; break;
            case KeyEvent.KEYCODE_DPAD_LEFT: direction = View.FOCUS_LEFT; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: direction = View.FOCUS_RIGHT; break;
            default: return;
        }
        // As ViewRootImpl does for an unhandled arrow key: focus moves to the next view that way.
        View focused = root.findFocus();
        if (focused == null) { root.restoreDefaultFocus(); return; }
        View target = focused.focusSearch(direction);
        if (target != null && target != focused) target.requestFocus(direction);
    }

    /**
     * Types on the top window's on-screen keys, one key per character (Shift for capitals,
     * Symbols for symbols, Space), then selects its Done key when it has one. A character with
     * no key is appended to the window's text field.
     */
    public static void type(String text) {
        for (char c : text.toCharArray()) {
            String key = c == ' ' ? "Space" : String.valueOf(c);
            if (click(key)) continue;
            if (Character.isLetter(c) && click(String.valueOf(Character.toUpperCase(c)))) continue;
            if (Character.isUpperCase(c) && click("Shift")) { click(key); click("Shift"); continue; }
            if (click("Symbols")) { boolean found = click(key); click("Letters"); if (found) continue; }
            EditText field = find(focusedWindow(), EditText.class);
            if (field == null) throw new IllegalStateException("No key or field for '" + c + "'");
            field.append(key);
        }
        click("Done");
    }

    /** Clicks the shown view of the focused window whose text is label, as OK on it would. */
    public static boolean click(String label) {
        View v = withText(focusedWindow(), label);
        if (v == null) return false;
        v.performClick();
        idle();
        return true;
    }

    private static View withText(View v, String label) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && !(v instanceof EditText) && label.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v) && v.isShown()) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The texts shown, window by window: a password as it is masked, an empty field's hint in
     * (), a view's description in [] when it has no text; the focused view has "> ".
     */
    public static List<String> texts() {
        List<String> out = new ArrayList<>();
        List<View> roots = windows();
        for (int i = 0; i < roots.size(); i++) {
            if (i > 0) out.add("[window " + i + "]");
            collect(roots.get(i), out, false);
        }
        return out;
    }

    private static void collect(View v, List<String> out, boolean focused) {
        if (!v.isShown()) return;
        // A focused group marks the texts inside it; a focused list or spinner only its selected row.
        focused |= v.isFocused() && !(v instanceof AdapterView);
        String shown = v.getContentDescription() != null && !(v instanceof ViewGroup) ? "[" + v.getContentDescription() + "]" : "";
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence text = t.getText();
            if (t.getTransformationMethod() instanceof PasswordTransformationMethod) text = t.getTransformationMethod().getTransformation(text, t);
            if (text.length() > 0) shown = text.toString();
            else if (t.getHint() != null && v instanceof EditText) shown = "(" + t.getHint() + ")";
        }
        if (!shown.isEmpty()) out.add((focused ? "> " : "") + shown);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View child = ((ViewGroup) v).getChildAt(i);
            collect(child, out, focused || v.isFocused() && child == ((AdapterView<?>) v).getSelectedView());
        }
    }

    public static boolean shows(String text) {
        for (String line : texts()) if (line.replaceFirst("^> ", "").contains(text)) return true;
        return false;
    }

    /** Runs what is due on the main thread and follows activity changes; the clock stands still. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        follow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets ms of device time pass in steps, giving background threads real time between them. */
    public static void advance(long ms) {
        for (long left = ms; left > 0; left -= 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, left)));
            follow();
            pause(5);
        }
        idle();
    }

    /** Idles until the condition holds (background threads finishing meanwhile); false after 20 s. */
    public static boolean waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; pause(20)) {
            idle();
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    /** Idles until the texts on screen stay the same for 0.8 s (at most 20 s). */
    public static void settle() {
        String last = null;
        long since = System.currentTimeMillis();
        for (long end = since + 20_000; System.currentTimeMillis() < end; pause(40)) {
            idle();
            String now = String.join("\n", texts()) + current();
            if (!now.equals(last)) { last = now; since = System.currentTimeMillis(); }
            else if (System.currentTimeMillis() - since > 800) return;
        }
    }

    private static int toasts;

    /** Toasts shown since the last call. */
    public static String newToast() {
        int count = ShadowToast.shownToastCount();
        String text = count > toasts ? ShadowToast.getTextOfLatestToast() : null;
        toasts = count;
        return text;
    }

    /** A PNG of all windows as the screen shows them (with Robolectric's native graphics; blank without). */
    public static void screenshot(File png) throws Exception {
        DisplayMetrics screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        Bitmap shot = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        for (View root : windows()) {
            WindowManager.LayoutParams window = (WindowManager.LayoutParams) root.getLayoutParams();
            if ((window.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(Color.argb((int) (window.dimAmount * 255), 0, 0, 0));
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            // A window the host did not place is centred, as the window manager does with a dialog.
            if (at[0] == 0 && at[1] == 0) { at[0] = (screen.widthPixels - root.getWidth()) / 2; at[1] = (screen.heightPixels - root.getHeight()) / 2; }
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(png)) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    private static void pause(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } }
}
