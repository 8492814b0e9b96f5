package com.ixderix.rf.stats.mapper.format;

import com.ixderix.rf.util.i18n.Msg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Entity;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.tidy.Tidy;

/**
 * The common base class of all formatters that generate formatted HTML or need to process HTML
 * data. Serves primarily to provide access to a cache-enabled HTML stripper/parser.
 *
 * @see #stripHtml
 * @see #getTidy()
 *
 */
public abstract class OptionHtmlFormatter<T> extends OptionFormatter<T> {

  // The normal Charset/name to use for HTML parsing operations.
  private static final String UTF_8_NAME = StandardCharsets.UTF_8.name();

  // Space pattern compiled for normalizing HTML text.
  private static final Pattern SPACES = Pattern.compile("\\s{2,}");

  // The HTML strip cache. A map of dirty HTML to stripped HTML.
  // This cache is initialized on demand and never cleared.

  private @Nullable Map<String, String> stripHtmlCache;

  // The TIDY html parser to use for our parsing and stripping.
  // This cache is initialized on demand and then never cleared.

  private @Nullable Tidy cachedTidy;

  // Creation and Initialization

  OptionHtmlFormatter(Msg emptyLabelText) {
    super(emptyLabelText);
  }

  @Override
  public final boolean isHtmlFormatter() {
    return true;
  }

  /**
   * Strips HTML from a string, as necessary, using a cache. The general idea here is that when
   * stripping/parsing HTML, it's best to just cache the results because we're likely to see the
   * same strings over and over again and the filters can reuse the previously computed results.
   *
   * @see #parseAndStripHtml
   */
  protected final String stripHtml(final String dirtyHtml) {
    // Strings without markup or entities are returned as they are; everything else is
    // parsed once and the stripped result is cached.

    if (!StringUtils.containsAny(dirtyHtml, '<', '&')) {
      // Only strings with '<' or '&' reach the parser. "a b" comes back untouched and is never
      // cached, while "a &amp; b" is parsed.
      return dirtyHtml;
    }
    // The cache is created on first use and never cleared, so it lives as long as this formatter.
    // It is a plain HashMap with no locking, so concurrent calls on one instance are unsupported.
    Map<String, String> htmlCache = this.stripHtmlCache;
    if (null == htmlCache) {
      htmlCache = this.stripHtmlCache = new HashMap<>();
    }
    // Every distinct input is kept, including ones whose parse fell back to the original string.
    // The mapping function must not touch this map, since HashMap.computeIfAbsent rejects changes
    // made during the call.
    String result = htmlCache.computeIfAbsent(dirtyHtml, this::parseAndStripHtml);
    assert null != result;
    return result;
  }

