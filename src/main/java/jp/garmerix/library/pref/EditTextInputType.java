/*
 * Holds one int code that is reported back as an int value and also sets an EditText's input type
 * when a preference dialog binds it. Code 0 gives hidden password text, 1 gives visible password
 * text, and any other code gives visible password text filtered by DecimalInputFormatter. Two
 * static helpers check list indices.
 */
package jp.garmerix.library.pref;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

import values.IntValueSource;

public final class EditTextInputType implements EditTextPreference.OnBindEditTextListener, IntValueSource
{
    public final int inputType;

    public EditTextInputType(int i)
    {
        inputType = i;
    }

    /**
     * Valid elements run from 0 to size-1, while positions may also equal size. With size 3, index
     * 3 fails here but passes checkPositionIndex.
     */
    public static void checkElementIndex(int index, int size)
    {
        if (index < 0 || index >= size)
            throw new IndexOutOfBoundsException("index: " + index + ", size: " + size);
    }

    public static void checkPositionIndex(int index, int size)
    {
        if (index < 0 || index > size)
            throw new IndexOutOfBoundsException("index: " + index + ", size: " + size);
    }

    @Override
    public int getInt(Context context, String s)
    {
        // Returns the stored code whatever the context and key are.
        return inputType;
    }

    @Override
    public int getIntDefault(Context context, String s, boolean b)
    {
        return 0;
    }

    @Override
    public void onBindEditText(EditText editText)
    {
        switch (inputType)
        {
            case 0: // InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            case 1: // InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                break;
            default: // same input type, limited to digits and dots
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                editText.addTextChangedListener(new DecimalInputFormatter(editText));
                break;
        }
    }
}
