/**
 * A plain holder with no behaviour. Its fields stay null until they are assigned.
 */
public final class CardInfo
{
    /**
     * The title, ontimer and onenterforward attributes of a card.
     */
    public String title;
    public String onTimerUrl;
    public String onEnterForwardUrl;
}
