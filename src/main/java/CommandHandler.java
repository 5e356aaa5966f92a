/**
 * The keys and option menu of the lyrics page (2); every menu result first resets the key state.
 */
public final class CommandHandler implements ResultListener {
    /**
     * Key fields cleared by resetState on every menu result; lastHeldKey, width and height are not
     * touched there and keep their values.
     */
    int pendingKey;
    int pendingKeyPress;
    int releasedKey;
    int heldKey;
    int lastHeldKey;
    int width;
    int height;
    int holdTicks;
    PlaylistPlayer owner;

    public CommandHandler(PlaylistPlayer player) {
        owner = player;
        // Screen size is copied once from Config when the handler is built, so later changes to
        // Config.screenWidth or screenHeight are not seen here.
        width = Config.screenWidth;
        height = Config.screenHeight;
    }

    public final void onResult(String actionName, MenuEntry item) {
        resetState();

        // Returning to the root needs only the key reset done above.
        if (actionName.equals("backto root"))
            return;

        if (actionName.equals("toggle mark")) {
            ImageLabel.toggleSelection(item);
            return;
        }
        
        if (actionName.equals("into")) {
            // Type indexes 89, 90 and 91 close the option menu and change the lyric timing offset
            // here. Any other index goes to ImageLabel.handleAction and then
            // ImageLabel.handleCommand, in that order, with the owning player.
            switch (item.typeIndex) {
                case 89:
                    Config.optionMenu.setActive(false);
                    // Example: an offset of 1000 ms becomes 1500; case 90 subtracts the same 500
                    // ms, and case 91 sets the offset back to 0 without a notice.
                    Config.lyrics.setOffset(Config.lyrics.getOffset() + 500L);
                    Notifier.show("Вперед 0,5 сек");
                    return;

                case 90:
                    Config.optionMenu.setActive(false);
                    Config.lyrics.setOffset(Config.lyrics.getOffset() - 500L);
                    Notifier.show("Назад 0,5 сек");
                    return;

                case 91:
                    Config.optionMenu.setActive(false);
                    Config.lyrics.setOffset(0L);
                    return;

                default:
                    ImageLabel.handleAction(item.typeIndex, owner);
                    ImageLabel.handleCommand(item.typeIndex, owner);
                    break;
            }
        }
    }

    void resetState() {
        holdTicks = 0;
        heldKey = 0;
        releasedKey = 0;
        pendingKey = 0;
        pendingKeyPress = 0;
    }
}
