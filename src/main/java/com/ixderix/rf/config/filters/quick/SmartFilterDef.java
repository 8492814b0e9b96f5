/*
 * Stored smart-filter definition, plus the tag-type rules that decide which of its clauses count.
 * TagTypes holds a non-empty set of COLOR and LABEL. It round-trips through an int bit mask for
 * storage and serializes to JSON as the plain set. Its clause predicate requires a non-blank
 * color, label or both, matching the set. Callers can use it to filter clause definitions.
 */
package com.ixderix.rf.config.filters.quick;

import com.ixderix.rf.util.IntId;
import com.ixderix.rf.util.ReflectionToString;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonValue;

public interface SmartFilterDef extends IntId {
	
	@Override
	Integer getId();

	Integer getSequence();

	String getName();

	/**
	 * Alters the way the filter clauses behave (require a color, require a label)
	 */
	TagTypes getTagTypes();

	/**
	 * Returns all smart filter clause definitions associated with this smart filter
	 */
	List<? extends SmartFilterClauseDef> getSmartFilterClauses();
	

	/**
	 * Bit positions come from the ordinals, so reordering these constants changes every stored
	 * mask.
	 */
	enum TagType {
		COLOR,
		LABEL
	}
	
	final class TagTypes extends ReflectionToString implements Iterable<TagType> {
		
		/**
		 * Shared instances for the three legal combinations; fromBits and the public constructor
		 * build new instances instead.
		 */
		public static final TagTypes
			COLORS=new TagTypes(TagType.COLOR),
			LABELS=new TagTypes(TagType.LABEL),
			COLORS_AND_LABELS = new TagTypes(TagType.COLOR, TagType.LABEL);
		
		private final Set<TagType> set;

		private TagTypes(TagType first, TagType...others) {
			this(EnumSet.of(first, others));
		}
		
		/**
		 * The set must be non-empty, checked only under assertions. The field is an unmodifiable
		 * view, not a copy, so later changes to the passed EnumSet still show through.
		 */
		public TagTypes(EnumSet<TagType> set) {
			assert false == set.isEmpty();
			this.set=Collections.unmodifiableSet(set);
		}
		
		public boolean hasColors() {
			return set.contains(TagType.COLOR);
		}
		
		public boolean hasLabels() {
			return set.contains(TagType.LABEL);
		}

		/**
		 * Annotated for both the Codehaus and FasterXML Jackson libraries, so either serializes
		 * this as the set.
		 */
		@JsonValue
		@com.fasterxml.jackson.annotation.JsonValue
		public Set<TagType> getAsSet() {
			return set;
		}
		
		/**
		 * ORs in one bit per member at its ordinal: COLOR gives 1, LABEL gives 2, and both give 3.
		 */
		public int getAsBits() {
			int out=0;
			for(TagType t:this) {
				final int n = 1 << t.ordinal();
				out |= n;
			}
			return out;
		}

		@Override
		public Iterator<TagType> iterator() {
			return getAsSet().iterator();
		}
		
		/**
		 * Reverses getAsBits and ignores bits above the known ordinals. For example, 2 gives LABEL
		 * alone and 7 gives both, while 0 or 4 leaves the set empty and throws.
		 */
		public static TagTypes fromBits(int val) {
			final EnumSet<TagType> set = EnumSet.noneOf(TagType.class);
			for(TagType t:TagType.values()) {
				final boolean bit = 0 != ((val >> t.ordinal()) & 1);
				
				if(bit) {
					set.add(t);
				}
			}
			
			if(set.isEmpty()) {
				throw new IllegalArgumentException();
			}
			
			return new TagTypes(set);
		}
		
		/**
		 * Chooses the test once from the set: both types require a non-blank color and label,
		 * labels alone require a label, and colors alone require a color.
		 */
		public <T extends SmartFilterClauseDef> Predicate<T> getClausePredicate() {
			if(hasLabels()) {
				if(hasColors()) {
					return clause -> StringUtils.isNotBlank(clause.getCssColor()) && StringUtils.isNotBlank(clause.getLabel());
				} else {
					return clause -> StringUtils.isNotBlank(clause.getLabel());
				}
			} else {
				// Reached only when LABEL is absent, so the non-empty rule means COLOR must be
				// set.
				assert hasColors():this;
				return clause -> StringUtils.isNotBlank(clause.getCssColor());
			}
		}
	
		
	}
	

}
