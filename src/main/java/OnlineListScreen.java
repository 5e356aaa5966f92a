/*
 * Runs a two-level list screen. Mode 1 lists the names held by a RemoteListLoader, and mode 2
 * lists the entries of the chosen name, each level headed by a back entry at row 0. Each call of
 * update applies a pending key, turns a held key into auto-repeat, and plays the sliding
 * transition that loadMode starts. Entering mode 2 pushes the chosen index on a three-slot stack
 * and leaving pops it, so the old selection returns. start launches a ListFetchTask thread, and
 * while state is -1 the only key accepted is -7, which cancels and clears the loaded data.
 */
import javax.microedition.io.ConnectionNotFoundException;

public final class OnlineListScreen {
    Thread worker;
    int width = Config.screenWidth;
    int height = Config.screenHeight;
    int mode;
    ItemList view;
    ItemList transition;
    /**
     * Up to three selection indexes, saved on entering mode 2; pushes past three are dropped.
     */
    int[] stack;
    int stackTop;
    /**
     * heldKey turns into repeatKey after enough updates, pendingKey is handled once, and
     * releasedKey is cleared one update after it is set.
     */
    int heldKey;
    int pendingKey;
    int releasedKey;
    int repeatKey;
    int holdTicks;
    boolean scrolling;
    boolean scrollForward;
    int scrollOffset;
    RemoteListLoader data = new RemoteListLoader();
    boolean loaded;
    /**
     * -2 means idle (isIdle); start(true) sets -1.
     */
    int state = -2;

    public final void update() {
        // Cleared after handling so each pending key acts only once.
        if (pendingKey != 0) {
            handleKey(pendingKey);
            pendingKey = 0;
        }
        if (heldKey != 0) {
            // A held command only starts repeating after more than Config.holdFrames frames; until
            // then holdTicks counts up.
            if (holdTicks++ > Config.holdFrames) {
                // heldKey is cleared as repeatKey is set, so repeating begins on the next update;
                // holdTicks goes back to 0 only in reset. With holdFrames 5 the switch happens on
                // the seventh update, when holdTicks is 6 before the increment.
                repeatKey = heldKey;
                heldKey = 0;
            }
        } else if (releasedKey != 0) {
            releasedKey = 0;
        } else if (repeatKey != 0) {
            if (repeatKey == -1) {
                view.selectPrevious();
            } else if (repeatKey == -2) {
                view.selectNext();
            }
        }
        // slide the list until it reaches the screen edge, repainting each step
        while (scrolling) {
            // The loop runs to completion inside this call: each pass repaints and services the
            // repaint, so update returns only when the slide has reached maxW or -maxW.
            int maxW = Resources.slideBuffer.width;
            if (scrollForward) {
                // The step is maxW / Config.slideSteps; with maxW 240 and slideSteps 8 the slide
                // takes 30 repaints.
                scrollOffset += maxW / Config.slideSteps;
                if (scrollOffset >= maxW) {
                    Config.redrawBackground = true;
                    scrolling = false;
                    scrollOffset = maxW;
                }
            } else {
                scrollOffset -= maxW / Config.slideSteps;
                if (scrollOffset <= -maxW) {
                    Config.redrawBackground = true;
                    scrolling = false;
                    scrollOffset = -maxW;
                }
            }
            Config.repaintNeeded = true;
            KuGouPlayer.controller.repaint();
            KuGouPlayer.controller.serviceRepaints();
        }
        // The copy of the previous list used during the slide is emptied and dropped once the
        // slide has ended.
        if (transition != null) {
            transition.clearItems();
            transition = null;
        }
        // A non-idle state asks for a repaint on every update.
        if (!isIdle()) {
            Config.repaintNeeded = true;
        }
    }

