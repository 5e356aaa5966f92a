/**
 * Runs one pending download in the worker at slot, then updates history and the selection.
 */
final class DownloadTask implements Runnable
{
    private final DownloadEntry task;
    private final int slot;
    private final DownloadList manager;

    DownloadTask(final DownloadList manager, final DownloadEntry task, final int slot) {
        this.manager = manager;
        this.task = task;
        this.slot = slot;
    }

    /**
     * download task entry point
     */
    public final void run() {
        final DownloadWorker worker = this.manager.workers[this.slot];
        final int mode = (Config.apnIndex != 0) ? 1 : 2;
        this.manager.runDownload(this.task, worker, mode);
        if (this.task.isComplete()) {
            if (this.manager.owner != null) {
                this.manager.owner.onResult(this.task);
            }
            // keep only the most recent finished entries
            if (this.manager.completed.size() >= this.manager.maxSize) {
                this.manager.completed.removeElementAt(0);
            }
            this.manager.completed.addElement(this.task);
            // the entry's place now: entries before it may have left the list since it was queued
            final int at = this.manager.pending.indexOf(this.task);
            this.manager.removeItem(at);
            if (this.manager.pending.size() > 0) {
                // After removal, the same position now holds the next entry; modulo wraps to 0
                // past the end.
                this.manager.selectItem(at % this.manager.pending.size(), false);
            }
            return;
        }
        if (!this.task.paused) {
            this.task.failed = true;
            // Throws ArithmeticException if pending is empty.
            this.manager.selectItem((this.manager.pending.indexOf(this.task) + 1) % this.manager.pending.size(), false);
        }
    }
}
