/*
 * Orders field configs by their ids via Utils.compareNullLast; NULL_LOW also admits null configs
 * and puts them before every non-null one.
 */
package com.ixderix.rf.util.cmp;

import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.ixderix.rf.util.Utils;

import java.util.Comparator;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Orders {@link FieldConfig}s by id, null ids last.
 */
public final class FieldConfigComparator implements Comparator<FieldConfig> {
  public static final Comparator<FieldConfig> NON_NULL = new FieldConfigComparator();

  public static final Comparator<@Nullable FieldConfig> NULL_LOW =
      Comparator.nullsFirst(NON_NULL);

  private FieldConfigComparator() {
    super();
  }

  @Override
  public final int compare(FieldConfig o1, FieldConfig o2) {
    // Null configs are a caller error for NON_NULL; use NULL_LOW when they can occur.
    assert null != o1;
    assert null != o2;
    return Utils.compareNullLast(o1.getId(), o2.getId());
  }
}
