/*
 * Holds the data behind a gadget results export: the inherited query and hit counts plus the
 * rendered issue table and the current queue. IssuesExportResult.toGadgetResults builds it,
 * passing the pre-limit match count as filteredHitCount and an unfiltered count that may be null.
 */
package com.ixderix.rf.collect.export.results;

import com.ixderix.rf.collect.common.IssuesGadgetResults;
import com.ixderix.rf.config.filters.queue.RichQueue;
import com.ixderix.rf.query.GadgetQuery;
import com.ixderix.rf.web.rest.base.GadgetExportData;

import org.eclipse.jdt.annotation.Nullable;

/** Source data for filter results table for export, e.g. PDF. */
public final class IssuesGadgetExportResults
extends IssuesGadgetResults {
	
	
	public final GadgetExportData.IssuesTableData issueTable;
	public final RichQueue richQueue;
	
	
	public IssuesGadgetExportResults(GadgetQuery gadgetQuery, long filteredHitCount,
			@Nullable Long unfilteredHitCount, GadgetExportData.IssuesTableData issueTable,
			RichQueue richQueue) {
		super(gadgetQuery, filteredHitCount, unfilteredHitCount);
		this.issueTable = issueTable;
		this.richQueue = richQueue;
	}
	
}
