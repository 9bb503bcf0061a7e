/*
 * Native part of AllInOneActivity: only processing3, the one the app calls. It places a sticker
 * in the middle of the view: given the view's width and height, the sticker's half width and half
 * height, and its bitmap and intrinsic widths, it returns {left, top, right, bottom}, with the
 * half sizes scaled by bitmap width over intrinsic width.
 */
#include <jni.h>

JNIEXPORT jfloatArray JNICALL
Java_coloring_book_engine_activities_AllInOneActivity_processing3(JNIEnv *env, jclass clazz, jobject context,
        jint viewWidth, jint viewHeight, jfloat halfWidth, jfloat halfHeight, jint bitmapWidth, jint intrinsicWidth)
{
    float scale = intrinsicWidth != 0 ? (float) bitmapWidth / (float) intrinsicWidth : 1.0f;
    float cx = viewWidth / 2.0f;
    float cy = viewHeight / 2.0f;
    jfloat rect[4] = { cx - halfWidth * scale, cy - halfHeight * scale, cx + halfWidth * scale, cy + halfHeight * scale };
    jfloatArray result = (*env)->NewFloatArray(env, 4);
    if (result != NULL) {
        (*env)->SetFloatArrayRegion(env, result, 0, 4, rect);
    }
    return result;
}
