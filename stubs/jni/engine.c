/* Stand-in for the graphics engine and its server link (a renderer and the client of a server that
 * commands other machines): not rebuilt here. It keeps just enough state for the app's Java code
 * to run, and reaches the callbacks that the Java keeps for the engine from the input it is given:
 * the link comes up and goes down, views open on a navigation stack, a tap opens a text editor
 * whose buffer is real, and a few keys act. Nothing is drawn. */
#define _GNU_SOURCE
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#include "link_parameters.h"

#define ENGINE_VERSION "stand-in 1.0"
#define ENGINE_COPYRIGHT_YEAR 2026
/* The one timer the stand-in drives, through appStartTimer: the link closes after this delay. */
#define ENGINE_TIMER_COUNT 1
#define DISCONNECT_DELAY_MILLIS 100

#define KEY_ENTER 13
#define KEY_ESCAPE 27
#define KEY_C 67
#define MODIFIER_CTRL 8

typedef struct {
    char *timeZone;
    char *locale;
    char *startView;
    jboolean diagnosticMode;
} Arguments;

typedef struct {
    jchar *text; /* UTF-16, so that positions match Java's */
    int length;
    int selectionStart, selectionEnd;
    int composingStart, composingEnd; /* -1 when there is no composing region */
    int type; /* 0 integer, 1 decimal, 2 text */
} Editor;

typedef struct {
    jobject activity; /* a global reference, for the callbacks; dropped at shutdown */
    int density;
    Arguments *arguments; /* owned by the Java AppCommandArguments */
    char *filesDir, *cacheDir, *failReason;
    int running;
    char *configName;
    long frames;
    int width, height;
    char *server, *linkName;
    int linkUp, disconnecting, startViewOpened;
    char **views;
    int viewCount;
    Editor *editor;
    int dialogMoved;
    int pressed, dragged, lastX, lastY, panX, panY;
    float zoom;
    unsigned char handledKeys[65536 / 8];
} App;

#define ARGUMENTS(handle) ((Arguments *)(intptr_t)(handle))
#define APP(handle) ((App *)(intptr_t)(handle))
#define EDITOR(handle) ((Editor *)(intptr_t)(handle))

static int clamp(long long value, int low, int high) {
    return value < low ? low : value > high ? high : (int)value;
}

/* Calls a void method of the activity, unless the app has been shut down. */
static void callActivity(JNIEnv *env, App *app, const char *name, const char *signature, ...) {
    if (app->activity == NULL)
        return;
    jclass type = (*env)->GetObjectClass(env, app->activity);
    jmethodID method = (*env)->GetMethodID(env, type, name, signature);
    va_list args;
    va_start(args, signature);
    (*env)->CallVoidMethodV(env, app->activity, method, args);
    va_end(args);
    (*env)->DeleteLocalRef(env, type);
}

JNIEXPORT jint JNICALL Java_com_ixtefen_fernhillscada_FHApplication_getTimerCount(JNIEnv *env, jclass type) {
    return ENGINE_TIMER_COUNT;
}

JNIEXPORT jstring JNICALL Java_com_ixtefen_fernhillscada_AboutActivity_getGraphicEngineVersion(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, ENGINE_VERSION);
}

JNIEXPORT jint JNICALL Java_com_ixtefen_fernhillscada_AboutActivity_getGraphicEngineCopyrightYear(JNIEnv *env, jobject self) {
    return ENGINE_COPYRIGHT_YEAR;
}

/* AppCommandArguments */

JNIEXPORT jlong JNICALL Java_com_ixtefen_fernhillscada_AppCommandArguments_nativeNew(JNIEnv *env, jobject self) {
    Arguments *arguments = calloc(1, sizeof *arguments);
    arguments->timeZone = strdup("");
    arguments->locale = strdup("");
    arguments->startView = strdup("");
    return (jlong)(intptr_t)arguments;
}

