// Stand-in for com.h.y.tool.Aid_CrashHandler of the iApp runtime library (not to be had here): only the members the tree calls.
// Writes each uncaught exception to files/log/crash_<time>.txt, then hands it to the handler that was there before.
package com.h.y.tool;

import android.app.Application;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Aid_CrashHandler implements Thread.UncaughtExceptionHandler {

	private static Aid_CrashHandler instance;

	private Application app;
	private Thread.UncaughtExceptionHandler previous;

	public static synchronized Aid_CrashHandler getInstance() {
		if (instance == null) {
			instance = new Aid_CrashHandler();
		}
		return instance;
	}

	public void init(Application x) {
		app = x;
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			previous = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		try {
			File dir = new File(app.getFilesDir(), "log");
			dir.mkdirs();
			String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
			try (PrintWriter w = new PrintWriter(new FileWriter(new File(dir, "crash_" + time + ".txt")))) {
				w.println("线程: " + t.getName());
				e.printStackTrace(w);
			}
		} catch (Exception ignored) {
		}
		if (previous != null) {
			previous.uncaughtException(t, e);
		}
	}
}
