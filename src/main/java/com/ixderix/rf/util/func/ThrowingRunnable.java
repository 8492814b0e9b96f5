/*
 * Runnable counterpart whose run may throw the checked exception E.
 */
package com.ixderix.rf.util.func;

@FunctionalInterface
public interface ThrowingRunnable<E extends Exception> {
	void run() throws E;
}
