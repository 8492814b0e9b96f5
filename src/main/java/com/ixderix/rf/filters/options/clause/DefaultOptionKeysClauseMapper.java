/*
 * Builds a JQL clause that matches records by selected option keys under one of three match modes.
 * Keys become operands through operandConverter, then selectClauseFunction picks the ANY, ALL or
 * NONE builder, falling back to ANY for a mode not allowed. The empty value arrives as an
 * EmptyOperand and is written with emptyValueOperator. Without multiValueOperator, several values
 * become single-value clauses joined by OR or AND; allowEmptyInMultiValue decides whether an empty
 * operand may sit inside the multi-value operand or must be split into its own clause.
 */
package com.ixderix.rf.filters.options.clause;

import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.clause.WasClause;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operator.Operator;
import com.google.common.collect.ImmutableSet;
import com.ixderix.rf.filters.options.FilterMatchMode;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import org.eclipse.jdt.annotation.Nullable;

public final class DefaultOptionKeysClauseMapper extends ReflectionToString implements OptionKeysClauseMapper {

	/**
	 * The builders assert that its result holds no null and no duplicate operand.
	 */
	private final OptionKeysOperandConverter operandConverter;
	private final Operator emptyValueOperator;
	private final Operator singleValueOperator;
	/**
	 * When null, several values are written as separate single-value clauses joined by OR or AND.
	 */
	private final @Nullable Operator multiValueOperator;
	/**
	 * When false, an empty operand is never put inside a multi-value operand but written as its
	 * own empty-value clause.
	 */
	private final boolean allowEmptyInMultiValue;
	private final ImmutableSet<FilterMatchMode> allowedMatchModes;
	/**
	 * When true, NONE mode leaves out the extra empty-value clause that would otherwise keep
	 * records with no value.
	 */
	private final boolean fieldCannotBeEmpty;

	protected DefaultOptionKeysClauseMapper(final OptionKeysOperandConverter operandConverter,
			final Operator singleValueOperator, final @Nullable Operator multiValueOperator,
			final @Nullable Operator emptyValueOperator, final boolean allowEmptyInMultiValue,
			final Set<FilterMatchMode> allowedMatchModes, final boolean fieldCannotBeEmpty) {
		super();
		this.operandConverter = operandConverter;
		this.singleValueOperator = singleValueOperator;
		this.multiValueOperator = multiValueOperator;
		// Passes singleValueOperator as the fallback to defaultIfNull for when no empty-value
		// operator is given.
		this.emptyValueOperator = Utils.defaultIfNull(emptyValueOperator, singleValueOperator);
		this.allowEmptyInMultiValue = allowEmptyInMultiValue;
		this.allowedMatchModes = Immutable.immutableSetCopy(allowedMatchModes);
		this.fieldCannotBeEmpty = fieldCannotBeEmpty;
	}

	@Override
	public Set<FilterMatchMode> getMatchModes() {
		return allowedMatchModes;
	}

	@Override
	public @Nullable Clause getOptionsClause(final String clauseName, final Set<@Nullable String> selectedOptionKeys,
			final FilterMatchMode matchMode) {
		final BiFunction<String, List<Operand>, @Nullable Clause> optionClauseFunction = selectClauseFunction(matchMode);
		return optionClauseFunction.apply(clauseName, operandConverter.convertToOperands(selectedOptionKeys));
	}

	private BiFunction<String, List<Operand>, @Nullable Clause> selectClauseFunction(final FilterMatchMode matchMode) {
		// A mode outside allowedMatchModes is treated as ANY rather than rejected.
		if (allowedMatchModes.contains(matchMode)) {
			switch (matchMode) {
				case ANY:
					return this::getAnyOptionsClause;
				case ALL:
					return this::getAllOptionsClause;
				case NONE:
					return this::getNoneOptionsClause;
				default:
					throw new AssertionError(matchMode);
			}
		}
		return this::getAnyOptionsClause;
	}

