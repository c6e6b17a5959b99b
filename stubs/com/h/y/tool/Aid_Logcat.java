// Stand-in for com.h.y.tool.Aid_Logcat of the iApp runtime library (not to be had here): only the members the tree calls.
// Collects this process's logcat output into files/log/logcat.txt on a background thread.
package com.h.y.tool;

import android.app.Application;
import android.os.Process;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class Aid_Logcat {

	public Aid_Logcat(Application x) {
		final File dir = new File(x.getFilesDir(), "log");
		dir.mkdirs();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					java.lang.Process p = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time", "--pid=" + Process.myPid()});
					try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
						 PrintWriter w = new PrintWriter(new FileWriter(new File(dir, "logcat.txt"), true), true)) {
						String line;
						while ((line = r.readLine()) != null) {
							w.println(line);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, "Aid_Logcat");
		t.setDaemon(true);
		t.start();
	}
}
