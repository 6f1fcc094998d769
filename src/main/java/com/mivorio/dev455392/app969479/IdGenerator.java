/*
 * Hands out increasing ints from 1, atomically, so concurrent callers never share a value within
 * one run.
 */
package com.mivorio.dev455392.app969479;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * New request codes for PendingIntents.
 */
final class IdGenerator {
	private static final AtomicInteger NEXT = new AtomicInteger(1);

	private IdGenerator() {
	}

	static int next() {
		return NEXT.getAndIncrement();
	}
}
