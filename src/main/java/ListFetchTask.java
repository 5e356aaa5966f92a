/**
 * Runnable that fetches the list, parses it and switches the screen mode; a failed fetch only
 * marks the state when a worker exists and a full load was asked for.
 */
final class ListFetchTask implements Runnable {
    private final boolean fullLoad;
    private final OnlineListScreen target;

    ListFetchTask(OnlineListScreen screen, boolean fullLoad) {
        target = screen;
        this.fullLoad = fullLoad;
    }

    public final void run() {
        // Only success touches the view, stack and loaded; failure changes at most state.
        if (target.data.fetch(AppNetwork.buildDemoUrl(), Config.apnIndex)) {
            target.loaded = true;            
            // The full-load state is set before parsing, so it is set even when parsing fails.
            if (fullLoad)
                target.state = -2;

            // loaded is set before parsing, then overwritten with the parse result.
            target.loaded = target.data.parseContent();
            // Mode 0 also reads the cache, and its result is what loaded finally holds.
            if (target.mode == 0) {
                target.view = new ItemList(Resources.listLayout[8], Resources.listLayout[9], Resources.listLayout[10]);
                target.view.startMarquee(10, 2);
                // A fresh three-slot navigation stack is made on each load in both modes.
                target.stack = new int[3];
                target.loaded = target.data.loadCache();
                target.setMode(1);
            } else {
                target.stack = new int[3];
                target.stackTop = 0;
                target.loadMode(1);
            }

            // Only a full load asks for a repaint.
            if (fullLoad)
                Config.repaintNeeded = true;
        } else if (target.worker != null && fullLoad)
            target.state = -3;
    }
}
