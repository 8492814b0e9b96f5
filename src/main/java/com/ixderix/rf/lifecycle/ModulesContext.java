package com.ixderix.rf.lifecycle;

/**
 * Type-safe Jira version-specific context.<br>
 * Branching by version.
 *
 * @see DynamicComponentsManager
 */
public enum ModulesContext {
  /** Jira version 9. */
  JIRA_9(9),
  /** Jira version 10. */
  JIRA_10(10);

  /**
   * Passed to PocketknifeWrapper.create on the first module load. JIRA_9 also serves unsupported
   * versions.
   */
  private final int major;

  ModulesContext(int major) {
    this.major = major;
  }

  /**
   * Getter.
   *
   * @return the major version of the Jira instance
   */
  public int getMajor() {
    return major;
  }
}
