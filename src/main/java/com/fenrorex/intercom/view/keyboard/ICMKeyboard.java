/*
 * Builds a three-column grid of buttons from a fixed key list and reports each press to one
 * listener as a digit or a delete.
 */
package com.fenrorex.intercom.view.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Space;
import android.widget.Button;
import android.widget.GridLayout;

import com.fenrorex.intercom.R;

/**
 * Numeric keyboard for the 4-digit invitation code: digits 1-9, 0 and delete in a 3-column grid.
 */
public class ICMKeyboard extends GridLayout {
    /**
     * Twelve entries fill four rows: "" becomes an empty Space so 0 sits in the middle of the last
     * row, and null becomes the delete button on its right.
     */
    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", null};
    private OnICMKeyListener mListener;

    public ICMKeyboard(Context context) {
        this(context, null);
    }

    public ICMKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColumnCount(3);
        for (final String key : KEYS) {
            if ("".equals(key)) {
                addView(new Space(context));
                continue;
            }
            Button button = new Button(context);
            button.setText(key == null ? context.getString(R.string.icm_keyboard_delete) : key);
            button.setOnClickListener(v -> {
                // The listener is read at click time, so it may be set after construction; with
                // none set, presses are ignored.
                if (mListener == null) return;
                if (key == null) mListener.onKeyDelete();
                else mListener.onKeyValue(key);
            });
            addView(button);
        }
    }

    public void setOnICMKeyListener(OnICMKeyListener listener) {
        mListener = listener;
    }
}
