package com.lannotra.murottal.abu.bakar.alshatri;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique for the life of the process, so that no two
 * PendingIntents share one.
 */
final class IdGenerator {

	/** The last id handed out */
	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator() {
	}

	/**
	 * Returns the next id, starting at 1.
	 */
	static int next() {
		return lastId.incrementAndGet();
	}
}
