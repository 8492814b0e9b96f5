/*
 * Declares the contract for turning a set of option keys into a query clause for a named field,
 * restricted to the match modes the mapper reports, plus factory methods that build
 * DefaultOptionKeysClauseMapper with fixed EQUALS, IN and IS operators and varying flags.
 */
package com.ixderix.rf.filters.options.clause;

import com.atlassian.query.clause.Clause;
import com.atlassian.query.operator.Operator;
import com.ixderix.rf.filters.options.FilterMatchMode;
import com.ixderix.rf.filters.options.MultiValuedOption;
import com.ixderix.rf.filters.options.NonEmptyOption;

import java.util.Set;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Transforms option keys to a (stat-query-able) {@link Clause} for a field.
 *
 */
public interface OptionKeysClauseMapper {

	/**
	 * Callers should pass only a mode from this set to getOptionsClause.
	 */
	Set<FilterMatchMode> getMatchModes();

	/**
	 * May return null; the key set may itself contain null entries.
	 */
	@Nullable
	Clause getOptionsClause(String clauseName,
			Set<@Nullable String> optionKeys, FilterMatchMode matchMode);

	static OptionKeysClauseMapper strictOperators(
			OptionKeysOperandConverter operandConverter,
			Set<FilterMatchMode> allowedMatchModes) {
		// Differs from defaultOperators only in the fifth constructor argument, false instead of
		// true.
		return new DefaultOptionKeysClauseMapper(operandConverter, Operator.EQUALS, Operator.IN, Operator.IS, false,
				allowedMatchModes, false);
	}

	static OptionKeysClauseMapper defaultOperators(
			OptionKeysOperandConverter operandConverter,
			Set<FilterMatchMode> allowedMatchModes) {
		return new DefaultOptionKeysClauseMapper(operandConverter, Operator.EQUALS, Operator.IN, Operator.IS, true,
				allowedMatchModes, false);
	}

	static OptionKeysClauseMapper defaultOperators(
			OptionKeysOperandConverter operandConverter, NonEmptyOption nonEmptyOption,
			MultiValuedOption multiValuedOption) {
		return defaultOperators(operandConverter, nonEmptyOption, multiValuedOption.usefulMatchModes());
	}

	static OptionKeysClauseMapper defaultOperators(OptionKeysOperandConverter operandConverter, NonEmptyOption nonEmptyOption,
			Set<FilterMatchMode> allowedMatchModes) {
		// MIGHT_HAVE_EMPTY_VALUES picks the plain default mapper and CANNOT_HAVE_EMPTY_VALUES the
		// never-empty one; any other constant fails with AssertionError, and a null option throws
		// from the switch itself.
		switch (nonEmptyOption) {
		case MIGHT_HAVE_EMPTY_VALUES:
			return defaultOperators(operandConverter, allowedMatchModes);
		case CANNOT_HAVE_EMPTY_VALUES:
			return defaultNeverEmpty(operandConverter, allowedMatchModes);
		default:
			throw new AssertionError(nonEmptyOption);
		}
	}

	static OptionKeysClauseMapper defaultNeverEmpty(
			OptionKeysOperandConverter operandConverter,
			Set<FilterMatchMode> allowedMatchModes) {
		// Same arguments as defaultOperators except the last flag, which is true here.
		return new DefaultOptionKeysClauseMapper(operandConverter, Operator.EQUALS, Operator.IN, Operator.IS, true,
				allowedMatchModes, true);
	}

}