JNIEXPORT void JNICALL Java_com_ixtefen_fernhillscada_AppCommandArguments_nativeFree(JNIEnv *env, jobject self, jlong handle) {
    Arguments *arguments = ARGUMENTS(handle);
    free(arguments->timeZone);
    free(arguments->locale);
    free(arguments->startView);
    free(arguments);
}

JNIEXPORT void JNICALL Java_com_ixtefen_fernhillscada_AppCommandArguments_nativeSetDiagnosticMode(JNIEnv *env, jobject self, jlong handle, jboolean diagnosticMode) {
    ARGUMENTS(handle)->diagnosticMode = diagnosticMode;
}

JNIEXPORT void JNICALL Java_com_ixtefen_fernhillscada_AppCommandArguments_nativeSetLocale(JNIEnv *env, jobject self, jlong handle, jstring locale) {
    setField(&ARGUMENTS(handle)->locale, javaString(env, locale));
}

JNIEXPORT void JNICALL Java_com_ixtefen_fernhillscada_AppCommandArguments_nativeSetStartView(JNIEnv *env, jobject self, jlong handle, jstring startView) {
    setField(&ARGUMENTS(handle)->startView, javaString(env, startView));
}

JNIEXPORT void JNICALL Java_com_ixtefen_fernhillscada_AppCommandArguments_nativeSetTimeZone(JNIEnv *env, jobject self, jlong handle, jstring timezone) {
    setField(&ARGUMENTS(handle)->timeZone, javaString(env, timezone));
}

/* The app's life */

JNIEXPORT jlong JNICALL Java_com_ixtefen_fernhillscada_OperatorWindowActivity_newApp(JNIEnv *env, jclass type) {
    App *app = calloc(1, sizeof *app);
    app->zoom = 1;
    return (jlong)(intptr_t)app;
}

