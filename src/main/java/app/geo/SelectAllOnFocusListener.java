/*
 * Focus listener for a WayPointDialog's fields: in mode 0 a field that gains focus gets its cursor
 * at the end and, if not empty, all its text selected; any other mode passes gained focus to the
 * owner's timeFocusListener. Focus loss is ignored.
 */
package app.geo;

import android.view.View;
import android.widget.EditText;

public final class SelectAllOnFocusListener implements View.OnFocusChangeListener {
    public final WayPointDialog owner;
    public final int mode;
    public SelectAllOnFocusListener(WayPointDialog owner, int mode) { this.mode = mode; this.owner = owner; }
    public final void onFocusChange(View view, boolean hasFocus) {
        switch ( mode ) {
        case 0:
            if ( hasFocus ) {
                EditText editText = (EditText) view;
                editText.setSelection(editText.getText().length());
                if (editText.getText().length() > 0) editText.selectAll();
            }
            break;
        default:
            if ( hasFocus ) owner.timeFocusListener.onFocusChange(view, hasFocus);
        }
    }
}
