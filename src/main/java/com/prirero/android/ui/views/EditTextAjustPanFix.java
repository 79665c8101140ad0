/*
 * An EditText that drops its focus when the back key is released, before the input method handles
 * the key; the three constructors only pass through to EditText.
 */
package com.prirero.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Activation code field for windows in adjust-pan mode. When the keyboard is closed with back, the
 * field keeps its focus, and a later tap on it does not pan the window again, so the keyboard can
 * cover it. Closing the keyboard with back clears the focus here, so the next tap focuses the field
 * anew and the window pans to it.
 */
public class EditTextAjustPanFix extends EditText {

    public EditTextAjustPanFix(Context context) {
        super(context);
    }

    public EditTextAjustPanFix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextAjustPanFix(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The key still goes on to the input method, which closes the keyboard.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            // Only the release triggers this, so one back press clears focus once rather than on
            // both key down and key up.
            clearFocus();
        }
        // The superclass result is returned unchanged, so this override never consumes the key
        // itself.
        return super.onKeyPreIme(keyCode, event);
    }
}
