/*
 * Lazily builds a value with a factory, caches it, and lets callers discard it so the next get
 * builds a fresh one. Two monitors split the work: resetMonitor briefly guards the cached value
 * and an invalidation counter, while createMonitor lets only one thread run the factory at a time,
 * without blocking peek or reset. A reset bumps the counter, so a creation that began before it
 * still hands its value to its caller but does not cache it. The nested Builder gathers the
 * optional callbacks, each settable once, and passes them to the constructor.
 */
package com.ixderix.rf.util;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;

/**
 * Utility class to wrap some caching during object creation / reuse.
 */
public final class CachedReference<T> implements Supplier<T>
{
    private static final Logger log = Utils.getLogger( CachedReference.class );

    /**
     * Called only inside createMonitor in get; its result is not null-checked here.
     */
    private final Supplier<@NonNull? extends T> factory;
    /**
     * Receives an Optional of whatever was cached just before a reset, empty if nothing was.
     */
    private final @Nullable Consumer<? super @NonNull Optional<T>> onResetCallback;
    private final @Nullable Consumer<? super @NonNull T> onCreateCallback;
    private final @Nullable Consumer<? super @NonNull T> onCacheCallback;
    /**
     * Null means nothing is cached, which makes get run the factory.
     */
    private @Nullable T cachedReference;
    /**
     * Guards cachedReference and invalidationCounter; held only for short reads and writes, never
     * while the factory runs.
     */
    private final Object resetMonitor = new Object();
    /**
     * In get this is always taken before resetMonitor, and reset takes only resetMonitor, so the
     * two locks are never acquired in opposite orders.
     */
    private final Object createMonitor = new Object();
    /**
     * Only compared for equality against a snapshot taken in get, so its absolute value carries no
     * meaning.
     */
    private int invalidationCounter = 0;

    /**
     * Creates a new instance.
     */
    public CachedReference( @Nullable final T initialValue,
                            final Supplier<@NonNull? extends T> factory,
                            final @Nullable Consumer<? super @NonNull Optional<T>> onResetCallback,
                            final @Nullable Consumer<? super @NonNull T> onCreateCallback,
                            final @Nullable Consumer<? super @NonNull T> onCacheCallback )
    {
        // A non-null initial value counts as cached, so onCache fires for it here, while onCreate
        // does not. A throwing callback is logged and construction still completes.
        if ( ( null != initialValue ) && ( null != onCacheCallback ) )
            {
                try
                    {
                        onCacheCallback.accept( initialValue );
                    }
                catch ( Throwable t )
                    {
                        log.warn( "Error calling onCacheCallback", t );
                    }
            }

        this.cachedReference = initialValue;
        this.factory = factory;
        this.onCreateCallback = onCreateCallback;
        this.onCacheCallback = onCacheCallback;
        this.onResetCallback = onResetCallback;
    }

    /**
     * Gets the underlying cached reference, creating and caching it if needed.
     */
    @Override
    public @NonNull T get()
    {
        // Fast path: a reader of an already cached value takes only resetMonitor, so it never
        // waits on a thread running the factory.
        synchronized ( this.resetMonitor )
            {
                @Nullable
                T cached = this.cachedReference;

                if ( null != cached )
                    {
                        if ( log.isTraceEnabled() )
                            log.trace( "Thread {} found cached reference, returning it: {}", Thread.currentThread(), cached );

                        return cached;
                    }
            }

        if ( log.isTraceEnabled() )
            log.trace( "Thread {} found no cached reference, entering create section", Thread.currentThread() );

        synchronized ( this.createMonitor )
            {
                if ( log.isTraceEnabled() )
                    log.trace( "Thread {} entered create section", Thread.currentThread() );

                final int initialCounter;

                // Re-checked because another thread may have created and cached the value while
                // this one waited for createMonitor.
                synchronized ( this.resetMonitor )
                    {
                        @Nullable T cached = this.cachedReference;

                        if ( null != cached )
                            {
                                if ( log.isTraceEnabled() )
                                    log.trace( "Thread {} found cached reference, leaving create section", Thread.currentThread() );

                                return cached;
                            }

                        // Snapshot for the check after creation. For example, if the counter is 3
                        // here and a reset runs during the factory, it becomes 4 and the created
                        // value is not cached.
                        initialCounter = this.invalidationCounter;

                        if ( log.isTraceEnabled() )
                            log.trace( "Thread {} still has no cached reference, initial counter is {}", Thread.currentThread(), initialCounter );
                    }

                if ( log.isTraceEnabled() )
                    log.trace( "Thread {} creating reference", Thread.currentThread() );

                final T createdReference;

                // Runs without resetMonitor, so reset and peek can proceed meanwhile. If the
                // factory throws, the exception leaves get, nothing is cached, and createMonitor
                // is released.
                createdReference = this.factory.get();

                // Fires for every created value, including ones a concurrent reset later keeps out
                // of the cache; failures are only logged.
                if ( null != this.onCreateCallback )
                    {
                        try
                            {
                                this.onCreateCallback.accept( createdReference );
                            }
                        catch ( Throwable t )
                            {
                                log.warn( "Error calling onCreateCallback", t );
                            }
                    }

                if ( log.isTraceEnabled() )
                    log.trace( "Thread {} created reference", Thread.currentThread() );

                synchronized ( this.resetMonitor )
                    {
                        // Equal counters mean no reset happened since the snapshot, so caching
                        // cannot bring back a value created before an invalidation.
                        if ( initialCounter == this.invalidationCounter )
                            {
                                if ( log.isTraceEnabled() )
                                    log.trace( "Thread {} found unchanged invalidation counter, caching created reference", Thread.currentThread() );

                                this.cachedReference = createdReference;

                                if ( null != this.onCacheCallback )
                                    {
                                        try
                                            {
                                                this.onCacheCallback.accept( createdReference );
                                            }
                                        catch ( Throwable t )
                                            {
                                                log.warn( "Error calling onCacheCallback", t );
                                            }
                                    }
                            }
                        else
                            {
                                if ( log.isTraceEnabled() )
                                    log.trace( "Thread {} found changed invalidation counter (now {}), NOT caching created", Thread.currentThread(), this.invalidationCounter );
                            }
                    }

                if ( log.isTraceEnabled() )
                    log.trace( "Thread {} returning created reference", Thread.currentThread() );

                // The caller gets the value even when it was not cached, so a get racing a reset
                // may return an object that later calls will not see.
                return createdReference;
            }
    }

