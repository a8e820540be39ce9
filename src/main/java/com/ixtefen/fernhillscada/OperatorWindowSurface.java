/*
 * Shows the native app in an OpenGL ES 2 view that renders continuously, and turns Android input
 * into native calls. Each touch goes first to a scale detector and then, unless a pinch is in
 * progress, to a gesture detector. Its listeners send left-button down, move, up, double-click and
 * cancel events, and pinches become scale start, update and end. Key events are mapped to native
 * key codes and modifier bits. The activity's current text editor decides the input type the soft
 * keyboard gets from onCreateInputConnection.
 */
package com.ixtefen.fernhillscada;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.text.InputType;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

/**
 * OpenGL surface that displays the operator window and passes touch and key input to the native app.
 */
public class OperatorWindowSurface extends GLSurfaceView {
    private final OperatorWindowActivity activity;
    private final OperatorWindowRenderer renderer;
    // native app handle
    private final long appHandle;
    /**
     * Shared with the renderer so it can pass the chosen config name to native GL initialisation.
     */
    private MsaaConfigChooser configChooser;
    /**
     * Set by onScroll; tells onTouchEvent that the ending ACTION_UP must send a button up, since a
     * drag does not end in onSingleTapUp.
     */
    private boolean dragging;

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    /**
     * Current editor set by the activity; null when no editor is active.
     */
    FHTextEditorView textView;
    /**
     * Input type offered to the soft keyboard, derived from textView's editorType; defaults to
     * plain text.
     */
    private int inputType;

    public OperatorWindowSurface( OperatorWindowActivity activity ){
        super( activity );
        this.activity = activity;
        appHandle = activity.getAppHandle();

        // GLSurfaceView requires the context version and config chooser to be set before
        // setRenderer.
        setEGLContextClientVersion( 2 );
        configChooser = new MsaaConfigChooser();
        setEGLConfigChooser( configChooser );

        renderer = new OperatorWindowRenderer( activity, configChooser );
        setRenderer( renderer );
        // Renders continuously; the renderer itself skips native drawing while paused.
        setRenderMode( GLSurfaceView.RENDERMODE_CONTINUOUSLY );
        dragging = false;

        scaleDetector = new ScaleGestureDetector( activity, new OperatorWindowSurface.ScaleListener() );
        gestureDetector = new GestureDetector( activity, new OperatorWindowSurface.GestureListener() );
        // Long-press detection is off, and onLongPress is empty as well.
        gestureDetector.setIsLongpressEnabled( false );
        textView = null;
        inputType = InputType.TYPE_CLASS_TEXT;

        // Focusable so the view can receive key events and serve an input connection.
        setFocusable( true );
        setFocusableInTouchMode( true );
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown( MotionEvent e ){
            return true;
        }

        @Override
        public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY ) {
            // Sends the current finger position rather than the scroll distance, and marks a drag
            // in progress.
            OperatorWindowSurface.processLeftButtonMove( appHandle, (int)e2.getX(), (int)e2.getY() );
            dragging = true;
            return true;
        }

        @Override
        public void onLongPress( MotionEvent e ) {
        }

        @Override
        public boolean onDoubleTap( MotionEvent e ) {
            OperatorWindowSurface.processLeftButtonDoubleClick( appHandle, (int)e.getX(), (int)e.getY() );
            return true;
        }

        public boolean onSingleTapUp( MotionEvent e ) {
            // A tap sends button up at the tap point; the matching button down was already sent by
            // onTouchEvent on ACTION_DOWN.
            OperatorWindowSurface.processLeftButtonUp( appHandle, (int)e.getX(), (int)e.getY() );
            return true;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale( ScaleGestureDetector detector ) {
            // Focus, span and scale factor are passed straight to the native app.
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();
            float spanX = detector.getCurrentSpanX();
            float spanY = detector.getCurrentSpanY();
            float scaleFactor = detector.getScaleFactor();
            OperatorWindowSurface.processScaleGestureUpdate(
                    appHandle, focusX, focusY, spanX, spanY, scaleFactor );
            return true;
        }

        @Override
        public boolean onScaleBegin( ScaleGestureDetector detector ) {
            // the first finger of the scale gesture has already sent a button down event, cancel it
            OperatorWindowSurface.processLeftButtonCancel( appHandle );

            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();
            float spanX = detector.getCurrentSpanX();
            float spanY = detector.getCurrentSpanY();
            OperatorWindowSurface.processScaleGestureStart( appHandle, focusX, focusY, spanX, spanY );
            return true;
        }

        @Override
        public void onScaleEnd( ScaleGestureDetector detector ) {
            OperatorWindowSurface.processScaleGestureEnd( appHandle );
        }
    }

