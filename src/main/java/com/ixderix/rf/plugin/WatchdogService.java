/*
 * Runs a supplier on the calling thread under two deadlines, both kept by one scheduler thread. At
 * the timeout the job is only flagged, and the task notices by polling shouldTaskStop or
 * checkTaskTimeout. At the interrupt the thread is also interrupted. THREAD_JOB links watch with
 * those static checks, so watches cannot nest on one thread. The triggers and the caller set and
 * test the job's flags while holding the job's monitor.
 */
package com.ixderix.rf.plugin;

import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;

import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.DisposableBean;

@SuppressWarnings({"PMD.AvoidSynchronizedAtMethodLevel", "ComparisonToIncompatibleType"})
@JiraComponent
@Profile("jira")
public class WatchdogService implements DisposableBean {
    private static final Logger log = Utils.getLogger(WatchdogService.class);

    // State of one watched call: thread is the caller of watch, and the flags only ever change
    // from false to true.
    private static final class Job extends ReflectionToString {
        public final Thread thread;
        public boolean completed;
        public boolean timeoutExceeded;
        public boolean interruptExceeded;
        public boolean externallyInterrupted;

        public Job(Thread thread) {
            this.thread = thread;
        }
    }

    // Thrown by checkTaskTimeout; watch treats this exception, or one caused by it, as an expected
    // stop once timeoutExceeded is set.
    private static final class TimeoutExceededException extends RuntimeException {
    }

    private static final ThreadLocal<Job> THREAD_JOB = new ThreadLocal<>();

    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    @Override
    public void destroy() throws Exception {
        // Pending triggers are dropped, so calls still inside watch run on with no further
        // deadlines.
        scheduler.shutdownNow();
        scheduler.awaitTermination(10L, TimeUnit.SECONDS);
    }

    public <T> Optional<T> watch(long timeout, long interrupt, TimeUnit unit, Supplier<T> supplier) {
        // Both delays are in unit, and the timeout must not exceed the interrupt; e.g. timeout 5
        // and interrupt 10 seconds flag the job at 5 s and interrupt it at 10 s.
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout should be non-negative: " + timeout);
        } else if (interrupt < 0) {
            throw new IllegalArgumentException("interrupt should be non-negative: " + interrupt);
        } else if (timeout > interrupt) {
            throw new IllegalArgumentException(String.format(
                    "timeout %d should be greater than interrupt %d",
                    timeout, interrupt));
        }

        // Rejected before any state changes, so the outer job's thread-local entry stays intact.
        if (THREAD_JOB.get() != null) {
            throw new IllegalStateException("Task already in progress & watched.");
        }

        final Job job = new Job(Thread.currentThread());
        THREAD_JOB.set(job);
        log.debug("Starting to watch job (interrupted: {}; {}/{} {}): {}",
                new Object[] { job.thread.isInterrupted(), timeout, interrupt, unit, job });

        // no separate timeout timer when the timeout coincides with the interrupt
        @SuppressWarnings("null")
        final ScheduledFuture<?> timer = (timeout == interrupt) ? null : scheduler.schedule(() -> {
            synchronized (job) {
                log.debug("Timeout triggered: {}", job);
                if (job.completed) {
                    return;
                }
                // An interrupt already pending here was not made by the watchdog, so it is
                // recorded as external and later kept for the caller.
                if (job.thread.isInterrupted()) {
                    job.externallyInterrupted = true;
                }
                job.timeoutExceeded = true;
                log.debug("Timeout result: {}", job);
            }
        }, timeout, unit);
        final ScheduledFuture<?> interrupter = scheduler.schedule(() -> {
            synchronized (job) {
                log.debug("Interrupt triggered: {}", job);
                if (job.completed) {
                    return;
                }
                if (job.thread.isInterrupted()) {
                    job.externallyInterrupted = true;
                }
                job.interruptExceeded = true;
                // The interrupt implies the timeout. This covers timeout equal to interrupt, where
                // no timer exists, and makes polling tasks stop too.
                job.timeoutExceeded = true;
                job.thread.interrupt();
                log.debug("Interrupt result: {}", job);
            }
        }, interrupt, unit);

        try {
            log.debug("Calling supplier");
            final T result = supplier.get();
            // Set under the lock, so any trigger firing afterwards sees completed and leaves the
            // job alone.
            synchronized (job) {
                job.completed = true;
            }
            return Optional.ofNullable(result);
        } catch (Exception e) {
            synchronized (job) {
                log.debug("Exception triggered {}: {}", e.getClass().getSimpleName(), job);
                // Only a stop after its own deadline counts as expected: an InterruptedException
                // in the cause chain after the interrupt, or TimeoutExceededException after the
                // timeout. Anything else is rethrown unchanged.
                final boolean isExpectedException = job.interruptExceeded && isOrCausedBy(e, InterruptedException.class)
                        || job.timeoutExceeded && isOrCausedBy(e, TimeoutExceededException.class);
                if (!isExpectedException) {
                    log.debug("Unexpected exception: {}", job);
                    throw e;
                }
                // An outside interrupt is restored for the caller; one the watchdog made is
                // cleared so it ends with watch.
                if (job.externallyInterrupted) {
                    job.thread.interrupt();
                } else if (job.interruptExceeded) {
                    Thread.interrupted();
                }
                return Optional.<T> empty();
            }
        } finally {
            // cancel(false) stops triggers that have not fired yet; a trigger already running
            // holds this lock, so it finishes first.
            synchronized (job) {
                log.debug("Finalizing job (interrupted: {}): {}", job.thread.isInterrupted(), job);
                if (timer != null) {
                    timer.cancel(false);
                }
                interrupter.cancel(false);
                Job current = THREAD_JOB.get();
                if (current != job) {
                    throw new AssertionError("Task is not in progress?");
                }
                THREAD_JOB.remove();
                // Also clears an interrupt that fired after the supplier returned but before
                // completed was set; that result is still returned.
                if (job.interruptExceeded && !job.externallyInterrupted) {
                    Thread.interrupted();
                }
                log.debug("Finalized job (interrupted: {}): {}", job.thread.isInterrupted(), job);
            }
        }
    }

    // Polled by the task on its own thread, and false outside watch. A pending interrupt not made
    // by the watchdog counts as external, and that or a passed timeout means stop.
    public static boolean shouldTaskStop() {
        final Job job = THREAD_JOB.get();
        if (job == null) {
            return false;
        }
        synchronized (job) {
            if (!job.interruptExceeded && job.thread.isInterrupted()) {
                job.externallyInterrupted = true;
            }
            return job.externallyInterrupted || job.timeoutExceeded;
        }
    }

    @SuppressWarnings("javadoc")
    public static void checkTaskTimeout() {
        // watch returns empty for this exception only once the timeout has passed; a stop caused
        // just by an outside interrupt propagates out of watch.
        if (shouldTaskStop()) {
            throw new TimeoutExceededException();
        }
    }

    private <T extends Throwable> boolean isOrCausedBy(@Nullable Throwable e, Class<T> cls) {
        return e != null && (cls.isInstance(e) || isOrCausedBy(e.getCause(), cls));
    }
}