    /**
     * Resets the underlying reference.
     */
    public void reset()
    {
        synchronized ( this.resetMonitor )
            {
                if ( log.isTraceEnabled() )
                    log.trace( "Thread {} invalidating cached reference, counter is now {}", Thread.currentThread(), this.invalidationCounter );

                if ( null != this.onResetCallback )
                {
                    try
                    {
                        // The callback sees the old value before it is cleared and runs while
                        // resetMonitor is held, so get and peek in other threads wait for it; its
                        // exceptions do not stop the reset.
                        this.onResetCallback.accept( Optional.ofNullable( this.cachedReference ) );
                    }
                    catch ( Throwable t )
                    {
                        log.warn( "Error calling onResetCallback", t );
                    }
                }

                // Bumping the counter before clearing the value is what stops any creation already
                // in flight from caching its result.
                this.invalidationCounter++;
                this.cachedReference = null;

                if ( log.isTraceEnabled() )
                    log.trace( "Thread {} invalidated cached reference, counter is now {}", Thread.currentThread(), this.invalidationCounter );
            }
    }

    /**
     * Peeks at the underlying reference (without attempting to create it)
     */
    public Optional<T> peek()
    {
        synchronized ( this.resetMonitor )
            {
                // Never calls the factory; empty before the first creation and after a reset until
                // the next get caches again.
                return Optional.ofNullable( this.cachedReference );
            }
    }

    /**
     * Builder for cached values.
     */
    public static final class Builder<T>
    {
        private final @NonNull Supplier<@NonNull? extends T> factory;
        private @Nullable Consumer<? super @NonNull Optional<T>> onReset;
        private @Nullable Consumer<? super @NonNull T> onCreate;
        private @Nullable Consumer<? super @NonNull T> onCache;

        /**
         * Creates a new instance.
         */
        public Builder( final @NonNull Supplier<@NonNull? extends T> factory )
        {
            this.factory = factory;
        }

        /**
         * Sets the onReset callback.
         */
        public @NonNull Builder<T> onReset( final @NonNull Consumer<@NonNull Optional<T>> callback ) throws IllegalStateException
        {
            // Each callback may be set once; a second call throws and keeps the first callback.
            if ( null != this.onReset )
            {
                throw new IllegalStateException( "onResetCallback already set: " + this.onReset );
            }

            this.onReset = callback;

            return this;
        }

        /**
         * Sets the onCreate callback.
         */
        public @NonNull Builder<T> onCreate( final @NonNull Consumer<? super @NonNull T> callback ) throws IllegalStateException
        {
            if ( null != this.onCreate )
                {
                    throw new IllegalStateException( "onCreateCallback already set: " + this.onCreate );
                }

            this.onCreate = callback;

            return this;
        }

        /**
         * Sets the onCache callback.
         */
        public @NonNull Builder<T> onCache( final @NonNull Consumer<? super @NonNull T> callback ) throws IllegalStateException
        {
            if ( null != this.onCache )
                {
                    throw new IllegalStateException( "onCacheCallback already set: " + this.onCache );
                }

            this.onCache = callback;

            return this;
        }

        /**
         * Builds a new cached reference.
         */
        public @NonNull CachedReference<T> build()
        {
            // With no initial value, the first get of the result runs the factory. Every build
            // call returns an independent instance sharing this factory and these callbacks.
            return new CachedReference<>( null, this.factory, this.onReset, this.onCreate, this.onCache );
        }

        /**
         * Builds a new cached reference.
         */
        public @NonNull CachedReference<T> build( final @Nullable T initialValue )
        {
            // A non-null initial value is cached at once and passed to onCache by the constructor;
            // a null one behaves like build().
            return new CachedReference<>( initialValue, this.factory, this.onReset, this.onCreate, this.onCache );
        }
    }
}
