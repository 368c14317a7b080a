/*
 * Builds a JSON request body either from one whole object or from named fields added one by one.
 * Query values are kept in a separate map and are merged into URL parameters by addQueryTo.
 */
package operation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSON body: either the JSON of one object, or an object made of the fields put into it. Query
 * values are kept apart and go on the URL.
 */
public class JsonBody<T> extends RequestBody {
    /**
     * The writer is shared by all bodies. With FAIL_ON_EMPTY_BEANS disabled, an object with no
     * properties, such as the new Object() fallback, is written as {} instead of throwing.
     */
    private static final ObjectWriter writer = new ObjectMapper()
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS).writer();

    private T object;
    private Map<String, Object> fields;
    private Map<String, Object> query;

    public JsonBody() {
    }

    public JsonBody(T object) {
        this.object = object;
    }

    public void put(String name, Object value) {
        if (fields == null) {
            // The map is created lazily, and as a LinkedHashMap it writes the fields in the order
            // they were put.
            fields = new LinkedHashMap<>();
        }
        fields.put(name, value);
    }

    public void putQuery(String name, Object value) {
        if (query == null) {
            query = new LinkedHashMap<>();
        }
        query.put(name, value);
    }

    /**
     * Adds the query values to the given URL parameters and returns them.
     */
    public Map<String, String> addQueryTo(Map<String, String> params) {
        // Null query values are skipped and the others are converted with String.valueOf, so 5
        // becomes "5". With no query values a null params map is returned as null.
        if (query != null) {
            if (params == null) {
                params = new HashMap<>();
            }
            for (Map.Entry<String, Object> e : query.entrySet()) {
                if (e.getValue() != null) {
                    params.put(e.getKey(), String.valueOf(e.getValue()));
                }
            }
        }
        return params;
    }

    @Override
    public String getContent() {
        try {
            // A whole object wins over put fields, and with neither the body is {}. Serialisation
            // failures are rethrown unchecked.
            return writer.writeValueAsString(object != null ? object : fields != null ? fields : new Object());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
