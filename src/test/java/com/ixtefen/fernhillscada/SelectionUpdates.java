/*
 * Robolectric shadow of InputMethodManager that turns each selection and extracted-text update
 * into one text line in a shared static list, which tests read back.
 */
package com.ixtefen.fernhillscada;

import android.view.View;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.InputMethodManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

import java.util.ArrayList;
import java.util.List;

/** Records what the input connection reports to the input method. */
@Implements(InputMethodManager.class)
public class SelectionUpdates extends ShadowInputMethodManager {
    /**
     * Static and shared by every instance; nothing here clears it, so a test must clear it itself.
     */
    static final List<String> reports = new ArrayList<>();

    @Implementation
    protected void updateSelection(View view, int selStart, int selEnd, int candidatesStart, int candidatesEnd) {
        // For example, selStart 2, selEnd 5 and composing 2,5 give "selection 2,5 composing 2,5".
        reports.add("selection " + selStart + "," + selEnd + " composing " + candidatesStart + "," + candidatesEnd);
    }

    @Implementation
    protected void updateExtractedText(View view, int token, ExtractedText text) {
        // A null text field is written as "null".
        reports.add("extracted " + token + " " + text.text);
    }
}
