/*
 * Immutable event for the event queue, posted when a row of a choice list is picked. The
 * two-argument constructor serves lists without keys by delegating with a null key, so getKey
 * returns null for those picks.
 */
package fi.solrato.mobiili.android.util.view;

import fi.solrato.mobiili.android.util.model.events.EventQueue;

/**
 * A pick from a choice list: the row's label, the key given for that row (null when the list had
 * no keys) and the tag of the list it came from.
 */
public class ChoiceEvent implements EventQueue.Event {

    private final String value;
    private final String key;
    private final String source;

    public ChoiceEvent(String value, String key, String source) {
        this.value = value;
        this.key = key;
        this.source = source;
    }

    public ChoiceEvent(String value, String source) {
        this(value, null, source);
    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

    public String getSource() {
        return source;
    }
}
