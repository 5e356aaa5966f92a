public final class NoticeInfo
{
    String nameText;
    String urlText;
    String titleText;
    String countText;
    String authorText;
    String sizeText;
    String dateText;
    String iconText;
    
    /**
     * Parses nameText as an int; null, empty or non-numeric text gives 0.
     */
    public final int parseCount() {
        if (this.nameText != null && !this.nameText.equals("")) {
            try {
                return Integer.parseInt(this.nameText);
            }
            catch (Exception ex) {
                return 0;
            }
        }
        return 0;
    }
}
