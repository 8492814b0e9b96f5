/*
 * Two-argument consumer whose accept may throw the checked exception E.
 */
package com.ixderix.rf.util.func;

@FunctionalInterface
public interface ThrowingBiConsumer<T, U, E extends Exception> {
	void accept(T t, U u) throws E;
}
