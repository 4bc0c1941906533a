package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes for PendingIntents, each one different for the life of the process. */
public final class RequestCodes {

	private static final AtomicInteger lastCode = new AtomicInteger(1000);

	private RequestCodes() {
	}

	public static int next() {
		return lastCode.incrementAndGet();
	}
}
