/*
 * Caches a BooleanSupplier's result: the first getAsBoolean runs the delegate once and then drops
 * it, and later calls return the stored value.
 */
package com.ixderix.rf.util.func;

import java.util.function.BooleanSupplier;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class MemoizingBooleanSupplier implements BooleanSupplier {

	private @Nullable BooleanSupplier delegate;
	private boolean value;

	public MemoizingBooleanSupplier(final BooleanSupplier delegate) {
		this.delegate = delegate;
	}

	@Override
	public boolean getAsBoolean() {
		if (delegate != null) {
			value = delegate.getAsBoolean();
			// A null delegate marks the value as computed; if the delegate throws, this line is
			// skipped and the next call retries.
			delegate = null;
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
