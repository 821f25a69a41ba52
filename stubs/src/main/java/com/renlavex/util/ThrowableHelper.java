/* Stand-in for the LIMS server's utilities (not the real ones). */
package com.renlavex.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableHelper {
	public static String printStackTraceAsString(Throwable e) {
		StringWriter out = new StringWriter();
		e.printStackTrace(new PrintWriter(out));
		return out.toString();
	}
}
