/**
 * Handles the "enter" event of a PopupMenu for a DownloadScreen. The first entry shows the owner
 * on the player display, and any other entry calls startFetch with the owner's name, null and 2.
 */
final class EnterListener implements WidgetListener {

    EnterListener(DownloadScreen downloadscreen) {
        owner = downloadscreen;
    }

    public final void onEvent(ScreenElement source, String event, Object data) {
        if (event.equals("enter") && source instanceof PopupMenu) {
            switch (((PopupMenu) source).getSelectedIndex()) {
            case 0:
                owner.showScreen(KuGouPlayer.display, KuGouPlayer.controller);
                break;
            default:
                owner.startFetch(DownloadScreen.getName(owner), null, 2);
                break;
            }
        }
    }

    private final DownloadScreen owner;
}
