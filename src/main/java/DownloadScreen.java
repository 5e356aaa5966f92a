import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * Page 6, the online music page: a search box for ring tones and the server's catalogue, a tree
 * of pages whose rows are sub pages, songs or ring tones. A song can be auditioned (it streams
 * into the player's buffer while it downloads) or downloaded; a ring tone is ordered. Each order
 * runs a lookup (OrderInfoTask or SongInfoTask, 30-second LookupTimeoutTask) whose result is shown in a
 * panel; OK on the panel runs the follow-up (AddSongTask, FetchSongTask, SendSmsCheckTask,
 * SendReportTask). Pages come through LoadRunnable and are cached as XML files.
 * lookupState is the state of the lookup, status that of a follow-up or of a page load (-1 running,
 * -2 idle, -3 no answer), state the kind of panel (1 OK/Cancel, 2 OK).
 */
public final class DownloadScreen implements WidgetListener {

    private static final String HOST = "http://m.musicservice.example/EntCenter/KgPlayer/";
    /** the content lies between the title bar and the bottom bar */
    private static final int TOP = 30;

    private int width;
    private int height;
    private PlaylistPlayer playlist;

    // catalogue
    private Payload payload;
    private String pageId;
    private String pageTitle;
    /** ids and titles (String[2]) of the pages above the one shown */
    private Vector history = new Vector();
    private String loadId;
    private String loadTitle;
    /** 1 opens a sub page, -1 goes back, 0 reloads */
    private int loadStep;
    private PopupMenu searchMenu;
    private PopupMenu listMenu;
    private PopupMenu actionMenu;
    LabelItem linkItem;
    private LabelItem searchItem;
    /** 0 the search box has the keys, 1 the page */
    private int focus;
    private int scroll;
    private PlaylistItem selectedItem;
    private int heldKey;
    private int holdTicks;

    // search text
    private String name = "";
    private Form nameForm;
    private TextField nameField;
    private Command okCommand = new Command("ОК", Command.OK, 0);
    private Command backCommand = new Command("Возврат", Command.BACK, 0);

    // page loading
    private HttpConnector loadConnection;
    private Timer loadTimer;
    private HttpConnector refreshConnection;
    private boolean active;
    /**
     * -1 while a page load runs, -2 otherwise; selectedTask reads it.
     */
    private int loadState = -2;
    private String message = "";
    private boolean messageShown;
    private int messageTicks;

    // orders
    private int mode;
    private String url;
    private String baseUrl;
    private Thread thread;
    private HttpConnector connector;
    private Timer timer;
    private int lookupState = -2;
    private OrderXmlParser orderParser = new OrderXmlParser();
    private SongOrderParser songParser = new SongOrderParser();
    private Parser songInfoParser = new Parser();
    private Parser replyParser;
    private Object order;
    private Triple result;
    private Triple songInfo;
    private boolean auditionMode;
    private int auditionAction;
    /** the follow-up of the order on the panel: 0 two-step, 1 check, 2 order, 3 free file */
    private int orderType;

    // panel
    private ColorTextPanel panel;
    private boolean busy;
    private int state;
    private int status = -2;

    public DownloadScreen(PlaylistPlayer playlist) {
        this.playlist = playlist;
        this.width = Config.screenWidth;
        this.height = Config.screenHeight;
    }

    /**
     * Entering the page builds the search box (the skin's fonts are loaded by then) and loads the
     * home page the first time.
     */
    public final void enter() {
        // Built only once, on the first entry, so later visits keep the search box's selection.
        if (searchMenu == null) {
            // Rows are the height of font 26 plus 6 pixels. For example, a 16-pixel font gives
            // 22-pixel rows.
            int rowHeight = Resources.fontHeights[26] + 6;
            linkItem = new LabelItem("Название...", null, width - 20, rowHeight);
            searchItem = new LabelItem("Найти рингтон", null, width - 20, rowHeight);
            ItemListPanel items = new ItemListPanel(width - 10, rowHeight);
            items.addItem(linkItem);
            items.addItem(searchItem);
            items.alignX = 10;
            searchMenu = new PopupMenu(null, items, width - 10, rowHeight);
            searchMenu.setImages(Resources.frameImage, Resources.frameImage);
            searchMenu.listener = new EnterListener(this);
            searchMenu.setVisible(true);
            focus = 0;
        }
        // Loads only when no page is shown and no load is running, so entering again does not
        // reload.
        if (payload == null && !active) {
            startLoad("index", null, 0);
        }
        Config.repaintNeeded = true;
    }

    /**
     * Called when the server's list version changed and the cached pages were deleted: the shown
     * page is fetched again, without the wait box, under a 30-second RefreshTimeoutTask.
     */
    public final void refresh() {
        // Skipped while no page exists or while a page load runs, so a refresh never overlaps a
        // load.
        if (payload == null || active) {
            return;
        }
        refreshConnection = new HttpConnector();
        Timer refreshTimer = new Timer();
        // The fetch below blocks this thread. The timer is cancelled as soon as the fetch returns,
        // whatever the result.
        refreshTimer.schedule(new RefreshTimeoutTask(this), 30000L);
        Payload fresh = fetchPayload(pageId, refreshConnection);
        refreshTimer.cancel();
        // If a page load started in the meantime, it takes precedence and the refreshed page is
        // dropped.
        if (fresh != null && !active) {
            loadId = pageId;
            loadTitle = pageTitle;
            // Step 0 leaves the history unchanged.
            loadStep = 0;
            setPayload(fresh);
        }
        refreshConnection = null;
    }

    /**
     * Starts a page load on its own thread. active and loadState -1 mark it as running, a
     * 30-second LoadTimeoutTask guards it, and step tells setPayload how to move the history.
     */
    private void startLoad(String id, String title, int step) {
        loadId = id;
        loadTitle = title;
        loadStep = step;
        active = true;
        loadState = -1;
        // A leftover follow-up or no-answer state is cleared so that only this load's wait state
        // shows.
        status = -2;
        showMessage("Загрузка...", true, 0);
        loadConnection = new HttpConnector();
        loadTimer = new Timer();
        loadTimer.schedule(new LoadTimeoutTask(this), 30000L);
        new Thread(new LoadRunnable(this, id, 0)).start();
        Config.repaintNeeded = true;
    }

    private static String pageUrl(String id) {
        // The id is URL-encoded as UTF-8 before it goes into the query string.
        return HOST + "MusicList.aspx?id=" + UrlEncoder.encodeWithCharset(id, "UTF-8") + common();
    }

    private static String songUrl(String page, String id) {
        return HOST + page + "?id=" + UrlEncoder.encodeWithCharset(id, "UTF-8") + common();
    }

    private static String common() {
        // Every request carries the same device and client parameters.
        return "&imei=" + Config.imei + "&ver=" + 23000 + "&os=" + 18 + "&rptc=143";
    }

    /**
     * Reads page id from its cache file or, when there is none or connection is given, from the
     * server (with connection, else loadConnection), and caches a good reply. Null when neither
     * gives a page with errcode 0.
     */
    public final Payload fetchPayload(String id, Object connection) {
        // The cache file is named after the page id. For example, id "index" gives <root><data
        // folder>index.xml.
        String cacheFile = Config.rootPath + Config.dataFolder + id + ".xml";
        Payload page = null;
        // When a connection is given, as in refresh, the cache is skipped and the server is always
        // asked.
        if (connection == null) {
            InputStream in = FileControl.readFile(cacheFile, new int[1]);
            if (in != null) {
                page = ListParser.parse(in);
                if (page.status == 0) {
                    // no request is made, so the page load's 30-second timer must not fire
                    loadTimer.cancel();
                    return page;
                }
            }
        }
        // Without a given connection, the page load's own connector and timer are used.
        HttpConnector c = connection == null ? loadConnection : (HttpConnector) connection;
        c.fetch(pageUrl(id), Config.apnIndex);
        // Only the page load's timer is cancelled here; refresh cancels its own.
        if (c == loadConnection) {
            loadTimer.cancel();
        }
        if (!c.success) {
            // The connector is reset on both paths after the fetch.
            c.reset();
            showMessage("Нет связи с сервером", true, 45);
            return null;
        }
        byte[] data = c.data;
        c.reset();
        page = ListParser.parse(new ByteArrayInputStream(data));
        // A page whose status is not 0 is neither shown nor written to the cache.
        if (page.status != 0) {
            showMessage("Нет данных", true, 45);
            return null;
        }
        // Only a reply with status 0 ever becomes the cache file.
        FileControl.writeFile(cacheFile, data);
        return page;
    }

    /**
     * Shows a loaded page: its rows become the page menu under the search box.
     */
    public final void setPayload(Payload page) {
        // The history moves before pageId changes. Opening a sub page (1) pushes the page being
        // left, going back (-1) pops the parent now being shown, and a reload (0) leaves the
        // history as it is.
        if (loadStep == 1 && pageId != null) {
            history.addElement(new String[]{pageId, pageTitle});
        } else if (loadStep == -1 && history.size() > 0) {
            history.removeElementAt(history.size() - 1);
        }
        payload = page;
        pageId = loadId;
        pageTitle = loadTitle;
        int rowHeight = Resources.fontHeights[26] + 6;
        ItemListPanel items = new ItemListPanel(width - 10, rowHeight);
        for (int i = 0; i < page.entries.size(); i++) {
            PlaylistItem entry = (PlaylistItem) page.entries.elementAt(i);
            LabelItem row = new LabelItem(entry.name, null, width - 20, rowHeight);
            // The artist is appended only when present, as in "Song - Singer".
            if (entry.artist != null && entry.artist.length() > 0) {
                row.text = entry.name + " - " + entry.artist;
            }
            row.setSubText(entry.subText);
            row.setAlign(entry.align);
            items.addItem(row);
        }
        items.alignX = 10;
        // A null title, which marks the home page, shows the fixed heading.
        LabelItem header = new LabelItem(pageTitle == null ? "Музыка онлайн" : pageTitle, null, width - 10, rowHeight);
        header.alignX = 5;
        listMenu = new PopupMenu(header, items, width - 10, rowHeight);
        listMenu.setImages(Resources.frameImage, Resources.frameImage);
        listMenu.listener = this;
        // If the page menu had the keys, the new menu takes them at once.
        if (focus == 1) {
            listMenu.setVisible(true);
            listMenu.setMode(2);
        }
        // Each new page starts scrolled to the top.
        scroll = 0;
        Config.repaintNeeded = true;
    }

    /**
     * Starts the lookup of an order. Mode 1: song information (SongInfoTask); 3: song order
     * information (OrderInfoTask, SongOrderParser); 2 (search box) and 4 (ring-tone row): ring-tone
     * order information (OrderInfoTask, OrderXmlParser). item is the catalogue row, whose url
     * replaces the built address when it has one.
     */
    public final void startFetch(String key, Object item, int mode) {
        this.mode = mode;
        String itemUrl = item == null ? null : ((PlaylistItem) item).url;
        String address;
        Runnable task;
        switch (mode) {
            case 1:
                address = itemUrl != null ? itemUrl : songUrl("SongInfo.aspx", key);
                task = new SongInfoTask(this, address);
                break;
            case 3:
                address = itemUrl != null ? itemUrl : songUrl("SongOrderInfo.aspx", key);
                task = new OrderInfoTask(this, address);
                break;
            default:
                // Only the search box clears audition mode here. A ring-tone row has already
                // cleared it in openItem, and the song modes keep what openItem set.
                if (mode == 2) {
                    auditionMode = false;
                }
                address = itemUrl != null ? itemUrl
                        : AppNetwork.buildRingOrderUrl(key, 0, 0) + common();
                task = new OrderInfoTask(this, address);
                break;
        }
        // The previous lookup's results are dropped before the new one starts.
        order = null;
        songInfo = null;
        lookupState = -1;
        // A single connector is kept and reused: an existing one is closed first, otherwise a new
        // one is made.
        if (connector != null) {
            connector.close();
        } else {
            connector = new HttpConnector();
        }
        timer = new Timer();
        // The lookup is guarded by a 30-second LookupTimeoutTask, and cancelTask stops this timer.
        timer.schedule(new LookupTimeoutTask(this), 30000L);
        thread = new Thread(task);
        thread.start();
        Config.repaintNeeded = true;
    }

    /**
     * Puts the result of a lookup on a panel. An order (OrderInfo) with code 0 shows name, artist,
     * size and price and offers the order; song information (Triple) offers to fetch the song.
     */
    public final void showResult(Object found) {
        // result is cleared so that confirm treats OK as the order's follow-up and not as the
        // report.
        result = null;
        if (found instanceof Triple) {
            Triple song = (Triple) found;
            // A song is fetched from SongOrder.aspx with its id, and orderType 2 sends confirm to
            // AddSongTask.
            url = songUrl("SongOrder.aspx", song.first);
            orderType = 2;
            // The title follows the choice from the action menu: auditionAction 0 means listen,
            // anything else means download.
            setPanel(new ColorTextPanel("- " + (auditionAction == 0 ? "Прослушать" : "Скачать") + " -",
                    "Название:" + song.third + "\nИсполнитель:" + song.second, "ОК", "Отмена", 26));
            state = 1;
        } else {
            OrderInfo info = (OrderInfo) found;
            // Both "0" and "000000" count as success.
            if ("0".equals(info.returnCode) || "000000".equals(info.returnCode)) {
                // The service id, singer and song name are kept as songInfo for the follow-up
                // tasks.
                songInfo = new Triple();
                songInfo.first = info.serviceId;
                songInfo.second = info.singerName;
                songInfo.third = info.songName;
                url = info.downloadAddress;
                baseUrl = info.downloadAddress;
                // a song's order is always answered with the file
                orderType = mode == 3 ? 2 : info.orderType;
                StringBuffer text = new StringBuffer();
                text.append("Название:").append(info.songName);
                text.append("\nИсполнитель:").append(info.singerName);
                // The size is shown in whole kilobytes. For example, 3,500,000 bytes shows as
                // 3417K.
                text.append("\nРазмер:").append(info.songSize / 1024).append("K");
                text.append("\nЦена (юань):").append(info.price);
                setPanel(new ColorTextPanel("- Заказ -", text.toString(), "Заказ", "Возврат", 26));
                state = 1;
            } else if ("999999".equals(info.returnCode) || "900001".equals(info.returnCode)
                    || "900002".equals(info.returnCode)) {
                // These codes show the server's own description with OK only; any other code shows
                // a fixed error.
                setPanel(new ColorTextPanel("- Информация -", info.returnDesc, "ОК", null, 26));
                state = 2;
            } else {
                setPanel(new ColorTextPanel("- Информация -", "Ошибка!Повторите попытку позже", "ОК", null, 26));
                state = 2;
            }
        }
        // busy puts up the panel layer that handleKey and drawContent check.
        busy = true;
        Config.repaintNeeded = true;
    }

    /**
     * Adds the file of an ordered ring tone (OrderInfo.url) to the download list, as
     * <root><ringFolder><unique name>.<format>.
     */
    public final void showList(Object ordered) {
        OrderInfo info = (OrderInfo) ordered;
        queueFile(info.url, info, Config.ringFolder);
    }

    private static void queueFile(String fileUrl, OrderInfo info, String folderName) {
        String folder = Config.rootPath + folderName;
        // An order with no format gets the mp3 extension.
        String ext = info.songFormat != null && info.songFormat.length() > 0 ? info.songFormat : "mp3";
        // The name is made unique within the folder and the extension appended. For example,
        // format amr gives <root><folder><unique name>.amr.
        String filePath = folder + FileControl.uniqueFileName(folder, info.songName, ext) + "." + ext;
        DownloadEntry entry = new DownloadEntry(fileUrl, filePath, true);
        // the size the order gave: a song larger than the free space is refused
        entry.total = info.songSize;
        entry.setInfo(info.songName, info.singerName, info.serviceId);
        TextUtil.enqueueDownload(Config.downloadList, entry);
    }

    /**
     * OK on a panel: an order question runs its follow-up, the registration question sends the
     * report, a notice closes.
     */
    private void confirm() {
        // Any panel that is not an OK/Cancel question just closes.
        if (state != 1) {
            closePanel();
            return;
        }
        // status -1 shows the wait box and holds the keys until the follow-up sets a new status.
        status = -1;
        Config.repaintNeeded = true;
        if (result != null) {
            // the question of SendSmsCheckTask
            new Thread(new SendReportTask(this)).start();
            return;
        }
        // orderType 0 fetches the song, 1 sends the check, and 3 queues a free file right here. 2
        // and any other value add the song.
        switch (orderType) {
            case 0:
                new Thread(new FetchSongTask(this)).start();
                break;
            case 1:
                new Thread(new SendSmsCheckTask(this)).start();
                break;
            case 3: {
                // order holds the OrderInfo stored by the lookup.
                OrderInfo info = (OrderInfo) order;
                queueFile(info.downloadAddress, info, Config.downloadFolder);
                setPanel(new ColorTextPanel("Информация", "Бесплатная музыка \"" + info.songName
                        + "\"Была добавлена в список загрузки", "ОК", null, 26));
                state = 2;
                // Queuing makes no request, so status goes straight back to idle and the notice is
                // shown.
                status = -2;
                break;
            }
            default:
                new Thread(new AddSongTask(this)).start();
                break;
        }
    }

    private void closePanel() {
        busy = false;
        panel = null;
        state = 0;
        result = null;
        Config.repaintNeeded = true;
    }

    /**
     * Stops the request in progress: a page load or a lookup. A follow-up runs to its end.
     */
    private void cancelTask() {
        // A page load is stopped ahead of a lookup. For a page load, only its timer and connection
        // are stopped here.
        if (active) {
            loadTimer.cancel();
            loadConnection.close();
        } else if (lookupState == -1) {
            timer.cancel();
            // The thread is dropped, the connection closed and the state set to idle, which
            // removes the wait box.
            thread = null;
            connector.close();
            lookupState = -2;
        }
        Config.repaintNeeded = true;
    }

    /**
     * Shows the lcdui form that edits the search text; NameCommandListener takes it back.
     */
    public final void showScreen(Display display, MainCanvas canvas) {
        nameForm = new Form("Поиск");
        // The field starts with the current search text and takes at most 30 characters.
        nameField = new TextField("Название", name, 30, TextField.ANY);
        nameForm.append(nameField);
        nameForm.addCommand(okCommand);
        nameForm.addCommand(backCommand);
        nameForm.setCommandListener(new NameCommandListener(this, display, canvas));
        display.setCurrent(nameForm);
    }

    /**
     * -1 when nothing runs; 0 a page load, 1 a lookup, 2 a follow-up.
     */
    public final int selectedTask() {
        // Checked in this order, so a page load is reported ahead of a lookup, and a lookup ahead
        // of a follow-up.
        if (loadState == -1) {
            return 0;
        }
        if (lookupState == -1) {
            return 1;
        }
        if (status == -1) {
            return 2;
        }
        return -1;
    }

    /**
     * True on the home page with nothing over it; Back then leaves the application.
     */
    public final boolean isListMode() {
        return !busy && actionMenu == null && history.size() == 0;
    }

    public final boolean isConfirming() {
        // A panel waits for an answer only while no follow-up is running.
        return busy && status != -1;
    }

    public final boolean isEditing() {
        return nameForm != null && nameForm.isShown();
    }

    public final boolean isBusy() {
        return busy;
    }

    /**
     * True on the home page, whose title is the page's title image; a sub page draws its own
     * title with drawTitle.
     */
    public final boolean hasCustomTitle() {
        return pageTitle == null;
    }

    public final void drawTitle(Graphics g) {
        g.setFont(Resources.fonts[26]);
        g.setColor(0xffffff);
        // The title's baseline sits in the middle of the title bar. With a 16-pixel font it is at
        // (30 + 16) / 2 = 23.
        g.drawString(pageTitle == null ? "" : pageTitle, width / 2, (TOP + Resources.fontHeights[26]) / 2, Graphics.HCENTER | Graphics.BOTTOM);
    }

    public final void drawBackground(Graphics g, boolean sliding) {
        // Photo mode 0 prefers the photo, then the wallpaper, then the logo at the bottom right.
        // Any other mode shows only the logo.
        if (Config.photoMode == 0) {
            if (Config.photoLoader.photo != null) {
                g.drawImage(Config.photoLoader.photo, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else if (Resources.wallpaper != null) {
                g.drawImage(Resources.wallpaper, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else if (Resources.backgroundLogo != null) {
                g.drawImage(Resources.backgroundLogo, width, height, Graphics.BOTTOM | Graphics.RIGHT);
            }
        } else if (Resources.backgroundLogo != null) {
            g.drawImage(Resources.backgroundLogo, width, height, Graphics.BOTTOM | Graphics.RIGHT);
        }
        // The cover is not drawn while the page slides.
        if (!sliding && Config.coverImage != null) {
            ImageUtil.drawCover(g, Config.coverImage, Resources.coverLayout[2], Resources.coverLayout[3], Config.coverWidth,
                    Config.coverHeight, 16, 20, Resources.coverLayout[2], Resources.coverLayout[3], Resources.coverLayout[4],
                    Resources.coverLayout[5]);
        }
    }

    /**
     * Draws the search box and the page, then whatever lies over them: the action menu, the wait
     * or no-answer box, or the panel.
     */
    public final void drawContent(Graphics g, boolean sliding) {
        // The content runs from TOP to height - TOP. For example, on a 320-pixel screen it runs
        // from 30 to 290.
        int bottom = height - TOP;
        searchMenu.setBounds(0, TOP, width, bottom - TOP);
        searchMenu.alignX = 5;
        searchMenu.alignY = TOP + 5 + scroll;
        searchMenu.paint(g);
        if (listMenu != null) {
            listMenu.setBounds(0, TOP, width, bottom - TOP);
            listMenu.alignX = 5;
            // The page menu starts 5 pixels below the search box, and both shift by scroll, which
            // is never above 0.
            listMenu.alignY = searchMenu.alignY + searchMenu.updateHeight() + 5;
            listMenu.updateHeight();
            listMenu.paint(g);
        }
        // The clip is reset to the full screen before the overlays are drawn.
        g.setClip(0, 0, width, height);
        g.setFont(Resources.fonts[26]);
        if (messageShown) {
            g.setColor(0xffffff);
            g.drawString(message, width / 2, bottom - 2, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (actionMenu != null) {
            actionMenu.setBounds(0, TOP, width, bottom - TOP);
            actionMenu.alignX = 30;
            actionMenu.alignY = (height - actionMenu.updateHeight()) / 2;
            actionMenu.paint(g);
            g.setClip(0, 0, width, height);
        }
        int boxX = Resources.dialogLayout[3];
        int boxY = Resources.dialogLayout[4];
        String text = null;
        // The wait and no-answer boxes are drawn in place of the panel.
        if (status == -1 || lookupState == -1) {
            text = "Обработка запроса";
        } else if (status == -3 || lookupState == -3) {
            text = "Сервер не отвечает!";
        }
        if (text != null) {
            TextUtil.drawFrame(Resources.dialogFrame, boxX, boxY, g);
            g.setFont(Resources.fonts[Resources.dialogLayout[0]]);
            g.setColor(0xffffff);
            g.drawString("Информация", width / 2, boxY + Resources.fontHeights[Resources.dialogLayout[0]] + 5, Graphics.HCENTER | Graphics.BOTTOM);
            g.drawString(text, width / 2, boxY + Resources.dialogFrame.height / 2, Graphics.HCENTER | Graphics.TOP);
        } else if (busy && panel != null) {
            panel.paint(g, boxX, boxY, Resources.dialogFrame.width, Resources.dialogFrame.height);
        }
    }

    /**
     * Up and down repeat while held (after the hold threshold); the message line runs out.
     */
    public final void update() {
        // Repeat starts once holdTicks passes Config.holdFrames, then fires on every update until
        // release.
        if (heldKey != 0 && ++holdTicks > Config.holdFrames) {
            handleKey(heldKey);
        }
        // A message with 0 frames stays until it is replaced; otherwise it disappears after that
        // many updates, for example 45.
        if (messageShown && messageTicks > 0 && --messageTicks == 0) {
            messageShown = false;
        }
    }

    public final void keyPressed(int keyCode) {
        // Only up and down are recorded for repeat.
        if (keyCode == -1 || keyCode == -2) {
            heldKey = keyCode;
            holdTicks = 0;
        }
        handleKey(keyCode);
        Config.repaintNeeded = true;
    }

    public final void keyReleased() {
        heldKey = 0;
        holdTicks = 0;
    }

    private void handleKey(int keyCode) {
        // Keys go to the first layer that applies: the panel, the no-answer box, a running task,
        // the action menu, then the page.
        if (busy && status != -1) {
            if (keyCode == -6 || keyCode == -5) {
                confirm();
            } else if (keyCode == -7) {
                closePanel();
            } else if (keyCode == -1) {
                panel.scrollUp();
            } else if (keyCode == -2) {
                panel.scrollDown();
            }
            return;
        }
        if (status == -3 || lookupState == -3) {
            // Fire, OK or Back dismisses the no-answer box, and both states return to idle.
            if (keyCode == -5 || keyCode == -6 || keyCode == -7) {
                status = -2;
                lookupState = -2;
            }
            return;
        }
        // While a task runs, only Back does anything, and it cancels the task.
        if (selectedTask() >= 0) {
            if (keyCode == -7) {
                cancelTask();
            }
            return;
        }
        if (actionMenu != null) {
            if (keyCode == -7) {
                actionMenu = null;
            } else {
                // In the action menu the left soft key acts as fire.
                actionMenu.handleKey(keyCode == -6 ? -5 : keyCode);
            }
            return;
        }
        switch (keyCode) {
            case -6:
                if (isListMode()) {
                    // the menu key of the home page opens the download manager
                    KuGouPlayer.controller.setScreen(10);
                    return;
                }
                // Away from the home page the left soft key acts as fire.
                keyCode = -5;
                break;
            case -7:
                // Back loads the parent with step -1 so that setPayload pops it. With no history,
                // Back does nothing here.
                if (history.size() > 0) {
                    String[] parent = (String[]) history.lastElement();
                    startLoad(parent[0], parent[1], -1);
                }
                return;
        }
        if (focus == 0) {
            // Down from the last search row hands the keys to the page menu, but only when a page
            // is loaded.
            if (keyCode == -2 && searchMenu.getSelectedItem() == searchItem && listMenu != null) {
                focus = 1;
                searchMenu.setVisible(false);
                listMenu.setVisible(true);
                listMenu.setMode(1);
                return;
            }
            searchMenu.handleKey(keyCode);
        } else if (listMenu != null) {
            listMenu.handleKey(keyCode);
        }
    }

    /**
     * Events of the page menu and of the action menu: leaving the top of the page gives the keys
     * back to the search box, "over_screen" scrolls, "enter" opens the row.
     */
    public final void onEvent(ScreenElement source, String event, Object data) {
        if (event.equals("over_screen")) {
            // data is the overflow in pixels; scroll is kept at or below 0.
            scroll = Math.min(0, scroll + ((Integer) data).intValue());
        } else if (event.equals("none_prev") && source == listMenu) {
            focus = 0;
            scroll = 0;
            listMenu.setVisible(false);
            searchMenu.focusLast();
        } else if (event.equals("enter") && source == actionMenu) {
            // 0 means listen and 1 means download; showResult reads this for the panel title.
            auditionAction = actionMenu.getSelectedIndex();
            actionMenu = null;
            // A free song (msg 0) looks up song information (mode 1); a priced song looks up the
            // song order (mode 3).
            startFetch(selectedItem.id, selectedItem, selectedItem.msg == 0 ? 1 : 3);
        } else if (event.equals("enter") && source == listMenu) {
            openItem((PlaylistItem) payload.entries.elementAt(listMenu.getSelectedIndex()));
        }
        Config.repaintNeeded = true;
    }

    /**
     * A sub page opens; a song (msg 0 free, 1 with price) first asks whether to listen or to
     * download; a ring tone (msg 2) is looked up at once.
     */
    private void openItem(PlaylistItem item) {
        selectedItem = item;
        // Any non-zero dir marks a sub page.
        if (item.dir != 0) {
            startLoad(item.id, item.name, 1);
            return;
        }
        if (item.msg == 2) {
            auditionMode = false;
            // A ring tone is looked up by its name, not by its id.
            startFetch(item.name, item, 4);
            return;
        }
        auditionMode = true;
        int rowHeight = Resources.fontHeights[26] + 6;
        ItemListPanel choices = new ItemListPanel(width - 60, rowHeight);
        choices.addItem(new LabelItem("Прослушать", null, width - 70, rowHeight));
        choices.addItem(new LabelItem("Скачать", null, width - 70, rowHeight));
        choices.alignX = 35;
        actionMenu = new PopupMenu(null, choices, width - 60, rowHeight);
        actionMenu.setImages(Resources.frameImage, Resources.frameImage);
        actionMenu.listener = this;
        actionMenu.setVisible(true);
    }

    public final void showMessage(String text, boolean shown, int frames) {
        message = text;
        messageShown = shown;
        messageTicks = frames;
        Config.repaintNeeded = true;
    }

    // accessors of the tasks

    public final String getUrl() {
        return url;
    }

    public final String getBaseUrl() {
        return baseUrl;
    }

    public final Parser getReplyParser() {
        return replyParser;
    }

    public final void setReplyParser(Parser replyParser) {
        this.replyParser = replyParser;
    }

    public final Triple getResult() {
        return result;
    }

    public final void setResult(Triple result) {
        this.result = result;
    }

    public final int getMode() {
        return mode;
    }

    public final Triple getSongInfo() {
        return songInfo;
    }

    public final void setSongInfo(Triple songInfo) {
        this.songInfo = songInfo;
    }

    public final boolean isAuditionMode() {
        return auditionMode;
    }

    public final int getAuditionAction() {
        return auditionAction;
    }

    public final PlaylistPlayer getPlaylist() {
        return playlist;
    }

    public final void setPanel(ColorTextPanel panel) {
        this.panel = panel;
    }

    /**
     * Puts up (true) or takes down (false) the panel layer.
     */
    public final void setBusy(boolean busy) {
        this.busy = busy;
    }

    public final void setState(int state) {
        this.state = state;
    }

    public final void setStatus(int status) {
        this.status = status;
        Config.repaintNeeded = true;
    }

    public final Thread getThread() {
        return thread;
    }

    public final HttpConnector getConnector() {
        return connector;
    }

    public final Timer getTimer() {
        return timer;
    }

    public final Parser getSongInfoParser() {
        return songInfoParser;
    }

    public final void setLookupState(int lookupState) {
        this.lookupState = lookupState;
        Config.repaintNeeded = true;
    }

    public final OrderXmlParser getOrderParser() {
        return orderParser;
    }

    public final SongOrderParser getSongParser() {
        return songParser;
    }

    public final Object getOrder() {
        return order;
    }

    public final void setOrder(Object order) {
        this.order = order;
    }

    /**
     * Static accessors used by the helper classes of the search form and of page loading.
     */
    static String getName(DownloadScreen self) {
        return self.name;
    }

    static String setName(DownloadScreen self, String name) {
        return self.name = name;
    }

    static TextField getNameField(DownloadScreen self) {
        return self.nameField;
    }

    static Command getOkCommand(DownloadScreen self) {
        return self.okCommand;
    }

    static Command getBackCommand(DownloadScreen self) {
        return self.backCommand;
    }

    static boolean setActive(DownloadScreen self, boolean active) {
        return self.active = active;
    }

    static int setLoadState(DownloadScreen self, int loadState) {
        return self.loadState = loadState;
    }

    static HttpConnector getLoadConnection(DownloadScreen self) {
        return self.loadConnection;
    }

    static HttpConnector getRefreshConnection(DownloadScreen self) {
        return self.refreshConnection;
    }
}
