/*
 * JAX-RS body writer that sends any SelfWritingPdfFile as the HTTP response by letting the object
 * write itself into the response stream. The runtime calls isWriteable first, then getSize, then
 * writeTo.
 */
package com.ixderix.rf.web.rest.writer;

import com.ixderix.rf.util.Utils;

import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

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
@Produces(SelfWritingPdfFile.APPLICATION_PDF)
public final class SelfWritingPdfFileWriter implements MessageBodyWriter<SelfWritingPdfFile>
{
	private static final Logger log = Utils.getLogger(SelfWritingPdfFileWriter.class);
	
	@Override
	public boolean isWriteable(@Nullable Class<?> type, @Nullable Type genericType,
			Annotation @Nullable [] annotations, @Nullable MediaType mediaType)
	{
		return null != type
				&& SelfWritingPdfFile.class.isAssignableFrom(type)
				&& (null == mediaType || SelfWritingPdfFile.PDF_MEDIA_TYPE.isCompatible(mediaType));
	}

	@Override
	public long getSize(@Nullable SelfWritingPdfFile t, @Nullable Class<?> type,
			@Nullable Type genericType, Annotation @Nullable [] annotations, @Nullable MediaType mediaType)
	{
		// The runtime then sends the body without a precomputed length.
		return -1; // -1 if size not known without first actually writing out
	}

	/**
	 * Clears the package's non-null default here, so the unannotated headers map is not assumed
	 * non-null.
	 */
	@NonNullByDefault({})
	@Override
	public void writeTo(@Nullable SelfWritingPdfFile generator, @Nullable Class<?> type,
			@Nullable Type genericType, Annotation @Nullable [] annotations, @Nullable MediaType mediaType, MultivaluedMap<String, Object> httpHeaders,
			@Nullable OutputStream outputStream)
	{
		// These checks run only with assertions enabled. Without them, a null generator fails
		// inside the try and is logged and wrapped like any other error.
		assert (null != generator);
		assert (null != outputStream);
		
		try
		{
			generator.writeToStream(outputStream);
		}
		catch (Exception e)
		{
			// Errors are logged and rethrown so the response fails. Part of the body may already
			// have gone out, so the client can get a truncated file.
			log.error("Exception encountered while generating PDF.", e);
			throw new WebApplicationException(e);
		}
	}

}
