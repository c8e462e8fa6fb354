/*
 * Shows a still image or plays an animated GIF. Frames are decoded on a background thread and
 * shown on the thread that created the view's Handler. playGif starts a thread that steps through
 * the frames. Each frame is stored in mTmpBitmap and mUpdateResults is posted to show it. Every
 * setter calls stop first, so a new image never overlaps a running playback thread. A loop count
 * of zero repeats until stop.
 */
package com.lorvelin.mobile_windows;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class GifDecoderView extends ImageView {

	private GifDecoder mGifDecoder;
	private Bitmap mTmpBitmap;

	final Handler mHandler = new Handler();
	private boolean mIsPlayingGif = false;

	private Thread mThread = null;

	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			// Frames that are recycled, or that arrive while the view is hidden, are dropped
			// instead of drawn.
			if (mTmpBitmap != null && !mTmpBitmap.isRecycled() && getVisibility() == View.VISIBLE) {
				GifDecoderView.this.setImageBitmap(mTmpBitmap);
			}
		}
	};

	public GifDecoderView(Context context) {
		super(context);

	}

	public void stop() {
		Log.i("GIF", "enter stop");
		if (mThread != null) {
			mIsPlayingGif = false;

			try {
				Log.i("GIF", "prepare waiting..");

				// The interrupt wakes the thread from its frame sleep. mIsPlayingGif is already
				// false, so the outer loop ends and join returns.
				mThread.interrupt();
				mThread.join();

				Log.i("GIF", "prepare wait ok");
			} catch (InterruptedException exception) {
			}
			// Runs after join, so no frame posted by the finished thread can be shown once stop
			// returns.
			mHandler.removeCallbacks(mUpdateResults);
			mThread = null;
		}
		Log.i("GIF", "leave stop");
	}

	public void finialize() {
		Log.i("GIF", "finialize");
		stop();
	}

	public void setStaticImageResource(int resid) {
		stop();
		this.setImageResource(resid);
	}

	public void setStaticImagePath(String path) {
		stop();
		
		File imgFile = new  File(path);
		// A missing file leaves whatever image was already displayed.
		if(imgFile.exists()){
			Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			this.setImageBitmap(myBitmap);
		}
	}

	InputStream mInputStream;

	public void setGifImageResource(int resid) {
		stop();

		mInputStream = this.getResources().openRawResource(resid);
		this.playGif(mInputStream);
	}

	public void setGifImagePath(String path) {
		stop();
		
		mInputStream = null;
		try {
			mInputStream = new FileInputStream(path);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		// If the open failed, nothing plays and the view keeps its previous image.
		if(mInputStream != null){
			this.playGif(mInputStream);
		}
	}

	private void playGif(InputStream stream) {
		mGifDecoder = new GifDecoder();
		mGifDecoder.read(stream, 0);
		mIsPlayingGif = true;

		mThread = new Thread(new Runnable() {
			public void run() {
				final int n = mGifDecoder.getFrameCount();
				final int ntimes = mGifDecoder.getLoopCount();

				int repetitionCounter = 0;

				Log.i("GIF", "ENTER THREAD[" + Thread.currentThread().getId() + "]");
				do {
					for (int i = 0; i < n; i++) {
						mGifDecoder.advance();
						mTmpBitmap = mGifDecoder.getNextFrame();
						int t = mGifDecoder.getDelay(i);
						mHandler.post(mUpdateResults);
						try {
							// Sleeps t milliseconds, the delay given for frame i.
							Thread.sleep(t);
						} catch (InterruptedException e) {
							// Only leaves the frame loop; the do-while test then ends the thread
							// because stop cleared mIsPlayingGif.
							break;
						}
					}
					// For example, with ntimes 2 the counter reaches 2 after the second pass and
					// the loop exits; with ntimes 0 only mIsPlayingGif can end it.
					if (ntimes != 0) {
						repetitionCounter++;
					}
				} while (mIsPlayingGif && (ntimes == 0 || repetitionCounter < ntimes));
				Log.i("GIF", "LEAVE THREAD[" + Thread.currentThread().getId() + "]");
			}
		});

		mThread.start();
	}
}
