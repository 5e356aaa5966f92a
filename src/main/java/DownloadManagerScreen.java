import javax.microedition.lcdui.Graphics;

/**
 * Screen 10, the download manager: the keys and the menu around the download list
 * (Config.downloadList), which MainCanvas draws. Up/down move through the two sections, fire opens
 * or closes a section header or starts/pauses the entry, the left soft key opens the menu (types
 * 83 pause/resume, 84 retry, 85 remove, 86 clear; the other types go to the player's handlers)
 * and Back returns to the screen the manager was opened from. While the screen is shown it is the
 * list's owner, so finished downloads come here.
 */
public final class DownloadManagerScreen implements DownloadListener, ResultListener {
    /** key slots driven by MainCanvas: press, hold and repeat, as on the list pages */
    int lastHeldKey;
    int pendingKeyPress;
    int pendingKey;
    int holdTicks;
    int heldKey;
    int releasedKey;
    int width;
    int height;
    boolean dialogVisible;
    int previousScreen;
    private PlaylistPlayer playlist;
    private ColorTextPanel dialog;
    /** what OK on the dialog does: 85 remove the entry, 86 clear the section */
    private int dialogAction;

    public DownloadManagerScreen(PlaylistPlayer playlist) {
        this.playlist = playlist;
        this.width = Config.screenWidth;
        this.height = Config.screenHeight;
    }

    /**
     * A key as it is pressed.
     */
    final void handleKeyAction(int keyCode) {
        DownloadList list = Config.downloadList;
        // While the question is open it takes every key. OK (-6) or fire (-5) runs the stored
        // action, Back (-7) only closes it, and any other key just repaints.
        if (dialogVisible) {
            if (keyCode == -6 || keyCode == -5) {
                // dialogAction is only ever 85 or 86, because ask sets it, so any value other than
                // 85 clears the section.
                if (dialogAction == 85) {
                    removeSelected(list);
                } else {
                    clearSection(list);
                }
                dialogVisible = false;
            } else if (keyCode == -7) {
                dialogVisible = false;
            }
            Config.repaintNeeded = true;
            return;
        }
        // When the option menu is open it takes the keys ahead of the list, and it returns without
        // setting repaintNeeded.
        TreeView menu = Config.optionMenu;
        if (menu.active) {
            if (keyCode == -1) {
                menu.moveUp();
            } else if (keyCode == -2) {
                menu.moveDown();
            } else if (keyCode == -4) {
                // Right (-4) goes down a level only into an entry that has children.
                if (menu.getSelected().hasItems()) {
                    menu.enter();
                }
            } else if (keyCode == -3) {
                menu.back();
            } else if (keyCode == -5 || keyCode == -6) {
                MenuEntry item = menu.getSelected();
                // When enter() does not descend, a toggleable entry gets its mark flipped instead.
                if (!menu.enter() && item.toggleable) {
                    menu.toggleMark();
                }
            }
            return;
        }
        switch (keyCode) {
            case -1:
                list.moveUp();
                break;
            case -2:
                list.moveDown();
                break;
            case -5:
                // focusState 0 and 2 are the two section headers and 1 is a pending entry. Fire on
                // a header shows or hides that section; fire on a completed entry (3) does
                // nothing.
                if (list.focusState == 0) {
                    list.sectionEnabled[0] = !list.sectionEnabled[0];
                } else if (list.focusState == 2) {
                    list.sectionEnabled[1] = !list.sectionEnabled[1];
                } else if (list.focusState == 1) {
                    toggleSelected(list);
                }
                break;
            case -6:
                menu.setActive(true);
                break;
            case -7:
                // Back returns to the screen recorded in previousScreen when the manager was
                // opened.
                KuGouPlayer.controller.setScreen(previousScreen);
                break;
            default:
                break;
        }
        Config.repaintNeeded = true;
    }

    /**
     * A key held past the hold time repeats its move, in the list or in the open menu.
     */
    final void handleRepeatKey(int keyCode) {
        // Keys do not repeat while the question is open.
        if (dialogVisible) {
            return;
        }
        TreeView menu = Config.optionMenu;
        if (keyCode == -1) {
            if (menu.active) {
                menu.moveUp();
            } else {
                Config.downloadList.moveUp();
            }
        } else if (keyCode == -2) {
            if (menu.active) {
                menu.moveDown();
            } else {
                Config.downloadList.moveDown();
            }
        }
        Config.repaintNeeded = true;
    }

