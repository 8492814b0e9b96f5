/*
 * Maps a folded cascading-select key, a (parent, child) pair of option names, to a JQL clause that
 * matches the field IN a cascadeOption function call. A null group maps to a field-is-EMPTY
 * clause. The mapper holds no state, so one shared instance serves every caller.
 */
package com.ixderix.rf.stats.mapper.clause;

import com.atlassian.jira.issue.customfields.statistics.CascadingOption;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.util.lang.Pair;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operator.Operator;
import com.ixderix.rf.stats.terms.FoldedKeysTermsMapper;
import com.ixderix.rf.util.Utils;

import java.util.Optional;

import org.eclipse.jdt.annotation.Nullable;

public class CascadingOptionsClauseMapper
		implements StatOptionClauseMapper<FoldedKeysTermsMapper.KeyGroup<Pair<@Nullable String, @Nullable String>, CascadingOption>> {

	public static final CascadingOptionsClauseMapper SINGLETON = new CascadingOptionsClauseMapper();

	private CascadingOptionsClauseMapper() {
	}

	@Override
	public Optional<Clause> getClause(String clauseName, //
			FoldedKeysTermsMapper.@Nullable KeyGroup<Pair<@Nullable String, @Nullable String>, CascadingOption> group) {
		// A null group stands for issues without a value, so the clause tests the field for EMPTY.
		if (null == group) {
			return Optional.ofNullable(getEmptyClause(clauseName));
		}
		final Pair<@Nullable String, @Nullable String> pair = group.getKey();
		String parentName = pair.first();
		String childName = pair.second();
		// Without a parent name no cascadeOption call can be formed, so no clause is produced even
		// if a child name is present.
		if (null == parentName) {
			return Optional.empty();
		}
		final FunctionOperand operand;
		// A parent without a child is passed as cascadeOption(parent, "none"); for example, the
		// key ("Hardware", null) gives field in cascadeOption("Hardware", "none"), while
		// ("Hardware", "Disk") gives cascadeOption("Hardware", "Disk").
		if (null == childName) {
			operand = new FunctionOperand("cascadeOption", parentName, "none");
		} else {
			operand = new FunctionOperand("cascadeOption", parentName, childName);
		}
		Clause clause = JqlQueryBuilder.newClauseBuilder() //
				.addCondition(clauseName, Operator.IN, operand) //
				.buildClause();
		return Optional.of(Utils.nn(clause));
	}

	protected Clause getEmptyClause(String clauseName) {
		return JqlQueryBuilder.newClauseBuilder().addCondition(clauseName).isEmpty().buildClause();
	}

}
