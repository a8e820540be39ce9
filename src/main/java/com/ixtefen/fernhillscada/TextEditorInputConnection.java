package com.ixtefen.fernhillscada;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;
import android.view.inputmethod.InputMethodManager;

/**
 * Every call re-reads surface.textView; when no editor is present, edits return false and queries
 * return null.
 */
public class TextEditorInputConnection implements InputConnection {

    // Connects the input method to the surface's current text editor view,
    //   and reports the editor's selection state back to the input method.

    private int batchEditDepth = 0;
    /**
     * Set by an edit made inside a batch, and cleared when the outermost batch ends and the update
     * is sent.
     */
    private boolean pendingSelectionUpdate = false;

    private final InputMethodManager inputMethodManager;
    private final OperatorWindowSurface surface;

    /**
     * Set only when getExtractedText is called with GET_EXTRACTED_TEXT_MONITOR; each later
     * selection push then also sends the text under extractToken.
     */
    private boolean extractRequested;
    private int extractToken;

    TextEditorInputConnection( InputMethodManager imm, OperatorWindowSurface surface ) {
        inputMethodManager = imm;
        this.surface = surface;
        extractRequested = false;
        extractToken = 0;
    }


    private void scheduleSelectionUpdate() {
       // If we are in a batch edit, we need to delay updates until the end of the edit,
        //   but if not, we need to do the update right away.

        if (batchEditDepth>0) {
            pendingSelectionUpdate = true;
        } else {
            pushSelectionToInputMethod();
        }

    }


    /**
     * partialStartOffset -1 marks the text as a full replacement starting at offset 0. The text is
     * what precedes the selection end, e.g. selection 3..7 asks for 7 characters before the
     * cursor.
     */
    private ExtractedText buildExtractedText( FHTextEditorView view )
    {
        ExtractedText extractedText = new ExtractedText();
        extractedText.flags = 0;
        if (view.isSingleLineEditor()) {
            extractedText.flags = ExtractedText.FLAG_SINGLE_LINE;
        }
        extractedText.partialStartOffset = -1;
        extractedText.partialEndOffset = 0;
        extractedText.startOffset = 0;
        extractedText.selectionStart = view.getSelectionStart();
        extractedText.selectionEnd = view.getSelectionEnd();
        extractedText.text = view.getTextBeforeCursor( extractedText.selectionEnd );
        return extractedText;
    }

    private void pushSelectionToInputMethod()
    {
        // Reports the editor's selection and composing region to the input method,
        //   and also the extracted text if the input method asked to monitor it.

        FHTextEditorView textView  = surface.textView;
        if (textView!=null) {
            int selStart = textView.getSelectionStart();
            int selEnd = textView.getSelectionEnd();
            int composeStart = textView.getComposingSpanStart();
            int composeEnd = textView.getComposingSpanEnd();
            Log.d( "FHInputConnection", String.format( "IMM.updateSelection( %d, %d, %d, %d )",
                                                        selStart, selEnd, composeStart, composeEnd ) );
            inputMethodManager.updateSelection( surface, selStart, selEnd,
                                                composeStart, composeEnd );

            if (extractRequested) {
                ExtractedText extractedText = buildExtractedText( textView );

                inputMethodManager.updateExtractedText( surface, extractToken, extractedText );
            }
        }
    }


    public boolean beginBatchEdit() {

        Log.d( "FHInputConnection", "beginBatchEdit()" );
        // Batches nest; each begin must be matched by an endBatchEdit, and only the outermost end
        // flushes a pending selection update.
        ++batchEditDepth;
        return true;
    }

    public boolean clearMetaKeyStates(int states) {
        Log.d( "FHInputConnection", String.format( "clearMetaKeyStates( states %d )", states ) );
        // Unsupported; returning false tells the input method nothing was done.
        return false;
    }

    public void closeConnection() {

        Log.d( "FHInputConnection", "closeConnection()" );
        // Reset so a later session starts outside any batch, with no stale update or monitor
        // token.
        batchEditDepth = 0;
        pendingSelectionUpdate = false;
        extractRequested = false;
        extractToken = 0;
    }

    public boolean commitCompletion(CompletionInfo text) {
        // Called by the IME to indicate that the user has selected one of the completions from
        //   the IME's list of suggestions.

        Log.d( "FHInputConnection", "commitCompletion()" );
        return false;
    }

