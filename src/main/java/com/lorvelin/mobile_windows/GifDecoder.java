/*
 * Glide's StandardGifDecoder with a bitmap provider that allocates a new bitmap or array on every
 * request and does nothing on release. Frames and buffers are therefore never pooled or reused by
 * the provider and are left to the garbage collector.
 */
package com.lorvelin.mobile_windows;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;

/**
 * Glide's GIF decoder with a plain bitmap provider: every buffer is newly allocated.
 */
public class GifDecoder extends StandardGifDecoder {

	private static class PlainBitmapProvider implements BitmapProvider {
		public Bitmap obtain(int width, int height, Bitmap.Config config) {
			return Bitmap.createBitmap(width, height, config);
		}

		/**
		 * Because release does nothing, a bitmap handed back by the decoder is not recycled here.
		 */
		public void release(Bitmap bitmap) {
		}

		public byte[] obtainByteArray(int size) {
			return new byte[size];
		}

		public void release(byte[] bytes) {
		}

		public int[] obtainIntArray(int size) {
			return new int[size];
		}

		public void release(int[] array) {
		}
	}

	public GifDecoder() {
		super(new PlainBitmapProvider());
	}
}
