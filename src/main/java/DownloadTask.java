/**
 * Runs one download on the worker in its slot, passing network mode 1 when Config.apnIndex is
 * nonzero and 2 otherwise. When the entry completes, the owner is told and the entry joins the
 * completed list, which drops its oldest entry once maxSize is reached. The entry then leaves
 * pending, and the selection moves to whatever now sits at its old index. A download that ends
 * unfinished without being paused is marked failed, and the selection moves to the next pending
 * entry, wrapping to the first.
 */
final class DownloadTask implements Runnable
{
    private final DownloadEntry entry;
    private final int slot;
    private final DownloadList manager;

    DownloadTask(final DownloadList manager, final DownloadEntry entry, final int slot) {
        this.manager = manager;
        this.entry = entry;
        this.slot = slot;
    }

    /**
     * download task entry point
     */
    public final void run() {
        final DownloadWorker worker = this.manager.workers[this.slot];
        final int networkMode = (Config.apnIndex != 0) ? 1 : 2;
        this.manager.runDownload(this.entry, worker, networkMode);
        if (this.entry.isComplete()) {
            if (this.manager.owner != null) {
                this.manager.owner.onResult(this.entry);
            }
            // keep only the most recent finished entries
            if (this.manager.completed.size() >= this.manager.maxSize) {
                this.manager.completed.removeElementAt(0);
            }
            this.manager.completed.addElement(this.entry);
            // the entry's place now: entries before it may have left the list since it was queued
            final int at = this.manager.pending.indexOf(this.entry);
            this.manager.removeItem(at);
            if (this.manager.pending.size() > 0) {
                this.manager.selectItem(at % this.manager.pending.size(), false);
            }
            return;
        }
        if (!this.entry.paused) {
            this.entry.failed = true;
            this.manager.selectItem((this.manager.pending.indexOf(this.entry) + 1) % this.manager.pending.size(), false);
        }
    }
}
