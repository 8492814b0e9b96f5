/*
 * Root record of a rich filter: a name, a description, a linked Jira filter ID, a last-used value
 * and advanced options JSON. It also holds one-to-many collections of admins, static, dynamic and
 * smart filters, views, queues, custom values, ratios and time series. Each child table points
 * back through its getRichFilter method, which ActiveObjects uses to fill these arrays.
 */
package com.ixderix.rf.config.store.ao.entities;

import net.java.ao.Accessor;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Extension of {@link net.java.ao.RawEntity} for storing Rich Filter metadata.
 */
@Preload({RichFilterEntity.ID,RichFilterEntity.NAME,RichFilterEntity.DESCRIPTION,RichFilterEntity.JIRA_FILTER_ID,RichFilterEntity.LAST_USED_DATE,RichFilterEntity.ADVANCED_OPTIONS})
@Table("QRFRFE0")
public interface RichFilterEntity extends RawEntity<Long> {

	static final String ID = "ID";
	static final String NAME = "NAME";
	static final String DESCRIPTION = "DESCRIPTION";
	static final String JIRA_FILTER_ID = "JIRA_FILTER_ID";
	static final String ADVANCED_OPTIONS = "OPTIONS";
	static final String LAST_USED_DATE = "LAST_USED_DATE";

	// The child entities extend Entity, but this one uses RawEntity with its own auto-increment
	// Long key named ID.
	@AutoIncrement
	@NotNull @PrimaryKey(ID)
	public Long getID();

	@NotNull @Accessor(NAME)
	public String getName();

	@Nullable @Accessor(DESCRIPTION)
	@StringLength(StringLength.UNLIMITED)
	public String getDescription();

	// Required, so every rich filter carries a Jira filter ID.
	@NotNull @Accessor(JIRA_FILTER_ID)
	public Long getJiraFilterId();

	// Nullable; rows created without a last-used value keep null here.
	@Nullable @Accessor(LAST_USED_DATE)
	public Long getLastUsedDate();

	// Each reverse value must match the name of the child's getter that returns this entity;
	// renaming that getter breaks the relation.
	@NotNull @OneToMany(reverse = "getRichFilter")
	public @NonNull RichFilterAdminEntity[] getAdmins();

	@NotNull @OneToMany(reverse = "getRichFilter")
	public @NonNull StaticFilterEntity[] getStaticFilters();

	@NotNull @OneToMany(reverse = "getRichFilter")
	public @NonNull DynamicFilterEntity[] getDynamicFilters();

	@NotNull @OneToMany(reverse = "getRichFilter")
	public @NonNull SmartFilterEntity[] getSmartFilters();

	@NotNull @OneToMany(reverse = "getRichFilter")
	public @NonNull RichViewEntity[] getRichViews();

	@NotNull @OneToMany(reverse = "getRichFilter")
	public @NonNull RichQueueEntity[] getRichQueues();

	@NotNull @OneToMany(reverse = "getRichFilter")
	public @NonNull CustomValueEntity[] getCustomValues();

	@NotNull @OneToMany(reverse = "getRichFilter")
	public @NonNull CustomRatioEntity[] getCustomRatios();

	@NotNull @OneToMany(reverse = "getRichFilter")
	public @NonNull TimeSeriesEntity[] getTimeSeries();

	// The OPTIONS column holds the advanced options as JSON text of unlimited length.
	@Nullable @Accessor(ADVANCED_OPTIONS)
	@StringLength(StringLength.UNLIMITED)
	public String getAdvancedOptionsJson();

	@Accessor(NAME)
	public void setName(String name);

	@Accessor(DESCRIPTION)
	public void setDescription(@Nullable String description);

	@Accessor(JIRA_FILTER_ID)
	public void setJiraFilterId(Long id);

	@Accessor(LAST_USED_DATE)
	public void setLastUsedDate(Long lastUsedDate);

	@Accessor(ADVANCED_OPTIONS)
	public void setAdvancedOptionsJson(@Nullable String json);

}
