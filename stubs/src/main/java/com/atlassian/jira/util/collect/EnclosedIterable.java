// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.util.collect;

import com.atlassian.jira.util.Consumer;

import java.util.ArrayList;
import java.util.List;

/** A collection that is only walked through, one element at a time. */
@FunctionalInterface
public interface EnclosedIterable<T> {
    void foreach(Consumer<T> sink);

    final class ListResolver<T> {
        public List<T> apply(EnclosedIterable<T> iterable) {
            List<T> list = new ArrayList<>();
            iterable.foreach(list::add);
            return list;
        }
    }
}
