/*
 * Two-argument function whose apply may throw the checked exception E.
 */
package com.ixderix.rf.util.func;

@FunctionalInterface
public interface ThrowingBiFunction<T, U, R, E extends Exception> {
	R apply(T t, U u) throws E;
}
