/*
 * Supplier counterpart whose get may throw the checked exception E.
 */
package com.ixderix.rf.util.func;

@FunctionalInterface
public interface ThrowingSupplier<T, E extends Exception> {

	T get() throws E;
}
