/*
 * Event type that carries a text value, read back through getText.
 */
package fi.solrato.mobiili.android.util.model.events;

public class StringEvent implements EventQueue.Event{

    private String text;

    public String getText() {
        return text;
    }

}
