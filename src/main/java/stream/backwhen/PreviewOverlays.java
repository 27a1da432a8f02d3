/*
 * Builds the app's dialogs and the shared widgets used to draw them. search() shows a text field
 * with an on-screen keyboard grid, suppresses the system keyboard, and hands the trimmed query to
 * the current guide sidebar. refresh() and resume() show small progress and resume prompts, and
 * modernPanel() with showDialog() give other classes the same framed look. heading(), button(),
 * buttonPaint(), frame() and dp() are the shared helpers. Every size is given in dp and converted
 * through the display density.
 */
package stream.backwhen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

final class PreviewOverlays {
    static void search(ProviderCategories categories, Activity activity, RetroProviderSession session) {
        // An empty section means a global search across channels, movies and series.
        search(categories, activity, session, "");
    }

    static void search(ProviderCategories categories, Activity activity, RetroProviderSession session, String section) {
        GuideSidebar sidebar = GuideSidebar.current(((MainActivity) activity).guideView);
        // The search needs a sidebar to show results in, so without one no dialog opens. The cast
        // assumes the activity is a MainActivity.
        if (sidebar == null) return;
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(activity, 24), dp(activity, 16), dp(activity, 24), dp(activity, 20));
        panel.setBackground(frame(activity, 0xff101c47, 0xff6389d9, 18));
        TextView title = heading(activity, section.isEmpty() ? "Search" : "Search " + section.toLowerCase(java.util.Locale.ROOT),
                26, Color.WHITE);
        panel.addView(title);

