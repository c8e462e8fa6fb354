// Stand-in for the host part of the mobile_windows native UI engine, which is not in this code: it puts a view in
// the activity's layout and starts its render thread with a stand-in render function (stubs/engine), which fills
// the frames with one colour.
package com.lorvelin.mobile_windows.engine;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.lorvelin.mobile_windows.MobileWindowsActivity;
import com.lorvelin.mobile_windows.MobileWindowsOpenGLThread;
import com.lorvelin.mobile_windows.MobileWindowsSurfaceViewRenderThread;

public class StandInEngine {
	static {
		System.loadLibrary("mobile_windows_engine");
	}

	static native long openGLRenderFunction();

	static native long surfaceRenderFunction();

	private static void addView(Activity activity, View view, int width, int height) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		((ViewGroup) content.getChildAt(0)).addView(view, new AbsoluteLayout.LayoutParams(width, height, 0, 0));
	}

	public static Thread startOpenGL(Activity activity, MobileWindowsActivity.MobileGLSurfaceView view, int width,
			int height, int colour) {
		addView(activity, view, width, height);
		Thread thread = new Thread(new MobileWindowsOpenGLThread(1, openGLRenderFunction(), colour, view));
		thread.start();
		return thread;
	}

	public static MobileWindowsSurfaceViewRenderThread startSurface(Activity activity,
			MobileWindowsActivity.MobileSurfaceView view, int width, int height, int colour) {
		final MobileWindowsSurfaceViewRenderThread render = new MobileWindowsSurfaceViewRenderThread(2,
				surfaceRenderFunction(), colour, view);
		// the surface renders once it has its size
		view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {
				v.removeOnLayoutChangeListener(this);
				new Thread(render).start();
			}
		});
		addView(activity, view, width, height);
		return render;
	}
}
