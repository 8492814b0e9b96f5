/*
 * Builds a JQL clause for a single stat value: a per-value function supplies an optional operand,
 * and the clause pairs the field name with it. A null value maps to a clause that compares the
 * field with EMPTY using a configured operator, or to no clause when no operator was set. The
 * static factories cover long ids, strings and options that already carry an operand, and use IS
 * as the empty operator where none is given.
 */
package com.ixderix.rf.stats.mapper.clause;

import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;
import com.ixderix.rf.stats.terms.StatTermsMapper;
import com.ixderix.rf.util.ReflectionToString;

import java.util.Optional;
import java.util.function.Function;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class DefaultStatOptionClauseMapper<T> extends ReflectionToString implements StatOptionClauseMapper<T> {

	/**
	 * Returns an empty Optional when the value has no usable operand, and then getClause produces
	 * no clause.
	 */
	private final Function<@NonNull T, Optional<SingleValueOperand>> operandFunc;
	/**
	 * Operator placed between the field and EMPTY for null values; null turns the empty clause
	 * off.
	 */
	private final @Nullable Operator emptyOperator;

	private DefaultStatOptionClauseMapper(Function<@NonNull T, Optional<SingleValueOperand>> operandFunc,
			@Nullable Operator emptyOperator) {
		this.operandFunc = operandFunc;
		this.emptyOperator = emptyOperator;
	}

	@Override
	public Optional<Clause> getClause(String clauseName, @Nullable T value) {
		if (null == value) {
			return Optional.ofNullable(getEmptyClause(clauseName));
		}
		// The builder picks the operator for the operand; emptyOperator is used only for null
		// values.
		return this.operandFunc.apply(value).map(operand -> JqlQueryBuilder.newClauseBuilder() //
				.addCondition(clauseName, operand) //
				.buildClause());
	}

	protected @Nullable Clause getEmptyClause(String clauseName) {
		if (null != this.emptyOperator) {
			return JqlQueryBuilder.newClauseBuilder() //
					.addCondition(clauseName, this.emptyOperator, EmptyOperand.EMPTY) //
					.buildClause();
		}
		return null;
	}

	/**
	 * Wraps the extracted long in an operand, so an id of 10001 gives a clause with operand 10001;
	 * a null extraction gives no clause.
	 */
	public static <T> StatOptionClauseMapper<T> longs(Function<@NonNull T, @Nullable Long> valueLongFunc,
			@Nullable Operator emptyOperator) {
		return new DefaultStatOptionClauseMapper<>( //
				value -> Optional.ofNullable(valueLongFunc.apply(value)) //
						.map(SingleValueOperand::new), //
				emptyOperator);
	}

	public static <T> StatOptionClauseMapper<T> strings(Function<@NonNull T, @Nullable String> valueStringFunc,
			@Nullable Operator emptyOperator) {
		return new DefaultStatOptionClauseMapper<>( //
				value -> Optional.ofNullable(valueStringFunc.apply(value)) //
						.map(SingleValueOperand::new), //
				emptyOperator);
	}

	public static <T> StatOptionClauseMapper<T> strings(Function<@NonNull T, @Nullable String> valueStringFunc) {
		return strings(valueStringFunc, //
				Operator.IS);
	}

	/**
	 * Uses the operand already stored on the mapped option, so no conversion happens here.
	 */
	public static <T> StatOptionClauseMapper<StatTermsMapper.MappedOpt<T>> mapped(@Nullable Operator emptyOperator) {
		return new DefaultStatOptionClauseMapper<>( //
				value -> Optional.ofNullable(value.getOperand()), //
				emptyOperator);
	}

	public static <T> StatOptionClauseMapper<StatTermsMapper.MappedOpt<T>> mapped() {
		return mapped(Operator.IS);
	}

}
