/**
 * Runnable that fetches the list, parses it and switches the screen mode; a failed fetch only
 * marks the state when a worker exists and reset was requested.
 */
final class StateUpdateTask implements Runnable {
    private final boolean reset;
    private final OnlineListScreen target;

    StateUpdateTask(OnlineListScreen screen, boolean resetState) {
        target = screen;
        reset = resetState;
    }

    public final void run() {
        if (target.data.fetch(AppNetwork.buildDemoUrl(), Config.apnIndex)) {
            target.busy = true;            
            if (reset)
                target.state = -2;

            // busy is set before parsing, then overwritten with the parse result.
            target.busy = target.data.parseContent();
            if (target.mode == 0) {
                target.view = new ItemList(Resources.listLayout[8], Resources.listLayout[9], Resources.listLayout[10]);
                target.view.startMarquee(10, 2);
                // A fresh three-slot navigation stack is made on each load in both modes.
                target.stack = new int[3];
                target.busy = target.data.loadCache();
                target.setMode(1);
            } else {
                target.stack = new int[3];
                target.stackTop = 0;
                target.loadMode(1);
            }

            if (reset)
                Config.repaintNeeded = true;
        } else if (target.worker != null && reset)
            target.state = -3;
    }
}
