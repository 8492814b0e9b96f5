/*
 * Names the RichFiltersOps contract as its own type and adds no members.
 */
package com.ixderix.rf.config.manage;

public interface RichFiltersManager extends RichFiltersOps {}
