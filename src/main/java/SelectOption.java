/**
 * One option of a select field: the value it submits and the text it shows.
 */
public final class SelectOption
{
    /**
     * Both arguments are stored as given, null included; the fields stay public and mutable.
     */
    public SelectOption(String value, String text)
    {
        this.value = value;
        this.text = text;
    }

    public String value;
    public String text;
}
