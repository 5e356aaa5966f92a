import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * This form looks up ringtone orders for a song. It edits title and artist, runs the request on a
 * worker thread with a 30-second timeout, and then shows the result in a dialog. state -2 means
 * idle, -1 means request in flight, and -3 means server timeout. status -1 means a follow-up task
 * is running.
 */
public final class DownloadForm {

    private int screenWidth;
    private int screenHeight;
    public String title;
    public String artist;
    private int offsetA;
    private int offsetB;
    private int fontIndex = 26;
    public boolean active;
    public boolean requesting;
    public boolean dialogShown;
    private TextField titleField;
    private TextField artistField;
    private static Command downloadCommand = new Command("Достигать", Command.OK, 0);
    private static Command backCommand = new Command("Возврат", Command.BACK, 0);
    private int status;
    private int state;
    private int subState;
    private int resultState;
    private ColorTextPanel dialog;
    private OrderXmlParser orderParser = new OrderXmlParser();
    private OrderInfo selectedSong;
    private HttpConnector connection;
    private String url = "http://";
    private Parser loader;
    private Triple reply;
    private Thread worker;
    private Timer timeout;
    private FileControl fileUtils;

    public DownloadForm() {
        this.screenWidth = Config.screenWidth;
        this.screenHeight = Config.screenHeight;
        this.fileUtils = new FileControl();
    }

    /**
     * Takes title and artist from the tag. The playback position and duration are sent as offsets
     * only when this song is the one currently playing; otherwise both stay 0.
     */
    public final void setSong(Id3Tag song, PlaylistPlayer player) {
        if (song == null) {
            return;
        }
        String[] names = TrackInfoLoader.splitArtistAndTitle(song, true);
        this.title = names[0];
        this.artist = names[1];
        this.offsetA = 0;
        this.offsetB = 0;
        if (song.equals(player.currentTrack)) {
            this.offsetA = (int) TextUtil.toSeconds(player.getMediaTime());
            this.offsetB = (int) TextUtil.toSeconds(player.getDuration());
        }
        this.state = -2;
        this.dialogShown = false;
        this.active = true;
    }

    /**
     * Splits on the first '-', then a full-width hyphen, then a space. The text after the
     * separator is the title, and the text before it is the artist. "A - B" gives artist "A" and
     * title "B". With no separator, the whole text is the title and the artist is empty.
     */
    public final void setSongFromText(String text) {
        if (text == null) {
            return;
        }
        // Split "artist - title" on a hyphen, a full-width hyphen or a space
        int indexOf;
        if ((indexOf = text.indexOf('-')) == -1) {
            indexOf = text.indexOf('－');
        }

        if (indexOf == -1) {
            indexOf = text.indexOf(' ');
        }
        if (indexOf != -1) {
            this.title = text.substring(indexOf + 1).trim();
            this.artist = text.substring(0, indexOf).trim();
        } else {
            this.title = text;
            this.artist = "";
        }
        // substring and trim never return null, so these null guards have no effect with the code
        // above.
        if (this.title == null) {
            this.title = "";
        }
        if (this.artist == null) {
            this.artist = "";
        }
        this.offsetA = 0;
        this.offsetB = 0;
        this.state = -2;
        this.dialogShown = false;
        this.active = true;
    }

    public final void dismiss() {
        this.active = false;
        Config.repaintNeeded = true;
    }

