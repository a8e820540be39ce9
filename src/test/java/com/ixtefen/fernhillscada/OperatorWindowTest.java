/*
 * Drives the operator window with connections started from the list screen and checks the engine's
 * state, which EngineProbe.describe returns as one line of space-separated fields such as link=,
 * running=, frames= and views=, with '|' after each view. Robolectric runs no GL thread, so attach
 * takes the renderer out of the surface by reflection and calls onSurfaceCreated and
 * onSurfaceChanged itself, and tests call onDrawFrame once per frame. Touch and key events go
 * straight to the surface; a tap can open an editor in surface.textView, whose input connection is
 * checked against SelectionUpdates.reports. Each test's activity is destroyed afterwards.
 */
package com.ixtefen.fernhillscada;

import static com.ixtefen.fernhillscada.AppStartTest.launch;
import static com.ixtefen.fernhillscada.AppStartTest.launcherIntent;
import static com.ixtefen.fernhillscada.AppStartTest.logged;
import static com.ixtefen.fernhillscada.AppStartTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

@RunWith(RobolectricTestRunner.class)
public class OperatorWindowTest {
    /**
     * These four are set by open and set again by attach after recreate, since recreation builds a
     * new activity, surface and renderer.
     */
    private ActivityController<OperatorWindowActivity> controller;
    private OperatorWindowActivity window;
    private OperatorWindowSurface surface;
    private OperatorWindowRenderer renderer;

    /** The intent that tapping a stored row starts. */
    private static Intent connectIntent() throws Exception {
        // Goes through a tap on a stored row so the intent holds exactly what the list sends.
        store("Plant", "plc1", "op", "pw");
        Activity list = launch(launcherIntent());
        ((RecyclerView) list.findViewById(R.id.rvRecentConnections)).getChildAt(0).performClick();
        return shadowOf(list).getNextStartedActivity();
    }

