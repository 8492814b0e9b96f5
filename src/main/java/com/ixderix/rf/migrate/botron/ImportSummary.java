/*
 * Collects error messages per rich filter while an import runs, then turns them into a single
 * RuntimeException at the end. Errors are grouped in a HashMap keyed by the RichFilterDef itself,
 * so grouping follows that class's equals and hashCode, and filters are reported in hash order,
 * not in the order they were added.
 */
package com.ixderix.rf.migrate.botron;

import com.ixderix.rf.config.filters.RichFilterDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportSummary {
    private final Map<RichFilterDef, List<String>> occurredIssues = new HashMap<>();

    public void addImportError(RichFilterDef rfId, String error) {
        // Creates the list on first use. Errors are kept in call order, and duplicates are kept
        // too.
        occurredIssues.computeIfAbsent(rfId, k -> new ArrayList<>());
        occurredIssues.get(rfId).add(error);
    }

    /**
     * Does nothing when no error was added.
     */
    public void throwExceptionOnErrors() {
        if (!occurredIssues.isEmpty()) {
            throw new RuntimeException(format());
        }
    }

    private String format() {
        StringBuilder sb = new StringBuilder("\n ============ Rich Filters import summary =============");
        // The first count sums every list, the second counts filters. For example, lists of 3 and
        // 1 errors print "4 error in 2".
        sb.append(String.format("\nThere were a total of %d error in %d Rich Filters\n", occurredIssues.values().stream().mapToInt(List::size).sum(), occurredIssues.size()));

        occurredIssues.forEach((rf, errors) -> {
            sb.append(String.format("\nErrors occurred while importing Rich Filter Id: %d (%s)\n", rf.getId(), rf.getName()));
            errors.forEach(error -> sb.append(String.format("\t%s\n", error)));
        });

        sb.append("\n ============ End of Rich Filters import summary =============");

        return sb.toString();
    }
}
