/*
 * Handles focus by mode: mode 0 selects an edit field's whole text when it gains focus, and any
 * other mode passes a gain of focus on to the owner's own focus listener.
 */
package app.geo;

import android.view.View;
import android.widget.EditText;

import dialog.DialogHolder;

public final class FocusListener implements android.view.View.OnFocusChangeListener {
  public final int mode;
  public final DialogHolder owner;

  public FocusListener(DialogHolder owner, int mode) {
    this.mode = mode;
    this.owner = owner;
  }

  @Override
  public final void onFocusChange(View v, boolean hasFocus) {
    switch (mode) {
      case 0:
        if (hasFocus) {
          EditText editText = (EditText) v;
          // Moving the cursor to the end first also covers an empty field, where selectAll is
          // skipped.
          editText.setSelection(editText.getText().length());
          if (editText.getText().length() > 0) {
            editText.selectAll();
          }
        }
        break;
      default:
        if (hasFocus) {
          owner.focusListener.onFocusChange(v, hasFocus);
        }
        break;
    }
  }
}
