/*
 * Stand-in for the native scene-graph engine (libscenegraph), which is not rebuilt here.
 * Each JNI function prints one line of what it received to stderr and does nothing more.
 */
#include <jni.h>
#include <stdio.h>

static void say(const char *line)
{
    fprintf(stderr, "[engine] %s\n", line);
}

JNIEXPORT void JNICALL Java_com_talnelix_SceneGraph_nativeInitialize(JNIEnv *env, jclass cls, jstring filesDir, jstring name)
{
    const char *dir = (*env)->GetStringUTFChars(env, filesDir, NULL);
    const char *who = (*env)->GetStringUTFChars(env, name, NULL);
    char line[1024];

    snprintf(line, sizeof line, "initialize files=%s name=%s", dir, who);
    say(line);
    (*env)->ReleaseStringUTFChars(env, filesDir, dir);
    (*env)->ReleaseStringUTFChars(env, name, who);
}

JNIEXPORT void JNICALL Java_com_talnelix_Camera2_processData(JNIEnv *env, jobject obj,
    jobject ybuf, jint ystride, jobject ubuf, jint ustride, jint upstride, jobject vbuf, jint vstride,
    jboolean mirror, jint rotation)
{
    char line[256];

    snprintf(line, sizeof line, "frame y=%lld bytes ystride=%d ustride=%d upstride=%d vstride=%d rotation=%d mirror=%d",
        (long long) (*env)->GetDirectBufferCapacity(env, ybuf), ystride, ustride, upstride, vstride, rotation, mirror);
    say(line);
}

JNIEXPORT void JNICALL Java_com_talnelix_NativeRenderer_nativeSurfaceCreated(JNIEnv *env, jobject obj)
{
    say("surface created");
}

JNIEXPORT void JNICALL Java_com_talnelix_NativeRenderer_nativeSurfaceChanged(JNIEnv *env, jobject obj, jint width, jint height)
{
    char line[64];

    snprintf(line, sizeof line, "surface %dx%d", width, height);
    say(line);
}

JNIEXPORT void JNICALL Java_com_talnelix_NativeRenderer_nativeTouches(JNIEnv *env, jobject obj,
    jboolean f0active, jint f0x, jint f0y, jboolean f1active, jint f1x, jint f1y)
{
    char line[128];

    snprintf(line, sizeof line, "touches f0=%d (%d,%d) f1=%d (%d,%d)", f0active, f0x, f0y, f1active, f1x, f1y);
    say(line);
}

JNIEXPORT void JNICALL Java_com_talnelix_NativeRenderer_nativeDraw(JNIEnv *env, jobject obj)
{
    say("draw");
}

JNIEXPORT void JNICALL Java_com_talnelix_NativeRenderer_nativeKeyPress(JNIEnv *env, jobject obj, jstring key)
{
    const char *text = (*env)->GetStringUTFChars(env, key, NULL);
    char line[128];

    snprintf(line, sizeof line, "key '%s'", text);
    say(line);
    (*env)->ReleaseStringUTFChars(env, key, text);
}

JNIEXPORT void JNICALL Java_com_talnelix_NativeRenderer_nativeBackspacePress(JNIEnv *env, jobject obj)
{
    say("backspace");
}

JNIEXPORT void JNICALL Java_com_talnelix_NativeRenderer_nativePause(JNIEnv *env, jobject obj)
{
    say("pause");
}

JNIEXPORT void JNICALL Java_com_talnelix_NativeRenderer_nativeResume(JNIEnv *env, jobject obj)
{
    say("resume");
}
