import javax.microedition.lcdui.Font;

public final class PathBrowser
{
    String[] entries;
    ListMenu list;
    int depth;
    Font font;
    IntBuffer frame;
    int frameWidth;
    int frameHeight;
    /** Index in Config.artistNames of the title (the blank titles are all equal): 3 the rescan browser. */
    int titleIndex = -1;
    
    /**
     * Starts the list at the file system roots.
     */
    public PathBrowser(final String title) {
        this.list = new ListMenu(title, 3);
        this.entries = TextUtil.getRootPaths();
        this.list.setItems(this.entries, null, null);
        this.list.scrollable = true;
        this.depth = 0;
        this.font = Resources.fonts[Resources.fontIndices[0]];
        this.frame = Resources.dialogFrame;
        this.frameWidth = this.frame.width;
        this.frameHeight = this.frame.height;
    }
    
    public final void listFolder(final String path) {
        final String[] filter = { "/" };
        // Replaces the entries with those of path, using filter "/" and mode 1.
        this.entries = new FileControl().listFiles(path, filter, 1);
    }
}
