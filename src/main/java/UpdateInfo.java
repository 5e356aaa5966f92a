/**
 * Reply to the update and notice checks: errcode val and desc, the update URL, the IdUser value
 * and the hosts of singer images and lyrics.
 */
public final class UpdateInfo
{
    String code;
    String message;
    String url;
    String userId;
    String imgHost;
    String krcHost;

    /**
     * Returns the code, or 0 when it is empty, null or not a number.
     */
    public final int getCode()
    {
        // Any failure, including a non-numeric or out-of-range value, gives 0, which cannot be
        // told apart from an errcode of "0".
        if(code != null && !code.equals(""))
        {
            try
            {
                return Integer.parseInt(code);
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
