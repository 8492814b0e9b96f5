/*
 * Wraps a cluster lock that the current thread already holds so that a try-with-resources block
 * releases it. Instances come only from acquire, which tries the lock with a timeout and throws
 * TimeoutExceededException when the lock is not obtained. The single-argument acquire waits 90
 * seconds and times the attempt through Perf. close unlocks the lock, and assertions check that it
 * is not closed twice and that the closing thread holds the lock.
 */
package com.ixderix.rf.util;

import com.atlassian.beehive.ClusterLock;

import java.util.concurrent.TimeUnit;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Used in conjunction with {@code try-with-resources} blocks to acquire a cluster lock and close it.
 */
@NonNullByDefault
public final class AcquiredClusterLock implements AutoCloseable {
    private static final long DEFAULT_TIMEOUT_SECONDS = 90;

    private final ClusterLock lock;
    /**
     * Set by close and read by its assertion to catch a second close.
     */
    private volatile boolean closed;

    public static final class TimeoutExceededException extends Exception {
        public TimeoutExceededException(ClusterLock lock, long time, TimeUnit unit) {
            super(String.format("Timeout exceeded (%d %s) for cluster lock: %s", time, unit, lock));
        }
    }

    private AcquiredClusterLock(ClusterLock acquiredLock) {
        assert acquiredLock.isHeldByCurrentThread() : acquiredLock;
        this.lock = acquiredLock;
        this.closed = false;
    }

    @Override
    public void close() {
        assert !closed : this;
        assert lock.isHeldByCurrentThread() : this;
        lock.unlock();
        closed = true;
    }

    public static final AcquiredClusterLock acquire(ClusterLock lock, long time, TimeUnit unit)
            throws InterruptedException, TimeoutExceededException {
        if (lock.tryLock(time, unit)) {
            return new AcquiredClusterLock(lock);
        } else {
            throw new TimeoutExceededException(lock, time, unit);
        }
    }

    public static AcquiredClusterLock acquire(ClusterLock taskLock) throws InterruptedException,
                                                                           TimeoutExceededException {
        try {
            return Perf.get(() -> "AcquiredClusterLock.acquire",
                    () -> acquire(taskLock, DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS));
        } catch (InterruptedException | TimeoutExceededException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
