/*
 * libcat110: the native half of the Cat110 client.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_lorvelin_mobile_1windows_MobileWindowsActivity_nativeOnAction(JNIEnv *env, jobject thiz,
		jobject activity, jint action)
{
}
