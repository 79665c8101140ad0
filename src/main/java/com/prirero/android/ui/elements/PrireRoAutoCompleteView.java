/*
 * AutoCompleteTextView subclass that only changes access. performFiltering, which the platform
 * declares protected, is made public so outside code can start filtering for a given text. The
 * other overrides and the constructors just delegate to the base class.
 */
package com.prirero.android.ui.elements;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class PrireRoAutoCompleteView extends AutoCompleteTextView {


    public PrireRoAutoCompleteView(Context context) {
        super(context);
    }

    public PrireRoAutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PrireRoAutoCompleteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This method is exposed publicly.
     * @see android.widget.AutoCompleteTextView#performFiltering(CharSequence, int)
     */
    @Override
    public void performFiltering(CharSequence text, int keyCode) {
        // Runs the adapter's filter on the text, the same step the view takes while the user
        // types.
        super.performFiltering(text, keyCode);
    }

    /**
     * @see android.widget.AutoCompleteTextView#replaceText(CharSequence)
     */
    @Override
    protected void replaceText(CharSequence text) {
        super.replaceText(text);
    }

    /**
     * @see android.widget.AutoCompleteTextView#showDropDown()
     */
    @Override
    public void showDropDown() {
        super.showDropDown();
    }
}
