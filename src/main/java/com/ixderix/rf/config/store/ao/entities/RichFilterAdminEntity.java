/*
 * Records one admin user key per row for a rich filter and links back through getRichFilter, so
 * RichFilterEntity.getAdmins can list the admins.
 */
package com.ixderix.rf.config.store.ao.entities;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload({RichFilterAdminEntity.ADMIN_KEY, RichFilterAdminEntity.RICH_FILTER_ID})
@Table("QRFAE0")
public interface RichFilterAdminEntity extends Entity {
	public static final String ADMIN_KEY = "ADMIN_KEY";
	static final String RICH_FILTER_ID = "RICH_FILTER_ID";

	RichFilterEntity getRichFilter();

	// Reads the ADMIN_KEY column.
	@NotNull @Accessor(ADMIN_KEY)
	public String getUserKey();

	public void setRichFilter(RichFilterEntity entity);
}
