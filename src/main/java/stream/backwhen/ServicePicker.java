/*
 * Replaces the spinner's built-in dropdown with a dialog that lists every adapter entry from
 * position 1 onward as a button, followed by a Cancel row, and lets D-pad up and down move focus
 * between rows. Choosing an entry sets the spinner's selection, closes the dialog and passes the
 * chosen position to the hosting ProviderActivity.
 */
package stream.backwhen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

final class ServicePicker extends Spinner {
  ServicePicker(Context c, int mode) { super(c, mode); }

  @Override
  public boolean performClick() {
    // Returning true consumes the click without opening anything; an adapter holding a single
    // entry still opens a dialog containing only Cancel.
    if (!isEnabled() || getAdapter() == null || getAdapter().getCount() == 0) return true;
    // The context must be an Activity here, and a ProviderActivity for the choice callback, or the
    // casts throw ClassCastException.
    Activity a = (Activity) getContext();
    Dialog dialog = new Dialog(a);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    LinearLayout layout = ServiceAccess.body(a);
    ServiceAccess.title(layout, "Select service", 23, 0xffffd46b);
    List<View> rows = new ArrayList<>();
    // Entries start at 1; position 0 is not offered.
    for (int i=1;i<getAdapter().getCount();i++) {
      final int service = i;
      ServiceAccess.button(layout, getAdapter().getItem(i).toString(), () -> {
        setSelection(service);
        dialog.dismiss();
        requestFocus();
        ((ProviderActivity) getContext()).serviceChosen(service);
      });
      // Each row is read as the layout's last child right after the button call, so this depends
      // on that call appending exactly one view.
      rows.add(layout.getChildAt(layout.getChildCount() - 1));
    }
    ServiceAccess.button(layout, "Cancel", dialog::dismiss); rows.add(layout.getChildAt(layout.getChildCount()-1));
    for (int i=0;i<rows.size();i++) {
      final int row = i;
      rows.get(i).setOnKeyListener((v,key,ev)-> {
        if (key!=KeyEvent.KEYCODE_DPAD_UP && key!=KeyEvent.KEYCODE_DPAD_DOWN) return false;
        // The target row is clamped to the list, so up on the first row or down on Cancel keeps
        // focus where it is (row 0 up gives max(0,-1)=0); returning true for both key actions
        // stops the default focus search.
        if (ev.getAction()==KeyEvent.ACTION_DOWN) rows.get(Math.max(0,Math.min(rows.size()-1,row+(key==KeyEvent.KEYCODE_DPAD_UP?-1:1)))).requestFocus();
        return true;
      });
    }
    ScrollView scroller = new ScrollView(a); scroller.addView(layout); dialog.setContentView(scroller); dialog.show();
    if (dialog.getWindow()!=null) {
      dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
      // At density 2 the dialog wants 1040 px, but on a 1000 px wide screen it is capped at 968
      // px.
      int width = Math.min(Math.round(520*getResources().getDisplayMetrics().density), getResources().getDisplayMetrics().widthPixels-32);
      dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    // Rows start at entry 1, so selected position p focuses row p-1; for example selection 3
    // focuses entry 3, while selection 0 clamps to the first row.
    rows.get(Math.max(0,Math.min(rows.size()-1,getSelectedItemPosition()-1))).requestFocus(); return true;
  }
}
