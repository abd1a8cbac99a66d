package handlers;

import android.view.View;
import android.widget.EditText;

/**
 * Focus listener of the session dialog's text fields: a field that gains focus has its text
 * selected whole, so typing replaces it. kind and owner name the dialog that installs it.
 */
public final class FocusHandler implements View.OnFocusChangeListener {
    public final int kind;
    public final Object owner;

    public FocusHandler(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus && view instanceof EditText) {
            EditText editText = (EditText) view;
            editText.setSelection(editText.getText().length());
            if (editText.getText().length() > 0) {
                editText.selectAll();
            }
        }
    }
}
