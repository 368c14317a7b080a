/*
 * The TypeReference keeps the list's element type, which a plain Class cannot carry.
 */
package parser;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

/**
 * Reads a JSON array into a List.
 */
public class ListResponseParser<T> extends JsonResponseParser<List<T>> {
    public ListResponseParser(TypeReference<List<T>> type) {
        super(type);
    }
}
