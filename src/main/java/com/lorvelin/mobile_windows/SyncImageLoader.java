/*
 * Loads local image files as Drawables on one background thread and applies them to AbsoluteLayout
 * views through the handler passed in. loadBitmap reads the file path from the view's tag. The
 * first call starts LoaderThread; later calls queue into its map. The map is keyed by view, so
 * only the newest path per view is kept. The thread takes the oldest entry, checks that the tag
 * still matches, decodes the file and posts setBackgroundDrawable.
 */
package com.lorvelin.mobile_windows;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.AbsoluteLayout;

import java.util.LinkedHashMap;

public class SyncImageLoader {

	public Drawable loadImageFromLocal(String url) {
		Drawable drawable = null;

		try {
			// Any failure, including an unreadable path, returns null.
			drawable = Drawable.createFromPath(url);
		} catch (Throwable ex) {
		}

		return drawable;
	}

	private Handler handler;
	private LoaderThread thread;

	private Context context;
	private static final String LOGTAG = "SyncImageLoader";

	public SyncImageLoader(Context ctx, Handler h) {
		handler = h;
		context = ctx;
	}

	public void loadBitmap(final AbsoluteLayout imageView) {
		String url = (String) imageView.getTag();
		
		if (thread == null) {
			thread = new LoaderThread(imageView, url);
			thread.start();
		} else {
			thread.load(imageView, url);
		}
	}

	public void releaseBitmapCache() {
	}

	private class LoaderThread extends Thread {
		/**
		 * Within this class it serves only as the lock that guards mTaskMap.
		 */
		Handler mHandler = new Handler();

		LinkedHashMap<AbsoluteLayout, String> mTaskMap;

		public LoaderThread(AbsoluteLayout imageView, String url) {
			synchronized (mHandler) {
				mTaskMap = new LinkedHashMap<AbsoluteLayout, String>();
				mTaskMap.put(imageView, url);
			}
		}

		public void load(AbsoluteLayout imageView, String url) {
			synchronized (mHandler) {
				// Removing before putting moves a re-requested view to the end of the insertion
				// order; a plain put would keep its old place.
				mTaskMap.remove(imageView);
				mTaskMap.put(imageView, url);
			}

			if (mIsWait) {
				synchronized (this) {
					notify();
				}
			}
		}

		private boolean mIsWait;

		@Override
		public void run() {
			for (;;) {
				boolean empty = true;
				synchronized (mHandler) {
					empty = mTaskMap.isEmpty();
				}

				if (empty) {
					try {
						mIsWait = true;

						synchronized (this) {
							synchronized (mHandler) {
								// The empty check is repeated while holding this object's monitor.
								// A load that queues a task after this check must wait for that
								// monitor until wait releases it, so its notify is not lost.
								empty = mTaskMap.isEmpty();
							}
							if (empty)
								wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				synchronized (mHandler) {
					final int n = mTaskMap.size();

					if (n > 0) {
						mIsWait = false;

						// The first key is the oldest queued view.
						final AbsoluteLayout imageView = mTaskMap.keySet().iterator().next();
						final String url = mTaskMap.remove(imageView);
						// Skip views that have been rebound to another image meanwhile
						if (!imageView.getTag().equals(url)) {
							continue;
						}

						// Decoding happens while holding the map lock, so a concurrent load call
						// blocks until the decode finishes.
						final Drawable bitmap = loadImageFromLocal(url);
						if (bitmap != null && url.equals(imageView.getTag())) {
							handler.post(new Runnable() {
								public void run() {
									if (bitmap != null) {
										imageView.setBackgroundDrawable(bitmap);
									}
								}
							});
						}
					}
				}
			}
		}
	}
}
