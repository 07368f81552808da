/*
 * Reads a JSON string of the form "/Date(<millis>)/" and turns the number between the markers into
 * a java.util.Date.
 */
package com.sap.sbo.odatathinclient.adapter;

import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class DateDeserializerAdapter extends JsonDeserializer<Date> {

  @Override
  public Date deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException,
      JsonProcessingException {
    String s = jp.getText();
    // the value has the form "/Date(<millis>)/"
    String dateStr = StringUtils.substringBetween(s, "/Date(", ")");
    // For "/Date(1000)/" the text between the markers is "1000", giving one second after the
    // epoch; if a marker is missing, the substring is null and parseLong throws
    // NumberFormatException.
    return new Date(Long.parseLong(dateStr));
  }

}
