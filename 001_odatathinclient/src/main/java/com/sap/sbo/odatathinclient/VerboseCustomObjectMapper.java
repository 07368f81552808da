package com.sap.sbo.odatathinclient;

import com.sap.sbo.odatathinclient.adapter.DateDeserializerAdapter;

import java.io.IOException;
import java.util.Date;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.module.SimpleModule;
import org.codehaus.jackson.type.JavaType;

/**
 * Reads OData verbose JSON: the value X of the envelope {"d": X}. For a collection it reads
 * X.results when X is an object, X itself when it is an array. "/Date(ms)/" values read as dates.
 */
public class VerboseCustomObjectMapper extends org.codehaus.jackson.map.ObjectMapper {

	private final boolean resultCollection;

	public VerboseCustomObjectMapper(boolean resultCollection) {
		this.resultCollection = resultCollection;
		SimpleModule module = new SimpleModule("VerboseDateTimeFormat", version());
		module.addDeserializer(Date.class, new DateDeserializerAdapter());
		registerModule(module);
	}

	@Override
	protected Object _readMapAndClose(JsonParser jp, JavaType valueType) throws IOException {
		JsonNode node = (JsonNode) super._readMapAndClose(jp, constructType(JsonNode.class));
		if (node != null && node.has("d")) {
			node = node.get("d");
		}
		if (resultCollection && node != null && node.isObject()) {
			node = node.get("results");
		}
		if (node == null || node.isNull()) {
			return null;
		}
		return readValue(node, valueType);
	}
}
