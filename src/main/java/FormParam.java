/**
 * One postfield of a WML go task: name and value, the value possibly a "$(field)" reference.
 */
public final class FormParam
{
    /**
     * Both parts are stored as given; a "$(field)" reference is not resolved here.
     */
    public FormParam(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String name;
    public String value;
}