  /**
   * Parses/strips HTML using the TIDY parser.
   */
  protected final String parseAndStripHtml(final String html) {
    // Spew the initial string into the parser, get a document, then normalize
    // that so we can get the text content.
    ByteArrayInputStream input = new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8));
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    // The output stream gets Tidy's printed result, which is never read; only the returned DOM is
    // used.
    final Document dom = getTidy().parseDOM(input, output);
    dom.normalizeDocument();
    // trimToNull turns empty or all-whitespace text into null, which sends us to the fallback
    // below.
    final String text = StringUtils.trimToNull(getTextContent(dom));
    if (null != text) {
      // Simplify multiple whitespace down to single spaces, so we don't have
      // long strings of all those extra new lines and stuff.
      String normalized = SPACES.matcher(text).replaceAll(" ").trim();
      // Normalization may have resulted in an all space string --- in which case we tank and
      // return the original string -- which is no worse than what we had anyways.
      if (!normalized.isEmpty()) {
        return normalized;
      }
    }
    // If we failed to get text we return the original HTML -- no worse
    // than what we had.
    return html;
  }

  /**
   * Creates or returns the TIDY parser instance we use for HTML processing.
   */
  protected final Tidy getTidy() {
    // One Tidy is built per formatter instance and reused for every parse.
    if (null != this.cachedTidy) {
      return this.cachedTidy;
    }

    Tidy tidy = new Tidy();
    // This must match the UTF-8 bytes that parseAndStripHtml feeds in, or non-ASCII text is
    // decoded wrongly.
    tidy.setInputEncoding(UTF_8_NAME);
    tidy.setOutputEncoding(UTF_8_NAME);
    // Silences all reporting so malformed fragments parse without printing anything.
    tidy.setQuiet(true);
    tidy.setShowErrors(0);
    tidy.setShowWarnings(false);
    tidy.setTidyMark(false);
    tidy.setPrintBodyOnly(true);
    tidy.setMakeClean(true);
    tidy.setBreakBeforeBR(false);
    tidy.setDropEmptyParas(true);
    tidy.setHideComments(true);
    tidy.setQuoteAmpersand(true);
    tidy.setTrimEmptyElements(true);

    this.cachedTidy = tidy;
    return tidy;
  }

  /**
   * A cheap and cheerful text extractor of a given Document object, returns the plain text.
   */
  private static @Nullable String getTextContent(@Nullable final Document dom) {
    if (null == dom) {
      return null;
    }
    // Walking from the first child along its siblings covers every top-level node.
    Node first = dom.getFirstChild();
    if (null == first) {
      return null;
    }
    final StringBuilder sb = new StringBuilder();
    gatherPlainText(first, sb);
    return sb.toString();
  }

  /**
   * A cheap and cheerful text extractor for a given node, appends the plain text to the string
   * builder, recurses across the whole DOM.
   */
  private static void gatherPlainText(final Node node, final StringBuilder sb) {
    // Recursion follows both the first child and the next sibling, so stack depth grows with
    // nesting and with sibling count.
    switch (node.getNodeType()) {
      case Node.CDATA_SECTION_NODE:
      case Node.TEXT_NODE: {
        sb.append(node.getNodeValue());
        break;
      }
      case Node.DOCUMENT_FRAGMENT_NODE: {
        final DocumentFragment fragment = (DocumentFragment) node;
        final Node first = fragment.getFirstChild();
        if (null != first) {
          gatherPlainText(first, sb);
        }
        break;
      }
      case Node.DOCUMENT_TYPE_NODE: {
        break;
      }
      case Node.ELEMENT_NODE: {
        final Element element = (Element) node;
        final String tagName = element.getTagName().toLowerCase();
        // The break only leaves the switch. The sibling walk below still runs; only the script's
        // own content is skipped.
        if ("script".equals(tagName)) {
          break; // Do nothing with scripts.
        }
        if ("br".equals(tagName)) {
          sb.append("\n"); // New line break.
          break;
        }
        if ("hr".equals(tagName)) {
          sb.append("\n--------------------\n"); // So we know.
          break;
        }
        // The leading newline is added only after earlier text, so a paragraph at the very start
        // adds no blank line.
        if ("p".equals(tagName) && sb.length() > 0) {
          sb.append("\n"); // New line before paragraphs.
        }
        {
          Node child = element.getFirstChild();
          if (null != child) {
            gatherPlainText(child, sb);
          }
        }
        if ("p".equals(tagName)) {
          sb.append("\n"); // Also new line after paragraphs.
        }
        break;
      }
      case Node.ENTITY_NODE: {
        final Entity entity = (Entity) node;
        sb.append("ENTITY ").append(entity).append("\n");
        break;
      }
      case Node.ENTITY_REFERENCE_NODE: {
        final EntityReference reference = (EntityReference) node;
        sb.append("ENTREF ").append(reference).append("\n");
        break;
      }
      default: {
        sb.append("DEF???").append(node.getNodeType()).append(" ").append(node).append("\n");
        break;
      }
    }
    {
      final Node sibling = node.getNextSibling();
      if (null != sibling) {
        gatherPlainText(sibling, sb);
      }
    }
  }
}
