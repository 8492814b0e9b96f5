/*
 * Builds converters that turn a set of selected option keys into JQL query operands, where a null
 * key stands for the empty value. Every converter puts EmptyOperand.EMPTY first when the set holds
 * null, followed by the operands for the non-null keys. The converters differ in how a key becomes
 * an operand: through an id lookup and a getter, as a raw string, folded case-insensitively,
 * parsed as a number, or resolved to an organization or request type name with the key itself as a
 * fallback. Several factories only adapt their arguments and delegate to distinctValues or values.
 */
package com.ixderix.rf.filters.options.clause;

import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.google.common.collect.Sets;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.cmp.CaseInsensitiveFirstComparator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public interface OptionKeysOperandConverter
{
	/**
	 * The order of the non-empty operands depends on the factory: distinctValues and values keep
	 * the set's iteration order, and the key-based converters sort.
	 */
	List<Operand> convertToOperands( final Set<@Nullable String> optionKeys );

	/**
	 * Maps each key through idGetter and then getter, and drops any key whose id or operand comes
	 * back null. Unlike values, ids are not deduplicated, so two keys with the same id produce two
	 * equal operands.
	 */
	static <T> OptionKeysOperandConverter distinctValues( final Function<? super String,? extends @Nullable T> idGetter, final Function<@NonNull T,@Nullable SingleValueOperand> getter )
	{
		return optionKeys ->
		{
			if ( optionKeys.contains( null ) )
			{
				final Stream<EmptyOperand> empty = Stream.of( Utils.nn( EmptyOperand.EMPTY ) );
				// Nulls are filtered out first so that idGetter never sees the null key, and EMPTY
				// is concatenated ahead of the mapped operands.
				final Stream<SingleValueOperand> nonEmpty = optionKeys.stream().filter( Objects::nonNull ).map( idGetter ).filter( Objects::nonNull ).map( getter ).filter( Objects::nonNull );
				return Stream.concat( empty, nonEmpty ).collect( Collectors.toList() );
			}

			// The set holds no null on this path, so idGetter can be applied to every key
			// directly.
			final List<Operand> nonEmpty =
				optionKeys
					.stream()
					.map( idGetter )
					.filter( Objects::nonNull )
					.map( getter )
					.filter( Objects::nonNull )
					.collect( Collectors.toList() );
			return nonEmpty;
		};
	}

	static <T> OptionKeysOperandConverter distinctStrings( final Function<? super String,? extends @Nullable T> idGetter, final Function<@NonNull T,@Nullable String> getter )
	{
		// Composes getter with Utils.ifNonNull(SingleValueOperand::new) so that the string result
		// becomes the operand on distinctValues' id-then-getter path, which has no deduplication.
		return distinctValues( idGetter, getter.andThen( Utils.ifNonNull( SingleValueOperand::new ) ) );
	}

	static <T> OptionKeysOperandConverter distinctLongs( final Function<@NonNull Long,@Nullable T> idGetter, final Function<@NonNull T,@Nullable String> getter )
	{
		// Utils.ifParseLongId adapts the Long-keyed idGetter to the string keys, and
		// distinctStrings does the rest.
		return distinctStrings( Utils.ifParseLongId( idGetter ), getter );
	}

	/**
	 * Same shape as distinctValues, but distinct() runs on the ids after idGetter. If idGetter
	 * returns equal ids for keys "a" and "b", getter runs once and one operand results.
	 */
	static <T> OptionKeysOperandConverter values( final Function<? super String,? extends @Nullable T> idGetter, final Function<@NonNull T,@Nullable SingleValueOperand> getter )
	{
		return optionKeys ->
		{
			if ( optionKeys.contains( null ) )
			{
				final Stream<EmptyOperand> empty = Stream.of( Utils.nn( EmptyOperand.EMPTY ) );
				final Stream<SingleValueOperand> nonEmpty = optionKeys.stream().filter( Objects::nonNull ).map( idGetter ).filter( Objects::nonNull ).distinct().map( getter ).filter( Objects::nonNull );
				return Stream.concat( empty, nonEmpty ).collect( Collectors.toList() );
			}

			final List<Operand> nonEmpty = optionKeys.stream().map( idGetter ).filter( Objects::nonNull ).distinct().map( getter ).filter( Objects::nonNull ).collect( Collectors.toList() );
			return nonEmpty;
		};
	}

	static <T> OptionKeysOperandConverter strings( final Function<? super String,? extends @Nullable T> idGetter, final Function<@NonNull T,@Nullable String> nameGetter )
	{
		// The name lookup is folded into the id function, so values deduplicates on names: keys
		// "1" and "2" that both resolve to "Open" give a single operand "Open".
		return values( idGetter.andThen( Utils.ifNonNull( nameGetter ) ), SingleValueOperand::new );
	}

	static <T> OptionKeysOperandConverter longs( final Function<@NonNull Long,@Nullable T> idGetter, final Function<@NonNull T,@Nullable String> nameGetter )
	{
		// Same Long-to-string adaptation as distinctLongs, but feeding the name-deduplicating
		// strings path.
		return strings( Utils.ifParseLongId( idGetter ), nameGetter );
	}

	/**
	 * Each key becomes a string operand with no lookup, ordered by
	 * CaseInsensitiveFirstComparator.NON_NULL.
	 */
	static OptionKeysOperandConverter keysAsStrings()
	{
		return optionKeys ->
		{
			if ( optionKeys.contains( null ) )
			{
				final Stream<EmptyOperand> empty = Stream.of( Utils.nn( EmptyOperand.EMPTY ) );
				final Stream<SingleValueOperand> nonEmpty =
					optionKeys
						.stream()
						.filter( Objects::nonNull )
						.distinct()
						.map( Utils::nn )
						.sorted( CaseInsensitiveFirstComparator.NON_NULL )
						.map( SingleValueOperand::new );
				return Stream.concat( empty, nonEmpty ).collect( Collectors.toList() );
			}

			return
				optionKeys
					.stream()
					.distinct()
					.map( Utils::nn )
					.sorted( CaseInsensitiveFirstComparator.NON_NULL )
					.map( SingleValueOperand::new )
					.collect( Collectors.toList() );
		};
	}

	static OptionKeysOperandConverter caseInsensitiveKeys()
	{
		return optionKeys ->
		{
			// Ordered by compareToIgnoreCase, so keys that differ only in case collapse: "abc" and
			// "ABC" leave one entry. The variant kept is whichever comes first under the sort
			// below, because TreeSet.add ignores later equal elements.
			final Set<String> caseInsensitive = new TreeSet<>( String::compareToIgnoreCase );
			final Stream<EmptyOperand> empty;
			if ( optionKeys.contains( null ) )
			{
				empty = Stream.of( Utils.nn( EmptyOperand.EMPTY ) );
				optionKeys
					.stream()
					.filter( Objects::nonNull )
					.map( Utils::nn )
					.sorted( CaseInsensitiveFirstComparator.NON_NULL )
					.forEach( caseInsensitive::add );
			}
			else
			{
				empty = Stream.empty();
				optionKeys
					.stream()
					.map( Utils::nn )
					.sorted( CaseInsensitiveFirstComparator.NON_NULL )
					.forEach( caseInsensitive::add );
			}

			// The output follows the TreeSet's compareToIgnoreCase order, not the order of the
			// earlier sort.
			final Stream<SingleValueOperand> nonEmpty = caseInsensitive.stream().map( SingleValueOperand::new );
			return Stream.concat( empty, nonEmpty ).collect( Collectors.toList() );
		};
	}

	static OptionKeysOperandConverter keysAsOperands()
	{
		return optionKeys ->
		{
			final Stream<EmptyOperand> empty;
			final Stream<@NonNull String> nonNull;
			if ( optionKeys.contains( null ) )
			{
				empty = Stream.of( Utils.nn( EmptyOperand.EMPTY ) );
				nonNull = optionKeys.stream().filter( Objects::nonNull ).map( Utils::nn );
			}
			else
			{
				empty = Stream.empty();
				nonNull = optionKeys.stream().map( Utils::nn );
			}

			// Sorting runs on the string form before parsing, so numeric keys follow the
			// comparator's text order.
			final Stream<SingleValueOperand> nonEmpty =
				nonNull
					.sorted( CaseInsensitiveFirstComparator.NON_NULL )
					.map( key ->
					{
						// A key that parses as a long, such as "10", becomes the numeric operand
						// 10, and any other key stays a string operand.
						final Long id = Utils.tryParseLong( key );
						return
							null != id
							? new SingleValueOperand( id )
							: new SingleValueOperand( key );
					} );
			return Stream.concat( empty, nonEmpty ).collect( Collectors.toList() );
		};
	}

	static OptionKeysOperandConverter forOrganizations( final Function<@NonNull Integer,@Nullable String> orgNameGetter )
	{
		return optionKeys ->
		{
			// Resolved names and unresolved ids are gathered separately so that all names can be
			// emitted before any id.
			final List<String> names = new ArrayList<>();
			final List<Long> ids = new ArrayList<>();
			for ( final String optionKey : optionKeys )
			{
				if ( null == optionKey ) continue;

				final Integer id = Utils.tryParseInt( optionKey );
				// Keys that do not parse as integers are skipped entirely and produce no operand.
				if ( null == id ) continue;

				// When there is no name for the id, the number itself is kept so the selection is
				// not lost.
				final String name = orgNameGetter.apply( id );
				if ( null != name )
					names.add( name );
				else
					ids.add( Long.valueOf( id.longValue() ) );
			}

			// Names sort with the comparator and ids numerically. Two ids that share a name give
			// two equal name operands, because a list does not deduplicate.
			names.sort( CaseInsensitiveFirstComparator.NON_NULL );
			ids.sort( Long::compareTo );

			final List<Operand> operands = new ArrayList<>();
			if ( optionKeys.contains( null ) )
			{
				operands.add( Utils.nn( EmptyOperand.EMPTY ) );
			}

			// For keys {null, "12", "3", "x"}, where 12 is named "Sales" and 3 has no name, the
			// result is [EMPTY, "Sales", 3].
			for ( final String name: names )
			{
				operands.add( new SingleValueOperand( name ) );
			}
			for ( final Long id: ids )
			{
				operands.add( new SingleValueOperand( id ) );
			}

			return operands;
		};
	}

	static OptionKeysOperandConverter forRequestType( final Function<String,? extends @Nullable String> requestTypeNameGetter )
	{
		return optionKeys ->
		{
			// Names are deduplicated and ordered by CaseInsensitiveFirstComparator.NON_NULL, and
			// unresolved keys use natural String order.
			final Set<String> names = new TreeSet<>( CaseInsensitiveFirstComparator.NON_NULL );
			final Set<String> keys = new TreeSet<>();
			for ( final String optionKey : optionKeys )
			{
				if ( null == optionKey ) continue;

				final String name = requestTypeNameGetter.apply( optionKey );
				if ( null != name )
					names.add( name );
				else
					keys.add( optionKey );
			}

			final List<Operand> operands = new ArrayList<>();
			if ( optionKeys.contains( null ) )
			{
				operands.add( Utils.nn( EmptyOperand.EMPTY ) );
			}

			for ( final String name: names )
			{
				operands.add( new SingleValueOperand( name ) );
			}
			// Sets.difference tests membership with names.contains, so an unresolved key that
			// equals an emitted name under that set's comparator is not added a second time.
			for ( final String key: Sets.difference( keys, names ) )
			{
				operands.add( new SingleValueOperand( key ) );
			}

			return operands;
		};
	}
}
