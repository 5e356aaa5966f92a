/**
 * One item of a list reply (list version or catalogue page): the list's id, name, artist, link
 * and display settings.
 */
public final class PlaylistItem {
    String id;
    String name;
    String artist;
    String url;
    int dir;
    int msg;
    /** 1 left, 2 right, 3 centre */
    int align;
    String subText;
    int textColor;
    int subColor;
    /** 0 to 2 */
    int iconType;

    public PlaylistItem() {
    }

    /**
     * The setters store the value as given; align and iconType are not checked against their
     * ranges.
     */
    public final void setAlign(int align) {
        this.align = align;
    }

    public final void setSubText(String subText) {
        this.subText = subText;
    }

    public final void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public final void setSubColor(int subColor) {
        this.subColor = subColor;
    }

    public final void setIconType(int iconType) {
        this.iconType = iconType;
    }
}
