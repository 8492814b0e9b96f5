package com.ixderix.rf.plugin.rfttd;

import com.ixderix.rf.util.ReflectionToString;

/**
 * Holds the Lucene field names under which the worklog id is stored in the issue index and in the
 * worklog index. Immutable after construction.
 */
public class WorklogIssueStatsInfo extends ReflectionToString {

  /** Issue index Lucene field name of worklog id field. */
  private final String worklogIdIssueIndexLuceneField;

  /** Worklog index Lucene field name of worklog id field. */
  private final String worklogIdWorklogIndexLuceneField;

  public WorklogIssueStatsInfo(String worklogIdIssueIndexLuceneField, String worklogIdWorklogIndexLuceneField) {
    this.worklogIdIssueIndexLuceneField = worklogIdIssueIndexLuceneField;
    this.worklogIdWorklogIndexLuceneField = worklogIdWorklogIndexLuceneField;
  }

  public String getWorklogIdIssueIndexLuceneField() {
    return worklogIdIssueIndexLuceneField;
  }

  public String getWorklogIdWorklogIndexLuceneField() {
    return worklogIdWorklogIndexLuceneField;
  }

}
