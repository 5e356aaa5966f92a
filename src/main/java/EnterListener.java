final class EnterListener implements WidgetListener {

    EnterListener(DownloadScreen downloadscreen) {
        super();
        owner = downloadscreen;
        return;
    }

    public final void onEvent(ScreenElement screenelement, String s, Object obj) {
        if (s.equals("enter") && screenelement instanceof PopupMenu) {
            PopupMenu popupmenu;
            switch ((popupmenu = (PopupMenu) screenelement).getSelectedIndex()) {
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
