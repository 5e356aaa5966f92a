public final class UpdateInfo
{
    String trackText;
    String titleText;
    String artistText;
    String albumText;
    String yearText;
    String commentText;

    /**
     * Returns the track number, or 0 when it is empty, null or not a number.
     */
    public final int getIntValue()
    {
        if(trackText != null && !trackText.equals(""))
        {
            try
            {
                return Integer.parseInt(trackText);
            }
            catch(Exception e)
            {
                return 0;
            }
        } else
        {
            return 0;
        }
    }
}
