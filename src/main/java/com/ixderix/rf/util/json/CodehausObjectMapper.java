/*
 * Implements the mapper API over one Jackson 1 ObjectMapper: each read, write and convert call
 * delegates to it inside exec, so Jackson's checked exceptions surface as the unchecked
 * JsonExceptionWrapper.
 */
package com.ixderix.rf.util.json;

import java.io.OutputStream;
import java.io.Writer;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;

public class CodehausObjectMapper extends QotiObjectMapper {

    /**
     * Public and shared by all calls on this instance, so a setting changed on it applies to every
     * later read and write.
     */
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
        // With auto-close off, the writeValue methods leave the given stream or writer open for
        // the caller to close.
        mapper.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
    }

    @Override
    public QotiJsonGenerator getJsonGenerator(Writer writer) throws JsonExceptionWrapper {
        return exec(() -> new CodehausJsonGenerator(mapper.getJsonFactory().createJsonGenerator(writer)));
    }

}
