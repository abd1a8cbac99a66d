/*
 * Filters an EditText's text as it changes so only digits and dots remain, with at most three
 * digits in each run between dots. The filtered text is written back with the cursor at the end,
 * and it is also kept in the shared PrefStore.lastText.
 */
package jp.garmerix.library.pref;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import prefs.PrefStore;

public final class DecimalInputFormatter implements TextWatcher {

    public final EditText editText;

    public DecimalInputFormatter(EditText editText) {
        this.editText = editText;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {

        String input = s.toString();
        // Writing the text back fires this method again, and this match with the stored text ends
        // that second pass instead of looping.
        if (!input.equals(PrefStore.lastText)) {
            String modifiedToString = "";
            int maxIntegerDigits = 3;
            int integerDigits = 0;

            for (int i = 0; i < input.length(); i++) {
                // Codes 48 to 57 are '0' to '9' and 46 is '.', and any other character is dropped.
                if (integerDigits < maxIntegerDigits && input.charAt(i) >= 48 && input.charAt(i) <= 57) {
                    modifiedToString = app.util.StringFormatter.builderOf(modifiedToString).append(input.charAt(i)).toString();
                    integerDigits++;
                } else if (input.charAt(i) == 46) {
                    modifiedToString = app.util.StringFormatter.builderOf(modifiedToString).append(input.charAt(i)).toString();
                    // The digit count restarts at each dot. For example, "12a345.6789" becomes
                    // "123.678": the a is dropped, and 4, 5 and 9 exceed three digits in their
                    // run.
                    integerDigits = 0;
                }
            }
            PrefStore.lastText = modifiedToString;

            editText.setText(PrefStore.lastText);
            editText.setSelection(editText.getText().length());
        }
    }

    @Override
    public final void afterTextChanged(Editable s) {

    }
}
