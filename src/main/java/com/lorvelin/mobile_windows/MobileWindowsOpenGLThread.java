/*
 * Runs an OpenGL rendering job in native code. run passes this object, the handle, the native
 * function pointer and parameter, and a 5120-byte line buffer to nativeOnDoOpenGLContext. When
 * that returns, run calls quitRender on the view. The lock, unlock, size and commit methods only
 * forward to the MobileGLSurfaceView. commitOpenGLLine always hands over the same mLineBuf, so its
 * contents must be complete before each commit.
 */
package com.lorvelin.mobile_windows;

public class MobileWindowsOpenGLThread implements Runnable {

	public native void nativeOnDoOpenGLContext(MobileWindowsOpenGLThread openglThread, int handle, long funcPtr,
			long funcParam, byte[] lineBuf, int lineBufSize);

	private int mHandle;
	private long mNativeFuncPtr;
	private long mNativeFuncParam;
	private byte[] mLineBuf;
	private final int mLineBufSize = 5 * 1024;

	MobileWindowsActivity.MobileGLSurfaceView mView;

	public MobileWindowsOpenGLThread(int handle, long funcPtr, long funcParam,
			MobileWindowsActivity.MobileGLSurfaceView view) {
		mHandle = handle;
		mNativeFuncPtr = funcPtr;
		mNativeFuncParam = funcParam;
		mView = view;
		mLineBuf = new byte[mLineBufSize];
	}

	public long lockOpenGL() {
		return mView.beginRender();
	}

	public long unlockOpenGL(boolean needSwap, int imageWidth, int imageHeight) {
		return mView.endRender(needSwap, imageWidth, imageHeight);
	}

	public long getOpenGLWidth() {
		return mView.getOpenGLWidth();
	}

	public long getOpenGLHeight() {
		return mView.getOpenGLHeight();
	}

	public void commitOpenGLLine(int w, int line) {
		mView.commitLine(w, line, mLineBuf, mLineBufSize);
	}

	@Override
	public void run() {
		nativeOnDoOpenGLContext(this, mHandle, mNativeFuncPtr, mNativeFuncParam, mLineBuf, mLineBufSize);
		mView.quitRender();
	}
}
