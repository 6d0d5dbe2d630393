/*
 * webpjni: the native half of com.briralor.libwebp.WebP, written here on Debian's libwebp in
 * place of the Android native code. It reads the pixels through Bitmap's own Java methods.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <webp/encode.h>

JNIEXPORT jbyteArray JNICALL
Java_com_briralor_libwebp_WebP_encode(JNIEnv *env, jclass cls, jobject bitmap, jint quality) {
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jint width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    jint height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    jintArray pixels = (*env)->NewIntArray(env, width * height);
    if (pixels == NULL) {
        return NULL;
    }
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V"),
                           pixels, 0, width, 0, 0, width, height);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }

    /* Bitmap.getPixels gives unpremultiplied ARGB ints; libwebp takes RGBA bytes. */
    jint *argb = (*env)->GetIntArrayElements(env, pixels, NULL);
    uint8_t *rgba = malloc((size_t) width * height * 4);
    for (jint i = 0; i < width * height; i++) {
        uint32_t p = (uint32_t) argb[i];
        rgba[4 * i] = p >> 16;
        rgba[4 * i + 1] = p >> 8;
        rgba[4 * i + 2] = p;
        rgba[4 * i + 3] = p >> 24;
    }
    (*env)->ReleaseIntArrayElements(env, pixels, argb, JNI_ABORT);

    uint8_t *webp = NULL;
    size_t size = WebPEncodeRGBA(rgba, width, height, width * 4, quality, &webp);
    free(rgba);
    if (size == 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), "WebP encoding failed");
        return NULL;
    }
    jbyteArray result = (*env)->NewByteArray(env, (jsize) size);
    if (result != NULL) {
        (*env)->SetByteArrayRegion(env, result, 0, (jsize) size, (const jbyte *) webp);
    }
    WebPFree(webp);
    return result;
}
