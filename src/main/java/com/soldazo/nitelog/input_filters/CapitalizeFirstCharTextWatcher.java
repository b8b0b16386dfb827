package com.soldazo.nitelog.input_filters;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Upper-cases the first character of an EditText's text as it is typed.
 */
public class CapitalizeFirstCharTextWatcher implements TextWatcher {

    private EditText editText;

    public CapitalizeFirstCharTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() == 0) {
            return;
        }
        char first = s.charAt(0);
        char upper = Character.toUpperCase(first);
        if (first != upper) {
            // The replaced text calls this again, but then the first character is already upper
            // case. Replacing one character in place leaves the cursor where it was.
            s.replace(0, 1, String.valueOf(upper));
        }
    }
}
