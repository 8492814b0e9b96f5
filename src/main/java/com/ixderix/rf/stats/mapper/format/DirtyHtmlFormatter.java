/*
 * Adds HTML cleanup to option formatters. A label containing '<' or '&' is parsed with Tidy, and
 * the cleaned result is kept in a per-instance map, so a repeated label is parsed only once.
 * Labels without those characters are returned unchanged. A parse that yields only whitespace
 * falls back to HTML-encoding the whole input.
 */
package com.ixderix.rf.stats.mapper.format;

import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.Nullable;
import org.w3c.tidy.Tidy;

public abstract class DirtyHtmlFormatter<T> extends OptionHtmlFormatter<T> {
  private static final String UTF_8_NAME =
      StandardCharsets.UTF_8.name();

  /**
   * Created lazily on the first label that needs cleaning, and kept for as long as this formatter
   * lives.
   */
  private @Nullable Map<String, String> cleanHtmlCache;

  public DirtyHtmlFormatter(final Msg emptyLabelText) {
    super(emptyLabelText);
  }

  protected final String cleanupHtml(final String dirtyHtml) {
    if (false == StringUtils.containsAny(dirtyHtml, '<', '&'))
      return dirtyHtml;

    var cache = this.cleanHtmlCache;
    if (null == cache)
      cache = this.cleanHtmlCache = new HashMap<>();

    final String clean = cache.computeIfAbsent(dirtyHtml, this::parseAndCleanHtml);
    assert null != clean;
    return clean;
  }

  private final String parseAndCleanHtml(final String dirtyHtml) {
    final Tidy tidy = this.getTidy();
    final ByteArrayInputStream bais = new ByteArrayInputStream(dirtyHtml.getBytes(StandardCharsets.UTF_8));
    // The buffer starts at twice the input byte count, because available() on a fresh byte array
    // stream equals its full length.
    final ByteArrayOutputStream out = new ByteArrayOutputStream(bais.available() * 2);
    tidy.parseDOM(bais, out);
    try {
      final String clean = out.toString(UTF_8_NAME).trim();
      if (StringUtils.isNotBlank(clean))
        return clean;
    } catch (final UnsupportedEncodingException ex) {
      // UTF-8 is a standard charset on every Java platform, so this branch cannot be reached in
      // practice.
      throw new AssertionError(ex);
    }

    // G U A R D: on empty parse result, treat whole input as text and encode its HTML characters
    return Utils.encodeHtml(dirtyHtml);
  }
}
