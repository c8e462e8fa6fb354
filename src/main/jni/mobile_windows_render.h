/*
 * The render functions of the mobile_windows engine that MobileWindowsOpenGLThread and
 * MobileWindowsSurfaceViewRenderThread run: funcPtr is one of these, funcParam its param.
 * The function calls back the thread object it is given (lockOpenGL, commitOpenGLLine, unlockOpenGL,
 * getOpenGLWidth/Height; setBitmapSize, commitBitmap) and returns when its rendering ends.
 */
#ifndef MOBILE_WINDOWS_RENDER_H
#define MOBILE_WINDOWS_RENDER_H

#include <jni.h>

typedef void (*MobileWindowsOpenGLFunc)(JNIEnv *env, jobject openglThread, jint handle, jlong param,
		jbyteArray lineBuf, jint lineBufSize);
typedef void (*MobileWindowsSurfaceRenderFunc)(JNIEnv *env, jobject renderThread, jint handle, jlong param);

#endif
