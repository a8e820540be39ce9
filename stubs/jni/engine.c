/* Stand-in for the graphics engine and its server link (a renderer and the client of a server that
 * commands other machines): not rebuilt here. It keeps just enough state for the app's Java code
 * to run, and reaches the callbacks that the Java keeps for the engine from the input it is given. */
#include <jni.h>

#define ENGINE_VERSION "stand-in 1.0"
#define ENGINE_COPYRIGHT_YEAR 2026
/* The one timer the stand-in drives, through appStartTimer. */
#define ENGINE_TIMER_COUNT 1

JNIEXPORT jint JNICALL Java_com_ixtefen_fernhillscada_FHApplication_getTimerCount(JNIEnv *env, jclass type) {
    return ENGINE_TIMER_COUNT;
}

JNIEXPORT jstring JNICALL Java_com_ixtefen_fernhillscada_AboutActivity_getGraphicEngineVersion(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, ENGINE_VERSION);
}

JNIEXPORT jint JNICALL Java_com_ixtefen_fernhillscada_AboutActivity_getGraphicEngineCopyrightYear(JNIEnv *env, jobject self) {
    return ENGINE_COPYRIGHT_YEAR;
}
