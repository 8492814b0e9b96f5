/*
 * Maps the indexed terms of one SLA field to three slices: met, breached and other. A single term
 * "true" gives met, a single "false" gives breached, and anything else (null, empty, several terms
 * or another value) gives other. Each slice and its singleton StatValues are built lazily on first
 * use and cached in fields, so repeated calls return the same instances. Because of that caching,
 * getMappedValues reports only the slices that some call has produced so far. The met and breached
 * slices carry JQL on the configured clause name built around the breached() function, while other
 * carries no clause.
 */
package com.ixderix.rf.stats.split;

import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.clause.Clause;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.query.split.IssueClause;
import com.ixderix.rf.query.split.SplitClauseUnion;
import com.ixderix.rf.stats.terms.StatTermsMapper;
import com.ixderix.rf.stats.terms.StatValues;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

@NonNullByDefault({DefaultLocation.FIELD, DefaultLocation.PARAMETER,
	DefaultLocation.RETURN_TYPE})
public final class SplitTypeSlaSuccessTermsMapper extends ReflectionToString
implements StatTermsMapper<Slice> {
	
	private static final Msg SLA_MET_LABEL = Msg.of(
		"com.ixderix.qrf.axis.split.sla.met.label");
	private static final Msg SLA_BREACHED_LABEL = Msg.of(
		"com.ixderix.qrf.axis.split.sla.breached.label");
	private static final Msg SLA_OTHER_LABEL = Msg.of(
		"com.ixderix.qrf.axis.split.other.label");
	
	// Clause name used as the JQL condition in both the met and breached clauses.
	private final String jqlClauseName;
	
	// Null until the slice is first produced; getMappedValues treats null as "never seen".
	private @Nullable Slice metSlice;
	private @Nullable Slice breachedSlice;
	private @Nullable Slice otherSlice;
	
	// Cached singleton sets, so each outcome always hands back the same StatValues object.
	private @Nullable StatValues<Slice> metSet;
	private @Nullable StatValues<Slice> breachedSet;
	private @Nullable StatValues<Slice> otherSet;
	
	public SplitTypeSlaSuccessTermsMapper(final String jqlClauseName) {
		
		this.jqlClauseName = jqlClauseName;
	}
	
	@Override
	@NonNullByDefault(DefaultLocation.RETURN_TYPE)
	public StatValues<Slice> mapIssueFieldTerms(final @Nullable List<String> terms) {
		
		// Only a list of exactly one term is inspected; for example ["true", "false"] or an empty
		// list falls through to other.
		if (null != terms && terms.size() == 1) {
			
			String term = terms.get(0);
			
			// The comparison is exact and case-sensitive, so "TRUE" maps to other.
			if ("true".equals(term)) {
				
				return met();
			} else if ("false".equals(term)) {
				
				return breached();
			}
			
		}
		
		return other();
	}
	
	@Override
	public List<Slice> getMappedValues() {
		
		// Keeps the order met, breached, other and drops slices never produced; after mapping only
		// "false" terms, the result is just the breached slice.
		return Stream.of(metSlice, breachedSlice, otherSlice)
			.filter(Objects::nonNull)
			.collect(Utils.toImmutableList());
	}
	
	private StatValues<Slice> met() {
		
		if (null != metSet) {
			
			return metSet;
		}
		
		// The assignment inside the return caches the set for later calls.
		return metSet = StatValues.singleton(metSlice());
	}
	
	private StatValues<Slice> breached() {
		
		if (null != breachedSet) {
			
			return breachedSet;
		}
		
		return breachedSet = StatValues.singleton(breachedSlice());
	}
	
	private StatValues<Slice> other() {
		
		if (null != otherSet) {
			
			return otherSet;
		}
		
		return otherSet = StatValues.singleton(otherSlice());
	}
	
	private Slice metSlice() {
		
		if (null != metSlice) {
			
			return metSlice;
		}
		
		// Met is expressed as "clause name != breached()", the negation of the breached slice's
		// clause.
		Clause jqlClause = JqlQueryBuilder.newClauseBuilder()
			.addCondition(jqlClauseName)
			.notEqFunc("breached")
			.buildClause();
		// Wrapped once here, so every optSplitClauses call returns the same Optional.
		Optional<SplitClauseUnion> splitClause = Optional.of(SplitClauseUnion.of(
			new IssueClause(Utils.nn(jqlClause))));

		return metSlice = new Slice(SLA_MET_LABEL, "#00875A") {

			@Override
			public Optional<SplitClauseUnion> optSplitClauses() {

				return splitClause;
			}

			@Override
			public Clause clauses() {

				return jqlClause;
			}

			@Override
			public @Nullable String getClassName() {

				return "qrf-sla-met";
			}

			// Identity equality is enough because each mapper creates at most one met slice; the
			// constant hash stays consistent with it.
			@Override
			public boolean equals(final @Nullable Object obj) {

				return this == obj;
			}

			@Override
			public int hashCode() {

				return 1301233;
			}
		};
	}
	
	private Slice breachedSlice() {
		
		if (null != breachedSlice) {
			
			return breachedSlice;
		}
		
		// Breached is "clause name = breached()".
		Clause jqlClause = JqlQueryBuilder.newClauseBuilder()
				.addCondition(jqlClauseName)
				.eqFunc("breached")
				.buildClause();
		Optional<SplitClauseUnion> splitClause = Optional.of(SplitClauseUnion.of(
				new IssueClause(Utils.nn(jqlClause))));
		
		return breachedSlice = new Slice(SLA_BREACHED_LABEL, "#DE350B") {
			
			@Override
			public Optional<SplitClauseUnion> optSplitClauses() {
				
				return splitClause;
			}
			
			@Override
			public Clause clauses() {
				
				return jqlClause;
			}
			
			@Override
			public @Nullable String getClassName() {
				
				return "qrf-sla-breached";
			}
			
			@Override
			public boolean equals(final @Nullable Object obj) {
				
				return this == obj;
			}
			
			@Override
			public int hashCode() {
				
				return 1300921;
			}
		};
	}
	
	private Slice otherSlice() {
		
		if (null != otherSlice) {
			
			return otherSlice;
		}
		
		// The other slice has no split clause and a null JQL clause, so it cannot be turned into a
		// filter; the hover message explains it instead.
		return otherSlice = new Slice(SLA_OTHER_LABEL, "#6B778C") {
			
			@Override
			public Optional<Msg> getHover(final JqlHelper jql,
					final @Nullable ApplicationUser user) {
				
				return Optional.of(Msg.of(
						"com.ixderix.qrf.axis.split.sla.other.met-breached.hover"));
			}
			
			@Override
			public Optional<SplitClauseUnion> optSplitClauses() {
				
				return Optional.empty();
			}
			
			@Override
			public @Nullable Clause clauses() {
				
				return null;
			}
			
			@Override
			public @Nullable String getClassName() {
				
				return "qrf-irrelevant";
			}
			
			@Override
			public boolean equals(final @Nullable Object obj) {
				
				return this == obj;
			}
			
			@Override
			public int hashCode() {
				
				return 1301393;
			}
		};
	}
	
}
