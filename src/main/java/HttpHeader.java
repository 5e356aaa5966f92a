/**
 * One request header: name and value, as set on the connection by HttpFetcher.fetch.
 */
public final class HttpHeader
{
    /**
     * Both parts are stored as given, with no check or trimming.
     */
    public HttpHeader(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String name;
    public String value;
}
