/*
 * Stand-in for the render functions of the mobile_windows native UI engine, which is not in this code: each fills
 * its frames with the colour given as funcParam (0xAARRGGBB). Built as libmobile_windows_engine; StandInEngine
 * hands their addresses to Java.
 */
#include <stdint.h>
#include <unistd.h>

#include "mobile_windows_render.h"

#define MASK_NEED_RENDER 4
#define MASK_NEED_UNINIT 8

/* renders until the view is gone */
static void opengl_render(JNIEnv *env, jobject thread, jint handle, jlong colour, jbyteArray lineBuf, jint lineBufSize)
{
	jclass cls = (*env)->GetObjectClass(env, thread);
	jmethodID lock = (*env)->GetMethodID(env, cls, "lockOpenGL", "()J");
	jmethodID unlock = (*env)->GetMethodID(env, cls, "unlockOpenGL", "(ZII)J");
	jmethodID width = (*env)->GetMethodID(env, cls, "getOpenGLWidth", "()J");
	jmethodID height = (*env)->GetMethodID(env, cls, "getOpenGLHeight", "()J");
	jmethodID commit = (*env)->GetMethodID(env, cls, "commitOpenGLLine", "(II)V");
	jbyte rgba[4] = {(jbyte) (colour >> 16), (jbyte) (colour >> 8), (jbyte) colour, (jbyte) (colour >> 24)};

	for (;;) {
		jlong mask = (*env)->CallLongMethod(env, thread, lock);
		if (mask & MASK_NEED_UNINIT)
			break;
		if (mask & MASK_NEED_RENDER) {
			jint w = (jint) (*env)->CallLongMethod(env, thread, width);
			jint h = (jint) (*env)->CallLongMethod(env, thread, height);
			jint x, y;
			if (w > lineBufSize / 4)
				w = lineBufSize / 4;
			for (x = 0; x < w; x++)
				(*env)->SetByteArrayRegion(env, lineBuf, x * 4, 4, rgba);
			for (y = 0; y < h; y++)
				(*env)->CallVoidMethod(env, thread, commit, w, y);
			(*env)->CallLongMethod(env, thread, unlock, JNI_TRUE, w, h);
		} else {
			(*env)->CallLongMethod(env, thread, unlock, JNI_FALSE, 0, 0);
		}
		usleep(16 * 1000);
	}
}

/* renders one 4x4 frame; the IntBuffer is big-endian, as Java reads it */
static void surface_render(JNIEnv *env, jobject thread, jint handle, jlong colour)
{
	jclass cls = (*env)->GetObjectClass(env, thread);
	jobject buffer = (*env)->CallObjectMethod(env, thread,
			(*env)->GetMethodID(env, cls, "setBitmapSize", "(II)Ljava/nio/IntBuffer;"), 4, 4);
	uint8_t *pixels = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
	int i;
	if (pixels == NULL)
		return;
	for (i = 0; i < 16 * 4; i++)
		pixels[i] = (uint8_t) (colour >> (24 - 8 * (i % 4)));
	(*env)->CallVoidMethod(env, thread, (*env)->GetMethodID(env, cls, "commitBitmap", "()V"));
}

JNIEXPORT jlong JNICALL Java_com_lorvelin_mobile_1windows_engine_StandInEngine_openGLRenderFunction(JNIEnv *env, jclass cls)
{
	return (jlong) (intptr_t) (MobileWindowsOpenGLFunc) opengl_render;
}

JNIEXPORT jlong JNICALL Java_com_lorvelin_mobile_1windows_engine_StandInEngine_surfaceRenderFunction(JNIEnv *env, jclass cls)
{
	return (jlong) (intptr_t) (MobileWindowsSurfaceRenderFunc) surface_render;
}
