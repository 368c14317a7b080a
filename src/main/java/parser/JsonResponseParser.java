/*
 * Parses a response body with a Jackson reader bound to a target type, given either as a class or
 * as a TypeReference.
 */
package parser;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectReader;

import fi.solrato.mobiili.android.network.NetworkCommand;
import fi.solrato.mobiili.android.util.CmdError;
import fi.solrato.mobiili.android.util.JacksonUtils;

/**
 * Reads a JSON body into the given type; a body that can't be read gives a data error.
 */
public class JsonResponseParser<T> implements NetworkCommand.ResponseParserInterface {
    private final ObjectReader reader;

    public JsonResponseParser(Class<T> type) {
        // The reader is derived from the shared reader in JacksonUtils and keeps its
        // configuration.
        this.reader = JacksonUtils.reader.forType(type);
    }

    public JsonResponseParser(TypeReference<?> type) {
        this.reader = JacksonUtils.reader.forType(type);
    }

    @Override
    public Object parse(String json) {
        try {
            return reader.readValue(json);
        } catch (Exception e) {
            // Any read failure, such as malformed JSON or a type mismatch, is returned as a
            // CmdError value rather than thrown. Callers must check the type of the result.
            return CmdError.dataError();
        }
    }
}
