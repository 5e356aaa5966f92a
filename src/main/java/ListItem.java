import javax.microedition.lcdui.Image;

/**
 * One row of an ItemList: a title with an optional subtitle, the key that identifies the row
 * (a file path, a playlist path or a value), an icon and the small images drawn beside the text.
 */
public final class ListItem {

    String title;//标题

    String subtitle;//副标题

    String itemKey;//项的键，为null时使用标题

    Image icon;//图标

    ImageLabel leftAccessory;//选中时显示在左侧的图标

    ImageLabel rightAccessory;//选中时显示在右侧的图标

    ImageLabel leftExtra;//未选中时显示在左侧的图标

    ImageLabel rightExtra;//未选中时显示在右侧的图标

    public ListItem(String title, String subtitle) {
        // Without a key the title is the key.
        this(title, subtitle, null, null, null, null, null, null);
    }

    public ListItem(String title, String subtitle, String itemKey) {
        this(title, subtitle, itemKey, null, null, null, null, null);
    }

    /**
     * Rows built without a key are looked up by their title, so the key falls back to it.
     */
    public ListItem(String title, String subtitle, String itemKey, Image icon,
            ImageLabel leftAccessory, ImageLabel rightAccessory,
            ImageLabel leftExtra, ImageLabel rightExtra) {
        this.title = title;
        this.subtitle = subtitle;
        // With both title and key null, itemKey stays null.
        this.itemKey = itemKey == null ? title : itemKey;
        this.icon = icon;
        this.leftAccessory = leftAccessory;
        this.rightAccessory = rightAccessory;
        this.leftExtra = leftExtra;
        this.rightExtra = rightExtra;
    }
}
