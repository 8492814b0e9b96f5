/*
 * Builds, at construction, one function that turns an issue into a joined name string, and both
 * render paths share it. The generic constructor ties the collection's element type to the name
 * function. That lets subclasses pass a getter and a mapper, as the components handler does with
 * Issue::getComponents and ProjectComponent::getName.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.ixderix.rf.collect.export.results.ColumnStyle;
import com.ixderix.rf.collect.export.results.ResultsSheet;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.base.GadgetExportData;

import java.util.Collection;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Base for fields holding several values: their names joined with ", " in one text cell, for
 * example "1.0, 2.0". A null or empty collection leaves the cell empty.
 */
public abstract class StringsFieldColumnHandler extends SimpleFieldColumnHandler {
    private static final String SEPARATOR = ", ";

    /** The issue's joined names, or null when it has none. */
    private final Function<Issue, @Nullable String> joinedNames;

    public <T> StringsFieldColumnHandler(RichViewColumn.RichViewFieldColumn column,
                                         Function<Issue, ? extends @Nullable Collection<? extends T>> values,
                                         Function<? super T, @NonNull String> toName)
    {
        super(column);
        // The lambda captures values and toName, so the element type T stays out of the class's
        // own type parameters.
        this.joinedNames = issue -> {
            final Collection<? extends T> collection = values.apply(issue);
            // Empty counts as null, so an issue without values writes no cell rather than an empty
            // one.
            if (null == collection || collection.isEmpty()) return null;
            // Names are joined in the collection's iteration order, with no sorting or removal of
            // duplicates; two components named "UI" give "UI, UI".
            return collection.stream().map(toName).collect(Collectors.joining(SEPARATOR));
        };
    }

    @Override
    public ColumnStyle getColumnStyle() {
        return ColumnStyle.TEXT;
    }

    @Override
    protected final int renderField(ResultsSheet sheet, Appendable buffer, Issue issue, int rowNum, int colNum) {
        final String names = joinedNames.apply(issue);
        if (null == names) return 0;
        sheet.renderPlainTextCell(buffer, rowNum, colNum, names);
        // The width is the whole joined length, e.g. 8 for "1.0, 2.0".
        return names.length();
    }

    @Override
    protected final GadgetExportData.IssuesTableCell renderPdfCell(Issue issue, RequestCtx ctx) {
        final String names = joinedNames.apply(issue);
        if (null == names) return GadgetExportData.EmptyTableCell.SINGLETON;
        // The PDF cell gets the same joined string as the sheet.
        return new GadgetExportData.StringTableCell(names);
    }

    @Override
    public final @Nullable StatValFormat getColumnFormat() {
        return null;
    }
}
