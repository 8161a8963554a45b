/*
 * Stand-in for libMyDataProcess, the vendor's native library for com.RenviRia.DataPreProcess,
 * which cannot be had here.
 * - MyHttpData, MyHostData, MyUSBCodeData, MyAppVersion and UpdataMsgHttp: the library's own URLs
 *   stay hidden; each returns the Java system property "stub.server" (the local stand-in server,
 *   e.g. http://localhost:8090/) followed by the method's name and "/", or null when it is unset.
 * - MyBmpProcess: fills dest from the B,G,R source pixels, scaled to (conWidth+40) x (conHeight+40),
 *   or with invert at the source size with each byte inverted.
 * - JudgeDCodeData: fills InfoD with the crop as B,G,R bytes and returns the code's bytes as hex
 *   text, or an error code: "4" without code-layout records, "9" when the code touches the image
 *   edge, "10" when it is narrower than a tenth of the target width, "2" when the crop has too
 *   little contrast, "1" when the code's bytes are too few for a code.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static jstring hidden_url(JNIEnv *env, const char *name) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
                                                      "(Ljava/lang/String;)Ljava/lang/String;");
    jstring base = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
                                                            (*env)->NewStringUTF(env, "stub.server"));
    if (base == NULL) {
        return NULL;
    }
    char url[1024];
    const char *chars = (*env)->GetStringUTFChars(env, base, NULL);
    snprintf(url, sizeof url, "%s%s/", chars, name);
    (*env)->ReleaseStringUTFChars(env, base, chars);
    return (*env)->NewStringUTF(env, url);
}

JNIEXPORT jstring JNICALL Java_com_RenviRia_DataPreProcess_MyHttpData(JNIEnv *env, jobject self) {
    return hidden_url(env, "MyHttpData");
}

JNIEXPORT jstring JNICALL Java_com_RenviRia_DataPreProcess_MyHostData(JNIEnv *env, jobject self) {
    return hidden_url(env, "MyHostData");
}

JNIEXPORT jstring JNICALL Java_com_RenviRia_DataPreProcess_MyUSBCodeData(JNIEnv *env, jobject self) {
    return hidden_url(env, "MyUSBCodeData");
}

JNIEXPORT jstring JNICALL Java_com_RenviRia_DataPreProcess_MyAppVersion(JNIEnv *env, jobject self) {
    return hidden_url(env, "MyAppVersion");
}

JNIEXPORT jstring JNICALL Java_com_RenviRia_DataPreProcess_UpdataMsgHttp(JNIEnv *env, jobject self) {
    return hidden_url(env, "UpdataMsgHttp");
}

JNIEXPORT jboolean JNICALL Java_com_RenviRia_DataPreProcess_MyBmpProcess(
        JNIEnv *env, jobject self, jbyteArray org, jint orgWidth, jint orgHeight,
        jint conWidth, jint conHeight, jboolean invert, jbyteArray dest) {
    int outW = invert ? orgWidth : conWidth + 40;
    int outH = invert ? orgHeight : conHeight + 40;
    if ((*env)->GetArrayLength(env, dest) < outW * outH * 3 || orgWidth <= 0 || orgHeight <= 0) {
        return JNI_FALSE;
    }
    jbyte *src = (*env)->GetByteArrayElements(env, org, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, dest, NULL);
    for (int y = 0; y < outH; y++) {
        for (int x = 0; x < outW; x++) {
            int sx = (int) ((long) x * orgWidth / outW), sy = (int) ((long) y * orgHeight / outH);
            for (int c = 0; c < 3; c++) {
                jbyte v = src[(sy * orgWidth + sx) * 3 + c];
                out[(y * outW + x) * 3 + c] = invert ? (jbyte) (255 - (unsigned char) v) : v;
            }
        }
    }
    (*env)->ReleaseByteArrayElements(env, org, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, dest, out, 0);
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_RenviRia_DataPreProcess_JudgeDCodeData(
        JNIEnv *env, jobject self, jintArray Data, jint iDlimit, jbyteArray pd_code, jbyteArray pSourceData,
        jint iSrcWidth, jint iSrcHeight, jint iXOffset, jint iYOffset, jint iLenW, jint iLenH,
        jbyteArray InfoD, jint iCodeNum, jintArray xoffset, jintArray yoffset, jintArray len_w,
        jintArray ID_x, jintArray ID_y, jint DecodeValue, jint TarWidth, jint TarHeight) {
    if (iCodeNum <= 0) {
        return (*env)->NewStringUTF(env, "4");
    }
    jint corners[8];
    (*env)->GetIntArrayRegion(env, Data, 11, 8, corners);
    int minX = corners[0], maxX = corners[0], minY = corners[1], maxY = corners[1];
    for (int i = 2; i < 8; i += 2) {
        if (corners[i] < minX) minX = corners[i];
        if (corners[i] > maxX) maxX = corners[i];
        if (corners[i + 1] < minY) minY = corners[i + 1];
        if (corners[i + 1] > maxY) maxY = corners[i + 1];
    }
    if (minX <= 0 || minY <= 0 || maxX >= iSrcWidth - 1 || maxY >= iSrcHeight - 1) {
        return (*env)->NewStringUTF(env, "9");
    }
    if ((maxX - minX + 1) * 10 < TarWidth) {
        return (*env)->NewStringUTF(env, "10");
    }
    jbyte *src = (*env)->GetByteArrayElements(env, pSourceData, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, InfoD, NULL);
    int darkest = 255, lightest = 0;
    for (int y = 0; y < iLenH; y++) {
        for (int x = 0; x < iLenW; x++) {
            int sx = iXOffset + x, sy = iYOffset + y;
            if (sx >= iSrcWidth || sy >= iSrcHeight) continue;
            const unsigned char *p = (const unsigned char *) src + (sy * iSrcWidth + sx) * 3;
            memcpy(out + (y * iLenW + x) * 3, p, 3);
            int gray = (p[0] * 114 + p[1] * 587 + p[2] * 299) / 1000;
            if (gray < darkest) darkest = gray;
            if (gray > lightest) lightest = gray;
        }
    }
    (*env)->ReleaseByteArrayElements(env, pSourceData, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, InfoD, out, 0);
    if (lightest - darkest < 60) {
        return (*env)->NewStringUTF(env, "2");
    }
    jsize len = (*env)->GetArrayLength(env, pd_code);
    if (len * 2 < 80) {
        return (*env)->NewStringUTF(env, "1");
    }
    char text[2 * 512 + 1];
    if (len > 512) len = 512;
    jbyte *code = (*env)->GetByteArrayElements(env, pd_code, NULL);
    for (int i = 0; i < len; i++) {
        sprintf(text + 2 * i, "%02x", (unsigned char) code[i]);
    }
    (*env)->ReleaseByteArrayElements(env, pd_code, code, JNI_ABORT);
    return (*env)->NewStringUTF(env, text);
}