    private void handleKey(int keyCode) {
        // While loading, only -7 acts: it releases and clears the loaded data, drops the worker
        // reference and returns to idle.
        if (state == -1) {
            if (keyCode == -7) {
                if (data != null) {
                    data.release();
                    data.clearData();
                }
                if (worker != null) {
                    worker = null;
                }
                state = -2;
                Config.repaintNeeded = true;
            }
        } else if (state == -3) {
            if (keyCode == -6) {
                state = -2;
                Config.repaintNeeded = true;
            }
        } else if (keyCode == -1) {
            view.selectPrevious();
        } else if (keyCode == -2) {
            view.selectNext();
        } else {
            switch (mode) {
                case 1:
                    // In mode 1, -6 and -5 open the selected name, -7 resets the stack and
                    // switches to screen 4, and other keys do nothing.
                    if (keyCode != -6) {
                        if (keyCode != -5) {
                            if (keyCode != -7) {
                                break;
                            } else {
                                Config.isFocused = false;
                                stack = new int[3];
                                stackTop = 0;
                                KuGouPlayer.controller.setScreen(4);
                                break;
                            }
                        }
                    }
                    // Choosing the back entry also leaves for screen 4.
                    if (!hasSelection()) {
                        Config.isFocused = false;
                        stack = new int[3];
                        stackTop = 0;
                        KuGouPlayer.controller.setScreen(4);
                        break;
                    } else {
                        int idx = view.getSelectedIndex();
                        // The index is saved before setMode, since loadMode replaces the items and
                        // resets the selection.
                        if (stackTop < 3) {
                            stack[stackTop++] = idx;
                        }
                        setMode(2);
                        break;
                    }
                case 2:
                    // In mode 2, -7 returns to mode 1, -6 or -5 on the back entry does the same
                    // through the code after the if, and other keys do nothing.
                    if (keyCode != -6 && keyCode != -5) {
                        if (keyCode == -7) {
                            setMode(1);
                            // popStack must follow setMode, because loadMode sets the selection to
                            // 1 and the saved index then overrides it.
                            popStack();
                        }
                        break;
                    }
                    if (hasSelection()) {
                        try {
                            // While prefetching, the chosen value is kept in Config.adPage and
                            // dialog 14 asks first; otherwise its page (ad.aspx, R=value) opens.
                            if (Config.autoConnect) {
                                Config.pendingLink = 0;
                                ListItem item = view.getSelectedItem();
                                Config.adPage = item.itemKey;
                                Config.dialogs.showDialog(14);
                                break;
                            }
                            ListItem item = view.getSelectedItem();
                            AppNetwork.openAdPage(item.itemKey);
                            return;
                        } catch (ConnectionNotFoundException e) {
                            Config.dialogs.showDialog(9);
                            return;
                        }
                    }
                    setMode(1);
                    popStack();
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Switching to the current mode does nothing, so no slide starts and the items are not
     * reloaded.
     */
    public final void setMode(int newMode) {
        if (newMode != mode) {
            // loadMode runs before mode is assigned; it reads only its own parameter.
            loadMode(newMode);
            mode = newMode;
            Config.repaintNeeded = true;
        }
    }

    void loadMode(int mode) {
        switch (mode) {
            case 1:
                // Mode 1 slides forward and mode 2 backward; startScroll runs before the items are
                // cleared, so the transition copy holds the old list.
                startScroll(true);
                break;
            case 2:
                startScroll(false);
                break;
        }
        this.view.showIndex = true;
        switch (mode) {
            case 1:
                this.view.clearItems();
                for (String name : this.data.names) {
                    this.view.addItem(new ListItem(name, null));
                }
                break;
            case 2:
                // The selected row is read before clearItems. One is subtracted because row 0 is
                // the back entry, so row 3 maps to data index 2; an out-of-range index gives an
                // empty level.
                int idx = this.view.getSelectedIndex() - 1;
                this.view.clearItems();

                String[] subItems;
                if (idx < 0 || idx >= this.data.count) {
                    subItems = null;
                } else {
                    subItems = this.data.subItems[idx];
                }

                String[] subValues;
                if (idx < 0 || idx >= this.data.count) {
                    subValues = null;
                } else {
                    subValues = this.data.subValues[idx];
                }
                if (subItems != null && subValues != null) {
                    for (int j = 0; j < subItems.length; j++) {
                        String label;
                        String subText;
                        // Text is split at the first colon: "A:B" gives label "A" and subtext "B",
                        // and with no colon the subtext is empty. Each row carries the value at
                        // the same position in subValues.
                        int splitIdx = subItems[j].indexOf(':');
                        if (splitIdx < 0) {
                            label = subItems[j];
                            subText = "";
                        } else {
                            label = subItems[j].substring(0, splitIdx);
                            subText = subItems[j].substring(splitIdx + 1);
                        }
                        this.view.addItem(new ListItem(label, subText, subValues[j]));
                    }
                }
                break;
        }
        // Row 0 is always the back entry, labelled Config.artistNames[18], and the selection
        // starts at row 1, the first real entry.
        this.view.insertItem(new ListItem(Config.artistNames[18], null, null, null, null, null,
                new ImageLabel(Resources.listIcon), null), 0);
        this.view.setSelectedIndex(1);
    }

    // true when the list has entries and the selected one is not the leading "back" entry
    private boolean hasSelection() {
        // The back entry is recognised by its place: loadMode always inserts it at index 0.
        if (view.items.size() > 0 && view.getSelectedIndex() != 0) {
            return true;
        }
        return false;
    }

    /**
     * Restores the most recently saved index and zeroes its slot; with an empty stack the
     * selection set by loadMode stays.
     */
    private void popStack() {
        if (stackTop > 0) {
            view.setSelectedIndex(stack[--stackTop]);
            stack[stackTop] = 0;
        } else {
            stackTop = 0;
        }
    }

    private void startScroll(boolean forward) {
        Config.redrawBackground = true;
        // The previous list is copied for the slide only when deviceType is not 2.
        if (Config.deviceType != 2) {
            transition = new ItemList(this.view);
        }
        scrollOffset = 0;
        scrolling = true;
        scrollForward = forward;
    }

    /**
     * Drops all key state, including the hold counter, so no key repeats after this call.
     */
    void reset() {
        holdTicks = 0;
        repeatKey = 0;
        releasedKey = 0;
        pendingKey = 0;
        heldKey = 0;
    }

    /**
     * Only a full load enters the -1 state; either way the task runs on a new maximum-priority
     * thread.
     */
    public final void start(boolean fullLoad) {
        if (fullLoad) {
            state = -1;
        }
        worker = new Thread(new ListFetchTask(this, fullLoad));
        if (worker != null) {
            worker.setPriority(Thread.MAX_PRIORITY);
            worker.start();
        }
    }

    public final boolean isIdle() {
        return this.state == -2;
    }
}
