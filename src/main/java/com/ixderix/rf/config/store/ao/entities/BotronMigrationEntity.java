/*
 * Maps one migration row per stored record: the source URL and source filter ID say where a filter
 * came from, the target ID names the new filter, and the mappings column holds a serialized ID
 * mapping of unlimited length.
 */
package com.ixderix.rf.config.store.ao.entities;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Simple table for storing rich filter migration operations.
 */
@Table("QRFME0")
public interface BotronMigrationEntity extends Entity {

	static final String ID = "ID";
	static final String SOURCE_URL = "SOURCE_URL";
	static final String SOURCE_ID = "SOURCE_ID";
	static final String TARGET_ID = "TARGET_ID";
	static final String MAPPINGS = "MAPPINGS";

	@NotNull @Accessor(TARGET_ID)
	public Long getTargetId();

	/**
	 * Writes the TARGET_ID column, the same column that getTargetId reads.
	 */
	@Accessor(TARGET_ID)
	public void setJiraFilterId(Long jiraFilterId);

	@NotNull @Accessor(MAPPINGS)
	@StringLength(StringLength.UNLIMITED)
	public String getMappings();

	@NotNull @Accessor(SOURCE_ID)
	public Long getSourceId();

	@NotNull @Accessor(SOURCE_URL)
	public String getSourceUrl();
}
