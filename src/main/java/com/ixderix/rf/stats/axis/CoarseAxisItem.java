/*
 * Immutable value naming one labelled span of axis positions, running from fromIndex to toIndex.
 */
package com.ixderix.rf.stats.axis;

import com.ixderix.rf.util.ReflectionToString;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * represents a wrapper for one of many possible labelled-axis intervals
 */
public class CoarseAxisItem extends ReflectionToString {
	/**
	 * Each field carries both the codehaus and the fasterxml JsonProperty annotation, so either
	 * Jackson library writes the same property names; the constructor does not check that
	 * fromIndex is at most toIndex.
	 */
	@JsonProperty( "fromIndex" )
	@com.fasterxml.jackson.annotation.JsonProperty( "fromIndex" )
	public final int fromIndex;
	
	@JsonProperty( "toIndex" )
	@com.fasterxml.jackson.annotation.JsonProperty( "toIndex" )
	public final int toIndex;
	
	@JsonProperty( "label" )
	@com.fasterxml.jackson.annotation.JsonProperty( "label" )
	public final String label;
	
	public CoarseAxisItem( int fromIndex, int toIndex, String label ) {
		this.fromIndex = fromIndex;
		this.toIndex = toIndex;
		this.label = label;
	}
	
	public final String getLabel() {
		return label;
	}
	
	public final int getFromIndex() {
		return fromIndex;
	}
	
	public final int getToIndex() {
		return toIndex;
	}
}
