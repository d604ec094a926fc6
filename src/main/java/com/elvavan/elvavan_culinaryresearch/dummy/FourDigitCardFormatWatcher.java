package com.elvavan.elvavan_culinaryresearch.dummy;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Shows a card number in groups of four digits, e.g. "4242424242424242" as
 * "4242 4242 4242 4242". Anything but digits is dropped; the reader strips the spaces again.
 */
public class FourDigitCardFormatWatcher implements TextWatcher {
    private boolean formatting = false;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) {
            return;
        }
        StringBuilder grouped = new StringBuilder();
        int digits = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isDigit(c)) {
                if (digits > 0 && digits % 4 == 0) {
                    grouped.append(' ');
                }
                grouped.append(c);
                digits++;
            }
        }
        if (!grouped.toString().equals(s.toString())) {
            formatting = true;
            s.replace(0, s.length(), grouped);
            formatting = false;
        }
    }
}
