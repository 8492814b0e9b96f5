/*
 * One-argument consumer whose accept may throw the checked exception E.
 */
package com.ixderix.rf.util.func;

@FunctionalInterface
public interface ThrowingConsumer<T, E extends Exception> {

	void accept(T t) throws E;
}
