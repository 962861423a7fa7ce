/*
 * Hands out increasing ints from 1; the atomic counter keeps concurrent callers from getting the
 * same value.
 */
package com.TalleTra.Song;

import java.util.concurrent.atomic.AtomicInteger;

/** Unique request codes for PendingIntents. */
public final class IdGenerator {
	private static final AtomicInteger next = new AtomicInteger(1);

	private IdGenerator() {
	}

	public static int next() {
		return next.getAndIncrement();
	}
}
