/*
 * Turns a throwable's stack trace into a string, or logs the calling thread's current stack at
 * error level by throwing and catching a throwaway exception.
 */
package com.lorsavia.android.RainBirdCatalog.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTraces {

	private StackTraces() {}

	public static String getStackTraceString(Throwable e) {
		StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw, true);
		e.printStackTrace(pw);
		pw.flush();
		sw.flush();
		return sw.toString();
	}

	public static void dumpStack() {
		try {
			throw new RuntimeException("Dump Stack");
		} catch (RuntimeException e) {
			Log.e("DUMP STACK", Log.getStackTraceString(e));
		}
	}

}
