/*
 * Implements the mapper API over one Jackson 2 (com.fasterxml) ObjectMapper, mirroring the Jackson
 * 1 variant: every call delegates to that mapper through exec, which turns any thrown exception
 * into JsonExceptionWrapper.
 */
package com.ixderix.rf.util.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.OutputStream;
import java.io.Writer;

public class FasterXmlObjectMapper extends QotiObjectMapper {

    public final ObjectMapper mapper = new ObjectMapper();

    @Override
    public <T> T readValue(String content, Class<T> valueType) throws JsonExceptionWrapper {
        return exec(() -> mapper.readValue(content, valueType));
    }

    @Override
    public String writeValueAsString(Object value) throws JsonExceptionWrapper {
        return exec(() -> mapper.writeValueAsString(value));
    }

    @Override
    public void writeValue(OutputStream stream, Object value) throws JsonExceptionWrapper {
        exec(() -> mapper.writeValue(stream, value));
    }

    @Override
    public void writeValue(Writer stream, Object value) throws JsonExceptionWrapper {
        exec(() -> mapper.writeValue(stream, value));
    }

    @Override
    public <T> T convertValue(Object fromValue, Class<T> toValueType) throws JsonExceptionWrapper {
        return exec(() -> mapper.convertValue(fromValue, toValueType));
    }

    @Override
    public void withAutoCloseTargetFalse() {
        // The ObjectMapper that configure returns is discarded; from then on the writeValue
        // methods leave the target stream or writer open for the caller.
        exec(() -> mapper.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false));
    }

    @Override
    public QotiJsonGenerator getJsonGenerator(Writer writer) throws JsonExceptionWrapper {
        // The raw Jackson 2 generator writes to the given writer and is handed back wrapped as a
        // FasterXmlJsonGenerator.
        return exec(() -> new FasterXmlJsonGenerator(mapper.getJsonFactory().createGenerator(writer)));
    }

}
