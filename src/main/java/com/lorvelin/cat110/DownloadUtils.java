/*
 * Downloads one URL through an Apache HttpClient into a file, either overwriting or appending. It
 * reports progress to the listener in whole percents, and reports completion only after both
 * streams have been closed without error.
 */
package com.lorvelin.cat110;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class DownloadUtils {

	public interface DownloadListener {
		public void downloading(int progress);

		public void downloaded();
	}

	public static void download(HttpClient httpClient, String url, File dest, boolean append,
			DownloadListener listener) throws IOException {
		HttpResponse response = httpClient.execute(new HttpGet(url));
		int status = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();
		// A non-2xx status or an empty body fails the call; any body is closed first so the
		// connection is released.
		if (status < 200 || status >= 300 || entity == null) {
			if (entity != null) {
				entity.getContent().close();
			}
			throw new IOException("HTTP status " + status + " for " + url);
		}

		// An unknown length gives -1, and then no progress calls are made, only downloaded().
		long total = entity.getContentLength();
		long done = 0;
		int percent = 0;
		byte[] buf = new byte[8192];
		InputStream in = entity.getContent();
		OutputStream out = new FileOutputStream(dest, append);
		try {
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				done += n;
				// Progress fires only when the whole percent rises; for example, with total
				// 200000, the first 8192 bytes give 4 and downloading(4). With append, done counts
				// only this response's bytes.
				if (total > 0 && (int) (done * 100 / total) > percent) {
					percent = (int) (done * 100 / total);
					listener.downloading(percent);
				}
			}
		} finally {
			// Streams are closed even when a read or write throws; in that case downloaded() is
			// never called.
			out.close();
			in.close();
		}
		listener.downloaded();
	}
}