    private void open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(OperatorWindowActivity.class, intent).setup();
        attach();
    }

    /** Runs the GL thread's callbacks as that thread would once it has a surface. */
    private void attach() throws Exception {
        window = controller.get();
        // The surface is the first child of the first child of the content view; a different
        // layout makes this cast fail.
        surface = (OperatorWindowSurface) ((ViewGroup) ((ViewGroup) window.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0);
        // The renderer is a private field of the surface, so it is reached by reflection.
        Field field = OperatorWindowSurface.class.getDeclaredField("renderer");
        field.setAccessible(true);
        renderer = (OperatorWindowRenderer) field.get(surface);
        // Null GL and config objects are passed; the 480 by 800 size is what the engine later
        // reports as size=480x800.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 480, 800);
    }

    private String engine() {
        return EngineProbe.describe(window.getAppHandle());
    }

    private void touch(int action, int x, long time) {
        // Down time and event time are the same for each event, and y is fixed at 400, so only x
        // and time vary.
        surface.onTouchEvent(MotionEvent.obtain(time, time, action, x, 400, 0));
    }

    private void tap(int x, long time) {
        touch(MotionEvent.ACTION_DOWN, x, time);
        touch(MotionEvent.ACTION_UP, x, time + 10);
    }

    /** Presses and releases a key; the engine's answer to the release matches the press. */
    private boolean key(int code, int meta) {
        boolean handled = surface.onKeyDown(code, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta));
        // The release must be handled the same way as the press, or the test fails here.
        assertEquals(handled, surface.onKeyUp(code, new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, meta)));
        return handled;
    }

    private boolean keyboardShown() {
        return shadowOf((InputMethodManager) window.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
    }

    @After
    public void destroy() {
        // controller is null if a test failed before open.
        if (controller != null)
            controller.destroy();
    }

    @Test
    public void opensConnectedOnTheStartView() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enable_diagnostic_mode", true).commit();
        // The diagnostic preference shows as diagnostic=1, and the START_VIEW extra makes Boilers
        // the only view on the stack.
        open(connectIntent().putExtra("com.ixtefen.fernhillscada.START_VIEW", "Boilers"));
        String engine = engine();
        assertTrue(engine, engine.startsWith("link=up server=plc1 running=1"));
        assertTrue(engine, engine.contains(" diagnostic=1 views=Boilers| "));
        // The device's default time zone id reaches the engine.
        assertTrue(engine, engine.contains(" timezone=" + java.util.TimeZone.getDefault().getID() + " "));
    }

    @Test
    public void initialisationFailureShowsTheReason() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        // Replacing the cache folder with a plain file makes initialisation fail; createNewFile is
        // asserted because delete fails on a folder that is not empty.
        cache.delete();
        assertTrue(cache.createNewFile());
        // Only create() is run, since the activity finishes during it and starts the error screen.
        controller = Robolectric.buildActivity(OperatorWindowActivity.class, connectIntent()).create();
        assertTrue(controller.get().isFinishing());
        Activity error = launch(shadowOf(controller.get()).getNextStartedActivity());
        String reason = "the cache folder " + cache + " is not a folder that can be written";
        // The shown message is the reason placed between the two parts of the format.
        assertEquals(error.getString(R.string.fatalErrorTextFormat1) + reason + error.getString(R.string.fatalErrorTextFormat2),
                ((TextView) error.findViewById(R.id.textViewMessage)).getText().toString());
        assertTrue(logged("fh_fatal_error"));
        // The first analytics log line also carries the reason.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains("failReason=" + reason));
    }

    @Test
    public void framesRenderOnlyWhileResumedAndResizeReachesTheEngine() throws Exception {
        open(connectIntent());
        assertTrue(engine().contains(" size=480x800 "));
        controller.pause();
        // A frame drawn while paused is not counted.
        renderer.onDrawFrame(null);
        assertTrue(engine().contains(" frames=0 "));
        controller.stop();
        // Stopping tells the engine to stop running.
        assertTrue(engine().contains(" running=0 "));
        controller.restart().start().resume();
        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);
        // After resuming, both frames are counted.
        assertTrue(engine().contains(" running=1 frames=2 "));
    }

    @Test
    public void tapsOpenAnEditorForTheirThirdAndADoubleTapOpensAView() throws Exception {
        open(connectIntent());
        // Expected input types for the three thirds: signed integer, signed decimal, and text.
        int[] inputTypes = {InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER,
                InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER,
                InputType.TYPE_CLASS_TEXT};
        for (int third = 0; third < 3; third++) {
            // The 480 pixel width splits into thirds of 160, and x = 80, 240 and 400 hit their
            // middles; taps one second apart are not taken as a double tap.
            tap(80 + 160 * third, 1000 * third);
            assertEquals(third, surface.textView.editorType);
            // Only the text editor, the third, allows more than one line.
            assertEquals(third != 2, surface.textView.isSingleLineEditor());
            EditorInfo info = new EditorInfo();
            surface.onCreateInputConnection(info);
            assertEquals(inputTypes[third], info.inputType);
            assertEquals(0, info.initialSelEnd);
            assertTrue(keyboardShown());
        }
        assertTrue(engine().contains(" dialog=1 "));
        tap(100, 5000);
        // A second tap at the same point 100 ms later is a double tap and opens a view named after
        // the point, pushed above Home.
        tap(100, 5100);
        assertTrue(engine(), engine().contains(" views=Home|View 100,400| "));
    }

    @Test
    public void aDragPansWithoutOpeningAnEditor() throws Exception {
        open(connectIntent());
        touch(MotionEvent.ACTION_DOWN, 100, 0);
        touch(MotionEvent.ACTION_MOVE, 200, 20);
        touch(MotionEvent.ACTION_MOVE, 300, 40);
        touch(MotionEvent.ACTION_UP, 300, 60);
        assertNull(surface.textView);
        // The pan is the distance moved: 300 - 100 = 200 in x and 0 in y, since y stays 400; the
        // drag opens no editor.
        assertTrue(engine(), engine().contains(" pan=200,0 "));
    }

    @Test
    public void enterEndsEditingAndOtherKeysGetTheDefaultHandling() throws Exception {
        open(connectIntent());
        tap(400, 0);
        // A letter key is not handled by the engine, so false leaves it to the default handling
        // and the editor stays open.
        assertFalse(key(KeyEvent.KEYCODE_A, 0));
        assertTrue(surface.textView != null && keyboardShown());
        // Enter is handled: it closes the editor and hides the soft keyboard.
        assertTrue(key(KeyEvent.KEYCODE_ENTER, 0));
        assertNull(surface.textView);
        assertFalse(keyboardShown());
    }

    @Test
    public void backDisconnectsThenGoesBackThenWarnsThenCloses() throws Exception {
        open(connectIntent());
        tap(100, 0);
        tap(100, 100);
        // The double tap pushes a view above Home, and Enter ends any editing before back is
        // pressed.
        key(KeyEvent.KEYCODE_ENTER, 0);
        // The first back press disconnects, but only after a delay, so the link stays up until 100
        // ms of main looper time have passed.
        window.onBackPressed();
        assertTrue(engine().startsWith("link=up "));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(engine().startsWith("link=down "));
        // The second back press pops the pushed view.
        window.onBackPressed();
        assertTrue(engine(), engine().contains(" views=Home| "));
        window.onBackPressed();
        // The third back press only warns; the fourth finishes the window.
        assertEquals("Press back again to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(window.isFinishing());
        window.onBackPressed();
        assertTrue(window.isFinishing());
    }

    @Test
    public void theNavigationStackSurvivesRecreation() throws Exception {
        open(connectIntent());
        tap(100, 0);
        tap(100, 100);
        // recreate() builds a new activity and surface, so attach must run again before the engine
        // is read; the pushed view survives.
        controller.recreate();
        attach();
        assertTrue(engine(), engine().contains(" views=Home|View 100,400| "));
    }

    @Test
    public void ctrlCCopiesAndEscapeReturnsToTheList() throws Exception {
        open(connectIntent());
        tap(400, 0);
        // Text committed through the input connection goes into the open text editor.
        surface.onCreateInputConnection(new EditorInfo()).commitText("copy me", 1);
        // Ctrl+C is handled and copies the editor's text to the clipboard.
        assertTrue(key(KeyEvent.KEYCODE_C, KeyEvent.META_CTRL_ON));
        ClipboardManager clipboard = (ClipboardManager) window.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        key(KeyEvent.KEYCODE_ENTER, 0);
        // After Enter closes the editor, Escape returns to the list.
        assertTrue(key(KeyEvent.KEYCODE_ESCAPE, 0));
        Intent next = shadowOf(window).getNextStartedActivity();
        assertEquals(ConnectListActivity.class.getName(), next.getComponent().getClassName());
        // The extra keeps the list open even when auto-connect is on.
        assertTrue(next.getBooleanExtra("com.ixtefen.fernhillscada.NO_AUTO_CONNECT", false));
        assertTrue(window.isFinishing());
    }

    @Test
    public void theSoftKeyboardEditsTheActiveEditor() throws Exception {
        open(connectIntent());
        tap(400, 0);
        InputConnection input = surface.onCreateInputConnection(new EditorInfo());
        FHTextEditorView editor = surface.textView;
        input.commitText("hello", 1);
        // Composing text goes in at the cursor, 5; the second call replaces the first, so the
        // composing span runs from 5 to 10.
        input.setComposingText("wor", 1);
        input.setComposingText("world", 1);
        assertEquals("helloworld", input.getTextBeforeCursor(100, 0));
        assertEquals(5, editor.getComposingSpanStart());
        assertEquals(10, editor.getComposingSpanEnd());
        // The commit replaces the composing 'world' and ends composing; a cursor position of -5
        // counts from the start of the inserted text, 5, so the cursor lands at 0.
        input.commitText("World", -5);
        assertEquals(-1, editor.getComposingSpanStart());
        assertEquals(0, editor.getSelectionStart());
        assertEquals("helloWorld", input.getTextAfterCursor(100, 0));
        // Out-of-range and reversed ends come back as 5 to 10: 99 is cut to the length, 10, and
        // the smaller end becomes the start.
        input.setSelection(99, 5);
        assertEquals(5, editor.getSelectionStart());
        assertEquals(10, editor.getSelectionEnd());
        // The two characters before position 5, 'lo', are removed.
        input.deleteSurroundingText(2, 0);
        assertEquals("helWorld", input.getTextBeforeCursor(100, 0));
        input.setSelection(8, 8);
        SelectionUpdates.reports.clear();
        // DEL removes the 'd' before the cursor at 8 and X adds 'x', each change giving one
        // selection report.
        input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
        assertEquals("helWorlx", input.getTextBeforeCursor(100, 0));
        assertEquals(List.of("selection 7,7 composing -1,-1", "selection 8,8 composing -1,-1"), SelectionUpdates.reports);

        SelectionUpdates.reports.clear();
        // Nested batch edits hold back reports until the outer one ends; the inner end returns
        // true because a batch is still open.
        input.beginBatchEdit();
        input.beginBatchEdit();
        input.commitText("!", 1);
        assertTrue(input.endBatchEdit());
        assertTrue(SelectionUpdates.reports.isEmpty());
        // The outer end returns false and sends one report for the final state, the cursor after
        // '!' at 9.
        assertFalse(input.endBatchEdit());
        assertEquals(List.of("selection 9,9 composing -1,-1"), SelectionUpdates.reports);

        ExtractedTextRequest request = new ExtractedTextRequest();
        request.token = 7;
        // Token 7 with the monitor flag asks for the extracted text after each later change.
        assertEquals("helWorlx!", input.getExtractedText(request, InputConnection.GET_EXTRACTED_TEXT_MONITOR).text.toString());
        SelectionUpdates.reports.clear();
        input.commitText("?", 1);
        // Each change now gives a selection report followed by the extracted text with the
        // request's token.
        assertEquals(List.of("selection 10,10 composing -1,-1", "extracted 7 helWorlx!?"), SelectionUpdates.reports);
    }

    @Test
    public void theConfigChooserFallsBackAsTheEglOffers() {
        // fewest is how many of the preferred options, in the order 4x, 2x, none, the EGL refuses;
        // with all three refused the chooser gives null and names the result None.
        String[] names = {"MSAA x 4", "MSAA x 2", "None", "None"};
        for (int fewest = 0; fewest < 4; fewest++) {
            OfferingEgl egl = new OfferingEgl(fewest);
            MsaaConfigChooser chooser = new MsaaConfigChooser();
            // Trace fewest = 1: the 4x request fails and the 2x request matches, so the config
            // comes back and the name is MSAA x 2.
            assertSame(fewest < 3 ? egl.config : null, chooser.chooseConfig(egl, null));
            assertEquals(names[fewest], chooser.getConfigName());
        }
    }

    /** An EGL that offers 4x, 2x and no MSAA, less the first "fewest" of them. */
    private static class OfferingEgl implements EGL10 {
        /**
         * One config object is returned on every match, so assertSame checks that the chooser
         * passes it through.
         */
        final EGLConfig config = new EGLConfig() {};
        final int fewest;

        OfferingEgl(int fewest) { this.fewest = fewest; }

        public boolean eglChooseConfig(EGLDisplay d, int[] attributes, EGLConfig[] configs, int size, int[] count) {
            int samples = 0;
            // Attributes come as key-value pairs ending at EGL_NONE; a request without EGL_SAMPLES
            // counts as 0.
            for (int i = 0; attributes[i] != EGL10.EGL_NONE; i += 2)
                if (attributes[i] == EGL10.EGL_SAMPLES)
                    samples = attributes[i + 1];
            // indexOf places 4, 2 and 0 at 0, 1 and 2, and any other sample count at -1, which
            // never matches; a request matches when its place is at least fewest.
            boolean match = fewest < 3 && List.of(4, 2, 0).indexOf(samples) >= fewest;
            configs[0] = match ? config : null;
            // count[0] tells the chooser how many configs were written.
            count[0] = match ? 1 : 0;
            return true;
        }

        public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
        public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
        public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
        public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
        public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
        public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
        public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int a, int[] v) { return false; }
        public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int s, int[] n) { return false; }
        public EGLContext eglGetCurrentContext() { return null; }
        public EGLDisplay eglGetCurrentDisplay() { return null; }
        public EGLSurface eglGetCurrentSurface(int r) { return null; }
        public EGLDisplay eglGetDisplay(Object d) { return null; }
        public int eglGetError() { return 0; }
        public boolean eglInitialize(EGLDisplay d, int[] v) { return false; }
        public boolean eglMakeCurrent(EGLDisplay d, EGLSurface w, EGLSurface r, EGLContext c) { return false; }
        public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
        public String eglQueryString(EGLDisplay d, int n) { return null; }
        public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
        public boolean eglReleaseThread() { return false; }
        public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglTerminate(EGLDisplay d) { return false; }
        public boolean eglWaitGL() { return false; }
        public boolean eglWaitNative(int e, Object b) { return false; }
    }
}
