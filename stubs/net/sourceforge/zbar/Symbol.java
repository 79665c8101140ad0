/*
 * Stand-in for ZBar's net.sourceforge.zbar.Symbol: one decoded code and its text.
 */
package net.sourceforge.zbar;

public class Symbol {

    /**
     * Only the text is kept here, whereas ZBar's Symbol also reports the code's type.
     */
    private final String mData;

    Symbol(String data) {
        mData = data;
    }

    public String getData() {
        return mData;
    }
}