        EditText input = new EditText(activity);
        input.setTextSize(18);
        input.setSingleLine(true);
        input.setHint(section.isEmpty() ? "Channel, movie or series" : "Title");
        input.setHintTextColor(0xffccd8f4);
        input.setTextColor(Color.WHITE);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // The system soft keyboard is kept hidden because text is entered through the button grid
        // below.
        input.setShowSoftInputOnFocus(false);
        input.setSelectAllOnFocus(false);
        input.setPadding(dp(activity, 14), 0, dp(activity, 14), 0);
        input.setBackground(buttonPaint(activity, 0xff112652, 0xff5586dc));
        panel.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 44)));
        Runnable search = () -> {
            String query = input.getText().toString().trim();
            // An empty or blank query keeps the dialog open and returns focus to the field.
            if (query.isEmpty()) {
                input.requestFocus();
                return;
            }
            dialog.dismiss();
            if (section.isEmpty()) sidebar.startSearch(categories, session, query);
            else sidebar.startSectionSearch(section, query);
        };
        input.setOnEditorActionListener((view, actionId, event) -> {
            // The IME action, which has a null event, or the key release runs the search. Every
            // event is consumed so the matching key-down does not trigger a second search.
            if (event == null || event.getAction() == KeyEvent.ACTION_UP) search.run();
            return true;
        });

        String characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        // Four rows of nine buttons cover exactly the 36 characters, with index = row * 9 + column
        // running from 0 to 35.
        for (int row = 0; row < 4; row++) {
            LinearLayout keyRow = new LinearLayout(activity);
            panel.addView(keyRow);
            for (int column = 0; column < 9; column++) {
                int index = row * 9 + column;
                String symbol = characters.substring(index, index + 1);
                button(keyRow, symbol, 1, () -> input.append(symbol));
            }
        }
        LinearLayout control = new LinearLayout(activity);
        panel.addView(control);
        button(control, "Space", 3, () -> input.append(" "));
        button(control, "Delete", 1.5f, () -> {
            int length = input.length();
            // Deletes only the last character, and does nothing on an empty field.
            if (length > 0) input.getText().delete(length - 1, length);
        });
        button(control, "Search", 2, search);

        dialog.setContentView(panel);
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        dialog.show();
        // The width is the smaller of 610dp and the screen width less a 36dp margin. At density 2
        // on a 1280px screen that is min(1220, 1208) = 1208px.
        int width = Math.min(dp(activity, 610), activity.getResources().getDisplayMetrics().widthPixels
                - dp(activity, 36));
        window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        input.requestFocus();
    }

    /**
     * Returns the shown dialog so the caller can dismiss it when the refresh finishes. Cancel only
     * dismisses it.
     */
    static AlertDialog refresh(Activity activity) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(activity, 22), dp(activity, 18), dp(activity, 22), dp(activity, 22));
        content.setBackground(frame(activity, 0xff081552, 0xfff5821f, 8));
        content.addView(heading(activity, "Refresh content", 23, 0xffffd21f));
        content.addView(heading(activity, "Checking the server for new content…", 17, Color.WHITE));
        LinearLayout actions = new LinearLayout(activity);
        content.addView(actions);

        AlertDialog dialog = new AlertDialog.Builder(activity).setView(content).create();
        TextView cancel = button(actions, "Cancel", 1, dialog::dismiss);
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        int width = Math.min(dp(activity, 420), activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 36));
        dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        // Focus goes to Cancel so the D-pad can reach it at once.
        cancel.requestFocus();
        return dialog;
    }

    static LinearLayout modernPanel(Activity activity) {
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(activity, 24), dp(activity, 20), dp(activity, 24), dp(activity, 22));
        panel.setBackground(frame(activity, 0xff101c47, 0xff6389d9, 16));
        return panel;
    }

    static void showDialog(Dialog dialog, LinearLayout panel, int preferredWidth) {
        // The no-title feature must be requested before setContentView, so this order is required.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(panel);
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.show();
        android.content.Context context = panel.getContext();
        // Caps the preferred width at the screen width less 34dp, converting both through the
        // panel's context.
        int width = Math.min(dp(context, preferredWidth), context.getResources().getDisplayMetrics().widthPixels
                - dp(context, 34));
        window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    static ProgressBar progress(android.content.Context context) {
        // Starts hidden with a range of 0 to 100. Callers set the progress and make the bar
        // visible.
        ProgressBar indicator = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        indicator.setProgressTintList(android.content.res.ColorStateList.valueOf(0xffffd21f));
        indicator.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(0xff385b9a));
        indicator.setMax(100);
        indicator.setVisibility(android.view.View.GONE);
        return indicator;
    }

    static void resume(Activity activity, String title, int positionMs, int durationMs,
                       Runnable resume, Runnable restart) {
        Dialog dialog = new Dialog(activity);
        LinearLayout panel = modernPanel(activity);
        panel.addView(heading(activity, title, 25, Color.WHITE));
        // Converts milliseconds to whole seconds for display, so 125000 ms shows as 02:05.
        panel.addView(heading(activity, "Continue watching from "
                + DateUtils.formatElapsedTime(positionMs / 1000), 16, 0xffc3d4f9));
        if (durationMs > 0) {
            ProgressBar progress = progress(activity);
            progress.setProgress(durationMs);
            progress.setVisibility(View.VISIBLE);
            panel.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 9)));
        }
        LinearLayout buttons = new LinearLayout(activity);
        panel.addView(buttons);
        // Both actions dismiss the dialog before running their callback. Resume gets initial
        // focus.
        TextView first = button(buttons, "Resume", 1, () -> { dialog.dismiss(); resume.run(); });
        button(buttons, "Start from beginning", 2, () -> { dialog.dismiss(); restart.run(); });
        showDialog(dialog, panel, 510);
        first.requestFocus();
    }

    static TextView heading(android.content.Context context, String value, int size, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(size);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setPadding(0, 0, 0, dp(context, 10));
        return view;
    }

    /**
     * Makes a focusable text view act as a D-pad button. A zero width with a weight lets buttons
     * share the row in proportion, so weights 1 and 2 take one third and two thirds.
     */
    static TextView button(LinearLayout parent, String label, float weight, Runnable action) {
        android.content.Context context = parent.getContext();
        TextView button = new TextView(context);
        button.setText(label);
        button.setTextColor(Color.WHITE);
        button.setTextSize(15);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setGravity(Gravity.CENTER);
        button.setFocusable(true);
        button.setBackground(buttonPaint(context, 0xff233768, 0xff4678bc));
        button.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                0, dp(context, 35), weight);
        parameters.setMargins(dp(context, 2), dp(context, 4), dp(context, 2), 0);
        parent.addView(button, parameters);
        return button;
    }

    private static StateListDrawable buttonPaint(android.content.Context context, int idle, int focused) {
        StateListDrawable drawable = new StateListDrawable();
        // The focused state is added first because a StateListDrawable uses the first matching
        // entry, and the empty state set matches every state.
        drawable.addState(new int[]{android.R.attr.state_focused}, frame(context, focused, 0xffc4d9ff, 7));
        drawable.addState(new int[]{}, frame(context, idle, idle, 7));
        return drawable;
    }

    private static GradientDrawable frame(android.content.Context context, int fill, int stroke, int radius) {
        // The border is always 1dp wide, and the radius is given in dp and converted here.
        GradientDrawable drawable = GuideSidebar.frame(fill, stroke, dp(context, 1));
        drawable.setCornerRadius(dp(context, radius));
        return drawable;
    }

    private static int dp(android.content.Context context, int value) {
        // Rounds to whole pixels, so 24dp at density 1.5 becomes 36px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
