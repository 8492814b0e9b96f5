package com.ixderix.rf.collect.export.results;

import java.io.OutputStream;

/** Writes an XLSX workbook to a stream, as the body of a response. */
public interface ExcelWorkbookGenerator {
	void generateWorkbook(OutputStream out);
}
