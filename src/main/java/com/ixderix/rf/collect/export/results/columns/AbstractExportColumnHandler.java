package com.ixderix.rf.collect.export.results.columns;

import com.ixderix.rf.collect.export.results.ExportColumnHandler;
import com.ixderix.rf.collect.export.results.ResultsSheet;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.util.rest.RequestCtx;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;

/**
 * Base of all export columns: keeps the column, gives its heading, and offers the helpers that turn
 * field HTML into plain text and cell writes into width hints.
 */
public abstract class AbstractExportColumnHandler<C extends RichViewColumn> implements ExportColumnHandler {

    /** Elements whose text starts and ends a line. */
    private static final Set<String> BLOCK_TAGS = Set.of("p", "div", "li", "tr", "h1", "h2", "h3", "h4", "h5", "h6", "pre", "blockquote");
    private static final Pattern SPACES = Pattern.compile("[ \\t\\x0B\\f\\u00A0]+");
    private static final Pattern LINE_BREAK_SPACES = Pattern.compile(" ?\\n ?");
    private static final Pattern LINE_BREAKS = Pattern.compile("\\r\\n|\\r|\\n");

    protected final C column;

    /** HTML parser, made on first use; a handler serves one sheet at a time. */
    private @Nullable Tidy tidy;

    protected AbstractExportColumnHandler(C column) {
        this.column = column;
    }

    @Override
    public String getColumnName(RequestCtx ctx) {
        return RichViewColumn.computeColumnHeading(column, ctx);
    }

    /** True if the text holds markup or character references. */
    protected static boolean looksLikeHtml(String text) {
        return StringUtils.containsAny(text, '<', '&');
    }

    /**
     * The text of the HTML, with line breaks for &lt;br&gt; and around block elements, runs of
     * spaces folded, and trimmed.
     * @return The text, or null if there is none
     */
    protected @Nullable String htmlToPlainText(String html) {
        final StringBuilder sb = new StringBuilder(html.length());
        gatherPlainText(parseBody(html), sb);
        return normalize(sb);
    }

    /**
     * The text of each top-level element (or bare text) of the HTML, for example "A" and "B" for
     * "&lt;div&gt;A&lt;/div&gt;&lt;div&gt;B&lt;/div&gt;"; parts without text are left out.
     */
    protected List<@NonNull String> htmlToPlainTextChildren(String html) {
        final List<@NonNull String> items = new ArrayList<>();
        for (Node child = parseBody(html).getFirstChild(); null != child; child = child.getNextSibling()) {
            final StringBuilder sb = new StringBuilder();
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                gatherPlainText(child, sb);
            } else if (child.getNodeType() == Node.TEXT_NODE) {
                sb.append(child.getNodeValue());
            }
            final String text = normalize(sb);
            if (null != text) {
                items.add(text);
            }
        }
        return items;
    }

    /** Length of the longest line, for example 4 for "ab\ncdef". */
    protected static int longestLineLength(String text) {
        int longest = 0;
        for (final String line : LINE_BREAKS.split(text, -1)) {
            longest = Math.max(longest, line.length());
        }
        return longest;
    }

    /** Writes a date-time cell. @return Width hint of a date-time, such as "2024-01-31 12:34" */
    protected static int renderDateTimeCell(ResultsSheet sheet, Appendable buffer, int rowNum, int colNum, Date date) {
        sheet.renderDateTimeCell(buffer, rowNum, colNum, date);
        return 16;
    }

    /** Writes a decimal cell. @return Width hint of the number */
    protected static int renderDecimalCell(ResultsSheet sheet, Appendable buffer, int rowNum, int colNum, Number number) {
        return sheet.renderDecimalCell(buffer, rowNum, colNum, number);
    }

    private Node parseBody(String html) {
        Tidy parser = this.tidy;
        if (null == parser) {
            parser = this.tidy = new Tidy();
            parser.setInputEncoding(StandardCharsets.UTF_8.name());
            parser.setOutputEncoding(StandardCharsets.UTF_8.name());
            parser.setQuiet(true);
            parser.setShowErrors(0);
            parser.setShowWarnings(false);
        }
        final Document dom = parser.parseDOM(new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)),
                new ByteArrayOutputStream());
        final NodeList bodies = dom.getElementsByTagName("body");
        return bodies.getLength() > 0 ? bodies.item(0) : dom;
    }

    private static void gatherPlainText(Node parent, StringBuilder sb) {
        for (Node node = parent.getFirstChild(); null != node; node = node.getNextSibling()) {
            switch (node.getNodeType()) {
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    sb.append(node.getNodeValue());
                    break;
                case Node.ELEMENT_NODE: {
                    final String tag = node.getNodeName().toLowerCase(Locale.ROOT);
                    if ("br".equals(tag)) {
                        sb.append('\n');
                    } else if (!"script".equals(tag) && !"style".equals(tag)) {
                        final boolean block = BLOCK_TAGS.contains(tag);
                        if (block) sb.append('\n');
                        gatherPlainText(node, sb);
                        if (block) sb.append('\n');
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /** Folds spaces, drops blank lines and trims; null when no text is left. */
    private static @Nullable String normalize(CharSequence text) {
        final String spaced = SPACES.matcher(text).replaceAll(" ");
        final String lines = LINE_BREAK_SPACES.matcher(spaced).replaceAll("\n").replaceAll("\\n{2,}", "\n");
        return StringUtils.trimToNull(lines);
    }
}
