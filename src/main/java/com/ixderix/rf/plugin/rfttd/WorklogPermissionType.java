package com.ixderix.rf.plugin.rfttd;

/**
 * Well known worklog permission types.
 */
public enum WorklogPermissionType {
  /**
   * Stock Jira worklog permissions.
   */
  JIRA,
  /**
   * Tempo worklog permissions.
   */
  TEMPO;
}