	/**
	 * Cases in order: no operands gives null, one gives a single clause, no multi operator gives
	 * an OR of single clauses, otherwise one multi-value clause unless an empty operand has to be
	 * split out.
	 */
	private @Nullable Clause getAnyOptionsClause(final String clauseName, final List<Operand> operands) {
		assert operands.size() == new HashSet<>(operands).size() : operands;
		assert !operands.contains(null) : operands;
		if (operands.isEmpty()) {
			return null;
		}
		if (operands.size() == 1) {
			return getOptionClause(clauseName, operands.get(0));
		}
		if (null == multiValueOperator) {
			final List<Clause> subClauses = new ArrayList<>();
			for (final Operand operand : operands) {
				subClauses.add(getOptionClause(clauseName, operand));
			}
			return new OrClause(subClauses);
		}
		if (allowEmptyInMultiValue) {
			return multiValueClause(clauseName, operands);
		}
		// Finds the index of the first empty operand, or -1 when there is none.
		int counter = 0;
		int emptyOperandIndex = -1;
		for (final Operand operand : operands) {
			if (operand instanceof EmptyOperand) {
				emptyOperandIndex = counter;
				break;
			}
			++counter;
		}
		if (emptyOperandIndex < 0) {
			return multiValueClause(clauseName, operands);
		}
		// Example: operands a, EMPTY, b give OR(empty-value clause, multi-value clause over a and
		// b); operands a and EMPTY give OR(empty-value clause, single-value clause on a).
		final List<Clause> subClauses = new ArrayList<>(2);
		subClauses.add(emptyValueClause(clauseName));
		if (operands.size() == 2) {
			final Operand nonEmptyOperand = emptyOperandIndex == 1 ? operands.get(0) : operands.get(1);
			subClauses.add(singleValueClause(clauseName, nonEmptyOperand));
		} else {
			final List<Operand> nonEmptyOperands = nonEmptyOperands(operands, emptyOperandIndex);
			subClauses.add(multiValueClause(clauseName, nonEmptyOperands));
		}
		return new OrClause(subClauses);
	}

	/**
	 * Every operand must match, so this is an AND of one clause per operand; multiValueOperator is
	 * never used here.
	 */
	private @Nullable Clause getAllOptionsClause(final String clauseName, final List<Operand> operands) {
		assert operands.size() == new HashSet<>(operands).size() : operands;
		assert !operands.contains(null) : operands;
		if (operands.isEmpty()) {
			return null;
		}
		if (operands.size() == 1) {
			return getOptionClause(clauseName, operands.get(0));
		}
		final List<Clause> subClauses = new ArrayList<>();
		for (final Operand operand : operands) {
			subClauses.add(getOptionClause(clauseName, operand));
		}
		return new AndClause(subClauses);
	}

