/*
 * Caches a Supplier's result: the first get runs the delegate once and drops it, and later calls
 * return the stored value.
 */
package com.ixderix.rf.util.func;

import java.util.function.Supplier;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class MemoizingSupplier<A> implements Supplier<A> {

	private @Nullable Supplier<A> delegate;
	private A value;

	public MemoizingSupplier(final Supplier<A> delegate) {
		this.delegate = delegate;
	}

	@Override
	public A get() {
		if (delegate != null) {
			// Being computed is tracked by the delegate being null, not by value, so a null result
			// is cached too.
			final A res = value = delegate.get();
			delegate = null;
			return res;
		}
		return value;
	}

	@Override
	public @NonNull String toString() {
		if (null != delegate) {
			return super.toString() + "@" + delegate;
		}
		return super.toString() + "[" + value + "]";
	}
}
