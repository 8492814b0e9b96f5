/*
 * Maps a folded key group, a key together with the values merged under it, to a JQL clause on the
 * given field. An operand function turns the group into an operand array: one operand gives a
 * single-value condition, several give a multi-value condition, and none gives no clause. A null
 * group asks for the field to be EMPTY. Factories build the operands from the group's values, from
 * a string derived from the group, or from its key.
 */
package com.ixderix.rf.stats.mapper.clause;

import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.operand.SingleValueOperand;
import com.ixderix.rf.stats.terms.FoldedKeysTermsMapper;
import com.ixderix.rf.util.Utils;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class GroupStatOptionClauseMapper<K, T>
		implements StatOptionClauseMapper<FoldedKeysTermsMapper.KeyGroup<K, T>> {

	/**
	 * May return null or an empty array, and both mean no clause; a non-empty array must hold no
	 * null entries.
	 */
	private final Function<FoldedKeysTermsMapper.KeyGroup<K, T>, SingleValueOperand @Nullable []> operandFunc;

	private GroupStatOptionClauseMapper(
			Function<FoldedKeysTermsMapper.KeyGroup<K, T>, SingleValueOperand @Nullable []> operandFunc) {
		this.operandFunc = operandFunc;
	}

	@Override
	public Optional<Clause> getClause(String clauseName, FoldedKeysTermsMapper.@Nullable KeyGroup<K, T> value) {
		if (null == value) {
			return Optional.ofNullable(getEmptyClause(clauseName));
		}
		SingleValueOperand[] operands = this.operandFunc.apply(value);
		// With nothing to match on, the group contributes no clause.
		if (null == operands || operands.length == 0) {
			return Optional.empty();
		}
		assert(Arrays.stream(operands)
				.allMatch(Objects::nonNull)): Arrays.asList(operands);
		final Clause clause;
		// A single operand uses the single-operand condition; several use the varargs form, so the
		// operands "amy" and "bob" give one condition over both values.
		if (operands.length == 1) {
			clause = JqlQueryBuilder.newClauseBuilder() //
					.addCondition(clauseName, operands[0]) //
					.buildClause();
		} else {
			clause = JqlQueryBuilder.newClauseBuilder() //
					.addCondition(clauseName, operands) //
					.buildClause();
		}
		assert(null != clause);
		return Optional.of(clause);
	}

	protected Clause getEmptyClause(String clauseName) {
		return JqlQueryBuilder.newClauseBuilder().addCondition(clauseName).isEmpty().buildClause();
	}

	public static <K, T> GroupStatOptionClauseMapper<K, T> valueStrings(
			Function<@NonNull T, @Nullable String> valueStringFunc) {
		// Values that map to null are dropped and the rest are sorted, so operand order does not
		// depend on group order; for example, "bob", null, "amy" give the operands "amy" and
		// "bob".
		return new GroupStatOptionClauseMapper<>( //
				group -> group.getValues().stream() //
						.map(valueStringFunc) //
						.filter(Objects::nonNull) //
						.sorted() //
						.map(SingleValueOperand::new) //
						.toArray(SingleValueOperand[]::new));
	}

	public static <K, T> GroupStatOptionClauseMapper<K, T> groupString(
			Function<FoldedKeysTermsMapper.KeyGroup<K, T>, @Nullable String> keyStringFunc) {
		// The string derived from the group is wrapped as a one-element operand array.
		return new GroupStatOptionClauseMapper<>( //
				keyStringFunc.andThen(Utils.ifNonNull(string -> new SingleValueOperand[] {
						new SingleValueOperand(string) }))
		);
	}

	public static <T> GroupStatOptionClauseMapper<String, T> keyString() {
		return groupString(FoldedKeysTermsMapper.KeyGroup::getKey);
	}

}
