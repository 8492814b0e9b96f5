/*
 * Stat axis for the status-category split. It reads the status term of each issue through a
 * single-term reader on the status field. It then maps those terms with a
 * SplitTypeStatusCategoryTermsMapper built from the split type's status manager.
 */
package com.ixderix.rf.stats.split;

import com.atlassian.jira.issue.search.constants.SimpleFieldSearchConstants;
import com.atlassian.jira.issue.search.constants.SystemSearchConstants;
import com.ixderix.rf.collect.lucene.LuceneTermsHelper;
import com.ixderix.rf.collect.lucene.RelevantTermsReaderSrc;
import com.ixderix.rf.stats.axis.IssueTermsStatAxis;
import com.ixderix.rf.stats.axis.SplitTypeStatAxis;
import com.ixderix.rf.util.i18n.Msg;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault({DefaultLocation.FIELD, DefaultLocation.PARAMETER,
	DefaultLocation.RETURN_TYPE})
public final class SplitTypeStatusCategoryStatAxis
implements IssueTermsStatAxis<Slice>, SplitTypeStatAxis {

	// Search constants for the system status field, which identify the term the reader loads.
	private static final SimpleFieldSearchConstants STATUS_CONSTANTS =
		SystemSearchConstants.forStatus();

	private final SplitTypeStatusCategory splitType;
	private final RelevantTermsReaderSrc termsReader;

	public SplitTypeStatusCategoryStatAxis(
			final SplitTypeStatusCategory splitType) {

		this.splitType = splitType;
		// The reader is created once per axis and returned by every getTermsReader call.
		this.termsReader = splitType.readersHelper.singleTerm(STATUS_CONSTANTS);
	}

	@Override
	public Msg getAxisName() {

		return splitType.getDisplayName();
	}

	@Override
	public SplitTypeStatusCategory getSplitType() {

		return splitType;
	}

	@Override
	public RelevantTermsReaderSrc getTermsReader() {

		return termsReader;
	}

	@Override
	public SplitTypeStatusCategoryTermsMapper getTermsMapper(
			final LuceneTermsHelper luceneHelper) {

		// A new mapper is created on every call, from the split type's status manager.
		return new SplitTypeStatusCategoryTermsMapper(splitType.statusManager);
	}

	@Override
	public boolean canHaveOverlap() {

		// A single status term is read per issue, so slices do not overlap.
		return false;
	}
}
