/*
 * Holds a song's title and artist, lets the user edit them in a form, then sends a ringtone order
 * request over HTTP and walks the reply through a series of dialogs. setSong or setSongFromText
 * fills the fields and returns the form to the idle state. startDownload builds the request URL
 * and starts a worker thread with a 30-second timer. The static accessors expose private state to
 * other classes in the package, and applyOrderResult turns an order reply into a dialog whose
 * resultState picks the next task when handleCommand sees a confirm key. paint draws the title
 * box, the dialog, a progress message or the no-response notice, as selected by state, status and
 * dialogShown.
 */
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class DownloadForm {

    private int screenWidth;
    private int screenHeight;
    public String title;
    public String artist;
    private int position;
    private int duration;
    /**
     * Index into Resources.fonts for the title box text; this class never changes it.
     */
    private int fontIndex = 26;
    /**
     * Marks the form as on screen: setSong and setSongFromText set it, and dismiss, cancelDownload
     * and the final confirm clear it.
     */
    public boolean active;
    /**
     * Set by startDownload and cleared by cancelDownload or by confirming the final notice; while
     * it is set, paint skips the title box.
     */
    public boolean requesting;
    /**
     * While set, paint draws the dialog instead of the title box and handleCommand reacts to keys;
     * it is cleared before each follow-up task starts.
     */
    public boolean dialogShown;
    private TextField titleField;
    private TextField artistField;
    /**
     * Both commands are static, so getDownloadCommand and getBackCommand return the same objects
     * that showEditForm adds to every form.
     */
    private static Command downloadCommand = new Command("Достигать", Command.OK, 0);
    private static Command backCommand = new Command("Возврат", Command.BACK, 0);
    /**
     * -1 means an order step is running in the background, which makes paint show the processing
     * message; cancelDownload and resetStatus set it to -2.
     */
    private int status;
    /**
     * -2 is idle or editing, -1 is searching after startDownload, and -3 makes paint show the
     * no-response notice; only -1 keeps isReady false.
     */
    private int state;
    /**
     * Selects how handleCommand treats keys: 0 for an order result, 1 for a confirmation, 2 for
     * the final notice.
     */
    private int subState;
    /**
     * Copied from orderType on a successful reply; values 0 to 3 choose the follow-up in
     * handleCommand, and -1 means none.
     */
    private int resultState;
    private ColorTextPanel dialog;
    private OrderXmlParser orderParser = new OrderXmlParser();
    private OrderInfo selectedSong;
    private HttpConnector connection;
    /**
     * Holds the search URL built by startDownload, then the download address from a successful
     * order reply, which the case 3 download entry uses.
     */
    private String url = "http://";
    private Parser replyParser;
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
     * Index 0 of splitArtistAndTitle becomes the title and index 1 the artist. Position and
     * duration, in seconds, are read only when song is the player's current track; otherwise both
     * stay 0. A null song leaves every field untouched.
     */
    public final void setSong(Id3Tag song, PlaylistPlayer player) {
        if (song == null) {
            return;
        }
        String[] names = TrackInfoLoader.splitArtistAndTitle(song, true);
        this.title = names[0];
        this.artist = names[1];
        this.position = 0;
        this.duration = 0;
        if (song.equals(player.currentTrack)) {
            this.position = (int) TextUtil.toSeconds(player.getMediaTime());
            this.duration = (int) TextUtil.toSeconds(player.getDuration());
        }
        // Returning to state -2 and clearing dialogShown makes paint draw the title box rather
        // than a leftover dialog.
        this.state = -2;
        this.dialogShown = false;
        this.active = true;
    }

    /**
     * The full-width hyphen is tried only when there is no plain hyphen, and the space only when
     * neither hyphen is found. "A B-C" therefore splits at the hyphen, giving artist "A B" and
     * title "C". Text with no separator becomes the title, with an empty artist. Position and
     * duration are 0 because no player time applies.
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
        if (this.title == null) {
            this.title = "";
        }
        if (this.artist == null) {
            this.artist = "";
        }
        this.position = 0;
        this.duration = 0;
        this.state = -2;
        this.dialogShown = false;
        this.active = true;
    }

    /**
     * Only hides the form and asks for a repaint; unlike cancelDownload, it leaves any timer,
     * connection or worker as it is.
     */
    public final void dismiss() {
        this.active = false;
        Config.repaintNeeded = true;
    }

    /**
     * With state -2, draws either the dialog or, when no request is pending and the form is
     * active, a 60-pixel band with the title in a box. It then returns unless state or status is
     * -1, drawing only the no-response frame for state -3. Otherwise it draws the info frame with
     * a searching or processing message. The x and height arguments are not read.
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
                // The box is 20 pixels narrower than the area and centred. With width 240,
                // boxWidth is 220 and boxX is (240-220)/2 = 10, and the text starts 2 pixels
                // further in, at 12.
                int boxWidth = width - 20;
                y += 5;
                graphics.setFont(Resources.fonts[fontIndex]);
                graphics.setColor(0);
                graphics.drawString("Название песни:", 10, y, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(13421772);
                int boxX = 0 + (width - boxWidth) / 2;
                y += 20;
                graphics.fillRect(boxX, y, boxWidth, 20);
                // Clipping to the box keeps a long title from being drawn past its edges.
                graphics.setClip(boxX, y, boxWidth, 20);
                boxX += 2;
                graphics.setColor(0);
                graphics.drawString(title, boxX, y + 20, Graphics.BOTTOM | Graphics.LEFT);
                int stringWidth = Resources.fonts[fontIndex].stringWidth(title);
                // A vertical line just after the text, inset 3 pixels at top and bottom, acts as a
                // cursor at the end of the title.
                graphics.drawLine(boxX + stringWidth, y + 3, boxX + stringWidth, y + 20 - 3);
            }
        }
        int clipX = Resources.dialogLayout[3];
        int clipY = Resources.dialogLayout[4];
        graphics.setFont(Resources.fonts[Resources.dialogLayout[0]]);
        int textY;
        // The header band is 24 pixels tall on screens narrower than 200 and 30 otherwise, and the
        // baseline centres the font in it. With a 16-pixel font on a 176-wide screen, textY is
        // (24-16)/2+16 = 20.
        if (screenWidth < 200) {
            textY = (24 - Resources.fontHeights[Resources.dialogLayout[0]]) / 2 + Resources.fontHeights[Resources.dialogLayout[0]];
        } else {
            textY = (30 - Resources.fontHeights[Resources.dialogLayout[0]]) / 2 + Resources.fontHeights[Resources.dialogLayout[0]];
        }
        // When neither searching nor processing, only the state -3 notice is drawn before
        // returning, so in the idle state nothing is painted after the title box.
        if (status != -1 && state != -1) {
            if (state == -3) {
                graphics.setClip(clipX, clipY, Resources.dialogFrame.width, Resources.dialogFrame.height);
                TextUtil.drawFrame(Resources.dialogFrame, clipX, clipY, graphics);
                graphics.setColor(16777215);
                graphics.drawString("Информация", screenWidth / 2, clipY + textY, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.drawString("Сервер не отвечает!", screenWidth / 2, screenHeight / 2 + Resources.fontHeights[Resources.dialogLayout[0]], Graphics.BOTTOM | Graphics.HCENTER);
            }
            return;
        }
        String message = "";
        // Searching wins: when state and status are both -1, the searching message is shown.
        if (state == -1) {
            message = "Рингтоны сейчас";
        } else if (status == -1) {
            message = "Обработка запроса";
        }
        graphics.setClip(clipX, clipY, Resources.dialogFrame.width, Resources.dialogFrame.height);
        TextUtil.drawFrame(Resources.dialogFrame, clipX, clipY, graphics);
        graphics.setColor(16777215);
        graphics.drawString("Информация", Resources.dialogLayout[5], Resources.dialogLayout[6], Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawString(message, screenWidth / 2, clipY + Resources.dialogFrame.height / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Builds a new form on each call with title and artist prefilled. Each field's maximum size is
     * the larger of 15 and the text length, so the prefilled text always fits, as the TextField
     * constructor requires. Constraint 0 allows any text. The listener receives this form, the
     * display and the canvas.
     */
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
     * 30-second RingSearchTimeoutTask is scheduled alongside it.
     */
    public final void startDownload() {
        this.requesting = true;
        this.dialogShown = false;
        // Title, position and duration go into the order URL, followed by the device IMEI and
        // fixed version, OS and rptc query parameters.
        this.url = (new StringBuffer()).append(AppNetwork.buildRingOrderUrl(this.title, this.position, this.duration)).append("&imei=").append(Config.imei).append("&ver=").append(23000).append("&os=").append(18).append("&rptc=143").toString();
        Config.repaintNeeded = true;
        // State -1 makes paint show the searching message and keeps isReady false until state
        // changes again.
        this.state = -1;
        if (this.connection != null) {
            this.connection.close();
        } else {
            this.connection = new HttpConnector();
        }
        RingSearchTimeoutTask timeoutTask = new RingSearchTimeoutTask(this);
        this.timeout = new Timer();
        this.timeout.schedule(timeoutTask, 30000L);
        this.worker = new Thread(new RingSearchTask(this, this.url));
        this.worker.setPriority(Thread.MAX_PRIORITY);
        this.worker.start();
    }

    /**
     * Returns to idle with state and status both at -2 and every flag cleared. The timeout timer
     * is cancelled so it cannot fire later, and the connection is closed. The worker reference is
     * only dropped; the thread is not interrupted here.
     */
    public final void cancelDownload() {
        this.active = false;
        this.state = -2;
        this.status = -2;
        this.dialogShown = false;
        this.requesting = false;
        if (this.timeout != null) {
            this.timeout.cancel();
            this.timeout = null;
        }
        if (this.connection != null) {
            this.connection.close();
        }
        if (this.worker != null) {
            this.worker = null;
        }
        this.state = -2;
        this.status = -2;
    }

    /**
     * Does nothing unless a dialog is shown. -6 and -5 confirm. -7 cancels everything at stage 0
     * and only closes the dialog at stage 1. After the switch, -1 and -2 scroll the dialog at any
     * stage.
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
                    // resultState picks the follow-up: 0 starts TwoStepOrderTask, 1
                    // OrderCheckTask, 2 Mp3DownloadTask, and 3 queues a download directly. The -1
                    // left by an error reply matches no case, so that dialog stays open.
                    if (command == -6 || command == -5) {
                        switch (resultState) {
                            case 0: {
                                dialogShown = false;
                                status = -1;
                                // repaint followed by serviceRepaints paints the processing
                                // message before the task thread starts, so it appears even when
                                // the task finishes quickly.
                                Config.repaintNeeded = true;
                                KuGouPlayer.controller.repaint();
                                KuGouPlayer.controller.serviceRepaints();
                                new Thread(new TwoStepOrderTask(this)).start();
                                break;
                            }
                            case 1: {
                                dialogShown = false;
                                status = -1;
                                Config.repaintNeeded = true;
                                KuGouPlayer.controller.repaint();
                                KuGouPlayer.controller.serviceRepaints();
                                new Thread(new OrderCheckTask(this)).start();
                                break;
                            }
                            case 2: {
                                dialogShown = false;
                                status = -1;
                                Config.repaintNeeded = true;
                                KuGouPlayer.controller.repaint();
                                KuGouPlayer.controller.serviceRepaints();
                                new Thread(new Mp3DownloadTask(this)).start();
                                break;
                            }
                            case 3: {
                                dialogShown = false;
                                String ext = "mp3";
                                // The target is rootPath + downloadFolder + a unique name +
                                // ".mp3". This keeps an existing file from being overwritten.
                                String filePath = (new StringBuffer()).append(Config.rootPath).append(Config.downloadFolder).append(FileControl.uniqueFileName((new StringBuffer()).append(Config.rootPath).append(Config.downloadFolder).toString(), this.selectedSong.songName, ext)).append(".").append(ext).toString();
                                DownloadEntry entry;
                                (entry = new DownloadEntry(this.url, filePath, true)).setInfo(this.selectedSong.songName, this.selectedSong.singerName, "0");
                                if (TextUtil.enqueueDownload(Config.downloadList, entry)) {
                                    // The notice appears only when enqueueDownload returns true,
                                    // but subState moves to 2 either way.
                                    Config.dialogs.show(new ColorTextPanel("Информация", (new StringBuffer()).append("Бесплатная музыка \"").append(this.selectedSong.songName).append("\"Была добавлена в список загрузки").toString(), "ОК", null, 26));
                                }

                                subState = 2;
                                break;
                            }
                        }
                    }
                    break;
                case 1:
                    if (command == -6 || command == -5) {
                        // Confirming a stage 1 dialog runs ConfirmOrderTask under the processing
                        // message; -7 only hides the dialog and form, leaving status, timer and
                        // connection unchanged.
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
                    // Confirming the final notice clears requesting and active, so the next paint
                    // shows neither the title box nor the dialog.
                    if (command == -6 || command == -5) {
                        dialogShown = false;
                        this.requesting = false;
                        active = false;
                        Config.repaintNeeded = true;
                        break;
                    }
                    break;
            }
            if (command == -1) {
                this.dialog.scrollUp();
            } else if (command == -2) {
                this.dialog.scrollDown();
            }
        }
    }

    /**
     * True only when neither a search (state -1) nor an order step (status -1) is in progress.
     */
    public final boolean isReady() {
        if (this.state != -1 && this.status != -1) {
            return true;
        }
        return false;
    }

    /**
     * These package-level static methods take the form as a parameter and read or set its private
     * fields for other classes; each setter returns the value it stored.
     */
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
     * Return code "0" shows song, singer and price with an order button, copies orderType into
     * resultState and replaces url with the download address. Codes 999999, 900001 and 900002 show
     * the server's returnDesc, and any other code shows a generic error; both error cases have an
     * empty heading and only the back label. A null info changes nothing, so the previous dialog
     * and flags remain. Each non-null reply resets subState to 0.
     */
    static void applyOrderResult(DownloadForm self, OrderInfo info) {
        if (info != null) {
            String heading = "";
            StringBuffer buffer = new StringBuffer();
            String leftText = null;
            // An error reply offers no follow-up, so confirming its dialog leaves it open.
            self.resultState = -1;
            if (info.returnCode.equals("0")) {
                heading = "- Рингтоны заказа -";
                self.resultState = info.orderType;
                self.url = info.downloadAddress;
                buffer.append("Название:");
                buffer.append(info.songName);
                buffer.append("Исполнитель:");
                buffer.append(info.singerName);
                buffer.append("Цена (юань):");
                buffer.append(info.price);
                leftText = "Заказ";
            } else if (info.returnCode.equals("999999")) {
                buffer.append(info.returnDesc);
            } else if (info.returnCode.equals("900001")) {
                buffer.append(info.returnDesc);
            } else if (info.returnCode.equals("900002")) {
                buffer.append(info.returnDesc);
            } else {
                buffer.append("Ошибка!Повторите попытку позже");
            }
            self.dialog = new ColorTextPanel(heading, buffer.toString(), leftText, "Возврат", 26);
            self.dialogShown = true;
            self.subState = 0;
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
     * Stores -2 in status whatever value is passed, ending the processing state so paint drops its
     * message and isReady can return true.
     */
    static int resetStatus(DownloadForm self, int state) {
        return self.status = -2;
    }

    static String getUrl(DownloadForm self) {
        return self.url;
    }

    static Parser getReplyParser(DownloadForm self) {
        return self.replyParser;
    }

    static Parser setReplyParser(DownloadForm self, Parser replyParser) {
        return self.replyParser = replyParser;
    }

    static Triple setReply(DownloadForm self, Triple reply) {
        return self.reply = reply;
    }
}
