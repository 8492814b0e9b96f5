/*
 * Active Objects upgrade task that reports model version 1 as its result. Its upgrade step changes
 * no schema or data and only logs a warning with the current and target versions.
 */
package com.ixderix.rf.config.store.ao.upgrade.v1;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.ixderix.rf.util.Utils;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;

/**
 * For upgrading the table schema to revision 1.
 *
 */
public class UpgradeTaskV1 implements ActiveObjectsUpgradeTask {

	private static final Logger log = Utils.getLogger(UpgradeTaskV1.class);
	/**
	 * Utils.nn turns the valueOf result into a non-null value, matching the package's null
	 * defaults.
	 */
	private static final ModelVersion resultVersion = Utils.nn(ModelVersion.valueOf("1"));

	@Override
	public ModelVersion getModelVersion() {
		return resultVersion;
	}

	@Override
	public void upgrade(@Nullable ModelVersion currentVersion, @Nullable ActiveObjects ao) {
		// These asserts run only when assertions are enabled and otherwise let null through.
		assert (null != currentVersion);
		assert (null != ao);
		// This is the whole upgrade: nothing is migrated, only logged.
		log.warn("Initial upgrade task triggered from current version {} to result version {}", currentVersion, resultVersion);
	}
}
