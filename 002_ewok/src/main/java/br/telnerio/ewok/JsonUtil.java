/*
 * Wraps one shared, statically configured Jackson ObjectMapper to read JSON into objects or lists
 * and to write objects as JSON. Checked Jackson errors become EwokRuntimeException, except in
 * fromJsonList.
 */
package br.telnerio.ewok;

import br.telnerio.ewok.app.exceptions.EwokRuntimeException;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import unnamed.StringDecoder;

public class JsonUtil {

	/**
	 * Field visibility ANY lets Jackson read and write private fields directly, so mapped classes
	 * need no getters or setters.
	 */
	private static final ObjectMapper objectMapper = new ObjectMapper()
			.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

	static
	{
		// Unknown JSON properties are skipped instead of failing the read, and JavaTimeModule adds
		// java.time support.
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		objectMapper.registerModule(new JavaTimeModule());
	}
	
	public static <T> List<T> fromJsonList(String json, Class<T> clazz) {
		try {
			return objectMapper.readValue(json,
					objectMapper.getTypeFactory()
							.constructCollectionType(List.class, clazz));
		} catch (IOException e) {
			// Unlike the other methods, a parse failure here yields null instead of an exception,
			// so callers must check for null.
			return null;
		}
	}

	public static <E> E getObject(String jsonString, Class<E> type) {
		try {
			return objectMapper.readValue(jsonString, type);
		} catch (IOException e) {
			throw new EwokRuntimeException(e);
		}
	}

	public static String getJSON(Collection<?> collection) {
		try {
			return objectMapper.writeValueAsString(collection);
		} catch (JsonProcessingException e) {
			throw new EwokRuntimeException(e);
		}
	}

	public static String toJson(Object data) {
		try {
			return objectMapper.writeValueAsString(data);
		} catch (JsonProcessingException e) {
			// The thrown exception carries only a message; the Jackson exception is not chained as
			// its cause.
			throw new EwokRuntimeException(StringDecoder.decode(""));
		}
	}
}
