/*
 * Converts objects and lists to and from JSON through one shared Jackson ObjectMapper. The mapper
 * reads and writes fields of any visibility, ignores unknown JSON properties and handles java.time
 * types, and the static block sets this up before any method runs. Failures are handled in three
 * ways: fromJsonList returns null, getObject and getJSON throw EwokRuntimeException with the
 * cause, and toJson throws it with a fixed message only.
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

public class JsonUtil {
    /**
     * Field visibility ANY lets private fields be read and written without getters or setters.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

    static {
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,false);
        objectMapper.registerModule(new JavaTimeModule());
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonList(String json, Class<T> classz) {
        try {
            // An explicit collection type is needed because of erasure. With List.class alone the
            // elements would come back as maps, not as classz instances.
            return (List<T>) objectMapper.readValue(json, objectMapper.getTypeFactory().constructCollectionType(List.class, classz));
        } catch (IOException e) {
            // Malformed JSON gives null, not an empty list, so callers must check for null.
            return null;
        }
    }

    public static <E> E getObject(String json, Class<E> classe) {
        try {
            return objectMapper.readValue(json, classe);
        } catch (IOException e) {
            throw new EwokRuntimeException(e);
        }
    }

    public static String getJSON(Collection<?> colecao) {
        try {
            return objectMapper.writeValueAsString(colecao);
        } catch (JsonProcessingException e) {
            throw new EwokRuntimeException(e);
        }
    }

    public static String toJson(Object dados) {
        try {
            return objectMapper.writeValueAsString(dados);
        } catch (JsonProcessingException e) {
            // The original exception is not attached, so the cause of the failure is lost.
            throw new EwokRuntimeException("Não foi possível converter os dados para JSON.");
        }
    }
}