static int writableFolder(App *app, const char *which, const char *path) {
    struct stat info;
    if (stat(path, &info) == 0 && S_ISDIR(info.st_mode) && access(path, W_OK) == 0)
        return 1;
    free(app->failReason);
    if (asprintf(&app->failReason, "the %s folder %s is not a folder that can be written", which, path) < 0)
        app->failReason = NULL;
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_ixtefen_fernhillscada_OperatorWindowActivity_initialiseApp(JNIEnv *env, jobject self, jlong handle,
        jint screenDensity, jlong nativeArguments, jstring filesDir, jstring cacheDir) {
    App *app = APP(handle);
    app->density = screenDensity;
    app->arguments = ARGUMENTS(nativeArguments);
    setField(&app->filesDir, javaString(env, filesDir));
    setField(&app->cacheDir, javaString(env, cacheDir));
    app->activity = (*env)->NewGlobalRef(env, self);
    app->running = 1;
    return writableFolder(app, "files", app->filesDir) && writableFolder(app, "cache", app->cacheDir);
}

JNIEXPORT jstring JNICALL Java_com_ixtefen_fernhillscada_OperatorWindowActivity_getInitialiseAppFailReason(JNIEnv *env, jobject self, jlong handle) {
    return (*env)->NewStringUTF(env, APP(handle)->failReason ? APP(handle)->failReason : "");
}

JNIEXPORT void JNICALL Java_com_ixtefen_fernhillscada_OperatorWindowActivity_stopApp(JNIEnv *env, jobject self, jlong handle) {
    APP(handle)->running = 0;
}

JNIEXPORT void JNICALL Java_com_ixtefen_fernhillscada_OperatorWindowActivity_restartApp(JNIEnv *env, jobject self, jlong handle) {
    APP(handle)->running = 1;
}

/* Closes the link without callbacks and drops the activity. */
JNIEXPORT void JNICALL Java_com_ixtefen_fernhillscada_OperatorWindowActivity_shutdownAndroidApp(JNIEnv *env, jobject self, jlong handle) {
    App *app = APP(handle);
    app->linkUp = 0;
    app->disconnecting = 0;
    if (app->activity != NULL)
        (*env)->DeleteGlobalRef(env, app->activity);
    app->activity = NULL;
}

static void freeEditor(Editor *editor) {
    if (editor != NULL)
        free(editor->text);
    free(editor);
}

static void clearViews(App *app) {
    for (int i = 0; i < app->viewCount; i++)
        free(app->views[i]);
    app->viewCount = 0;
}

JNIEXPORT void JNICALL Java_com_ixtefen_fernhillscada_OperatorWindowActivity_deleteApp(JNIEnv *env, jclass type, jlong handle) {
    App *app = APP(handle);
    clearViews(app);
    free(app->views);
    freeEditor(app->editor);
    free(app->filesDir);
    free(app->cacheDir);
    free(app->failReason);
    free(app->configName);
    free(app->server);
    free(app->linkName);
    free(app);
}

/* Rendering */

JNIEXPORT void JNICALL Java_com_ixtefen_fernhillscada_OperatorWindowRenderer_nativeGLInit(JNIEnv *env, jclass type, jlong handle, jstring configName) {
    setField(&APP(handle)->configName, javaString(env, configName));
}

JNIEXPORT void JNICALL Java_com_ixtefen_fernhillscada_OperatorWindowRenderer_nativeGLRender(JNIEnv *env, jclass type, jlong handle) {
    APP(handle)->frames++;
}

JNIEXPORT void JNICALL Java_com_ixtefen_fernhillscada_OperatorWindowActivity_resizeWindow(JNIEnv *env, jobject self, jlong handle,
        jint width, jint height, jint leftInset, jint topInset, jint rightInset, jint bottomInset) {
    APP(handle)->width = width;
    APP(handle)->height = height;
}

/* The server link and the navigation stack */

static void insertView(App *app, int index, const char *name) {
    app->views = realloc(app->views, (app->viewCount + 1) * sizeof *app->views);
    memmove(app->views + index + 1, app->views + index, (app->viewCount - index) * sizeof *app->views);
    app->views[index] = strdup(name);
    app->viewCount++;
}

JNIEXPORT void JNICALL Java_com_ixtefen_fernhillscada_OperatorWindowActivity_startConnection(JNIEnv *env, jobject self, jlong handle,
        jlong linkHandle, jboolean demoLink) {
    App *app = APP(handle);
    setField(&app->server, strdup(LINK_PARAMS(linkHandle)->server));
    setField(&app->linkName, strdup(LINK_PARAMS(linkHandle)->name));
    app->linkUp = 1;
    callActivity(env, app, "onServerLinkProcessHostEvents", "(Z)V", JNI_TRUE);
}

/* Opens the start view at the bottom of the stack once the link is up. */
JNIEXPORT void JNICALL Java_com_ixtefen_fernhillscada_OperatorWindowActivity_processServerLinkHostEvents(JNIEnv *env, jobject self, jlong handle) {
    App *app = APP(handle);
    if (!app->linkUp || app->startViewOpened)
        return;
    const char *startView = *app->arguments->startView ? app->arguments->startView : "Home";
    if (app->viewCount == 0 || strcmp(app->views[0], startView) != 0)
        insertView(app, 0, startView);
    app->startViewOpened = 1;
}

JNIEXPORT void JNICALL Java_com_ixtefen_fernhillscada_OperatorWindowActivity_startDisconnection(JNIEnv *env, jobject self, jlong handle) {
    App *app = APP(handle);
    if (!app->linkUp)
        return;
    app->disconnecting = 1;
    callActivity(env, app, "appStartTimer", "(I)V", (jint)DISCONNECT_DELAY_MILLIS);
}

JNIEXPORT void JNICALL Java_com_ixtefen_fernhillscada_OperatorWindowActivity_processAppTimeout(JNIEnv *env, jobject self, jlong handle) {
    App *app = APP(handle);
    if (!app->disconnecting)
        return;
    app->disconnecting = 0;
    app->linkUp = 0;
    callActivity(env, app, "onServerLinkProcessHostEvents", "(Z)V", JNI_FALSE);
}

JNIEXPORT jboolean JNICALL Java_com_ixtefen_fernhillscada_OperatorWindowActivity_navigationStackGoBack(JNIEnv *env, jobject self, jlong handle) {
    App *app = APP(handle);
    if (app->viewCount <= 1)
        return JNI_FALSE;
    free(app->views[--app->viewCount]);
    return JNI_TRUE;
}

/* The stack's view names, each followed by the separator. */
static char *joinViews(const App *app, char separator) {
    size_t length = 0;
    for (int i = 0; i < app->viewCount; i++)
        length += strlen(app->views[i]) + 1;
    char *joined = malloc(length + 1), *end = joined;
    for (int i = 0; i < app->viewCount; i++) {
        end = stpcpy(end, app->views[i]);
        *end++ = separator;
    }
    *end = 0;
    return joined;
}

JNIEXPORT jbyteArray JNICALL Java_com_ixtefen_fernhillscada_OperatorWindowActivity_getNavigationStackState(JNIEnv *env, jobject self, jlong handle) {
    char *state = joinViews(APP(handle), '\n');
    jsize length = (jsize)strlen(state);
    jbyteArray bytes = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *)state);
    free(state);
    return bytes;
}

