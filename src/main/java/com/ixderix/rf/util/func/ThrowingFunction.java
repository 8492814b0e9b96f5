package com.ixderix.rf.util.func;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Like Function, except that apply may throw the checked exception E.
 */
@FunctionalInterface
public interface ThrowingFunction<T, R, E extends @NonNull Exception> {
	/**
	 * Applies this function to the given argument.
	 *
	 * @param t
	 *            the function argument
	 * @return the function result
	 * @throws E
	 */
	R apply(T t) throws E;

}