    /**
     * The running entry pauses; any other pending entry (also a failed one) starts or resumes,
     * which pauses the one that was running.
     */
    private static void toggleSelected(DownloadList list) {
        // Only the running entry pauses: it must be the active item, a worker must be set, and
        // that worker must be at level 1. Any other row is handed to selectItem.
        if (list.pending.elementAt(list.cursor) == list.activeItem && list.workerIndex >= 0
                && list.workers[list.workerIndex].level == 1) {
            list.pauseWorker();
        } else {
            list.selectItem(list.cursor, true);
        }
    }

    /**
     * Removes the entry under the cursor from the focused section, pending (1) or completed (3).
     * Headers are left alone.
     */
    private static void removeSelected(DownloadList list) {
        if (list.focusState == 1) {
            list.removeItem(list.cursor);
        } else if (list.focusState == 3) {
            list.completed.removeElementAt(list.cursor);
            // The cursor is clamped to the new last row. For example, removing row 4 of 5 leaves 4
            // rows, so the cursor becomes 3.
            if (list.cursor >= list.completed.size()) {
                list.cursor = list.completed.size() - 1;
            }
            if (list.cursor < 0) {
                // the section is empty: the focus goes back to its header
                list.focusState = 2;
            }
        }
    }

    /**
     * pendingFocused picks the section. The list clears the pending one itself; for the completed
     * one this code also resets the cursor to -1 and puts the focus on its header (2).
     */
    private static void clearSection(DownloadList list) {
        if (list.pendingFocused) {
            list.clear();
        } else {
            list.completed.removeAllElements();
            list.cursor = -1;
            list.focusState = 2;
        }
    }

    /**
     * The action is stored so that OK in handleKeyAction knows what to run.
     */
    private void ask(int action, String question) {
        dialogAction = action;
        dialog = new ColorTextPanel("- Информация -", question, "ОК", "Отмена", 26);
        dialogVisible = true;
    }

    final void drawDialog(Graphics g) {
        dialog.paint(g, Resources.dialogLayout[3], Resources.dialogLayout[4], Resources.dialogFrame.width, Resources.dialogFrame.height);
    }

    /**
     * Leaving the screen drops the question and the key state.
     */
    final void reset() {
        dialogVisible = false;
        // All six key slots go back to 0 so that no press or hold carries over to the next visit.
        lastHeldKey = 0;
        pendingKeyPress = 0;
        pendingKey = 0;
        holdTicks = 0;
        heldKey = 0;
        releasedKey = 0;
    }

    /**
     * A download finished while the manager is shown: it joins the library as on any other
     * screen, and the list is redrawn.
     */
    public final void onResult(DownloadEntry entry) {
        // Hands the entry to the controller so it is handled the same way as on any other screen.
        KuGouPlayer.controller.onResult(entry);
        Config.repaintNeeded = true;
    }

    /**
     * Menu results. Only chosen entries ("into") are acted on.
     */
    public final void onResult(String action, MenuEntry item) {
        if (!action.equals("into")) {
            return;
        }
        DownloadList list = Config.downloadList;
        switch (item.typeIndex) {
            // Every action here closes the menu first. Pause/resume (83) and retry (84) act only
            // when a pending entry has the focus.
            case 83:
                Config.optionMenu.setActive(false);
                if (list.focusState == 1) {
                    toggleSelected(list);
                }
                return;
            case 84:
                Config.optionMenu.setActive(false);
                if (list.focusState == 1) {
                    list.retrySelected();
                }
                return;
            case 85:
                Config.optionMenu.setActive(false);
                // Remove asks first and names the entry under the cursor in the focused section.
                // On a header no question is asked.
                if (list.focusState == 1 || list.focusState == 3) {
                    ask(85, ((DownloadEntry) (list.focusState == 1 ? list.pending : list.completed).elementAt(list.cursor)).name
                            + "\n" + Config.artistNames[19]);
                }
                return;
            case 86:
                Config.optionMenu.setActive(false);
                // Clear is asked from any focus; clearSection later picks the section by
                // pendingFocused.
                ask(86, Config.artistNames[28]);
                return;
            default:
                // Other types go to both player handlers, in this order, and the menu stays open.
                ImageLabel.handleAction(item.typeIndex, playlist);
                ImageLabel.handleCommand(item.typeIndex, playlist);
                break;
        }
    }
}
