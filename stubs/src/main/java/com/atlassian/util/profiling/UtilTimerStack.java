// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.util.profiling;

/** Timing marks; the stand-in keeps none. */
public final class UtilTimerStack {
    private UtilTimerStack() {
    }

    public static void push(String name) {
    }

    public static void pop(String name) {
    }
}