JNIEXPORT void JNICALL Java_com_ixtefen_fernhillscada_OperatorWindowActivity_setNavigationStackState(JNIEnv *env, jobject self, jlong handle, jbyteArray state) {
    App *app = APP(handle);
    jsize length = (*env)->GetArrayLength(env, state);
    char *names = calloc(length + 1, 1);
    (*env)->GetByteArrayRegion(env, state, 0, length, (jbyte *)names);
    clearViews(app);
    for (char *name = strtok(names, "\n"); name != NULL; name = strtok(NULL, "\n"))
        insertView(app, app->viewCount, name);
    free(names);
}

/* Touch and keys */

/* Opens a new text editor whose type follows the third of the window that the tap fell in. */
static void activateEditor(JNIEnv *env, App *app, int x) {
    Editor *editor = calloc(1, sizeof *editor);
    editor->text = calloc(1, sizeof *editor->text);
    editor->composingStart = editor->composingEnd = -1;
    editor->type = app->width > 0 ? clamp(3LL * x / app->width, 0, 2) : 2;
    jclass type = (*env)->FindClass(env, "com/ixtefen/fernhillscada/FHTextEditorView");
    jmethodID constructor = (*env)->GetMethodID(env, type, "<init>", "(JI)V");
    jobject view = (*env)->NewObject(env, type, constructor, (jlong)(intptr_t)editor, (jint)editor->type);
    Editor *previous = app->editor;
    app->editor = editor;
    callActivity(env, app, "appTextEditorActivated", "(Lcom/ixtefen/fernhillscada/FHTextEditorView;)V", view);
    freeEditor(previous);
    (*env)->DeleteLocalRef(env, view);
    (*env)->DeleteLocalRef(env, type);
}

JNIEXPORT void JNICALL Java_com_ixtefen_fernhillscada_OperatorWindowActivity_moveDialogToTopOfSafeArea(JNIEnv *env, jobject self, jlong handle) {
    APP(handle)->dialogMoved = 1;
}

JNIEXPORT void JNICALL Java_com_ixtefen_fernhillscada_OperatorWindowSurface_processLeftButtonDown(JNIEnv *env, jclass type, jlong handle, jint x, jint y) {
    App *app = APP(handle);
    app->pressed = 1;
    app->dragged = 0;
    app->lastX = x;
    app->lastY = y;
}

JNIEXPORT void JNICALL Java_com_ixtefen_fernhillscada_OperatorWindowSurface_processLeftButtonMove(JNIEnv *env, jclass type, jlong handle, jint x, jint y) {
    App *app = APP(handle);
    if (!app->pressed)
        return;
    app->panX += x - app->lastX;
    app->panY += y - app->lastY;
    app->lastX = x;
    app->lastY = y;
    app->dragged = 1;
}

