import javax.microedition.lcdui.Font;

public final class PathBrowser
{
    String[] pathParts;
    ListMenu engine;
    int index;
    Font font;
    IntBuffer settings;
    int settingsWidth;
    int settingsHeight;
    /** Index in Config.artistNames of the title (the blank titles are all equal): 3 the rescan browser. */
    int titleIndex = -1;
    
    /**
     * Starts the list at the file system roots.
     */
    public PathBrowser(final String s) {
        this.engine = new ListMenu(s, 3);
        this.pathParts = TextUtil.getRootPaths();
        this.engine.setItems(this.pathParts, null, null);
        this.engine.scrollable = true;
        this.index = 0;
        this.font = Resources.fonts[Resources.fontIndices[0]];
        this.settings = Resources.dialogFrame;
        this.settingsWidth = this.settings.width;
        this.settingsHeight = this.settings.height;
    }
    
    public final void splitPath(final String s) {
        final String[] array = { "/" };
        // Replaces the list parts with the entries of s, using filter "/" and mode 1.
        this.pathParts = new FileControl().listFiles(s, array, 1);
    }
}
