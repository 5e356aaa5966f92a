/**
 * Receives the events a ScreenElement passes on: "none_prev", "none_next", "toogle",
 * "over_screen" (data: an Integer scroll amount) and "enter".
 */
public interface WidgetListener {

    /**
     * data is an Integer for "over_screen", so check the event before casting it.
     */
    void onEvent(ScreenElement source, String event, Object data);
}