    public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
        // Called by the IME to indicate that it has committed non-text content.
        Log.d( "FHInputConnection", "commitContent()" );

        return false;
    }

    public boolean commitCorrection(CorrectionInfo correctionInfo) {
        // Called by the IME to tell the editor to replace text within the editor that's in some
        //   sort of temporary state, such as being part of a composing-text range.
        Log.d( "FHInputConnection", "commitCorrection()" );

        return false;
    }

    public boolean commitText(CharSequence text, int newCursorPosition) {
        // Called by the IME to send some text into the editor, for insertion at the cursor
        //   position, replacing any selected text, and displacing the cursor.

        String textStr = text.toString();

        Log.d( "FHInputConnection", String.format( "commitText( text '%s', newCursorPosition %d )", textStr, newCursorPosition ) );

        FHTextEditorView textView = surface.textView;
        if (textView!=null) {
            textView.commitText( textStr, newCursorPosition );
            // Reported only after the edit, so the input method sees the editor's new selection
            // and composing range.
            scheduleSelectionUpdate();
            return true;
        }

        return false;
    }

    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        // Called by the IME to delete `beforeLength` characters before the cursor, and
        //   `afterLength` characters after it.

        Log.d( "FHInputConnection", String.format( "deleteSurroundingText( beforeLength %d, afterLength %d )", beforeLength, afterLength ) );
        FHTextEditorView textView = surface.textView;
        if (textView!=null) {
            textView.deleteSurroundingText( beforeLength, afterLength );
            scheduleSelectionUpdate();
            return true;
        }

        return false;
    }

    public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
        Log.d( "FHInputConnection", String.format( "deleteSurroundingTextInCodePoints( beforeLength %d, afterLength %d )", beforeLength, afterLength ) );
        return false;
    }

    public boolean endBatchEdit() {
        Log.d( "FHInputConnection", "endBatchEdit()" );
        // Depth 2 becomes 1 and returns true; only the drop to 0 flushes and returns false,
        // meaning no batch remains open.
        --batchEditDepth;
        if (batchEditDepth>0) {
            // Do nothing while any batches are pending.  When inner batches
            //   complete we don't actually notify the IMM since we must wait
            //   until the very last batch is completed.
            return true;
        }

        if (pendingSelectionUpdate) {
            pendingSelectionUpdate = false;
            pushSelectionToInputMethod();
        }
        return false;
    }

    public boolean finishComposingText() {

        Log.d( "FHInputConnection", "finishComposingText()" );
        FHTextEditorView textView = surface.textView;
        if (textView!=null) {
            textView.finishComposingText();
            return true;
        }

        return false;
    }

    public int getCursorCapsMode(int reqModes) {
        Log.d( "FHInputConnection", String.format( "getCursorCapsMode( reqModes %d)", reqModes ) );
        // 0 requests no automatic capitalisation, whatever reqModes asks for.
        return 0;
    }

    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {

        Log.d( "FHInputConnection", String.format( "getExtractedText( r.flags %d, r.hintMaxChars %d, r.hintMaxLines %d, r.token %d, flags %d )", request.flags, request.hintMaxChars, request.hintMaxLines, request.token, flags ) );

        FHTextEditorView textView = surface.textView;
        if (textView!=null) {
            // With GET_EXTRACTED_TEXT_MONITOR the IME wants later updates of the text;
            //   these are sent with the token of its request.
            if ((flags&InputConnection.GET_EXTRACTED_TEXT_MONITOR)!=0) {
                extractRequested = true;
                extractToken = request.token;
            } else {
                extractRequested = false;
                extractToken = 0;
            }
            // Filled in the same way as buildExtractedText: full replacement from offset 0, with
            // the text up to the selection end.
            ExtractedText extractedText = new ExtractedText();
            extractedText.flags = 0;
            if (textView.isSingleLineEditor()) {
                extractedText.flags = ExtractedText.FLAG_SINGLE_LINE;
            }
            extractedText.partialStartOffset = -1;
            extractedText.partialEndOffset = 0;
            extractedText.startOffset = 0;
            extractedText.selectionStart = textView.getSelectionStart();
            extractedText.selectionEnd = textView.getSelectionEnd();
            extractedText.text = textView.getTextBeforeCursor( extractedText.selectionEnd );
            return extractedText;
        }

        return null;
    }

    public Handler getHandler() {

        Log.d( "FHInputConnection", "getHandler()" );
        return null;
    }

    public CharSequence getSelectedText(int flags) {

        Log.d( "FHInputConnection", String.format( "getSelectedText( flags %d )", flags ) );
        return null;
    }

    public CharSequence getTextAfterCursor(int n, int flags) {

        Log.d( "FHInputConnection", String.format( "getTextAfterCursor( n %d, flags %d )", n, flags ) );
        FHTextEditorView textView = surface.textView;
        if (textView!=null) {
            return textView.getTextAfterCursor( n );
        }
        return null;
    }

    public CharSequence getTextBeforeCursor(int n, int flags) {

        Log.d( "FHInputConnection", String.format( "getTextBeforeCursor( n %d, flags %d )", n, flags ) );
        FHTextEditorView textView = surface.textView;
        if (textView!=null) {
            return textView.getTextBeforeCursor( n );
        }
        return null;
    }

    public boolean performContextMenuAction(int id) {
        Log.d( "FHInputConnection", String.format( "performContextMenuAction( id %d )", id ) );
        return false;
    }

    public boolean performEditorAction(int editorAction) {

        Log.d( "FHInputConnection", String.format( "performEditorAction( editorAction %d )", editorAction ) );
        return false;
    }

    public boolean performPrivateCommand(String action, Bundle data) {
        Log.d( "FHInputConnection", String.format( "performPrivateCommand( action '%s' )", action ) );
        return false;
    }

    public boolean reportFullscreenMode(boolean enabled) {
        Log.d( "FHInputConnection", String.format( "reportFullscreenMode( %s )", enabled ? "True" : "False" ) );
        // Returns true without acting; full-screen mode changes nothing here.
        return true;
    }

    public boolean requestCursorUpdates(int cursorUpdateMode) {
        Log.d( "FHInputConnection", String.format( "requestCursorUpdates( cursorUpdateMode %d )", cursorUpdateMode ) );
        return false;
    }

    public boolean sendKeyEvent(KeyEvent event) {

        // Key presses sent by the input method: DEL deletes the character before
        //   the cursor, other keys insert their Unicode character.

        Log.d( "FHInputConnection", String.format( "sendKeyEvent( keyCode %d )", event.getKeyCode() ) );
        // Only key-down is acted on; key-up and other actions return false.
        if (event.getAction()==KeyEvent.ACTION_DOWN) {
            FHTextEditorView textView = surface.textView;
            if (textView!=null) {
                if (event.getKeyCode()==KeyEvent.KEYCODE_DEL) {
                    // DEL removes one character before the cursor and nothing after it.
                    textView.deleteSurroundingText( 1, 0 );
                } else {
                    int unicodeChar = event.getUnicodeChar();
                    // getUnicodeChar gives 0 for keys with no character, such as arrows; those are
                    // consumed but insert nothing.
                    if (unicodeChar!=0) {
                        StringBuilder sb = new StringBuilder();
                        // appendCodePoint also handles characters beyond the 16-bit range, giving
                        // two chars for them.
                        sb.appendCodePoint( unicodeChar );
                        textView.commitText( sb.toString(), 1 );
                    }
                }
                scheduleSelectionUpdate();
                return true;
            }
        }
        return false;
    }

    public boolean setComposingRegion(int start, int end) {
        Log.d( "FHInputConnection", String.format( "setComposingRegion( start %d, end %d )", start, end ) );

        FHTextEditorView textView = surface.textView;
        if (textView!=null) {
            textView.setComposingRegion( start, end );
            return true;
        }
        return false;
    }

    public boolean setComposingText(CharSequence text, int newCursorPosition) {

        String textStr = text.toString();

        Log.d( "FHInputConnection", String.format( "setComposingText( text '%s', newCursorPosition %d )", textStr, newCursorPosition ) );
        FHTextEditorView textView = surface.textView;
        if (textView!=null) {
            textView.setComposingText( textStr, newCursorPosition );
            scheduleSelectionUpdate();
            return true;
        }
        return false;
    }

    public boolean setSelection(int start, int end) {
        Log.d( "FHInputConnection", String.format( "setSelection( start %d, end %d )", start, end ) );
        FHTextEditorView textView = surface.textView;
        if (textView!=null) {
            textView.setSelection( start, end );
            scheduleSelectionUpdate();
            return true;
        }
        return false;
    }
}
