/*
 * Runs the full-screen web page screen: a BrowserView fills the middle, this canvas paints a
 * 25-pixel header and footer over it, and a MenuModel drives a pop-up menu on the footer. Key
 * callbacks only record the latest key and whether it was pressed or released. A loop thread
 * started here, and again by resume, applies that key to the menu or the page, expires timed
 * states, repaints and refreshes the clock text. The close item stops the loop, rebuilds the
 * player canvas and shows the screen passed in.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class BrowserCanvas extends Canvas implements MenuListener, Runnable, CommandListener
{
    /**
     * The header is rows 0 to 24, the page starts at y 25 with height minus 50, and the bar is the
     * bottom 25 pixels; on a 240x320 screen the page gets 0,25,240,270 and its toolbar
     * 0,295,200,25.
     */
    public BrowserCanvas(MIDlet app, Displayable returnScreen, Display display)
    {
        pageView = null;
        okCommand = new Command("ОК", Command.OK, 1);
        urlBox = new TextBox("", "http://wap.3g.net.cn", 100, TextField.URL);
        keyCode = 0;
        keyState = 0;
        timeText = "";
        fps = 15;
        frameCounter = 0;
        running = true;
        previousScreen = returnScreen;
        this.display = display;
        setFullScreenMode(true);
        BrowserView.display = display;
        width = getWidth();
        height = getHeight();
        pageView = new BrowserView(app, this);
        pageView.setBounds(0, 25, width, height - 50);
        pageView.setToolbarBounds(0, height - 25, width - 40, 25);
        loopThread = new Thread(this);
        loopThread.start();
        urlBox.addCommand(okCommand);
        urlBox.setCommandListener(this);
        menu = new MenuModel();
        // Bar geometry and listener must be set before any addItem call, because addItem computes
        // each item's posY from y and copies the listener into the item.
        menu.x = 0;
        menu.y = height - 25;
        menu.w = width;
        menu.h = 25;
        menu.listener = this;
        // Top-level items stack upward in the order added: with y 295 the close item sits at 270,
        // navigate at 245 and open at 220, which is selected when the menu opens.
        closeItem = new MenuItem();
        closeItem.text = "Закрыть";
        menu.addItem(closeItem, 0);
        navigateItem = new MenuItem();
        navigateItem.text = "Навигация";
        menu.addItem(navigateItem, 0);
        openItem = new MenuItem();
        openItem.text = "Открывать";
        menu.addItem(openItem, 0);
        downloadItem = new MenuItem();
        downloadItem.text = "SoundPortal";
        openItem.addSubItem(downloadItem);
        recommendItem = new MenuItem();
        recommendItem.text = "Рекомендуем";
        openItem.addSubItem(recommendItem);
        homeItem = new MenuItem();
        homeItem.text = "Дом.стр.";
        openItem.addSubItem(homeItem);
        forwardItem = new MenuItem();
        forwardItem.text = "Вперед";
        navigateItem.addSubItem(forwardItem);
        refreshItem = new MenuItem();
        refreshItem.text = "Обновить";
        navigateItem.addSubItem(refreshItem);
        backItem = new MenuItem();
        backItem.text = "Назад";
        navigateItem.addSubItem(backItem);
        cancelItem = new MenuItem();
        cancelItem.text = "Отмена";
        // Menu type 1 puts the home item in the shortcut list, so the right soft key goes to it
        // while the menu is closed and paint shows its text at the right of the bar.
        menu.addItem(homeItem, 1);
        try
        {
            icon = Image.createImage("/browser/miniIcon.png");
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Paints back to front: page, header and footer bands, menu or its label, the selected link's
     * URL, the page overlay and last the clock, so later steps cover earlier ones.
     */
    protected final void paint(Graphics g)
    {
        g.setFont(BrowserView.font);
        pageView.draw(g);
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, 25);
        g.drawImage(BackgroundPainter.backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        g.fillRect(0, 25, width, 1);
        g.drawImage(icon, 1, 12, Graphics.VCENTER | Graphics.LEFT);
        g.setColor(0xffffff);
        g.fillRect(0, height - 25, width, 25);
        g.drawImage(BackgroundPainter.backdrop, 0, height, Graphics.BOTTOM | Graphics.LEFT);
        g.setColor(0);
        g.fillRect(0, height - 25, width, 1);
        // Nothing is drawn for the menu unless it is enabled and has at least two top-level items;
        // the empty statement is that no-op branch.
        if(menu.enabled)
            if(menu.items.size() <= 1);
            else
            if(menu.expanded)
            {
                BackgroundPainter.drawTiledBackground(0, 25, menu.w, menu.y, g);
                g.setColor(0xffffff);
                g.drawString("Выбирать", menu.x + 5, menu.y + (menu.h - BrowserView.fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
                g.drawString("Отмена", menu.w - 5, menu.y + (menu.h - BrowserView.fontHeight) / 2, Graphics.TOP | Graphics.RIGHT);
                for(int i = 0; i < menu.items.size(); i++)
                    ((MenuItem)menu.items.elementAt(i)).paint(g);

                g.setColor(0xcccccc);
                // The last item is the topmost, so its posX and posY are the outline's top-left
                // corner; three items give a box 75 pixels tall.
                g.drawRect(((MenuItem)menu.items.lastElement()).posX, ((MenuItem)menu.items.lastElement()).posY, menu.maxWidth, menu.items.size() * 25);
            } else
            {
                g.setColor(0xffffff);
                g.drawString("Меню", menu.x + 5, menu.y + (menu.h - BrowserView.fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
            }
        // The label shows only with exactly one shortcut, the same condition under which MenuModel
        // passes the right soft key to it.
        if(menu.shortcutVisible && menu.shortcuts.size() <= 1 && !menu.shortcuts.isEmpty())
        {
            g.setColor(0xffffff);
            g.drawString(((MenuItem)menu.shortcuts.firstElement()).text, menu.w - 5, menu.y + (menu.h - BrowserView.fontHeight) / 2, Graphics.TOP | Graphics.RIGHT);
        }
        if(pageView.selected != null)
        {
            g.setColor(0xffffff);
            g.drawString(pageView.selected.url, 21, (25 - BrowserView.fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
        }
        pageView.drawOverlay(g);
        if(pageView.loadState == 0)
        {
            g.setColor(0xffffff);
            // The clock shows only while the page state is 0.
            g.drawString(timeText, width / 2, height - (25 - BrowserView.fontHeight) / 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Only one pending event is kept: a press and a release between two loop passes leave just the
     * release.
     */
    protected final void keyPressed(int keyCode)
    {
        keyState = 1;
        this.keyCode = keyCode;
    }

    protected final void keyReleased(int keyCode)
    {
        keyState = 2;
        this.keyCode = keyCode;
    }

    protected final void keyRepeated(int keyCode)
    {
        keyPressed(keyCode);
    }

    /**
     * Each pass handles at most one key event, then picks a full or partial repaint and sleeps out
     * the frame: at fps 15 a frame is 1000/15 = 66 ms, so 10 ms of work leaves a 56 ms sleep.
     */
    public final void run()
    {
        // A loop that close stopped ends even when resume starts a new one before it wakes.
        while(running && loopThread == Thread.currentThread())
        {
            frameCounter++;
            time = System.currentTimeMillis();
            if(keyState != 0)
                switch(keyState)
                {
                case 1:
                    // Soft keys -6 and -7 and the pound key always go to the menu; any other key
                    // goes to the menu only while it is expanded, otherwise to the page.
                    switch(keyCode)
                    {
                    default:
                        if(menu.expanded)
                            menu.handleKey(keyCode);
                        else
                            pageView.handleKey(keyCode);
                        break;

                    case -7: 
                        menu.handleKey(keyCode);
                        break;

                    case KEY_POUND:
                    case -6: 
                        menu.handleKey(keyCode);
                        break;
                    }
                    repaintAll = true;
                    keyState = 0;
                    keyCode = 0;
                    break;

                // A release does not set repaintAll, so it gets no full repaint on its own.
                case 2:
                    pageView.handleRelease();
                    keyState = 0;
                    keyCode = 0;
                    break;
                }
            // A pending click is cleared one second after clickTime, with -1 meaning no time set.
            if(pageView.clickPending && pageView.clickTime != -1L && System.currentTimeMillis() - pageView.clickTime > 1000L)
            {
                pageView.clickPending = false;
                pageView.clickTime = -1L;
                repaintAll = true;
            }
            // State 3 returns to 0 two seconds after the static lastLoadTime, letting paint draw
            // the clock again.
            if(pageView.loadState == 3 && System.currentTimeMillis() - BrowserView.lastLoadTime >= 2000L)
            {
                pageView.loadState = 0;
                BrowserView.lastLoadTime = -1L;
                repaintAll = true;
            }
            if(pageView.dirty && !repaintAll)
            {
                repaint(pageView.dirtyX, pageView.dirtyY, pageView.dirtyWidth, pageView.dirtyHeight);
                frameCounter = 0;
            }
            if(repaintAll)
            {
                repaint();
                repaintAll = false;
                frameCounter = 0;
            } else
            if(frameCounter > 3)
            {
                repaint(pageView.dirtyX, pageView.dirtyY, pageView.dirtyWidth, pageView.dirtyHeight);
                frameCounter = 0;
            }
            TimeZone tz = TimeZone.getDefault();
            Calendar calendar = Calendar.getInstance(tz);
            // 9:05 gives "09:05".
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            StringBuffer sb = new StringBuffer();
            if(hour < 10)
                sb.append('0');
            sb.append(hour);
            sb.append(':');
            if(minute < 10)
                sb.append('0');
            sb.append(minute);
            timeText = sb.toString();
            // time now holds this pass's duration; at or above 1000/fps no sleep happens.
            time = System.currentTimeMillis() - time;
            if(time < 1000 / fps)
            {
                try
                {
                    Thread.sleep(1000 / fps - time);
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Only the OK command acts: the text box content is opened, then full-screen mode and this
     * canvas are restored.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if(command == okCommand)
        {
            pageView.openUrl(urlBox.getString());
            setFullScreenMode(true);
            BrowserView.display.setCurrent(this);
        }
    }

    /**
     * The page view restarts on every call, but a new loop thread starts only if close had stopped
     * the loop.
     */
    public final void resume()
    {
        pageView.restart();
        if(!running)
        {
            running = true;
            loopThread = new Thread(this);
            loopThread.start();
        }
    }

    /**
     * Items are matched by identity against the fields built in the constructor.
     */
    public final void handleMenuItem(MenuItem item)
    {
        if(item == homeItem)
            pageView.openUrl("http://portal.example");
        else
        if(item == recommendItem)
            pageView.openUrl("http://music.example");
        else
        if(item == downloadItem)
            pageView.openUrl("http://portal.example/FreeDownload.aspx?OEM=wap1");
        else
        if(item == backItem)
            pageView.goBack();
        else
        if(item == refreshItem)
            pageView.refresh();
        else
        if(item == forwardItem)
            pageView.goForward();
        else
        if(item == closeItem)
        {
            // Clearing running makes the loop thread end after its current pass.
            pageView.shutdown();
            running = false;
            System.gc();
            try
            {
                Thread.sleep(5L);
            }
            catch(InterruptedException e)
            {
            	e.printStackTrace();
            }
            // Rebuilds the player canvas: a fresh offscreen image at its size, its screen reset to
            // the saved state, then the singer photo (mode 0) or the wallpaper (mode 2), then
            // lyrics for the current track.
            MainCanvas mcanvas = KuGouPlayer.controller;
            try
            {
                KuGouPlayer.paused = false;
                mcanvas.offscreen = Image.createImage(mcanvas.width, mcanvas.height);
                mcanvas.offscreenGraphics = mcanvas.offscreen.getGraphics();
                mcanvas.initScreen(mcanvas.screenState);
                if(mcanvas.photoShown)
                {
                    // redrawBackground is set only when the photo mode actually changes.
                    if(Config.photoMode != 0)
                        Config.redrawBackground = true;
                    Config.photoMode = 0;
                    Config.photoLoader.loadSingerPhoto(mcanvas.playlist.currentTrack);
                    if(!Config.photoLoader.photoLoaded)
                        Resources.updateWallpaper(false);
                }
                else
                {
                    if(Config.photoMode != 2)
                        Config.redrawBackground = true;
                    Config.photoMode = 2;
                    Config.photoLoader.clearPhoto(true);
                    Resources.updateWallpaper(true);
                }
                Config.lyrics.load(mcanvas.playlist.currentTrack, mcanvas.playlist.getDuration(), Config.lyricType, 0);
            }
            catch(OutOfMemoryError e)
            {
            }
            KuGouPlayer.paused = false;
            mcanvas.suspended = false;
            display.setCurrent(previousScreen);
        } else
        if(item == cancelItem)
	        pageView.cancel();
    }

    private MenuItem downloadItem;
    public MenuModel menu;
    private MenuItem openItem;
    private MenuItem navigateItem;
    private MenuItem closeItem;
    public MenuItem homeItem;
    private MenuItem recommendItem;
    public MenuItem backItem;
    private MenuItem refreshItem;
    private MenuItem forwardItem;
    public MenuItem cancelItem;
    public BrowserView pageView;
    private int width;
    private int height;
    /**
     * Start time of the current pass, then reused as that pass's duration in ms.
     */
    private long time;
    private int fps;
    /**
     * Passes since the last repaint; reaching 4 forces a partial repaint.
     */
    private int frameCounter;
    private boolean running;
    /**
     * The only thread allowed to run the loop; run exits on any other.
     */
    private Thread loopThread;
    private Displayable previousScreen;
    private Display display;
    private Command okCommand;
    private TextBox urlBox;
    private Image icon;
    /**
     * Set to have the loop repaint the whole screen at its next frame.
     */
    public static boolean repaintAll = true;
    private int keyCode;
    /**
     * 0 means no pending event, 1 a press and 2 a release; run resets it to 0 once handled.
     */
    private int keyState;
    private String timeText;

}
