/*
 * Lets code throw checked exceptions from inside standard java.util.function lambdas while still
 * making callers handle them. get passes a FunctionalWrapper to the caller's function, and each
 * wrapper method turns a throwing lambda into a standard one. That lambda rethrows anything
 * caught, unchanged and unchecked, through sneakyThrow. The exception therefore leaves streams or
 * callbacks as is and propagates out of get, whose throws E clause makes the compiler demand
 * handling of E. The run overloads adapt consumers onto get, while memoize, memoizeBool and
 * nullToNullOpt are standalone adapters for suppliers and functions.
 */
package com.ixderix.rf.util.func;

import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.jdt.annotation.NonNull;

public class Func {
	/**
	 * Handed to the caller's function by get; every adapter it returns is only meant to be used
	 * within that call, so that escaping exceptions are covered by get's throws E.
	 */
	public static interface FunctionalWrapper<E extends @NonNull Exception> {
		<T, R> @NonNull Function<T, R> func(final ThrowingFunction<T, R, E> function);

		<T, U, R> @NonNull BiFunction<T, U, R> biFunc(final ThrowingBiFunction<T, U, R, E> function);

		<T> @NonNull Supplier<T> supplier(final ThrowingSupplier<T, E> supplier);

		<T> @NonNull Consumer<T> consumer(final ThrowingConsumer<T, E> consumer);

		<T, U> @NonNull BiConsumer<T, U> both(final ThrowingBiConsumer<T, U, E> biConsumer);

		/**
		 * Builds the adapting supplier and invokes it at once, so a thrown E surfaces unchecked
		 * right here.
		 */
		default <T> T get(final ThrowingSupplier<T, E> throwing) {
			return supplier(throwing).get();
		}

		void run(final ThrowingRunnable<E> runnable);

		/**
		 * Lets code inside a standard lambda raise E without declaring it; the exception is
		 * rethrown as is.
		 */
		void thrown(final E exception);
	}

	// the class parameter is unused; it only pins the exception type
	@SuppressWarnings("null")
	public static <T, E extends @NonNull Exception> T get(final @NonNull Class<E> exception,
			final @NonNull ThrowingFunction<FunctionalWrapper<E>, ? extends T, E> function) throws E {
		return get(function);
	}

	public static <T, E extends @NonNull Exception> T get(
			final @NonNull ThrowingFunction<FunctionalWrapper<E>, T, E> function) throws E {

		// A fresh wrapper is made per call; its adapters catch Throwable, so runtime exceptions
		// and errors pass through as the same object, not wrapped.
		return function.apply(new FunctionalWrapper<E>() {

			@Override
			public <V, R> @NonNull Function<V, R> func(final ThrowingFunction<V, R, E> throwing) {
				return t -> {
					try {
						return throwing.apply(t);
					} catch (final Throwable e) {
						// Written as "throw" so the compiler sees that the lambda cannot complete
						// normally; sneakyThrow itself never returns.
						throw sneakyThrow(e);
					}
				};
			}

			@Override
			public <V, U, R> @NonNull BiFunction<V, U, R> biFunc(final ThrowingBiFunction<V, U, R, E> throwing) {
				return (v, u) -> {
					try {
						return throwing.apply(v, u);
					} catch (final Throwable e) {
						throw sneakyThrow(e);
					}
				};
			}

			@Override
			public <R> @NonNull Supplier<R> supplier(final ThrowingSupplier<R, E> throwing) {
				return () -> {
					try {
						return throwing.get();
					} catch (final Throwable e) {
						throw sneakyThrow(e);
					}
				};
			}

			@Override
			public <V> @NonNull Consumer<V> consumer(final ThrowingConsumer<V, E> throwing) {
				return t -> {
					try {
						throwing.accept(t);
					} catch (final Throwable e) {
						throw sneakyThrow(e);
					}
				};
			}

			@Override
			public <V, U> @NonNull BiConsumer<V, U> both(final ThrowingBiConsumer<V, U, E> throwing) {
				return (t, u) -> {
					try {
						throwing.accept(t, u);
					} catch (final Throwable e) {
						throw sneakyThrow(e);
					}
				};
			}

			@Override
			public void run(final ThrowingRunnable<E> throwing) {
				try {
					// Unlike the other adapters, this runs the body immediately instead of
					// returning a Runnable.
					throwing.run();
				} catch (final Throwable e) {
					throw sneakyThrow(e);
				}
			}

			@Override
			public void thrown(final E e) {
				throw sneakyThrow(e);
			}
		});
	}

	public static <E extends @NonNull Exception> void run(@NonNull Class<E> exception,
			final @NonNull ThrowingConsumer<FunctionalWrapper<E>, E> consumer) throws E {
		// Type arguments are explicit because a lambda returning only null gives no result type to
		// infer; the null result of get is discarded.
		Func.<Object, E>get(x -> {
			consumer.accept(x);
			return null;
		});
	}

	public static <E extends @NonNull Exception> void run(final @NonNull ThrowingConsumer<FunctionalWrapper<E>, E> consumer)
			throws E {
		Func.<Object, E>get(x -> {
			consumer.accept(x);
			return null;
		});
	}

	public static @NonNull MemoizingBooleanSupplier memoizeBool(final @NonNull BooleanSupplier source) {
		// An existing memoizer is returned as is, so wrapping twice never adds a layer and callers
		// share one cached value.
		if (source instanceof MemoizingBooleanSupplier) {
			return (MemoizingBooleanSupplier) source;
		}
		return new MemoizingBooleanSupplier(source);
	}

	public static <T> @NonNull MemoizingSupplier<T> memoize(final @NonNull Supplier<T> source) {
		if (source instanceof MemoizingSupplier) {
			return (MemoizingSupplier<T>) source;
		}
		return new MemoizingSupplier<T>(source);
	}

	// a null result maps to null, not to an empty Optional
	public static <T, R> @NonNull Function<T, Optional<R>> nullToNullOpt(final Function<T, R> func) {
		return t -> {
			final R r = func.apply(t);
			return r == null ? null : Optional.<R>of(r);
		};
	}

	public static <T> @NonNull Function<T, Optional<T>> nullToNullOpt() {
		// Identity function, so a non-null input x becomes Optional.of(x) and a null input stays
		// null.
		return Func.<T, T>nullToNullOpt(t -> t);
	}

	@SuppressWarnings("unchecked")
	// rethrows any throwable unchecked; the return type only lets callers write "throw sneakyThrow(e)"
	public static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
		// The cast to T is erased, so no check happens at run time and t is thrown whatever its
		// real type; T is inferred as an unchecked type at call sites.
		throw (T) t;
	}
}
