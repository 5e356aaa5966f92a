/*
 * Keeps a list of pending download entries and a list of completed ones, saves both to a record
 * store and loads them back, and hands the chosen pending entry to one of a fixed set of workers
 * by queueing a task on a shared pool queue. After that, selectItem and the start, pause, stop and
 * retry methods steer a download only through flags on its worker (paused, finished, cancelled)
 * and its level. runDownload reads those flags between reads, so the flags are state shared
 * between the caller of runDownload and the UI methods. runDownload fetches the entry's URL, asks
 * persistent entries to resume with a Range header, and appends the body to a file opened at the
 * saved offset. moveUp and moveDown walk a focus state (0 pending header, 1 pending row, 2
 * completed header, 3 completed row), and paint draws both sections and uses the focused row's
 * position to set the scroll for the next frame.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DownloadList {

    /**
     * Entries waiting or in progress, in display order; addItem caps its size at maxSize, and
     * cursor and pickedIndex index into it.
     */
    Vector pending = new Vector(); // 待下载
    /**
     * loadState is the only method here that adds to it, and saveState writes all of it with no
     * cap.
     */
    Vector completed = new Vector(); // 已完成
    /**
     * Index 0 is drawn next to an expanded section header, index 1 next to a collapsed one.
     */
    Image[] arrows; // 展开/折叠箭头

    private WorkerPool pool; // 下载队列的工作线程
    /**
     * Vertical shift added to every drawn position; it stays zero or below once paint has scrolled
     * down to keep the focused row in view.
     */
    int scrollY;
    private RmsStore store; // 已保存的下载记录
    /**
     * selectItem compares it by identity to decide whether a new task is needed, and marks the old
     * entry paused when it is replaced.
     */
    DownloadEntry activeItem; // 当前下载中的条目
    DownloadWorker[] workers; // 下载工作者
    DownloadListener owner;
    /**
     * Content position of the focused row or header without scrollY, written during paint and read
     * at its end to adjust scrollY.
     */
    int selectionY; // 当前选中条目的 Y 坐标
    /**
     * Index into workers of the worker serving activeItem, or -1 when none; startWorker,
     * pauseWorker and stopWorker ignore values outside the array.
     */
    int workerIndex;
    
    /**
     * Capacity of pending, and also the basis of the record count passed to initIndex.
     */
    int maxSize; // 最大预加载条目数

    int cursor; // 当前选中条目索引（cursor）
    /**
     * Kept in step with removals so it keeps naming the same entry; set to -1 when that entry is
     * removed.
     */
    int pickedIndex; // 正在下载的条目索引
    /**
     * Horizontal marquee shift, in pixels, of the focused row's name; both move methods reset it
     * to 0.
     */
    int textOffset;
    boolean pendingFocused = true; // 焦点在待下载区
    /**
     * States 0 and 1 go with pendingFocused true, and states 2 and 3 with false.
     */
    int focusState = 0; // 焦点状态
    /**
     * Index 0 is the pending section and 1 the completed section; a collapsed section draws only
     * its 30-pixel header, and moveUp and moveDown never enter its rows.
     */
    boolean[] sectionEnabled = {true, true}; // 各分组是否展开
    /**
     * Chooses the edge paint checks: the top edge after moveUp, the bottom edge after moveDown.
     */
    boolean scrollUp; // 最后一次移动方向是向上

    /**
     * workerCount sizes both the worker array and the pool; with a null storeName no store is
     * made, and saveState and loadState then do nothing.
     */
    public DownloadList(int workerCount, int size, String storeName) {
        workers = new DownloadWorker[workerCount];
        for (int i = 0; i < workerCount; i++) {
            workers[i] = new DownloadWorker();
        }
        pool = new WorkerPool(workerCount);
        maxSize = size;
        if (storeName != null) {
            store = new RmsStore(storeName);
        }
        arrows = new Image[]{
            ImageUtil.loadImage("/imgs/upPointer"),
            ImageUtil.loadImage("/imgs/downPointer"),};
        // No worker is assigned until selectItem finds a free one.
        workerIndex = -1;
        pendingFocused = true;
        focusState = 0;
        sectionEnabled = new boolean[]{true, true};
    }

    public final void saveState() {
        if (store == null) {
            return;
        }
        // The index is sized for a count record per list plus two records per allowed entry; a
        // false result skips saving.
        if (!store.initIndex(3 + 2 * maxSize)) {
            return;
        }
        // Counting comes first so the count record at id 1 matches the entries the next loop
        // writes: persistent and not yet complete.
        int i, n = pending.size();
        int count = 0;
        for (i = n - 1; i >= 0; i--)
        {
            DownloadEntry item = (DownloadEntry) pending.elementAt(i);
            if (item.persistent && !item.isComplete()) {
                count++;
            }

        }
        // Record layout: id 1 holds the pending count, then one record per kept entry, then the
        // completed count, then each completed entry. For example, two kept pending entries and
        // one completed entry use ids 1, 2-3, 4 and 5.
        int id = 1;
        store.writeInt(id++, count);
        // The same two tests as the counting loop skip entries, so the ids stay contiguous for
        // loadState.
        for (i = 0; i < n; i++) {
            DownloadEntry item = (DownloadEntry) pending.elementAt(i);
            if (item.isComplete()) {
                continue;
            }
            if (!item.persistent) {
                continue;
            }
            System.out.println(item.songName + "," + item.singerName + "," + item.serviceId);
            byte[] buf = item.toBytes();
            store.writeBytes(id++, buf);
        }
        // Completed entries are all written, with no persistence test.
        n = completed.size();
        store.writeInt(id++, n);
        for (i = 0; i < n; i++) {
            DownloadEntry item = (DownloadEntry) completed.elementAt(i);
            byte[] buf = item.toBytes();
            store.writeBytes(id++, buf);
        }
    }

    public final void loadState() {
        if (store == null) {
            return;
        }
        try {
            if (!store.initIndex(3 + 2 * maxSize)) {
                return;
            }
            // A store with one record or fewer holds no saved list, so both lists start empty.
            int count = store.store.getNumRecords();
            if (count <= 1) {
                pending = new Vector();
                completed = new Vector();
                return;
            }
            int id = 1;
            // Records are read back in the order saveState wrote them, so each count is followed
            // by exactly that many entry records.
            int nums = store.readInt(id++);
            System.out.println("nums:" + nums);
            pending = new Vector(nums);
            for (int i = 0; i < nums; i++) {
                byte[] buf = store.readBytes(id++);
                DownloadEntry item = DownloadEntry.fromBytes(buf);
                if (item != null) {
                    // Pending entries go through addItem, so an entry is dropped if the list is
                    // full, an equal entry is already there, or its total exceeds the free space
                    // reported now; its record id is used up either way.
                    addItem(item);
                }
            }
            nums = store.readInt(id++);
            completed = new Vector(nums);
            for (int i = 0; i < nums; i++) {
                byte[] buf = store.readBytes(id++);
                DownloadEntry item = DownloadEntry.fromBytes(buf);
                // An entry that fromBytes returns as null is skipped, but its record id is still
                // used up.
                if (item != null) {
                    completed.addElement(item);
                }
            }
        } catch (Exception ex) {
            // Any failure stops reading where it happened; entries read before it stay in the
            // lists.
            ex.printStackTrace();
        }
    }
    /**
     * Error codes from addItem, beside -1 for a full list and 1 for success.
     */
    final static int EC_ALREADY = -2;
    final static int EC_NOSPACE = -3;

    /**
     * The checks run in this order, so adding a duplicate to a full list returns -1, not
     * EC_ALREADY; the duplicate test uses contains, and so equals.
     */
    public final int addItem(DownloadEntry item) {
        if (isFull()) {
            return -1;
        }
        if (pending.contains(item)) {
            return EC_ALREADY;
        }
        boolean tooLarge = item.total > TextUtil.getFreeSpace();
        if (tooLarge) {
            return EC_NOSPACE;
        }
        pending.addElement(item); // 添加至预加载区
        return 1;
    }

    public final boolean isFull() {
        return pending.size() >= maxSize;
    }

    /**
     * Removing the entry a worker is serving stops that worker first; removing an earlier entry
     * moves pickedIndex down so it still names the same entry.
     */
    public final void removeItem(int index) {
        if ((index < 0) || (index >= pending.size())) {
            return;
        }
        if (index == pickedIndex) {
            pickedIndex = -1;
            stopWorker();
        }
        // For example, with pickedIndex 3, removing index 1 makes it 2.
        if (index < pickedIndex) {
            pickedIndex--;
        }
        pending.removeElementAt(index);
        int count = pending.size();
        // a cursor on the completed section stays where it is
        if (!pendingFocused) {
            return;
        }
        // The cursor wraps instead of clamping: with cursor 2 and two entries left it becomes 0.
        // An empty list moves focus to the pending header.
        if (count > 0) {
            cursor %= count;
        } else {
            cursor = -1;
            focusState = 0;
        }
    }

    public final void clear() {
        // Removing from the front one entry at a time lets removeItem stop the worker when the
        // picked entry goes; cursor and pickedIndex are then set to 0 whatever removeItem left.
        while (pending.size() > 0) {
            removeItem(0);
        }
        pickedIndex = 0;
        cursor = 0;
    }

    /**
     * Scanning runs from the last worker down, so among several workers with status 2 the highest
     * index is chosen; -1 means none qualifies.
     */
    private int findFreeWorker() {
        for (int i = workers.length - 1; i >= 0; i--) {
            if (workers[i].status == 2) {
                return i;
            }
        }
        return -1;
    }

    public final void selectItem(int index, boolean force) {
        if ((index < 0) || (index >= pending.size())) {
            return;
        }
        // force clears a failed flag so that a failed entry can run again.
        pickedIndex = index;
        DownloadEntry item = (DownloadEntry) pending.elementAt(index);
        // The flag is read before force clears it, so a forced retry of a failed entry still takes
        // the new-task branch below even when it is activeItem.
        boolean wasFailed = item.failed;
        System.out.println(index + ":" + item.failed);
        if (force) {
            item.failed = false;
        }
        // A complete or still-failed entry only stops the current worker; pickedIndex still points
        // at it.
        if (item.isComplete() || item.failed) {
            stopWorker();
            return;
        }
        // The same object, not an equal name: a new entry for a reused file (the audition
        // buffer) must get a task of its own.
        if (((item != null) && (item != activeItem)) || wasFailed) {
            // stopWorker runs before workerIndex is replaced, so the stop reaches the worker that
            // served the old entry.
            stopWorker();
            if (activeItem != null) {
                activeItem.paused = true;
            }
            activeItem = item;
            workerIndex = findFreeWorker();
            // With no free worker the entry becomes activeItem but no task is queued.
            if (workerIndex == -1) {
                return;
            }
            startWorker();
            // The flags are cleared again after startWorker because startWorker leaves them alone
            // while the worker's mode is 1.
            workers[workerIndex].finished = false;
            workers[workerIndex].paused = false;
            DownloadTask task = new DownloadTask(this, item, workerIndex);
            // The queue is both the lock and the monitor, and notify wakes one thread waiting on
            // it, if any.
            synchronized (pool.queue) {
                pool.queue.addElement(task);
                pool.queue.notify();
            }
            return;
        }
        // Reselecting the active entry sets its worker running again, which clears a pause.
        if ((workerIndex >= 0) && (workerIndex < workers.length)) {
            // worker等待时重启工作线程。
            startWorker();
        }
    }

    private synchronized void startWorker() {
		// Mode 1 is set by runDownload while fetching or copying, and then the flags are left as
		// they are; level 1 makes paint show the running icon.
		if ((workerIndex < 0) || (workerIndex >= workers.length)) {
            return;
        }
		if(workers[workerIndex].mode!=1){
			workers[workerIndex].finished = false;
			workers[workerIndex].paused = false;
        }
        System.out.println("start!!");
        workers[workerIndex].level = 1;
    }

    public final synchronized void pauseWorker() {
        if ((workerIndex < 0) || (workerIndex >= workers.length)) {
            return;
        }
        // runDownload sees paused at its next check and then waits in 50 ms sleeps until the flag
        // clears; clearing cancelled drops a restart that has not been handled yet. A finished
        // worker only gets level 2.
        if (!workers[workerIndex].finished) {
            workers[workerIndex].cancelled = false;
            workers[workerIndex].paused = true;
        }
        System.out.println("pause!!");
        workers[workerIndex].level = 2;
    }

    private synchronized void stopWorker() {
        if ((workerIndex < 0) || (workerIndex >= workers.length)) {
            return;
        }
        workers[workerIndex].cancelled = false;
        workers[workerIndex].paused = false;
        // finished makes runDownload close the stream, the connection and the file and return at
        // its next check, with the worker's mode set to 3; level 3 shows the idle icon.
        workers[workerIndex].finished = true;
        System.out.println("stop!!" + workerIndex);
        workers[workerIndex].level = 3;
    }

    public final synchronized void retrySelected() {
        if ((workerIndex < 0) || (workerIndex >= workers.length)) {
            // 选中未开始下载的条目
            DownloadEntry item = (DownloadEntry) pending.elementAt(cursor);
            // With no worker assigned, the progress of the entry under the cursor is reset here,
            // and restartCurrent forces a new selection of it.
            item.downloaded = 0;
            restartCurrent();
            return;
        }
        // When the cursor is on the entry a worker serves, cancelled makes runDownload drop the
        // copy, reset downloaded to 0 and fetch again, so nothing more is needed unless the entry
        // had failed.
        if ((activeItem != null) && (pickedIndex == cursor)) {
            workers[workerIndex].paused = false;
            workers[workerIndex].finished = false;
            workers[workerIndex].cancelled = true;
            workers[workerIndex].level = 3;
            if (!activeItem.failed) {
                return;
            }
        }
        // A failed entry, or a cursor on another entry, goes to selectItem; for a failed entry,
        // the wasFailed test there queues a fresh task.
        selectItem(cursor, true);
    }

    /**
     * Runs one download on the calling thread until it ends, stops or fails. Each pass of the do
     * loop makes one request; a cancel found after the request or during the copy resets
     * downloaded to 0 and repeats the loop, and every other exit returns.
     */
    void runDownload(DownloadEntry item, DownloadWorker worker, int networkMode) {
        item.paused = false;
        // 继续下载
        do {
            worker.mode = 1;
            item.failed = false;
			if(item.persistent){
				// The Range header resumes from the bytes already saved. For example, with 5000
				// downloaded it sends "bytes=5000-".
				HttpHeader headers[] = {new HttpHeader("Range", "bytes=" + item.downloaded + "-")};
				worker.fetch(item.url, networkMode, headers);
			}else{				
				worker.fetch(item.url, networkMode, null);
			}
            // The worker's monitor is held while waiting out a pause, the 50 ms sleeps included;
            // the methods that set the flags synchronize on this list instead, so they are not
            // blocked by it.
            synchronized (worker) {
                while (worker.paused) {
                    worker.mode = 2;
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                // A stop seen before any byte is read closes the connection and clears finished,
                // so the next task on this worker does not stop at once.
                if (worker.finished) {
                    System.out.println("stop--" + item.name);
                    worker.finished = false;
                    worker.mode = 3;
                    worker.close();
                    return;
                }
                // A cancel here throws away the request and starts the pass again from byte 0;
                // level 1 shows it as running again.
                if (worker.cancelled) {
                    worker.cancelled = false;
                    worker.close();
                    worker.level = 1;
                    // 重试下载整个文件
                    item.downloaded = 0;
                    continue;
                }
                worker.mode = 1;
            }
            // A null stream ends the download without setting the entry's total.
            InputStream is = worker.openStream();
            if (is == null) {
                System.out.println("is==null");
                return;
            }
            // A filesize of -1 means the length is unknown, and then the copy loop below runs to
            // the end of the stream if the request got a file (status 1), else never.
            long filesize = -1;
            if ((worker.connection != null) && (worker.input != null)) {
                filesize = worker.connection.getLength(); // get total file size
                try {
                    // a 206 reply is only the rest of the file, from the Range start on
                    if ((filesize >= 0) && (worker.connection.getResponseCode() == HttpConnection.HTTP_PARTIAL)) {
                        // For example, with 5000 bytes saved and a 206 reply of length 3000, the
                        // total becomes 8000.
                        filesize += item.downloaded;
                    }
                } catch (IOException ex) {
                }
            }
            // The total is overwritten on each pass, so a restart after a cancel takes the new
            // reply's length.
            item.total = filesize;
            boolean toEnd = (filesize < 0) && (worker.status == 1);
            // openFileStream resets downloaded to 0 when the file does not exist yet.
            OutputStream fos = openFileStream(item);
            byte[] buffer = new byte[4096];
            int chunk;
            while (toEnd || (item.downloaded < filesize)) {
                // The same pause, stop and cancel checks run before each read, so a control call
                // takes effect within one read of at most 4096 bytes.
                synchronized (worker) {
                    while (worker.paused) {
                        worker.mode = 2;
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                    // A stop closes the input, the connection and the file, and returns with
                    // downloaded kept, so a later selection can resume from it.
                    if (worker.finished) {
                        worker.finished = false;
                        worker.mode = 3;
                        System.out.println("stop--" + item.name);
                        try {
                            is.close();
                        } catch (IOException ex1) {
                        }
                        worker.close();
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                        return;
                    }
                    // A cancel leaves the loop, and the code after it closes everything before
                    // restarting.
                    if (worker.cancelled) {
                        break;
                    }
                    worker.mode = 1;
                }
                // Each read is capped at the buffer size and at the bytes left. For example, 1000
                // bytes left gives a chunk of 1000; an unknown length caps it at the buffer only.
                chunk = toEnd ? buffer.length : (int) Math.min(buffer.length, filesize - item.downloaded);
                try {
                    int got = is.read(buffer, 0, chunk);
                    // The stream ended before the length the server gave: the entry stays
                    // incomplete. With no length given, the end of the stream ends the file.
                    if (got < 0) {
                        if (toEnd) {
                            item.total = item.downloaded;
                        }
                        break;
                    }
                    // Bytes are counted even when no file stream was opened, so downloaded follows
                    // the network, not the file.
                    item.downloaded += got;
                    if (fos != null) {
                        fos.write(buffer, 0, got);
                    }
                    // For example, 2048 of 8192 bytes shows 25%.
                    TextUtil.showMessage("Закачка:" + (item.downloaded * 100 / item.total) + "%", 50);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    // a broken connection ends the copy like the end of the stream
                    break;
                }
            }
            try {
                is.close();
            } catch (IOException ex1) {
            }

            worker.close();
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            // A cancel that broke the copy loop is handled only after the file is closed, and the
            // next pass fetches the whole file again.
            if (worker.cancelled) {
                worker.cancelled = false;
                worker.level = 1;
                // 重试下载整个文件
                item.downloaded = 0;
                continue;
            }
            // Reached at the end of the data, after a short or failed read, or when the length was
            // zero.
            return;
        } while (true);
    }

    /**
     * Opens the target file for writing at the resume point, and returns null when the entry has
     * no name. An existing file with progress is written from the stored downloaded value, the
     * offset the Range request asked for (the file may be longer: it was still written after the
     * list was saved).
     */
    private static OutputStream openFileStream(DownloadEntry item) {
        if (item.name == null) {
            return null;
        }
        System.out.println("??:" + item.name);
        OutputStream fos = null;
        FileConnection fc = null;
        try {
            // The entry name is used as a path under the file URL root.
            fc = (FileConnection) Connector.open("file:///" + item.name, Connector.READ_WRITE);
            boolean exist = fc.exists();
            if (exist) {
                // A zero offset means a fresh start, so bytes left from an older copy are cut off.
                if (item.downloaded == 0) {
                    fc.truncate(0);
                }
            } else {
                // A new file has nothing to resume from, so the entry's progress goes back to 0
                // and writing starts at byte 0.
                fc.create();
                item.downloaded = 0;
            }
            fos = fc.openOutputStream(item.downloaded);
            fc.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return fos;
    }

// 事件处理 

    public final void moveUp() {
        // In the pending section only a row can move: moving above row 0 lands on the header, and
        // on the header (state 0) nothing happens.
        if (pendingFocused) {
            if (focusState == 1) {
                cursor--;
                if (cursor < 0) {
                    cursor = -1;
                    focusState = 0;
                }
            }

        } else
        {
            if (focusState == 2) {
                // From the completed header, focus goes to the last pending row, or to the pending
                // header when that section is collapsed or empty.
                if (sectionEnabled[0] && (pending.size() > 0)) {
                    cursor = pending.size() - 1;
                    focusState = 1;
                    pendingFocused = true;
                } else {
                    cursor = -1;
                    focusState = 0;
                    pendingFocused = true;
                }
            } else {
                // On a completed row, moving above row 0 lands on the completed header.
                cursor--;
                if (cursor < 0) {
                    cursor = -1;
                    focusState = 2;
                }
            }
        }
        // The direction tells paint to check the top edge; resetting textOffset restarts the
        // marquee for the new row.
        scrollUp = true;

        textOffset = 0;
    }

    public final void moveDown() {
        if (pendingFocused)
        {
            // From the pending header, focus enters row 0 if the section is open and not empty,
            // otherwise it skips to the completed header.
            if (focusState == 0) {
                if (sectionEnabled[0] && (pending.size() > 0)) {
                    cursor = 0;
                    focusState = 1;
                } else {
                    cursor = -1;
                    pendingFocused = false;
                    focusState = 2;
                }
            } else // state=1
            {
                cursor++;
                // Moving past the last pending row goes to the completed header.
                if (cursor >= pending.size()) {
                    cursor = -1;
                    pendingFocused = false;
                    focusState = 2;
                }
            }
        } else
        {
            if (focusState == 2) {
                // From the completed header, focus enters row 0 only if that section is open and
                // has entries; otherwise it stays on the header.
                if (sectionEnabled[1] && (completed.size() > 0)) {
                    focusState = 3;
                    cursor = 0;
                } else {
                    cursor = -1;
                }
            } else {
                cursor++;
                int max = completed.size();
                // On the last completed row the cursor stays where it is.
                if (cursor >= max) {
                    cursor = max - 1;
                }
            }

        }
        scrollUp = false;
        textOffset = 0;
    }

    /**
     * Same as a forced selection of the cursor entry, so its failed flag is cleared before
     * selectItem decides.
     */
    public final void restartCurrent() {
        selectItem(cursor, true);
    }

    public final void paint(Graphics g, int x, int y, int width, int height) {
        // Content starts at y 30 shifted by scrollY, and every row position comes from this
        // running top; the viewport is 240 wide, from y 30 to 290.
        int top = 30 + scrollY; // 计算垂直起始位置
        int i, n;

        g.setFont(Resources.fonts[26]);
        // 预加载
        g.setClip(0, 30, 240, 260);
        int boxHeight;
        if (sectionEnabled[0]) {
            // Each row takes 47 pixels, 45 plus a 2-pixel gap, under a 30-pixel header; for
            // example, three pending entries give a frame 171 tall.
            boxHeight = 47 * pending.size() + 30;
        } else {
            boxHeight = 30;
        }
        ImageUtil.drawFrame(Resources.frameImage, 5, 5, 5, 5,
                0, top, 240, boxHeight, g);

        g.setClip(0, 30, 240, 260);
        if (focusState == 0) {
            g.drawImage(Resources.headerFocusedImage, 120, top + 5, Graphics.HCENTER | Graphics.TOP);
            g.setColor(0xffff00);
            // selectionY is kept without scrollY, so the scroll check at the end compares content
            // positions.
            selectionY = top - scrollY;
        } else {
            g.drawImage(Resources.headerImage, 120, top + 5, Graphics.HCENTER | Graphics.TOP);
            g.setColor(0xffffff);
        }
        if (sectionEnabled[0]) {
            g.drawImage(arrows[0], 205, top + 10, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawImage(arrows[1], 205, top + 10, Graphics.LEFT | Graphics.TOP);
        }
        g.drawString("Загрузка", 120, top + 3, Graphics.HCENTER | Graphics.TOP);
        top += 30;

        if (sectionEnabled[0]) {
            for (i = 0, n = pending.size(); i < n; i++) {
                DownloadEntry item = (DownloadEntry) pending.elementAt(i);
                g.setColor(0x006699);
                // The bar fills 230 pixels in proportion to progress; for example, 2048 of 8192
                // bytes fills 57 pixels. max keeps a zero total from dividing by zero.
                int barWidth = (int) (230L * item.downloaded / Math.max(1L, item.total));
                g.fillRect(5, top, barWidth, 45); // 进度条
                g.setColor(0xffffff);
                // clipRect intersects the viewport clip with the row, so the name stays inside
                // both; setClip below restores the viewport.
                g.clipRect(5, top, 230, 45);
                if ((i == cursor) && pendingFocused && (focusState == 1)) // 若当前条目被选中
                {
                    int textWidth = Resources.fonts[26].stringWidth(item.key); // 计算文本宽度
                    // Names wider than 185 pixels slide left one pixel per paint until their right
                    // end passes x 225, then snap back; for example, a 300-pixel name slides 80
                    // pixels before resetting.
                    if (5 + textWidth > 190) // 若文本宽度大于制定长度
                    {
                        textOffset -= 1;
                        if (5 + textWidth + textOffset < 225) {
                            textOffset = 0;
                        }
                    }
                    g.drawString(item.key, 5 + textOffset, top, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawString(item.key, 5, top, Graphics.LEFT | Graphics.TOP);
                }
                g.setClip(0, 30, 240, 260);
                g.setColor(0xffffff);

                Image img = null;
                // A failed entry shows the failed icon whatever the worker is doing; the picked
                // row shows the running icon only at level 1.
                if (item.failed) {
                    img = Resources.failedIcon;
                } else if ((pickedIndex == i) && (workerIndex >= 0)) {
                    DownloadWorker worker = workers[workerIndex];
                    switch (worker.level) { // 下载状态
                        case 1:
                            img = Resources.runningIcon;
                            break;
                        case 2:
                        case 3:
                            img = Resources.idleIcon;
                            break;
                    }
                } else  {
                    img = Resources.idleIcon;
                }
                g.drawImage(img, 205, top + 30, Graphics.LEFT | Graphics.TOP); // 状态图标
                g.drawString((item.downloaded * 100) / Math.max(1L, item.total) + "% ",
                        185, top, Graphics.LEFT | Graphics.TOP);
                // Sizes are shown in whole kilobytes, rounded down: 5000 bytes shows as 4k.
                g.drawString((item.downloaded / 1024) + "k/" + (item.total / 1024) + "k",
                        10, top + 20, Graphics.LEFT | Graphics.TOP);
                if ((i == cursor) && pendingFocused && (focusState == 1)) {
                    g.setColor(0xcccccc);
                    selectionY = top - scrollY;
                } else {
                    g.setColor(0x000000);
                }
                g.drawRect(5, top, 230, 45);
                top += 47;
            }
        }


        // 已完成
        top += 10;
        // The completed section starts 10 pixels below the last pending row.
        if (sectionEnabled[1]) {
            boxHeight = 47 * completed.size() + 30;
        } else {
            boxHeight = 30;
        }
        ImageUtil.drawFrame(Resources.frameImage, 4, 4, 4, 4,
                0, top, 240, boxHeight, g);

        g.setClip(0, 30, 240, 260);
        if (focusState == 2) {
            g.drawImage(Resources.headerFocusedImage, 120, top + 5, Graphics.HCENTER | Graphics.TOP);
            g.setColor(0xffff00);
            selectionY = top - scrollY;
        } else {
            g.drawImage(Resources.headerImage, 120, top + 5, Graphics.HCENTER | Graphics.TOP);
            g.setColor(0xffffff);
        }
        if (sectionEnabled[1]) {
            g.drawImage(arrows[0], 205, top + 10, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawImage(arrows[1], 205, top + 10, Graphics.LEFT | Graphics.TOP);
        }
        g.drawString("Скачанные", 120, top + 3, Graphics.HCENTER | Graphics.TOP);
        top += 30;

        if (sectionEnabled[1]) {
            for (i = 0, n = completed.size(); i < n; i++) {
                DownloadEntry item = (DownloadEntry) completed.elementAt(i);
                g.setColor(0xffffff);
                g.clipRect(5, top, 230, 45);
                // Completed rows have no progress text or status icon, so their names can be up to
                // 215 pixels wide before they scroll.
                if ((i == cursor) && !pendingFocused && (focusState == 3)) {
                    int textWidth = Resources.fonts[26].stringWidth(item.key);
                    if (5 + textWidth > 220) {
                        textOffset -= 1;
                        if (5 + textWidth + textOffset < 225) {
                            textOffset = 0;
                        }
                    }
                    g.drawString(item.key, 5 + textOffset, top, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawString(item.key, 5, top, Graphics.LEFT | Graphics.TOP);
                }
                g.setClip(0, 30, 240, 260);
                if ((i == cursor) && !pendingFocused && (focusState == 3)) {
                    g.setColor(0xcccccc);
                    selectionY = top - scrollY;
                } else {
                    g.setColor(0x000000);
                }
                g.drawRect(5, top, 230, 45);
                top += 47;
            }
        }

        // Moving down, if the focused row's bottom would pass y 290, scrollY is set so the row
        // sits on the bottom edge; for example, selectionY 300 gives scrollY -55 and draws the row
        // from 245 to 290.
        if (!scrollUp) {
            if ((selectionY + 45 > 290)) {
                scrollY = 290 - (selectionY + 45);
            }
        }

        // Moving up, if the row would start at or above y 30, scrollY brings it to exactly 30;
        // selectionY 77 gives scrollY -47. The new value takes effect on the next paint.
        if (scrollUp) {
            if (selectionY <= 30 - scrollY) {

                scrollY = 30 - selectionY;
            }
        }
    }
}