	/**
	 * Negates the ANY cases, and unless the field cannot be empty or the empty value is itself
	 * excluded, ORs in the empty-value clause so records with no value are kept.
	 */
	private @Nullable Clause getNoneOptionsClause(final String clauseName, final List<Operand> operands) {
		assert operands.size() == new HashSet<>(operands).size() : operands;
		assert !operands.contains(null) : operands;
		if (operands.isEmpty()) {
			return null;
		}

		if (operands.size() == 1) {
			final Operand uniqueOperand = operands.get(0);
			final TerminalClause positiveClause = getOptionClause(clauseName, uniqueOperand);
			final TerminalClause notEqualsClause = getNegatedClause(positiveClause);
			// Example: excluding only a gives OR(negated clause on a, empty-value clause);
			// excluding only EMPTY gives the negated empty-value clause alone.
			if (fieldCannotBeEmpty || uniqueOperand instanceof EmptyOperand) {
				return notEqualsClause;
			}
			return new OrClause(notEqualsClause, emptyValueClause(clauseName));
		}

		if (null == multiValueOperator) {
			final List<Clause> subClauses = new ArrayList<>();
			boolean hasEmptyOperand = false;
			for (final Operand operand : operands) {
				final TerminalClause positiveClause = getOptionClause(clauseName, operand);
				subClauses.add(getNegatedClause(positiveClause));
				if (operand instanceof EmptyOperand) {
					hasEmptyOperand = true;
				}
			}
			final AndClause andedNotClauses = new AndClause(subClauses);
			// The empty-value clause is skipped when an excluded operand is already the empty
			// value.
			if (hasEmptyOperand || fieldCannotBeEmpty) {
				return andedNotClauses;
			}
			return new OrClause(andedNotClauses, emptyValueClause(clauseName));
		}

		if (allowEmptyInMultiValue) {
			final TerminalClause positiveClause = multiValueClause(clauseName, operands);
			final TerminalClause notInClause = getNegatedClause(positiveClause);
			// Adds the empty-value clause unless EMPTY is among the excluded operands or the field
			// cannot be empty.
			if (!operands.contains(EmptyOperand.EMPTY) && !fieldCannotBeEmpty) {
				return new OrClause(notInClause, emptyValueClause(clauseName));
			}
			return notInClause;
		}

		int counter = 0;
		int emptyOperandIndex = -1;
		for (final Operand operand : operands) {
			if (operand instanceof EmptyOperand) {
				emptyOperandIndex = counter;
				break;
			}
			++counter;
		}
		if (emptyOperandIndex < 0) {
			final TerminalClause positiveClause = multiValueClause(clauseName, operands);
			final TerminalClause negativeClause = getNegatedClause(positiveClause);
			if (fieldCannotBeEmpty) {
				return negativeClause;
			}
			return new OrClause(negativeClause, emptyValueClause(clauseName));
		}
		// Both the empty value and the other operands are excluded: e.g. a, EMPTY, b give
		// AND(negated empty-value clause, negated multi-value clause over a and b).
		final List<Clause> subClauses = new ArrayList<>(2);
		subClauses.add(getNegatedClause(emptyValueClause(clauseName)));
		if (operands.size() == 2) {
			final Operand nonEmptyOperand = emptyOperandIndex == 1 ? operands.get(0) : operands.get(1);
			subClauses.add(getNegatedClause(singleValueClause(clauseName, nonEmptyOperand)));
		} else {
			final List<Operand> nonEmptyOperands = nonEmptyOperands(operands, emptyOperandIndex);
			subClauses.add(getNegatedClause(multiValueClause(clauseName, nonEmptyOperands)));
		}
		return new AndClause(subClauses);
	}

	private TerminalClause getOptionClause(final String clauseName, final Operand operand) {
		if (operand instanceof EmptyOperand) {
			return emptyValueClause(clauseName);
		}
		return singleValueClause(clauseName, operand);
	}

	/**
	 * Drops the element at emptyOperandIndex; at either end the result is a subList view of
	 * operands, in the middle a new list. Example: a, EMPTY, b with index 1 join head a and tail b
	 * into a, b.
	 */
	private static List<Operand> nonEmptyOperands(final List<Operand> operands, final int emptyOperandIndex) {
		final int size = operands.size();
		if (emptyOperandIndex == 0) {
			return operands.subList(1, size);
		}
		if (emptyOperandIndex == size - 1) {
			return operands.subList(0, emptyOperandIndex);
		}
		final List<Operand> head = operands.subList(0, emptyOperandIndex);
		final List<Operand> tail = operands.subList(emptyOperandIndex + 1, size);
		final List<Operand> result = new ArrayList<>(head.size() + tail.size());
		result.addAll(head);
		result.addAll(tail);
		return result;
	}

	private TerminalClause emptyValueClause(final String clauseName) {
		return new TerminalClauseImpl(clauseName, emptyValueOperator, EmptyOperand.EMPTY);
	}

	private TerminalClause singleValueClause(final String clauseName, final Operand nonEmptyOperand) {
		return new TerminalClauseImpl(clauseName, singleValueOperator, nonEmptyOperand);
	}

	private TerminalClause multiValueClause(final String clauseName, final List<Operand> operands) {
		// Only reached after multiValueOperator has been checked to be non-null.
		return new TerminalClauseImpl(clauseName, multiValueOperator, new MultiValueOperand(operands));
	}

	/**
	 * Keeps name and operand and swaps in the operator returned by JqlHelper.negated.
	 */
	private static TerminalClause getNegatedClause(final TerminalClause positiveClause) {
		assert !(positiveClause instanceof WasClause) : positiveClause;
		return new TerminalClauseImpl(positiveClause.getName(),
				JqlHelper.negated(Utils.nn(positiveClause.getOperator())), positiveClause.getOperand());
	}
}
