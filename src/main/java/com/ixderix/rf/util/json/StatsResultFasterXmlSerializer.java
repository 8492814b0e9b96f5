/*
 * Jackson 2 twin of the Codehaus row serializer: it emits a JSON array whose elements are
 * StatResultCell rows, in iterator order.
 */
package com.ixderix.rf.util.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.ixderix.rf.web.rest.beans.gadget.StatResultCell;

import java.io.IOException;
import java.util.Iterator;
import java.util.function.Supplier;

public class StatsResultFasterXmlSerializer extends JsonSerializer<Supplier<Iterator<StatResultCell[]>>> {

    @Override
    public void serialize(Supplier<Iterator<StatResultCell[]>> supplier, 
            JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
            throws IOException {

        jsonGenerator.writeStartArray();

        // A fresh iterator is taken from the supplier each time, and rows stream out one by one
        // rather than being collected first.
        Iterator<StatResultCell[]> rowIterator = supplier.get();
        while (rowIterator.hasNext()) {
            StatResultCell[] row = rowIterator.next();
            jsonGenerator.writeObject(row);
        }

        jsonGenerator.writeEndArray();
    }

}
