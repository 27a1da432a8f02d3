/*
 * Replaces the system soft keyboard for login fields with a dialog keyboard that a D-pad can
 * drive. attach keeps soft input hidden and opens the dialog on click or on centre/enter. The
 * dialog edits a copy of the field's text and writes it back only on Done or an editor action, so
 * dismissing it leaves the field unchanged. Password fields get an Eye button that toggles masking
 * and redraws its icon.
 */
package stream.backwhen;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

final class LoginKeyboard {
    static void attach(Activity host, EditText field, boolean sensitive) {
        // The system keyboard is suppressed for both the field and the window, so only the dialog
        // takes input.
        field.setShowSoftInputOnFocus(false);
        host.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        if (sensitive) field.setTransformationMethod(PasswordTransformationMethod.getInstance());
        field.setOnClickListener(view -> open(host, field, sensitive));
        field.setOnKeyListener((view, key, event) -> {
            // Other keys pass through. Centre/enter is consumed on down and up, and it opens the
            // dialog only on an uncanceled up.
            if (key != KeyEvent.KEYCODE_DPAD_CENTER && key != KeyEvent.KEYCODE_ENTER) return false;
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) open(host, field, sensitive);
            return true;
        });
    }

    /** Returns field plus its explicit trailing visibility action. */
    static View withEye(Activity host, EditText field) {
        // Starts masked; the Eye reads this transformation to decide its label and slash.
        field.setTransformationMethod(PasswordTransformationMethod.getInstance());
        LinearLayout row = new LinearLayout(host);
        row.addView(field, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        row.addView(new Eye(host, field), new LinearLayout.LayoutParams(dp(host, 57), ViewGroup.LayoutParams.MATCH_PARENT));
        return row;
    }

    private static void open(Activity host, EditText field, boolean sensitive) {
        Dialog dialog = new Dialog(host);
        LinearLayout panel = PreviewOverlays.modernPanel(host);
        panel.addView(PreviewOverlays.heading(host, sensitive ? "Password" : "Username", 22, 0xffffffff));

        // A separate copy is edited, so the field changes only through commit.
        EditText current = new EditText(host);
        current.setSingleLine(true);
        current.setInputType(InputType.TYPE_CLASS_TEXT | (sensitive
                ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_NORMAL));
        current.setShowSoftInputOnFocus(false);
        // Keeps this throwaway copy out of saved view state.
        current.setSaveEnabled(false);
        current.setTextColor(0xffffffff);
        current.setText(field.getText());
        current.setSelection(current.length());
        LinearLayout.LayoutParams entryParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(host, 44));
        panel.addView(sensitive ? withEye(host, current) : current, entryParams);

        Runnable commit = () -> {
            field.setText(current.getText());
            field.setSelection(field.length());
            dialog.dismiss();
        };
        current.setOnEditorActionListener((view, action, event) -> {
            // An action with no event, or a key up, commits; the matching down is ignored so it
            // commits once.
            if (event == null || event.getAction() == KeyEvent.ACTION_UP) commit.run();
            return true;
        });

        LinearLayout keys = new LinearLayout(host);
        keys.setOrientation(LinearLayout.VERTICAL);
        panel.addView(keys);
        // Grid is four rows of ten keys. Shorter rows leave trailing keys hidden, e.g. "zxcvbnm-_"
        // has nine, so column 9 is blank.
        String[] normal = {"1234567890", "qwertyuiop", "asdfghjkl", "zxcvbnm-_"};
        String[] symbols = {"!@#$%^&*()", "_+-=?.,:;/", "\\\"'<>{}[]~", "`|\u20ac\u00a3"};
        // One-element arrays let the key lambdas change shift and page state.
        boolean[] shift = {false};
        boolean[] symbolPage = {false};
        TextView[][] buttons = new TextView[4][10];
        for (int row = 0; row < 4; ++row) {
            LinearLayout line = new LinearLayout(host);
            keys.addView(line);
            for (int column = 0; column < 10; ++column) {
                final int r = row, c = column;
                buttons[row][column] = PreviewOverlays.button(line, "", 1, () -> {
                    String page = symbolPage[0] ? symbols[r] : normal[r];
                    // Ignores a press on a key past the row's length, which is hidden on this
                    // page.
                    if (c >= page.length()) return;
                    String value = page.substring(c, c + 1);
                    // Shift uppercases in the root locale, so the letters don't depend on the
                    // device language.
                    replace(current, shift[0] ? value.toUpperCase(Locale.ROOT) : value);
                });
            }
        }
        // Relabels and shows or hides every key for the current page and shift; it runs after each
        // toggle.
        Runnable refreshKeys = () -> {
            for (int row = 0; row < 4; ++row) for (int column = 0; column < 10; ++column) {
                TextView key = buttons[row][column];
                String page = symbolPage[0] ? symbols[row] : normal[row];
                key.setVisibility(column < page.length() ? View.VISIBLE : View.INVISIBLE);
                if (column < page.length()) {
                    String value = page.substring(column, column + 1);
                    key.setText(shift[0] ? value.toUpperCase(Locale.ROOT) : value);
                }
            }
        };
        refreshKeys.run();

        LinearLayout controls = new LinearLayout(host);
        panel.addView(controls);
        PreviewOverlays.button(controls, "Shift", 1, () -> { shift[0] = !shift[0]; refreshKeys.run(); });
        // Array holder lets the button's own lambda change its label.
        TextView[] symbolKey = new TextView[1];
        symbolKey[0] = PreviewOverlays.button(controls, "Symbols", 1.4f, () -> {
            symbolPage[0] = !symbolPage[0];
            symbolKey[0].setText(symbolPage[0] ? "Letters" : "Symbols");
            refreshKeys.run();
        });
        PreviewOverlays.button(controls, "Space", 1.4f, () -> replace(current, " "));
        PreviewOverlays.button(controls, "Delete", 1.3f, () -> {
            int start = Math.max(0, current.getSelectionStart());
            int end = Math.max(start, current.getSelectionEnd());
            // Caret at 5 deletes 4–5; a selection 2–6 deletes that range; a caret at 0 deletes
            // nothing.
            current.getText().delete(start == end && start > 0 ? start - 1 : start, end);
        });
        PreviewOverlays.button(controls, "Done", 1.4f, commit);

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        PreviewOverlays.showDialog(dialog, panel, 620);
        // Initial focus goes to the first letter row's leftmost key.
        buttons[1][0].requestFocus();
    }

    private static void replace(EditText field, String value) {
        int start = field.getSelectionStart(), end = field.getSelectionEnd();
        // With no selection, text is inserted at the end.
        if (start < 0 || end < 0) start = end = field.length();
        // min and max order the range, since the selection start can come after its end.
        field.getText().replace(Math.min(start, end), Math.max(start, end), value);
    }

    private static int dp(Activity host, int value) {
        return Math.round(value * host.getResources().getDisplayMetrics().density);
    }

    /**
     * Draws an eye outline with a pupil, crossed by a slash while the password is masked, in
     * yellow when focused.
     */
    private static final class Eye extends Button {
        private final EditText password;
        private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path shape = new Path();

        Eye(Activity host, EditText password) {
            super(host);
            this.password = password;
            setFocusable(true);
            setOnClickListener(view -> {
                boolean masked = password.getTransformationMethod() instanceof PasswordTransformationMethod;
                password.setTransformationMethod(masked ? null : PasswordTransformationMethod.getInstance());
                // Puts the caret back at the end after the transformation changes.
                password.setSelection(password.length());
                describe();
                invalidate();
            });
            describe();
        }

        private void describe() {
            boolean masked = password.getTransformationMethod() instanceof PasswordTransformationMethod;
            setContentDescription(masked ? "Show password" : "Hide password");
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float centreX = getWidth() / 2f, centreY = getHeight() / 2f;
            // Radius is 22% of the smaller side, e.g. 13.2 for a 100×60 button; the stroke is at
            // least 2.
            float radius = Math.min(getWidth(), getHeight()) * .22f;
            ink.setColor(hasFocus() ? 0xffffd21f : 0xffffffff);
            ink.setStrokeWidth(Math.max(2f, radius * .11f));
            ink.setStyle(Paint.Style.STROKE);
            shape.reset();
            shape.moveTo(centreX - radius, centreY);
            shape.quadTo(centreX, centreY - radius * 1.28f, centreX + radius, centreY);
            shape.quadTo(centreX, centreY + radius * 1.28f, centreX - radius, centreY);
            canvas.drawPath(shape, ink);
            canvas.drawCircle(centreX, centreY, radius * .32f, ink);
            boolean masked = password.getTransformationMethod() instanceof PasswordTransformationMethod;
            if (masked) canvas.drawLine(centreX - radius * .9f, centreY + radius * .8f,
                    centreX + radius * .9f, centreY - radius * .8f, ink);
        }
    }
}
