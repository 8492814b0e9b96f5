package com.ixderix.rf.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.util.profiling.UtilTimerStack;
import com.ixderix.rf.util.func.Func;
import com.ixderix.rf.util.func.MemoizingSupplier;
import com.ixderix.rf.util.func.ThrowingRunnable;
import com.ixderix.rf.util.func.ThrowingSupplier;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;

/**
 * Helper class for performance-related functions.
 *
 * Timers are only recorded with {@code UtilTimerStack} if debug logging is enabled
 * and the Jira version is less than 10.
 */
@NonNullByDefault
public final class Perf {

    protected static final Logger log = Utils.getLogger(Perf.class);

    /**
     * Lazily computed on first use and cached afterwards.
     */
    public static @Nullable AtomicBoolean jiraVersionLessThan10 = null;

    /**
     * Add a new perf tag. This only records anything if the logger level is set to DEBUG.
     *
     * Use {@link #tagString(String)} or {@link #tagFormat(String, Object...)} instead of this method,
     * if the description is not created by any non-trivial computation.
     *
     * @param description Description Supplier that will not be invoked when the logger level is > DEBUG ...
     */
    public static void tag(Supplier<String> description) {
        // The description supplier is evaluated only when start actually records a timer.
        start(Func.memoize(description)).done();
    }

    /**
     * Formatting is deferred and happens only if a timer is recorded.
     */
    public static void tagFormat(String format, Object... args) {
        tag(() -> String.format(format, args));
    }

    public static void tagString(String description) {
        tag(() -> description);
    }

    /**
     * done runs in finally, so each UtilTimerStack push is matched by a pop even when the task
     * throws.
     */
    public static <E extends Exception> void run(Supplier<String> description, ThrowingRunnable<E> task) throws E {
        PerfTask perf = start(Func.memoize(description));
        try {
            task.run();
        } finally {
            perf.done();
        }
    }

    public static <E extends Exception> void runStr(String description, ThrowingRunnable<E> task) throws E {
        run(() -> description, task);
    }

    /**
     * Same pairing as run. The computation's result or exception passes through unchanged.
     */
    public static <T, E extends Exception> T get(Supplier<String> description, ThrowingSupplier<T, E> computation) throws E {
        PerfTask perf = start(Func.memoize(description));
        try {
            return computation.get();
        } finally {
            perf.done();
        }
    }

    public static <T, E extends Exception> T getStr(String description, ThrowingSupplier<T, E> computation) throws E {
        return get(() -> description, computation);
    }

    /**
     * Debug level is checked first, so the version lookup and the description run only when debug
     * logging is enabled.
     */
    private static PerfTask start(MemoizingSupplier<String> description) {
        if (log.isDebugEnabled()) {
            return jiraVersionLessThan10() ? new UtilTimerStackTask(description.get()) : new NoOpTimerStackTask();
        } else {
            return new NoOpTimerStackTask();
        }
    }

    /**
     * Lazily initialised without locking. Concurrent first calls may each query BuildUtilsInfo,
     * but they all store the same result. Only the first version number is compared, so 9.x gives
     * true and 10.x gives false.
     */
    private static boolean jiraVersionLessThan10() {
        if (jiraVersionLessThan10 == null) {
            BuildUtilsInfo buildUtilsInfo = ComponentAccessor.getOSGiComponentInstanceOfType(BuildUtilsInfo.class);
            int[] versionNumbers = buildUtilsInfo.getVersionNumbers();
            jiraVersionLessThan10 = new AtomicBoolean(versionNumbers[0] < 10);
        }
        return jiraVersionLessThan10.get();
    }

    // - Internal

    public interface PerfTask {
        void done();
    }

    private static abstract class BasePerfTask extends ReflectionToString implements PerfTask {

        protected final String description;

        private boolean done;

        public BasePerfTask(String description) {
            this.description = description;
        }

        /**
         * Final so subclasses keep the single-completion check. A second call fails the assertion
         * when assertions are enabled.
         */
        @Override
        public final void done() {
            assert !done : this;
            done = true;
            logDone();
        }

        protected abstract void logDone();
    }

    /**
     * Used whenever nothing is recorded, and done may be called any number of times.
     */
    private static final class NoOpTimerStackTask implements PerfTask {

        public NoOpTimerStackTask() {}

        @Override public void done() {}
    }

    private static final class UtilTimerStackTask extends BasePerfTask {

        /**
         * The timer is pushed in the constructor, so every instance must later be completed with
         * done.
         */
        public UtilTimerStackTask(String description) {
            super(description);
            UtilTimerStack.push(description);
        }

        @SuppressWarnings("deprecation") // used up until 9.x
        @Override
        public void logDone() {
            // Pops with the same description that was pushed.
            UtilTimerStack.pop(description);
        }
    }
}
