package com.artifex.mupdf;

/**
 * Stand-in for MuPDF's visitor over the selected text of a page (not served), line by line.
 */
public interface TextProcessor {
    void onStartLine();

    void onWord(TextWord word);

    void onEndLine();
}