    // translate Android key codes to the key codes used by the native app
    private short translateKeyCode( int keyCode ) {
        // Ranges are shifted and single keys remapped. For example, KEYCODE_0 (7) becomes 48,
        // KEYCODE_A (29) becomes 65, KEYCODE_NUMPAD_0 (144) becomes 96, KEYCODE_F1 (131) becomes
        // 112 and KEYCODE_DEL becomes 46.
        if( keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9 )  // 7 ... 16
            keyCode += 41;
        else if( keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z )       // 29 ... 54
            keyCode += 36;
        else if( keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9 ) // 144 ... 153
            keyCode -= 48;
        else if( keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12 )  // 131 ... 142
            keyCode -= 19;
        else if( keyCode == KeyEvent.KEYCODE_HOME )
            keyCode = 36;
        else if( keyCode == KeyEvent.KEYCODE_BACK )
            keyCode = 8;
        else if( keyCode == KeyEvent.KEYCODE_TAB )
            keyCode = 9;
        else if( keyCode == KeyEvent.KEYCODE_SPACE )
            keyCode = 32;
        else if( keyCode == KeyEvent.KEYCODE_ENTER )
            keyCode = 13;
        else if( keyCode == KeyEvent.KEYCODE_DEL )
            keyCode = 46;
        else if( keyCode == KeyEvent.KEYCODE_PAGE_UP )
            keyCode = 33;
        else if( keyCode == KeyEvent.KEYCODE_PAGE_DOWN )
            keyCode = 34;
        else if( keyCode == KeyEvent.KEYCODE_ESCAPE )
            keyCode = 27;
        else if( keyCode == KeyEvent.KEYCODE_INSERT )
            keyCode = 45;
        else if( keyCode == KeyEvent.KEYCODE_DPAD_UP )
            keyCode = 38;
        else if( keyCode == KeyEvent.KEYCODE_DPAD_DOWN )
            keyCode = 40;
        else if( keyCode == KeyEvent.KEYCODE_DPAD_LEFT )
            keyCode = 37;
        else if( keyCode == KeyEvent.KEYCODE_DPAD_RIGHT )
            keyCode = 39;
        else if( keyCode == KeyEvent.KEYCODE_NUMPAD_DIVIDE )
            keyCode = 111;
        else if( keyCode == KeyEvent.KEYCODE_NUMPAD_MULTIPLY )
            keyCode = 106;
        else if( keyCode == KeyEvent.KEYCODE_NUMPAD_SUBTRACT )
            keyCode = 109;
        else if( keyCode == KeyEvent.KEYCODE_NUMPAD_ADD )
            keyCode = 107;
        else if( keyCode == KeyEvent.KEYCODE_NUMPAD_DOT )
            keyCode = 110;

        // Codes that match no branch pass through unchanged.
        return (short)keyCode;
    }

    /**
     * Builds a bit mask with Alt 16, Shift 4 and Ctrl 8, so Shift plus Ctrl gives 12. Alt is
     * assigned rather than or-ed, which gives the same result because it is tested first.
     */
    private byte getModifiers( KeyEvent keyEvent ) {
        int modifiers = 0;
        if( keyEvent.isAltPressed() )
            modifiers = 16;
        if( keyEvent.isShiftPressed() )
            modifiers |= 4;
        if( keyEvent.isCtrlPressed() )
            modifiers |= 8;
        return (byte)modifiers;
    }

    @Override
        public boolean onKeyDown( int keyCode, KeyEvent keyEvent ) {
        // ignore repeat events
        if ( keyEvent.getRepeatCount() == 0 ){
            // Only the first down event of a key is sent. Repeats, and keys the native app does
            // not handle, fall through to the default View handling.
            byte modifiers = getModifiers( keyEvent );
            short internalKeyCode = translateKeyCode( keyCode );
            boolean handled = OperatorWindowSurface.processKeyDown( appHandle, modifiers, internalKeyCode );
            if( handled )
                return true;
        }

        return super.onKeyDown( keyCode, keyEvent );
    }

    @Override
    public boolean onKeyUp( int keyCode, KeyEvent keyEvent ) {
        // Key up is sent even though repeats were skipped on the way down.
        byte modifiers = getModifiers( keyEvent );
        short internalKeyCode = translateKeyCode( keyCode );
        boolean handled = OperatorWindowSurface.processKeyUp( appHandle, modifiers, internalKeyCode );
        if( handled )
            return true;

        return super.onKeyUp( keyCode, keyEvent );
    }

