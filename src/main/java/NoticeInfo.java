/**
 * Reply to the notice request: errcode val and desc, the IdUser value and the notice (id, title,
 * text, button label, link url).
 */
public final class NoticeInfo
{
    String code;
    String userId;
    String id;
    String message;
    String title;
    String url;
    String button;
    String text;
    
    /**
     * Parses code as an int; null, empty or non-numeric text gives 0.
     */
    public final int getCode() {
        // Text such as " 12" or "1a" makes parseInt throw, and the catch turns it into 0, the same
        // as a missing code.
        if (this.code != null && !this.code.equals("")) {
            try {
                return Integer.parseInt(this.code);
            }
            catch (Exception ex) {
                return 0;
            }
        }
        return 0;
    }
}