/* A press released where no drag happened is a tap. */
JNIEXPORT void JNICALL Java_com_ixtefen_fernhillscada_OperatorWindowSurface_processLeftButtonUp(JNIEnv *env, jclass type, jlong handle, jint x, jint y) {
    App *app = APP(handle);
    if (app->pressed && !app->dragged)
        activateEditor(env, app, x);
    app->pressed = 0;
}

JNIEXPORT void JNICALL Java_com_ixtefen_fernhillscada_OperatorWindowSurface_processLeftButtonCancel(JNIEnv *env, jclass type, jlong handle) {
    APP(handle)->pressed = 0;
}

/* A double tap opens a new view on top of the stack. */
JNIEXPORT void JNICALL Java_com_ixtefen_fernhillscada_OperatorWindowSurface_processLeftButtonDoubleClick(JNIEnv *env, jclass type, jlong handle, jint x, jint y) {
    App *app = APP(handle);
    char name[32];
    snprintf(name, sizeof name, "View %d,%d", x, y);
    insertView(app, app->viewCount, name);
    app->pressed = 0;
}

JNIEXPORT void JNICALL Java_com_ixtefen_fernhillscada_OperatorWindowSurface_processScaleGestureStart(JNIEnv *env, jclass type, jlong handle,
        jfloat focusX, jfloat focusY, jfloat spanX, jfloat spanY) {
}

JNIEXPORT void JNICALL Java_com_ixtefen_fernhillscada_OperatorWindowSurface_processScaleGestureUpdate(JNIEnv *env, jclass type, jlong handle,
        jfloat focusX, jfloat focusY, jfloat spanX, jfloat spanY, jfloat scaleFactor) {
    APP(handle)->zoom *= scaleFactor;
}

JNIEXPORT void JNICALL Java_com_ixtefen_fernhillscada_OperatorWindowSurface_processScaleGestureEnd(JNIEnv *env, jclass type, jlong handle) {
}

/* Enter ends editing; ctrl+C copies the editor's selection, or all its text; Escape closes the
 * window when no editor is active. Every other key is left to Android. */
