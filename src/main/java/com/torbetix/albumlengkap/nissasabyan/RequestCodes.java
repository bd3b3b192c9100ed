package com.torbetix.albumlengkap.nissasabyan;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * PendingIntent request codes: each call gives a new, larger one, so intents never replace each
 * other.
 */
public final class RequestCodes
{
	private static final AtomicInteger last = new AtomicInteger();

	private RequestCodes() { }

	public static int next()
	{
		return last.incrementAndGet();
	}
}
