/*
 * Jackson 1 serializer that writes a supplier of row iterators as one JSON array, each element
 * being a StatResultCell row serialized by the generator's own object handling.
 */
package com.ixderix.rf.util.json;

import com.ixderix.rf.web.rest.beans.gadget.StatResultCell;

import java.io.IOException;
import java.util.Iterator;
import java.util.function.Supplier;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

public class StatsResultCodehausSerializer extends JsonSerializer<Supplier<Iterator<StatResultCell[]>>> {

    @Override
    public void serialize(Supplier<Iterator<StatResultCell[]>> supplier, 
            JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
            throws IOException, JsonProcessingException {

        jsonGenerator.writeStartArray();

        // The supplier is asked once per serialization and rows are written as they are pulled; an
        // empty iterator yields [].
        Iterator<StatResultCell[]> rowIterator = supplier.get();
        while (rowIterator.hasNext()) {
            StatResultCell[] row = rowIterator.next();
            jsonGenerator.writeObject(row);
        }

        jsonGenerator.writeEndArray();
    }

}
