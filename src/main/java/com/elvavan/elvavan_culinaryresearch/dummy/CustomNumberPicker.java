package com.elvavan.elvavan_culinaryresearch.dummy;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * Picker for the number of spots to reserve. A plain NumberPicker has 0 as both minimum and
 * maximum, which would turn setValue(1) into 0, so this one counts from 1.
 */
public class CustomNumberPicker extends NumberPicker {
    public static final int MAX_SPOTS = 10;

    public CustomNumberPicker(Context context) {
        super(context);
        setRange();
    }

    public CustomNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setRange();
    }

    private void setRange() {
        setMinValue(1);
        setMaxValue(MAX_SPOTS);
    }
}
