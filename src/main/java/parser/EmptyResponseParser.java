/*
 * Response parser that ignores the body and always returns null, so the request's result is null.
 */
package parser;

import fi.solrato.mobiili.android.network.NetworkCommand;

/**
 * For requests whose answer has no content: any body counts as success.
 */
public class EmptyResponseParser implements NetworkCommand.ResponseParserInterface {
    @Override
    public Object parse(String json) {
        return null;
    }
}
