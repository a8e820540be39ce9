/*
 * Java peer of a native text editor, holding a native pointer and a flags value. Each
 * package-level method forwards one input-method style operation (commit, delete around the
 * cursor, composing region and text, selection, reading text near the cursor, single-line check)
 * to a native function with the stored pointer. The object holds no text of its own, so every
 * query reads native state. The @Keep constructor survives shrinking for callers that reach it
 * through reflection or JNI.
 */
package com.ixtefen.fernhillscada;

import androidx.annotation.Keep;

public class FHTextEditorView {
    /**
     * Opaque address of the native editor, passed unchanged to every native call and never
     * dereferenced in Java.
     */
    private final long nativePtr;
    /**
     * Stores the flags argument as given; this class does not read it.
     */
    final int editorType;


    @Keep
    public FHTextEditorView(long nativePtr, int flags) {
        this.nativePtr = nativePtr;
        this.editorType = flags;
    }

    @Keep
    private native void fhCommitText(long nativePtr, String text, int newCursorPosition);

    void commitText(String text, int newCursorPosition) {
        fhCommitText(nativePtr, text, newCursorPosition);
    }

    @Keep
    private native void fhDeleteSurroundingText(long nativePtr, int leftLength, int rightLength);

    void deleteSurroundingText(int leftLength, int rightLength) {
        fhDeleteSurroundingText(nativePtr, leftLength, rightLength);
    }

    @Keep
    private native void fhFinishComposingText(long nativePtr);

    void finishComposingText() {
        fhFinishComposingText(nativePtr);
    }

    @Keep
    private native int fhGetComposingSpanEnd(long nativePtr);

    int getComposingSpanEnd() {
        return fhGetComposingSpanEnd(nativePtr);
    }

    @Keep
    private native int fhGetComposingSpanStart(long nativePtr);

    int getComposingSpanStart() {
        return fhGetComposingSpanStart(nativePtr);
    }

    @Keep
    private native int fhGetSelectionEnd(long nativePtr);

    int getSelectionEnd() {
        return fhGetSelectionEnd(nativePtr);
    }

    @Keep
    private native int fhGetSelectionStart(long nativePtr);

    int getSelectionStart() {
        return fhGetSelectionStart(nativePtr);
    }

    /**
     * Both text queries take a maximum length and return whatever String the native side produces.
     */
    @Keep
    private native String fhGetTextAfterCursor(long nativePtr, int maxLen);

    String getTextAfterCursor(int maxLen) {
        return fhGetTextAfterCursor(nativePtr, maxLen);
    }

    @Keep
    private native String fhGetTextBeforeCursor(long nativePtr, int maxLen);

    String getTextBeforeCursor(int maxLen) {
        return fhGetTextBeforeCursor(nativePtr, maxLen);
    }

    @Keep
    private native boolean fhIsSingleLineEditor(long nativePtr);

    boolean isSingleLineEditor() {
        return fhIsSingleLineEditor(nativePtr);
    }

    @Keep
    private native void fhSetComposingRegion(long nativePtr, int start, int end);

    void setComposingRegion(int start, int end) {
        fhSetComposingRegion(nativePtr, start, end);
    }

    @Keep
    private native void fhSetComposingText(long nativePtr, String inputString,
                                           int nCursorPos);

    void setComposingText(String inputString, int nCursorPos) {
        fhSetComposingText(nativePtr, inputString, nCursorPos);
    }

    @Keep
    private native void fhSetSelection(long nativePtr, int start, int end);

    void setSelection(int start, int end) {
        fhSetSelection(nativePtr, start, end);
    }
}
