/**
 * Handles list menu results; every result first resets the cursor and paging state.
 */
public final class CommandHandler implements ResultListener {
    int selectedRow;
    int selectedCol;
    int pageOffset;
    int markCount;
    int pendingKeys;
    int savedLeft;
    int savedTop;
    int scrollIndex;
    PlaylistPlayer owner;

    public CommandHandler(PlaylistPlayer player) {
        owner = player;
        savedLeft = Config.screenWidth;
        savedTop = Config.screenHeight;
    }

    public final void onResult(String actionName, MenuEntry item) {
        resetState();

        if (actionName.equals("backto root"))
            return;

        if (actionName.equals("toggle mark")) {
            ImageLabel.toggleSelection(item);
            return;
        }
        
        // Types 89 and 90 move the position by ±500 ms and type 91 jumps to the start; all other
        // types go to both ImageLabel handlers.
        if (actionName.equals("into")) {
            switch (item.typeIndex) {
                case 89:
                    Config.optionMenu.setActive(false);
                    Config.lyrics.setPosition(Config.lyrics.getPosition() + 500L);
                    Notifier.show("Вперед 0,5 сек");
                    return;

                case 90:
                    Config.optionMenu.setActive(false);
                    // No lower bound is applied here, so a position under 500 ms becomes negative.
                    Config.lyrics.setPosition(Config.lyrics.getPosition() - 500L);
                    Notifier.show("Назад 0,5 сек");
                    return;

                case 91:
                    Config.optionMenu.setActive(false);
                    Config.lyrics.setPosition(0L);
                    return;

                default:
                    ImageLabel.handleAction(item.typeIndex, owner);
                    ImageLabel.handleCommand(item.typeIndex, owner);
                    break;
            }
        }
    }

    void resetState() {
        scrollIndex = 0;
        markCount = 0;
        pageOffset = 0;
        selectedRow = 0;
        selectedCol = 0;
    }
}
