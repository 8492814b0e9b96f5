/*
 * Contract for a PDF response body that writes itself to a stream, plus its media type constants.
 */
package com.ixderix.rf.web.rest.writer;

import java.io.OutputStream;

import javax.ws.rs.core.MediaType;

public interface SelfWritingPdfFile
{
	public static final String APPLICATION_PDF = "application/pdf";

	public static final MediaType PDF_MEDIA_TYPE = new MediaType("application", "pdf");
	
	public void writeToStream(final OutputStream out);
}
