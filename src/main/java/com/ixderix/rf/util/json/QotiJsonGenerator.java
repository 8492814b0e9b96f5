/*
 * Small generator API returned by both mapper variants' getJsonGenerator, letting callers stream
 * an object of boolean, string and int fields without Jackson types.
 */
package com.ixderix.rf.util.json;

import java.io.Closeable;
import java.io.IOException;

public interface QotiJsonGenerator extends Closeable {

    void useDefaultPrettyPrinter();

    void writeStartObject() throws IOException;

    void writeBooleanField(String key, boolean preserveDefaultValues) throws IOException;

    void writeStringField(String key, String string) throws IOException;

    void writeNumberField(String key, int flags) throws IOException;

}
