/*
 * Adapts a Jackson 1 generator to the QotiJsonGenerator interface, so callers can write one flat
 * JSON object of boolean, string and int fields without depending on the Jackson version. Each
 * method forwards to the generator call of the same name.
 */
package com.ixderix.rf.util.json;

import org.codehaus.jackson.JsonGenerator;

import java.io.IOException;

/**
 * Jackson 1 (org.codehaus) implementation of QotiJsonGenerator: delegates every call to the
 * wrapped generator.
 */
public class CodehausJsonGenerator implements QotiJsonGenerator {

    /**
     * Owned by this wrapper: close closes it, and a caller must not keep writing through it
     * afterwards.
     */
    private final JsonGenerator generator;

    public CodehausJsonGenerator(JsonGenerator generator) {
        this.generator = generator;
    }

    @Override
    public void useDefaultPrettyPrinter() {
        // Only changes layout; call it before writeStartObject to have the whole object indented.
        generator.useDefaultPrettyPrinter();
    }

    @Override
    public void writeStartObject() throws IOException {
        generator.writeStartObject();
    }

    @Override
    public void writeBooleanField(String key, boolean preserveDefaultValues) throws IOException {
        generator.writeBooleanField(key, preserveDefaultValues);
    }

    @Override
    public void writeStringField(String key, String string) throws IOException {
        generator.writeStringField(key, string);
    }

    @Override
    public void writeNumberField(String key, int flags) throws IOException {
        generator.writeNumberField(key, flags);
    }

    @Override
    public void close() throws IOException {
        // With the default AUTO_CLOSE_JSON_CONTENT, closing also ends any open object.
        generator.close();
    }

}
