/*
 * Writes a Date as the JSON string "/Date(<millis>)/", the form the deserializer adapter reads
 * back.
 */
package com.sap.sbo.odatathinclient.adapter;

import java.io.IOException;
import java.util.Date;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.joda.time.LocalDateTime;

/**
 * adapter for the serialization of {@link Date}<br/>
 * <br/>
 * 
 * 
 */
public class DateSerializableAdapter extends JsonSerializer<Date> {

    @Override
    public void serialize(Date date, JsonGenerator jgen, SerializerProvider provider)
            throws IOException, JsonProcessingException {
        // The date becomes wall-clock fields in the default time zone, and toDateTime maps them
        // back to an instant in that same zone.
        LocalDateTime ldt = new LocalDateTime(date);
        long ms = ldt.toDateTime().getMillis();
        // A date 1000 ms after the epoch is written as "/Date(1000)/".
        jgen.writeString("/Date(" + ms + ")/");
    }

}
