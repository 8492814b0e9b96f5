package com.ixderix.rf.collect.export.results;

/**
 * Cell format of an exported column. {@link #index} is the position of the format in the
 * workbook's styles part (cellXfs), which the cell templates use as well.
 */
public enum ColumnStyle {
	TEXT(0),
	DATE(1),
	DATE_TIME(2),
	INTEGER(3),
	DECIMAL(4),
	DURATION(5),
	PERCENTAGE(6);

	public final int index;

	private ColumnStyle(int index) {
		this.index = index;
	}
}
