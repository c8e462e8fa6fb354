/*
 * Base activity that loads the native cat110 library and ticks the native engine every 50 ms on
 * the main thread, from onCreate until onDestroy. Two ImageView subclasses display the engine's
 * output. MobileGLSurfaceView gathers RGBA lines into an int pixel buffer between beginRender and
 * endRender, then posts the finished bitmap to the UI thread. MobileSurfaceView crops a committed
 * bitmap and scales it to the view's size. The GL view's render methods and its detach flag share
 * one lock, so the render thread and the UI thread see consistent state.
 */
package com.lorvelin.mobile_windows;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

public class MobileWindowsActivity extends Activity {
	static {
		// Loaded once, when the class initializes, so the library is present before any native
		// call.
		System.loadLibrary("cat110");
	}

	private static final int TIMER_INTERVAL_MS = 50;

	// Native delivers its queued events on the UI thread when it gets ACTION_TIMER.
	public native void nativeOnAction(MobileWindowsActivity self, int action);

	/**
	 * Bound to the thread that creates the activity, which is the main thread, so every tick runs
	 * there.
	 */
	private final Handler mTimerHandler = new Handler();

	// runs on the main thread between onCreate and onDestroy
	private final Runnable mTimer = new Runnable() {
		public void run() {
			nativeOnAction(MobileWindowsActivity.this, MobileConst.ACTION_TIMER);
			// The delay counts from the end of the native call, so the actual period is 50 ms plus
			// the time that call takes.
			mTimerHandler.postDelayed(this, TIMER_INTERVAL_MS);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The extra defaults to true; a caller that passes false keeps control of the content
		// view.
		if (getIntent().getBooleanExtra("mobileWindowsNeedSetContentView", true)) {
			setContentView(new AbsoluteLayout(this));
		}

		mTimerHandler.postDelayed(mTimer, TIMER_INTERVAL_MS);
	}

	@Override
	public void onDestroy() {
		// Removing the timer before the base teardown means no native tick can arrive after
		// destruction.
		mTimerHandler.removeCallbacks(mTimer);
		super.onDestroy();
	}

	// Shows the frames that the engine's OpenGL thread renders line by line.
	public static class MobileGLSurfaceView extends ImageView {
		private int[] mPixels = null;
		/**
		 * The -1 starting size ensures the first beginRender always sees a size change and
		 * allocates the buffer, even for a 0x0 view.
		 */
		private int mWidth = -1;
		private int mHeight = -1;
		private boolean mInited = false;
		private boolean mGone = false;

		public MobileGLSurfaceView(Context context) {
			super(context);
		}

		public int getOpenGLWidth() {
			return getWidth();
		}

		public int getOpenGLHeight() {
			return getHeight();
		}

		/**
		 * The mask is built from flags. On the first call for a 320x240 view it holds INIT, RESIZE
		 * and RENDER, and a buffer of 76800 ints is allocated. A later call with the same size
		 * holds only RENDER.
		 */
		public synchronized long beginRender() {
			long mask = 0;
			if (mGone) {
				if (mInited) {
					mInited = false;
					// Once the view is detached it is never initialized again, because mGone is
					// never reset; this uninit flag is returned only once.
					mask = MobileConst.LOCK_OPENGL_CONTEXT_MASK_NEED_UNINIT;
				}
				return mask;
			}
			if (!mInited) {
				mInited = true;
				mask |= MobileConst.LOCK_OPENGL_CONTEXT_MASK_NEED_INIT;
			}
			if (getWidth() != mWidth || getHeight() != mHeight) {
				mWidth = getWidth();
				mHeight = getHeight();
				// A new size replaces the buffer, so the lines of the previous frame are dropped.
				mPixels = new int[mWidth * mHeight];
				mask |= MobileConst.LOCK_OPENGL_CONTEXT_MASK_NEED_RESIZE;
			}
			if (mWidth > 0 && mHeight > 0) {
				mask |= MobileConst.LOCK_OPENGL_CONTEXT_MASK_NEED_RENDER;
			}
			return mask;
		}

		// one line of RGBA bytes into the frame
		public synchronized void commitLine(int w, int line, byte[] buf, int size) {
			// Lines committed before the first beginRender, or outside the current height, are
			// dropped.
			if (mPixels == null || line < 0 || line >= mHeight) {
				return;
			}
			// Copies at most the shortest of the line width, the view width and the whole pixels
			// in the buffer; for example, w 400, view width 320 and size 1600 give 320 pixels.
			int n = Math.min(Math.min(w, mWidth), size / 4);
			for (int i = 0; i < n; i++) {
				int r = buf[i * 4] & 0xFF, g = buf[i * 4 + 1] & 0xFF, b = buf[i * 4 + 2] & 0xFF, a = buf[i * 4 + 3] & 0xFF;
				// Repacks RGBA bytes into ARGB_8888 ints; pixels that are not written keep their
				// values from the earlier frame.
				mPixels[line * mWidth + i] = (a << 24) | (r << 16) | (g << 8) | b;
			}
		}

		public synchronized long endRender(boolean needSwap, int imageWidth, int imageHeight) {
			// Returns 1 only when a frame was posted for display, otherwise 0.
			if (!needSwap || mPixels == null || mWidth <= 0 || mHeight <= 0) {
				return 0;
			}
			// The bitmap copies the pixel array, so commitLine calls for the next frame do not
			// change the frame already posted.
			show(Bitmap.createBitmap(mPixels, mWidth, mHeight, Bitmap.Config.ARGB_8888));
			return 1;
		}

		public synchronized void quitRender() {
			// Drops the buffer, so commitLine and endRender do nothing until beginRender allocates
			// a new one on a size change, and clears the shown image.
			mPixels = null;
			show(null);
		}

		// on the UI thread, also once the view is gone
		private void show(final Bitmap frame) {
			// A main-looper handler lets the render thread hand the frame to the UI thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					setImageBitmap(frame);
				}
			});
		}

		@Override
		protected void onDetachedFromWindow() {
			synchronized (this) {
				// Set under the render lock, so the next beginRender on the render thread reports
				// uninit.
				mGone = true;
			}
			super.onDetachedFromWindow();
		}
	}

	// Shows the bitmaps that the engine's surface render thread commits.
	public static class MobileSurfaceView extends ImageView {
		public MobileSurfaceView(Context context) {
			super(context);
		}

		public void scaleDrawBitmap(Bitmap bitmap, int w, int h) {
			// A view that has not been laid out yet skips the frame.
			if (getWidth() <= 0 || getHeight() <= 0) {
				return;
			}
			// Crops the top-left w×h of the bitmap and scales it to the view without filtering;
			// the work happens on the calling thread, and only setImageBitmap is posted to the UI
			// thread.
			final Bitmap scaled = Bitmap.createScaledBitmap(Bitmap.createBitmap(bitmap, 0, 0, w, h), getWidth(), getHeight(), false);
			post(new Runnable() {
				public void run() {
					setImageBitmap(scaled);
				}
			});
		}
	}
}
