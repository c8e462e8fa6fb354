// Stand-in for de.quist.app.errorreporter (android-error-reporter), which no registry serves:
// it keeps the crash report of an uncaught exception in the app's files dir, then lets the previous
// handler go on as before.
package de.quist.app.errorreporter;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class ExceptionReporter {

	public static void register(Context context) {
		final File dir = context.getFilesDir();
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		if (previous instanceof Handler) {
			return;
		}
		Thread.setDefaultUncaughtExceptionHandler(new Handler(dir, previous));
	}

	private static class Handler implements Thread.UncaughtExceptionHandler {
		private final File mDir;
		private final Thread.UncaughtExceptionHandler mPrevious;

		Handler(File dir, Thread.UncaughtExceptionHandler previous) {
			mDir = dir;
			mPrevious = previous;
		}

		public void uncaughtException(Thread thread, Throwable ex) {
			try {
				PrintWriter out = new PrintWriter(new FileWriter(new File(mDir, "crash-" + System.currentTimeMillis() + ".txt")));
				out.println("thread " + thread.getName());
				ex.printStackTrace(out);
				out.close();
			} catch (IOException e) {
			}
			if (mPrevious != null) {
				mPrevious.uncaughtException(thread, ex);
			}
		}
	}
}
