package com.ixderix.rf.plugin.rfttd;

/**
 * Type of warnings relating to the worklog index.
 * @see ProjectIndexWarnings
 */
public enum IndexWarningType {
	/** The worklog index is inconsistent for the project. */
	INCONSISTENCY,
	/** Worklogs are missing from the index for the project. */
	MISSING_WORKLOGS
}
