/*
 * Runs a native render routine and gives it a pixel buffer backed by native memory. setBitmapSize
 * allocates an ARGB_8888 bitmap and a matching IntBuffer, and must succeed before commitBitmap has
 * anything to draw. commitBitmap copies the buffer into the bitmap and asks the MobileSurfaceView
 * to draw it scaled. run passes this object to nativeOnDoSurfaceViewRenderContext, so its methods
 * can be reached from there.
 */
package com.lorvelin.mobile_windows;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class MobileWindowsSurfaceViewRenderThread implements Runnable {

	public native void nativeOnDoSurfaceViewRenderContext(MobileWindowsSurfaceViewRenderThread renderThread, int handle,
			long funcPtr, long funcParam);

	public native ByteBuffer nativeAllocNativeByteBuffer(MobileWindowsSurfaceViewRenderThread renderThread,
			int capacity);

	public native void nativeFreeNativeIntBuffer(MobileWindowsSurfaceViewRenderThread renderThread, IntBuffer intBuffer);

	private IntBuffer mIntBuffer;
	private Bitmap mBitmap;
	private int mBitmapWidth;
	private int mBitmapHeight;

	private int mHandle;
	private long mNativeFuncPtr;
	private long mNativeFuncParam;

	MobileWindowsActivity.MobileSurfaceView mView;

	public MobileWindowsSurfaceViewRenderThread(int handle, long funcPtr, long funcParam,
			MobileWindowsActivity.MobileSurfaceView view) {
		mHandle = handle;
		mNativeFuncPtr = funcPtr;
		mNativeFuncParam = funcParam;
		mView = view;
		
		mBitmap = null;
		mIntBuffer = null;
	}

	public IntBuffer setBitmapSize(int w, int h) {

		// A call with the current size returns the existing buffer; any other size frees both the
		// bitmap and the buffer and allocates new ones.
		if (mBitmap != null) {
			if (mBitmap.getWidth() == w && mBitmap.getHeight() == h) {
				return mIntBuffer;
			}
			mBitmap.recycle();
			mBitmap = null;
		}

		if (mIntBuffer != null) {
			nativeFreeNativeIntBuffer(this, mIntBuffer);
			mIntBuffer = null;
		}

		mBitmapWidth = w;
		mBitmapHeight = h;

		try {
			// Any Throwable, such as an OutOfMemoryError, is swallowed and leaves mBitmap null,
			// which makes the method return null.
			mBitmap = Bitmap.createBitmap(mBitmapWidth, mBitmapHeight, Bitmap.Config.ARGB_8888);
		} catch (Throwable ex) {
		}
		
		if(mBitmap == null){
			return null;
		}
		
		// Four bytes per pixel (32 / 8). For example, a 100 x 50 bitmap needs 100 * 50 * 4 = 20000
		// bytes.
		ByteBuffer byteBuf = nativeAllocNativeByteBuffer(this, mBitmapWidth * mBitmapHeight * (Integer.SIZE / Byte.SIZE));
		if (byteBuf == null) {
			mBitmap.recycle();
			mBitmap = null;
			return null;
		}
		
		mIntBuffer = byteBuf.asIntBuffer();
		if (mIntBuffer == null){
			mBitmap.recycle();
			mBitmap = null;
			
			return null;
		}
		
		return mIntBuffer;
	}

	public void commitBitmap() {
		if (mBitmap == null) {
			return;
		}

		// copyPixelsFromBuffer reads from the buffer's current position, so it is reset to the
		// start.
		mIntBuffer.position(0);
		mBitmap.copyPixelsFromBuffer(mIntBuffer);
		mView.scaleDrawBitmap(mBitmap, mBitmapWidth, mBitmapHeight);
	}

	@Override
	public void run() {
		nativeOnDoSurfaceViewRenderContext(this, mHandle, mNativeFuncPtr, mNativeFuncParam);
	}
}