    /**
     * Paints the dialog or the title input box when idle. After that, it paints the status frame
     * only while a request or follow-up task is running, or the timeout notice for state -3.
     */
    public final void paint(Graphics graphics, int x, int y, int width, int height) {
        if (state == -2) {
            if (dialogShown) {
                this.dialog.paint(graphics, Resources.dialogLayout[3], Resources.dialogLayout[4], Resources.dialogFrame.width, Resources.dialogFrame.height);
            } else if (!requesting && active) {
                graphics.setColor(16777215);
                graphics.fillRect(0, y, width, 60);
                graphics.setColor(13421772);
                graphics.drawRect(0, y, width, 60);
                int boxWidth = width - 20;
                y += 5;
                graphics.setFont(Resources.fonts[fontIndex]);
                graphics.setColor(0);
                graphics.drawString("Название песни:", 10, y, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(13421772);
                // The box is centred, so its x is (width - boxWidth) / 2. With a 20-pixel margin
                // this is always 10.
                int boxX = 0 + (width - boxWidth) / 2;
                y += 20;
                graphics.fillRect(boxX, y, boxWidth, 20);
                graphics.setClip(boxX, y, boxWidth, 20);
                boxX += 2;
                graphics.setColor(0);
                graphics.drawString(title, boxX, y + 20, Graphics.BOTTOM | Graphics.LEFT);
                int stringWidth = Resources.fonts[fontIndex].stringWidth(title);
                // A caret is drawn just after the end of the title text.
                graphics.drawLine(boxX + stringWidth, y + 3, boxX + stringWidth, y + 20 - 3);
            }
        }
        Graphics gfx = graphics;
        DownloadForm self = this;
        int clipX = Resources.dialogLayout[3];
        int clipY = Resources.dialogLayout[4];
        gfx.setFont(Resources.fonts[Resources.dialogLayout[0]]);
        int textY;
        // textY centres one line of text in a 24-pixel header on screens narrower than 200 pixels,
        // or a 30-pixel header otherwise. For a 16-pixel font on a narrow screen: (24-16)/2 + 16 =
        // 20.
        if (self.screenWidth < 200) {
            textY = (24 - Resources.fontHeights[Resources.dialogLayout[0]]) / 2 + Resources.fontHeights[Resources.dialogLayout[0]];
        } else {
            textY = (30 - Resources.fontHeights[Resources.dialogLayout[0]]) / 2 + Resources.fontHeights[Resources.dialogLayout[0]];
        }
        // The busy frame is skipped unless state or status is -1. In that case only the timeout
        // notice (state -3) is painted.
        if (self.status != -1 && self.state != -1) {
            if (self.state == -3) {
                gfx.setClip(clipX, clipY, Resources.dialogFrame.width, Resources.dialogFrame.height);
                TextUtil.drawFrame(Resources.dialogFrame, clipX, clipY, gfx);
                gfx.setColor(16777215);
                gfx.drawString("Информация", self.screenWidth / 2, clipY + textY, Graphics.BOTTOM | Graphics.HCENTER);
                gfx.drawString("Сервер не отвечает!", self.screenWidth / 2, self.screenHeight / 2 + Resources.fontHeights[Resources.dialogLayout[0]], Graphics.BOTTOM | Graphics.HCENTER);
            }
            return;
        }
        String message = "";
        if (self.state == -1) {
            message = "Рингтоны сейчас";
        } else if (self.status == -1) {
            message = "Обработка запроса";
        }
        gfx.setClip(clipX, clipY, Resources.dialogFrame.width, Resources.dialogFrame.height);
        TextUtil.drawFrame(Resources.dialogFrame, clipX, clipY, gfx);
        gfx.setColor(16777215);
        gfx.drawString("Информация", Resources.dialogLayout[5], Resources.dialogLayout[6], Graphics.BOTTOM | Graphics.HCENTER);
        gfx.drawString(message, self.screenWidth / 2, clipY + Resources.dialogFrame.height / 2, Graphics.TOP | Graphics.HCENTER);
    }

    public final void showEditForm(Display display, MainCanvas canvas) {
        Form form = new Form("Скачать");
        this.titleField = new TextField("Название", this.title, Math.max(this.title.length(), 15), 0);
        this.artistField = new TextField("Название исполнителя", this.artist, Math.max(this.artist.length(), 15), 0);
        form.append(this.titleField);
        form.append(this.artistField);
        form.addCommand(downloadCommand);
        form.addCommand(backCommand);
        form.setCommandListener(new DownloadFormListener(this, display, canvas));
        display.setCurrent(form);
    }

    /**
     * Any previous connection is aborted and then reused. The worker runs at top priority, and a
     * 30-second TimeoutTask is scheduled alongside it.
     */
    public final void startDownload() {
        this.requesting = true;
        this.dialogShown = false;
        // The query carries title and time offsets, followed by the device id, version, OS code
        // and a fixed rptc value.
        this.url = (new StringBuffer()).append(AppNetwork.buildRingOrderUrl(this.title, this.offsetA, this.offsetB)).append("&imei=").append(Config.imei).append("&ver=").append(23000).append("&os=").append(18).append("&rptc=143").toString();
        Config.repaintNeeded = true;
        String url = this.url;
        DownloadForm self = this;
        self.state = -1;
        if (self.connection != null) {
            self.connection.close();
        } else {
            self.connection = new HttpConnector();
        }
        TimeoutTask timeoutTask = new TimeoutTask(self);
        self.timeout = new Timer();
        self.timeout.schedule(timeoutTask, 30000L);
        self.worker = new Thread(new StreamLoadTask(self, url));
        self.worker.setPriority(Thread.MAX_PRIORITY);
        self.worker.start();
    }

    /**
     * Resets both state and status to idle, cancels the timer and aborts the connection. The
     * worker thread is only dereferenced here, not stopped.
     */
    public final void cancelDownload() {
        this.active = false;
        this.state = -2;
        this.status = -2;
        this.dialogShown = false;
        this.requesting = false;
        DownloadForm self = this;
        if (self.timeout != null) {
            self.timeout.cancel();
            self.timeout = null;
        }
        if (self.connection != null) {
            self.connection.close();
        }
        if (self.worker != null) {
            self.worker = null;
        }
        self.state = -2;
        self.status = -2;
    }

    /**
     * Keys are handled only while a dialog is shown. -6 and -5 confirm, -7 goes back, and -1 and
     * -2 scroll. subState picks the dialog stage: 0 is the order result, 1 is confirmation, and 2
     * is the final notice.
     */
    public final void handleCommand(int command) {
        if (dialogShown) {
            switch (subState) {
                case 0:
                    if (command == -7) {
                        cancelDownload();
                        active = false;
                        Config.repaintNeeded = true;
                        break;
                    }
                    if (command == -6 || command == -5) {
                        // resultState holds the orderType from the server. Each of the values 0 to
                        // 3 starts a different follow-up. Other values leave the dialog open.
                        switch (resultState) {
                            case 0: {
                                DownloadForm self = this;
                                dialogShown = false;
                                self.status = -1;
                                // A repaint is forced before the thread starts, so the busy frame
                                // (status -1) is visible while the task runs.
                                Config.repaintNeeded = true;
                                KuGouPlayer.controller.repaint();
                                KuGouPlayer.controller.serviceRepaints();
                                new Thread(new DownloadFallbackTask(self)).start();
                                break;
                            }
                            case 1: {
                                DownloadForm self = this;
                                dialogShown = false;
                                self.status = -1;
                                Config.repaintNeeded = true;
                                KuGouPlayer.controller.repaint();
                                KuGouPlayer.controller.serviceRepaints();
                                new Thread(new ResultTask(self)).start();
                                break;
                            }
                            case 2: {
                                DownloadForm self = this;
                                dialogShown = false;
                                self.status = -1;
                                Config.repaintNeeded = true;
                                KuGouPlayer.controller.repaint();
                                KuGouPlayer.controller.serviceRepaints();
                                new Thread(new Mp3DownloadTask(self)).start();
                                break;
                            }
                            case 3: {
                                dialogShown = false;
                                String ext = "mp3";
                                String name = this.selectedSong.songName;
                                String query = Config.downloadFolder;
                                // The target is rootPath + downloadFolder + a unique name +
                                // ".mp3". This keeps an existing file from being overwritten.
                                String filePath = (new StringBuffer()).append(Config.rootPath).append(query).append(FileControl.uniqueFileName((new StringBuffer()).append(Config.rootPath).append(query).toString(), name, ext)).append(".").append(ext).toString();
                                DownloadEntry entry;
                                (entry = new DownloadEntry(this.url, filePath, true)).setInfo(this.selectedSong.songName, this.selectedSong.singerName, "0");
                                if (TextUtil.enqueueDownload(Config.downloadList, entry)) {
                                    Config.dialogs.show(new ColorTextPanel("Информация", (new StringBuffer()).append("Бесплатная музыка \"").append(name).append("\"Была добавлена в список загрузки").toString(), "ОК", null, 26));
                                }

                                subState = 2;
                                break;
                            }
                        }
                    }
                    break;
                case 1:
                    if (command == -6 || command == -5) {
                        status = -1;
                        dialogShown = false;
                        Config.repaintNeeded = true;
                        KuGouPlayer.controller.repaint();
                        KuGouPlayer.controller.serviceRepaints();
                        (new Thread(new ConfirmOrderTask(this))).start();
                        break;
                    }
                    if (command == -7) {
                        dialogShown = false;
                        active = false;
                        Config.repaintNeeded = true;
                    }
                    break;
                case 2:
                    if (command == -6 || command == -5) {
                        dialogShown = false;
                        this.requesting = false;
                        active = false;
                        Config.repaintNeeded = true;
                        break;
                    }
                    break;
            }
            // Scroll keys are handled after the substate switch, whatever the stage.
            if (command == -1) {
                this.dialog.scrollUp();
            } else if (command == -2) {
                this.dialog.scrollDown();
            }
        }
    }

    /**
     * Returns true once neither a request nor a follow-up task is in progress.
     */
    public final boolean isReady() {
        if (this.state != -1 && this.status != -1) {
            return true;
        }
        return false;
    }

    static Command getDownloadCommand() {
        return downloadCommand;
    }

    static TextField getTitleField(DownloadForm self) {
        return self.titleField;
    }

    static TextField getArtistField(DownloadForm self) {
        return self.artistField;
    }

    static Command getBackCommand() {
        return backCommand;
    }

    static HttpConnector getConnection(DownloadForm self) {
        return self.connection;
    }

    static int setState(DownloadForm self, int state) {
        return self.state = state;
    }

    static Thread getWorker(DownloadForm self) {
        return self.worker;
    }

    static Timer getTimeout(DownloadForm self) {
        return self.timeout;
    }

    static OrderXmlParser getOrderParser(DownloadForm self) {
        return self.orderParser;
    }

    static OrderInfo setSelectedSong(DownloadForm self, OrderInfo selectedSong) {
        return self.selectedSong = selectedSong;
    }

    static OrderInfo getSelectedSong(DownloadForm self) {
        return self.selectedSong;
    }

    /**
     * Builds the result dialog from the server reply. Code "0" is a valid order: it stores
     * orderType and downloadUrl and offers an "Order" button. The three known error codes show the
     * server message. Any other code shows a generic retry message. A null reply leaves the form
     * unchanged.
     */
    static void applyOrderResult(DownloadForm self, OrderInfo info) {
        OrderInfo info1 = info;
        DownloadForm self1 = self;
        if (info1 != null) {
            String heading = "";
            StringBuffer buffer = new StringBuffer();
            String leftText = null;
            // An error reply offers no follow-up, so confirming its dialog leaves it open.
            self1.resultState = -1;
            if (info1.returnCode.equals("0")) {
                heading = "- Рингтоны заказа -";
                self1.resultState = info1.orderType;
                self1.url = info1.downloadAddress;
                buffer.append("Название:");
                buffer.append(info1.songName);
                buffer.append("Исполнитель:");
                buffer.append(info1.singerName);
                buffer.append("Цена (юань):");
                buffer.append(info1.price);
                leftText = "Заказ";
            } else if (info1.returnCode.equals("999999")) {
                buffer.append(info1.returnDesc);
            } else if (info1.returnCode.equals("900001")) {
                buffer.append(info1.returnDesc);
            } else if (info1.returnCode.equals("900002")) {
                buffer.append(info1.returnDesc);
            } else {
                buffer.append("Ошибка!Повторите попытку позже");
            }
            self1.dialog = new ColorTextPanel(heading, buffer.toString(), leftText, "Возврат", 26);
            self1.dialogShown = true;
            self1.subState = 0;
        }
    }

    static Triple getReply(DownloadForm self) {
        return self.reply;
    }

    static ColorTextPanel setDialog(DownloadForm self, ColorTextPanel dialog) {
        return self.dialog = dialog;
    }

    static ColorTextPanel getDialog(DownloadForm self) {
        return self.dialog;
    }

    /**
     * Sets the dialog stage: 1 asks for confirmation, 2 is the final notice.
     */
    static int setSubState(DownloadForm self, int state) {
        return self.subState = state;
    }

    /**
     * The second parameter is ignored, and status is always reset to -2 (idle).
     */
    static int resetStatus(DownloadForm self, int state) {
        return self.status = -2;
    }

    static String getUrl(DownloadForm self) {
        return self.url;
    }

    static Parser getLoader(DownloadForm self) {
        return self.loader;
    }

    static Parser setLoader(DownloadForm self, Parser loader) {
        return self.loader = loader;
    }

    static Triple setReply(DownloadForm self, Triple reply) {
        return self.reply = reply;
    }
}
