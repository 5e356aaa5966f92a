/**
 * The WML timer of a card: value is the time in tenths of a second, as written in the page; url
 * is the card's ontimer URL, copied in when the page has loaded.
 */
public final class TimerItem
{
    /**
     * It is read with Integer.parseInt when the timer starts, so it must be decimal digits.
     */
    public String value;
    public String url;
}
