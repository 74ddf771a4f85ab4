/*
 * Wraps a thread's uncaught-exception handling so that a crash is first recorded as a CRASH event
 * through BMT.track and then passed on to the previously installed handler, if one was supplied.
 * The optional parser turns the thread name and the throwable into the event description.
 */
package com.talvodor.sdk.util;

import com.talvodor.sdk.tracking.BMT;
import com.talvodor.sdk.tracking.Event;

public class TrackingUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler{

    private final Thread.UncaughtExceptionHandler originalHandler;
    private final TrackingExceptionParser exceptionParser;

    public TrackingUncaughtExceptionHandler(Thread.UncaughtExceptionHandler originalHandler,
                                            TrackingExceptionParser exceptionParser){
        this.originalHandler = originalHandler;
        this.exceptionParser = exceptionParser;
        Logster.i("ExceptionReporter created, original handler is "
                + (originalHandler == null ? "null" : originalHandler.getClass().getSimpleName()));
    }
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		
		// Both values keep these defaults when no parser was given, so the event then carries a
		// null thread name and the fixed text.
		String threadName = null;
		String description = "UncaughtException";
		
		if (exceptionParser != null) {
			threadName = thread != null ? thread.getName() : null;
			description = exceptionParser.getDescription(threadName, ex);
		}

        Logster.d("Tracking Crash: " + description);
		BMT.track(new Event(Event.Type.CRASH, threadName, description));
		
		if (originalHandler != null) {
			Logster.i("Passing exception to original handler.");
			originalHandler.uncaughtException(thread, ex);
		}
	}
}
