/*
 * Stand-in for the native part of android-gif-drawable (libpl_droidsonroids_gif), which the
 * served AAR carries only for Android devices. It decodes nothing: every source it is asked to
 * open fails with GifIOException (OPEN_FAILED), so GifImageView falls back to ImageView and shows
 * the image as a plain drawable.
 */
#include <jni.h>

static jlong open_failed(JNIEnv *env) {
    jclass type = (*env)->FindClass(env, "pl/droidsonroids/gif/GifIOException");
    jmethodID init = (*env)->GetMethodID(env, type, "<init>", "(ILjava/lang/String;)V");
    jobject error = (*env)->NewObject(env, type, init, 101,
                                      (*env)->NewStringUTF(env, "no GIF decoder in this stand-in"));
    (*env)->Throw(env, (jthrowable) error);
    return 0;
}

JNIEXPORT jint JNICALL Java_pl_droidsonroids_gif_GifInfoHandle_extractNativeFileDescriptor(
        JNIEnv *env, jclass type, jobject fd, jboolean close) {
    return (jint) open_failed(env);
}

JNIEXPORT jint JNICALL Java_pl_droidsonroids_gif_GifInfoHandle_createTempNativeFileDescriptor(
        JNIEnv *env, jclass type) {
    return (jint) open_failed(env);
}

JNIEXPORT jlong JNICALL Java_pl_droidsonroids_gif_GifInfoHandle_openNativeFileDescriptor(
        JNIEnv *env, jclass type, jint fd, jlong offset) {
    return open_failed(env);
}

JNIEXPORT jlong JNICALL Java_pl_droidsonroids_gif_GifInfoHandle_openByteArray(
        JNIEnv *env, jclass type, jbyteArray bytes) {
    return open_failed(env);
}

JNIEXPORT jlong JNICALL Java_pl_droidsonroids_gif_GifInfoHandle_openDirectByteBuffer(
        JNIEnv *env, jclass type, jobject buffer) {
    return open_failed(env);
}

JNIEXPORT jlong JNICALL Java_pl_droidsonroids_gif_GifInfoHandle_openStream(
        JNIEnv *env, jclass type, jobject stream) {
    return open_failed(env);
}

JNIEXPORT jlong JNICALL Java_pl_droidsonroids_gif_GifInfoHandle_openFile(
        JNIEnv *env, jclass type, jstring path) {
    return open_failed(env);
}
