/**
 * Display name paired with a URL.
 */
public final class NameUrlPair
{
    public NameUrlPair(String name, String url)
    {
        this.name = name;
        this.url = url;
    }

    public String name;
    public String url;
}
