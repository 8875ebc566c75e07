// Stand-in for Google Analytics' exception parser: the exception's class, its top frame and the thread.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {
	public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
	}

	public String getDescription(String threadName, Throwable t) {
		StringBuilder description = new StringBuilder(t.getClass().getSimpleName());
		StackTraceElement[] frames = t.getStackTrace();
		if (frames.length > 0) {
			description.append(" (@").append(frames[0].getClassName()).append(':').append(frames[0].getMethodName())
					.append(':').append(frames[0].getLineNumber()).append(')');
		}
		return description.append(" {").append(threadName).append('}').toString();
	}
}
