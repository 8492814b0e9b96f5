/*
 * JAX-RS body writer that streams the XLSX workbook of an ExcelWorkbookGenerator straight into the
 * HTTP response. The runtime calls isWriteable, then getSize, then writeTo, which hands the
 * response stream to the generator.
 */
package com.ixderix.rf.web.rest.writer;

import com.ixderix.rf.collect.export.results.ExcelWorkbookGenerator;
import com.ixderix.rf.util.Utils;

import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Objects;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;

@Provider
@Produces({"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "*/*"})
public final class StreamingExcelWorkbookWriter implements MessageBodyWriter<ExcelWorkbookGenerator>
{
	private static final Logger log = Utils.getLogger(StreamingExcelWorkbookWriter.class);
	
	@Override
	public boolean isWriteable(@Nullable Class<?> type, @Nullable Type genericType,
			Annotation @Nullable [] annotations, @Nullable MediaType mediaType)
	{
		return null != type && ExcelWorkbookGenerator.class.isAssignableFrom(type)
				&& (null == mediaType || Objects.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", mediaType.toString()));
	}

	@Override
	public long getSize(@Nullable ExcelWorkbookGenerator t, @Nullable Class<?> type,
			@Nullable Type genericType, Annotation @Nullable [] annotations, @Nullable MediaType mediaType)
	{
		// Returning -1 makes the runtime send the workbook without a precomputed length.
		return -1; // -1 if size not known without first actually writing out
	}

	// Drops the package's non-null default for this method, as the PDF writer does.
	@NonNullByDefault({})
	@Override
	public void writeTo(@Nullable ExcelWorkbookGenerator generator, @Nullable Class<?> type,
			@Nullable Type genericType, Annotation @Nullable [] annotations, @Nullable MediaType mediaType, MultivaluedMap<String, Object> httpHeaders,
			@Nullable OutputStream outputStream)
	{
		// Checked only with assertions enabled; otherwise a null generator throws inside the try
		// and is logged and wrapped like other failures.
		assert (null != generator);
		assert (null != outputStream);
		
		try
		{
			generator.generateWorkbook(outputStream);
		}
		catch (Exception e)
		{
			// Logged and rethrown. The workbook may be partly streamed at this point.
			log.error("Exception encountered while generating XLSX.", e);
			throw new WebApplicationException(e);
		}
	}

}
