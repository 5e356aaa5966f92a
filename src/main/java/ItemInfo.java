public final class ItemInfo
{
    /**
     * label, value and hint as plain public strings.
     */
    public String label;
    public String value;
    public String hint;
}