JNIEXPORT jboolean JNICALL Java_com_ixtefen_fernhillscada_OperatorWindowSurface_processKeyDown(JNIEnv *env, jclass type, jlong handle,
        jbyte modifiers, jshort keyCode) {
    App *app = APP(handle);
    Editor *editor = app->editor;
    int handled = 1;
    if (keyCode == KEY_ENTER && editor != NULL) {
        app->editor = NULL;
        callActivity(env, app, "appTextEditorDeactivated", "()V");
        freeEditor(editor);
    } else if (keyCode == KEY_C && modifiers == MODIFIER_CTRL && editor != NULL) {
        int start = editor->selectionStart, end = editor->selectionEnd;
        if (start == end) {
            start = 0;
            end = editor->length;
        }
        jstring text = (*env)->NewString(env, editor->text + start, end - start);
        callActivity(env, app, "appCopyTextToClipboard", "(Ljava/lang/String;)V", text);
        (*env)->DeleteLocalRef(env, text);
    } else if (keyCode == KEY_ESCAPE && editor == NULL) {
        callActivity(env, app, "appCloseOperatorWindow", "()V");
    } else {
        handled = 0;
    }
    unsigned short key = (unsigned short)keyCode;
    if (handled)
        app->handledKeys[key / 8] |= 1 << (key % 8);
    else
        app->handledKeys[key / 8] &= ~(1 << (key % 8));
    return handled ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ixtefen_fernhillscada_OperatorWindowSurface_processKeyUp(JNIEnv *env, jclass type, jlong handle,
        jbyte modifiers, jshort keyCode) {
    App *app = APP(handle);
    unsigned short key = (unsigned short)keyCode;
    int handled = app->handledKeys[key / 8] & (1 << (key % 8));
    app->handledKeys[key / 8] &= ~(1 << (key % 8));
    return handled ? JNI_TRUE : JNI_FALSE;
}

/* The text editor's buffer */

/* Replaces [start, end) with count chars; the selection and the composing region move with the
 * text after the change. */
static void replaceText(Editor *editor, int start, int end, const jchar *chars, int count) {
    int delta = count - (end - start);
    jchar *text = malloc((editor->length + delta + 1) * sizeof *text);
    memcpy(text, editor->text, start * sizeof *text);
    if (count > 0)
        memcpy(text + start, chars, count * sizeof *text);
    memcpy(text + start + count, editor->text + end, (editor->length - end) * sizeof *text);
    free(editor->text);
    editor->text = text;
    editor->length += delta;
    int *positions[] = {&editor->selectionStart, &editor->selectionEnd,
                        &editor->composingStart, &editor->composingEnd};
    for (int i = 0; i < 4; i++) {
        if (*positions[i] >= end)
            *positions[i] += delta;
        else if (*positions[i] > start)
            *positions[i] = start;
    }
}

/* Puts the text in place of the composing region, else of the selection, and places the cursor
 * by Android's rule: after the text plus newCursorPosition - 1 when positive, else before it. */
static void insertText(JNIEnv *env, Editor *editor, jstring string, jint newCursorPosition, int composing) {
    int start = editor->composingStart >= 0 ? editor->composingStart : editor->selectionStart;
    int end = editor->composingStart >= 0 ? editor->composingEnd : editor->selectionEnd;
    int count = (*env)->GetStringLength(env, string);
    const jchar *chars = (*env)->GetStringChars(env, string, NULL);
    replaceText(editor, start, end, chars, count);
    (*env)->ReleaseStringChars(env, string, chars);
    editor->composingStart = composing ? start : -1;
    editor->composingEnd = composing ? start + count : -1;
    long long cursor = newCursorPosition > 0 ? (long long)start + count + newCursorPosition - 1
                                             : (long long)start + newCursorPosition;
    editor->selectionStart = editor->selectionEnd = clamp(cursor, 0, editor->length);
}

JNIEXPORT void JNICALL Java_com_ixtefen_fernhillscada_FHTextEditorView_fhCommitText(JNIEnv *env, jobject self, jlong nativePtr,
        jstring text, jint newCursorPosition) {
    insertText(env, EDITOR(nativePtr), text, newCursorPosition, 0);
}

JNIEXPORT void JNICALL Java_com_ixtefen_fernhillscada_FHTextEditorView_fhSetComposingText(JNIEnv *env, jobject self, jlong nativePtr,
        jstring inputString, jint nCursorPos) {
    insertText(env, EDITOR(nativePtr), inputString, nCursorPos, 1);
}

JNIEXPORT void JNICALL Java_com_ixtefen_fernhillscada_FHTextEditorView_fhDeleteSurroundingText(JNIEnv *env, jobject self, jlong nativePtr,
        jint leftLength, jint rightLength) {
    Editor *editor = EDITOR(nativePtr);
    int start = editor->selectionStart, end = editor->selectionEnd;
    replaceText(editor, end, clamp((long long)end + rightLength, end, editor->length), NULL, 0);
    replaceText(editor, clamp((long long)start - leftLength, 0, start), start, NULL, 0);
}

JNIEXPORT void JNICALL Java_com_ixtefen_fernhillscada_FHTextEditorView_fhFinishComposingText(JNIEnv *env, jobject self, jlong nativePtr) {
    EDITOR(nativePtr)->composingStart = EDITOR(nativePtr)->composingEnd = -1;
}

JNIEXPORT void JNICALL Java_com_ixtefen_fernhillscada_FHTextEditorView_fhSetComposingRegion(JNIEnv *env, jobject self, jlong nativePtr, jint start, jint end) {
    Editor *editor = EDITOR(nativePtr);
    int a = clamp(start, 0, editor->length), b = clamp(end, 0, editor->length);
    editor->composingStart = a == b ? -1 : a < b ? a : b;
    editor->composingEnd = a == b ? -1 : a < b ? b : a;
}

JNIEXPORT void JNICALL Java_com_ixtefen_fernhillscada_FHTextEditorView_fhSetSelection(JNIEnv *env, jobject self, jlong nativePtr, jint start, jint end) {
    Editor *editor = EDITOR(nativePtr);
    int a = clamp(start, 0, editor->length), b = clamp(end, 0, editor->length);
    editor->selectionStart = a < b ? a : b;
    editor->selectionEnd = a < b ? b : a;
}

/* The cursor is the selection's end. */
JNIEXPORT jstring JNICALL Java_com_ixtefen_fernhillscada_FHTextEditorView_fhGetTextBeforeCursor(JNIEnv *env, jobject self, jlong nativePtr, jint maxLen) {
    Editor *editor = EDITOR(nativePtr);
    int from = clamp((long long)editor->selectionEnd - maxLen, 0, editor->selectionEnd);
    return (*env)->NewString(env, editor->text + from, editor->selectionEnd - from);
}

JNIEXPORT jstring JNICALL Java_com_ixtefen_fernhillscada_FHTextEditorView_fhGetTextAfterCursor(JNIEnv *env, jobject self, jlong nativePtr, jint maxLen) {
    Editor *editor = EDITOR(nativePtr);
    int to = clamp((long long)editor->selectionEnd + maxLen, editor->selectionEnd, editor->length);
    return (*env)->NewString(env, editor->text + editor->selectionEnd, to - editor->selectionEnd);
}

JNIEXPORT jboolean JNICALL Java_com_ixtefen_fernhillscada_FHTextEditorView_fhIsSingleLineEditor(JNIEnv *env, jobject self, jlong nativePtr) {
    return EDITOR(nativePtr)->type != 2;
}

JNIEXPORT jint JNICALL Java_com_ixtefen_fernhillscada_FHTextEditorView_fhGetSelectionStart(JNIEnv *env, jobject self, jlong nativePtr) {
    return EDITOR(nativePtr)->selectionStart;
}

JNIEXPORT jint JNICALL Java_com_ixtefen_fernhillscada_FHTextEditorView_fhGetSelectionEnd(JNIEnv *env, jobject self, jlong nativePtr) {
    return EDITOR(nativePtr)->selectionEnd;
}

JNIEXPORT jint JNICALL Java_com_ixtefen_fernhillscada_FHTextEditorView_fhGetComposingSpanStart(JNIEnv *env, jobject self, jlong nativePtr) {
    return EDITOR(nativePtr)->composingStart;
}

JNIEXPORT jint JNICALL Java_com_ixtefen_fernhillscada_FHTextEditorView_fhGetComposingSpanEnd(JNIEnv *env, jobject self, jlong nativePtr) {
    return EDITOR(nativePtr)->composingEnd;
}

/* Read by the tests only: what the stand-in engine holds, as one line. */
JNIEXPORT jstring JNICALL Java_com_ixtefen_fernhillscada_EngineProbe_describe(JNIEnv *env, jclass type, jlong handle) {
    App *app = APP(handle);
    Arguments *arguments = app->arguments;
    char *views = joinViews(app, '|'), *line;
    if (asprintf(&line, "link=%s server=%s running=%d frames=%ld size=%dx%d config=%s density=%d timezone=%s "
                 "locale=%s diagnostic=%d views=%s dialog=%d pan=%d,%d zoom=%.2f",
                 app->linkUp ? "up" : "down", app->server ? app->server : "", app->running, app->frames,
                 app->width, app->height, app->configName ? app->configName : "", app->density,
                 arguments->timeZone, arguments->locale, arguments->diagnosticMode, views, app->dialogMoved,
                 app->panX, app->panY, app->zoom) < 0)
        line = NULL;
    free(views);
    jstring result = (*env)->NewStringUTF(env, line ? line : "");
    free(line);
    return result;
}