    @Override
    public boolean onTouchEvent( MotionEvent motionEvent ) {
        // The scale detector sees every event, but button down and the gesture detector only run
        // when no pinch is in progress, so pinch moves are not sent as drags.
        boolean result = scaleDetector.onTouchEvent( motionEvent );
        if( !scaleDetector.isInProgress() ) {
            if( motionEvent.getAction() == MotionEvent.ACTION_DOWN ) {
                // Button down is sent at once on ACTION_DOWN, before the gesture detector tells a
                // tap, double tap or scroll apart; onScaleBegin cancels it if a pinch follows.
                OperatorWindowSurface.processLeftButtonDown( appHandle, (int)motionEvent.getX(), (int)motionEvent.getY() );
            }
            result = gestureDetector.onTouchEvent( motionEvent );
        }
        // An ACTION_UP that the detectors do not consume ends a drag here. If onScroll set
        // dragging, button up is sent once at the lift point and dragging is cleared.
        if( !result ) {
            if( motionEvent.getAction() == MotionEvent.ACTION_UP ) {
                // if dragging has happened, let the native app know the button is up
                if( dragging ) {
                    dragging = false;
                    OperatorWindowSurface.processLeftButtonUp( appHandle, (int) motionEvent.getX(), (int) motionEvent.getY() );
                }
            }
            return super.onTouchEvent( motionEvent );
        }

        return true;
    }

    void pauseRenderer() {
        renderer.pauseRendering();
    }

    void resumeRenderer() {
        renderer.resumeRendering();
    }

    @Override
    public void onWindowFocusChanged( boolean hasFocus ) {
        // Takes focus back when the window regains it, so key events keep reaching this view.
        if ( hasFocus ) {
            requestFocus();
            requestFocusFromTouch();
        }
    }

    @Override
    public boolean onCheckIsTextEditor() {
        Log.d( "OperatorWindowSurface", "onCheckIsTextEditor()"  );
        // Not reported as a text editor; the activity shows and hides the soft keyboard itself.
        return false;
    }

    /**
     * textView must be non-null here because its editorType is read.
     */
    void setCurrentTextView( FHTextEditorView textView ) {
        this.textView = textView;

        // calculate input attributes for the soft input
        int editorType = textView.editorType;
        // editorType 0 gives a signed integer keypad, 1 a signed decimal keypad, and anything else
        // plain text. The new type applies when the keyboard next creates an input connection.
        if( editorType == 0 )
            inputType = InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER;
        else if( editorType == 1 )
            inputType = InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER;
        else
            inputType = InputType.TYPE_CLASS_TEXT;
    }

    @Override
    public InputConnection onCreateInputConnection( EditorInfo outAttrs ) {
        Log.d("OperatorWindowSurface", "onCreateInputConnection()"  );
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService( Context.INPUT_METHOD_SERVICE );
        // A new connection is made each time the keyboard asks, using the inputType worked out by
        // setCurrentTextView.
        TextEditorInputConnection connection = new TextEditorInputConnection( inputMethodManager, this );

        // set internal EditorInfo public fields
        outAttrs.inputType = inputType;

        // The action key shows Done, and IME_FLAG_NO_EXTRACT_UI stops the keyboard opening a
        // full-screen extract editor.
        outAttrs.actionLabel = "Done";
        outAttrs.actionId = EditorInfo.IME_ACTION_DONE;
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;

        // With no active editor the initial selection is left at EditorInfo's defaults.
        if( textView != null ) {
            outAttrs.initialSelStart = textView.getSelectionStart();
            outAttrs.initialSelEnd = textView.getSelectionEnd();
        }

        return connection;
    }

    private static native boolean processKeyDown( long appHandle, byte modifiers, short keyCode );
    private static native boolean processKeyUp( long appHandle, byte modifiers, short keyCode );
    private static native void processLeftButtonDown( long appHandle, int x, int y );
    private static native void processLeftButtonUp( long appHandle, int x, int y );
    private static native void processLeftButtonMove( long appHandle, int x, int y );
    private static native void processLeftButtonDoubleClick( long appHandle, int x, int y );
    private static native void processLeftButtonCancel( long appHandle );
    private static native void processScaleGestureStart( long appHandle, float focusX, float focusY, float spanX, float spanY );
    private static native void processScaleGestureUpdate( long appHandle, float focusX, float focusY, float spanX, float spanY, float scaleFactor );
    private static native void processScaleGestureEnd( long appHandle );
}
