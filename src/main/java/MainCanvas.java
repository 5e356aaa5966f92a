/*
 * Drives the whole player on one full-screen canvas. The constructor builds the shared objects
 * kept in Config, an offscreen image and every page object, then starts a thread that runs the
 * frame loop. Key callbacks mostly record press, hold and release state. On its next frame the
 * loop turns that state into taps, holds and page actions, alongside timers, streaming, debounced
 * skipping, notices and slide animations. screenState picks the page that is updated, drawn and
 * fed keys; setScreen tears down the old page and initScreen prepares the new one. paint layers
 * the offscreen background, live page content and overlays, while onDialogResult, playerUpdate and
 * onResult turn outside events into shared flags.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends Canvas implements ResultCallback, Runnable, PlayerListener, DownloadListener {

    /**
     * Kept only so the frame loop can call quit on it once the loop has ended and state is saved.
     */
    private KuGouPlayer midlet;
    boolean isSoundActive = false;
    /**
     * While true, paint draws nothing; the frame loop keeps running and keeps requesting repaints.
     */
    boolean suspended = false;
    /**
     * Frame counts for the song-title scroller on page 3. A line too wide for its box waits until
     * scrollWait passes frameLimit before it moves, and lines change only after lineWait reaches
     * twice frameLimit. With 20, a wide line starts moving on the 22nd frame and each line is held
     * for at least 40 frames.
     */
    private int frameLimit = 20;
    /**
     * Pixels the wide title line moves per frame, in either direction.
     */
    private int step = 1;
    /**
     * True while the wide line moves left towards its end, false while it moves back to its start.
     */
    boolean scrollForward;
    /**
     * Frames waited at each end of the horizontal scroll; it restarts at 0 whenever the direction
     * flips.
     */
    int scrollWait;
    /**
     * Horizontal shift of the scrolling title line, running from 0 down to -(textWidth - boxWidth
     * + 10) and back.
     */
    int titleOffsetX;
    /**
     * Vertical shift while one title line rolls up into the next; it runs from 0 to the font
     * height.
     */
    int titleOffsetY;
    /**
     * Index of the title line currently on top; it cycles 0, 1 and wraps back to 0.
     */
    private int titleLine;
    /**
     * Frames since the last line change; a roll to the next line starts once it reaches twice
     * frameLimit and the top line is back at its start.
     */
    int lineWait;
    /**
     * Text "position/count" plus the file extension, shown at the top right of page 3, or null
     * when no track is loaded.
     */
    private String trackInfo;
    /**
     * Canvas size read once in the constructor; the offscreen image and most clips are based on
     * it.
     */
    int width;
    int height;
    /**
     * Current page number: 1 is the loading screen of logoScreen, 2 lyricsPage, 3 playerPage, 4
     * songListScreen, 5 Config.onlineList, 6 Config.onlineMusic, 7 settingsPage, 8 helpScreen and
     * 10 downloadPage. run, paint, drawBackground, drawContent and both key handlers switch on it.
     * It starts at 0, so the constructor's setScreen(1) always takes effect.
     */
    public int screenState;
    /**
     * Set by keyPressed for a left or right key and consumed by the next frame, so the page change
     * and its slide run on the frame thread, not in the key callback.
     */
    private boolean pageChangePending;
    /**
     * 0 for the left keys (-3, 7) and 1 for the right keys (-4, 9); it decides which neighbour
     * page comes next in the page ring.
     */
    private int pageDirection;
    /**
     * The Graphics from the first paint call, kept and reused for every later paint.
     */
    private Graphics screenGraphics;
    /**
     * Full-screen background layer. drawBackground fills it, and paint copies it to the screen
     * before drawing the live content on top.
     */
    Image offscreen;
    Graphics offscreenGraphics;
    /**
     * Shared by every page object; the constructor makes this canvas its player listener.
     */
    PlaylistPlayer playlist;
    /**
     * Page objects, one per screenState value. Several of them keep their own press, hold and
     * release slots, which keyPressed and keyReleased fill and run reads.
     */
    private PlayerEventHandler logoScreen;
    private CommandHandler lyricsPage;
    private PlayProgressView playerPage;
    SongListController songListScreen;
    private SettingsScreen settingsPage;
    private HelpScreen helpScreen;
    /**
     * Holds the Form most recently built by showInputForm.
     */
    Form form;
    /**
     * True while a page slide runs; the frame loop then drives the slide to its end within a
     * single frame.
     */
    private boolean transitioning;
    /**
     * True when the new page enters from the right side (right key), false when it enters from the
     * left.
     */
    private boolean slideLeft;
    /**
     * Horizontal position of the sliding page relative to its final place. It starts at plus or
     * minus half the width and the slide ends once it passes a full width.
     */
    private int slideOffset;
    /**
     * Reset to 0 by startTransition and tested together with slideOffset as an end condition of
     * the slide.
     */
    private int slideY;
    /**
     * Key-hold tracking for the shared keys. keyPressed fills heldKey. run promotes it to
     * repeatKey after Config.holdFrames frames. keyReleased turns a short press into releasedKey and
     * a long one into lastReleasedKey.
     */
    private int heldKey;
    /**
     * Set on each shared key press and cleared again by the next frame.
     */
    private int pressedKey;
    /**
     * A short press, read once by the frame loop for track skipping on 4 and 6, then cleared.
     */
    private int releasedKey;
    /**
     * The held key; the frame loop applies it again on every frame until release, for example
     * volume steps or seek steps.
     */
    private int repeatKey;
    /**
     * The key that was being held when it was released; the frame loop reads it once to finish a
     * hold-seek.
     */
    private int lastReleasedKey;
    /**
     * Frames counted since the last press; it decides between tap and hold.
     */
    private int holdCount;
    /**
     * Set by playerUpdate when a track ends and cleared in updateBacklight, so the next track
     * starts on the frame thread instead of in the player's callback.
     */
    private boolean endOfMediaFlag = false;
    /**
     * Set by every keyPressed, even while keys are locked; updateBacklight uses it to restart the
     * backlight timeout.
     */
    private boolean keyFlag = false;
    /**
     * True while a backlight timeout is counting down from backlightStart.
     */
    private boolean backlightPending = false;
    /**
     * Time in milliseconds of the key press that last restarted the backlight timeout.
     */
    private long backlightStart = 0L;
    /**
     * Page 10. initScreen hands it the download list's results and the option menu while that page
     * is open.
     */
    private DownloadManagerScreen downloadPage;
    /**
     * Whether the singer photo was shown (Config.photoMode 0) when the browser was opened; the
     * browser restores it on return.
     */
    boolean photoShown;

    public MainCanvas() {
        // The midlet instance must already exist here, since it is stored and later quit at the
        // end of run.
        this.midlet = KuGouPlayer.instance;
        setFullScreenMode(true);
        // The size is also published in Config, where other classes read it.
        this.width = Config.screenWidth = getWidth();
        this.height = Config.screenHeight = getHeight();
        // Skin folder used for the popup background below and for the layout and skin that loading
        // step 3 reads.
        Config.skinFolder = "max";
        // 1-based. The PopupTip geometry below reads row layout - 1 of tickerBoxes.
        Config.layout = 1;
        // The offscreen image has the full canvas size, so drawing it at 0,0 covers the whole
        // screen.
        this.offscreen = Image.createImage(this.width, this.height);
        this.offscreenGraphics = this.offscreen.getGraphics();
        this.playlist = new PlaylistPlayer();
        // Routes the playlist's player events to playerUpdate.
        this.playlist.playerListener = this;
        Config.lyrics = new LyricsController();
        Config.photoLoader = new SingerPhotoLoader();
        Config.configLoader = new BgImageLoader();
        // The list's owner receives finished downloads through onResult; initScreen points it back
        // at this canvas whenever a page other than 10 opens. Its saved state is loaded before any
        // page is built.
        DownloadList downloadList = new DownloadList(3, 5, "kugoudownloadlist");
        Config.downloadList = downloadList;
        downloadList.owner = this;
        Config.downloadList.loadState();
        // Every page object gets the same PlaylistPlayer, so playback state is the same whichever
        // page is shown.
        this.logoScreen = new PlayerEventHandler(this.playlist);
        this.lyricsPage = new CommandHandler(this.playlist);
        this.playerPage = new PlayProgressView(this.playlist);
        this.songListScreen = new SongListController(this.playlist);
        this.settingsPage = new SettingsScreen(this.playlist);
        this.helpScreen = new HelpScreen(this.playlist);
        this.downloadPage = new DownloadManagerScreen(this.playlist);
        Config.onlineMusic = new DownloadScreen(this.playlist);
        Config.onlineList = new OnlineListScreen();
        Config.downloadForm = new DownloadForm();
        // The equalizer panel exists only when Config.isLoaded. Every later use of
        // Config.equalizer is guarded by the same flag.
        if (Config.isLoaded) {
            (Config.equalizer = new EqualizerPanel()).setScreenSize(this.width, this.height);
            Config.equalizer.initBands();
        }
        // The spectrum bars are sized to the screen; playerUpdate and the frame loop reset and
        // update them.
        Config.spectrum = new SpectrumBars(this.width, this.height);
        // The alert handler receives this canvas, whose onDialogResult then handles every dialog
        // result.
        Config.dialogs = new AlertHandler(this);
        Config.optionMenu = new TreeView("\u0413\u043b\u0430\u0432\u043d\u043e\u0435 \u043c\u0435\u043d\u044e");
        // The popup tip strip takes the size of its background image and is centred horizontally
        // at the top of the screen: with a 240-pixel screen and a 200-pixel image, x is 20.
        Image popupBackground = ImageUtil.loadImage(Config.skinFolder + "/popupTips_bg");
        int popupX = (this.width - popupBackground.getWidth()) / 2;
        Notifier.backgroundImage = popupBackground;
        Notifier.x = popupX;
        Notifier.y = 0;
        Notifier.width = Notifier.backgroundImage.getWidth();
        Notifier.height = Notifier.backgroundImage.getHeight();
        // Starts empty. The frame loop animates the head of this queue and removes each tip when
        // it is finished; paint draws it.
        Notifier.messages = new Vector();
        // The ticker's box comes from the tickerBoxes row chosen by Config.layout.
        Config.ticker = new PopupTip(
                Config.tickerBoxes[Config.layout - 1][0],
                Config.tickerBoxes[Config.layout - 1][1],
                Config.tickerBoxes[Config.layout - 1][2],
                Config.tickerBoxes[Config.layout - 1][3]);
        // Because screenState is still 0, this always runs initScreen(1), which reads the loading
        // labels and puts the logo screen in state 1.
        setScreen(1);
        Config.volumeShown = false;
        Config.volumeTicks = 0;
        // The frame thread starts last, after every object it reads has been built.
        new Thread(this).start();
    }

    /**
     * Frame loop. It runs while Config.running stays true. Clearing that flag (for example from a
     * dialog result) ends the loop, saves state and quits the application. Each pass handles
     * timers, key promotion, streaming, popups and transitions, then the screen-specific update,
     * and sleeps out the rest of the frame.
     */
    public final void run() {
        // Set before the loop starts. A dialog result, the sleep timer or a failed check can clear
        // it, and the loop then ends after the current frame.
        Config.running = true;
        while (Config.running) {
            // Start of this frame, used by the pacing at the end of the loop.
            long frameStart = System.currentTimeMillis();
            // stop the application once its time limit is reached
            if (Config.sleepOn) {
                // While sleepPassed is set, a date that is still in the future clears it. Once it
                // is cleared, reaching the date ends the loop.
                if (!Config.sleepPassed) {
                    // sleepTime and TextUtil.secondsOfDay() are compared as seconds of the day.
                    if (Config.sleepTime <= TextUtil.secondsOfDay()) {
                        // The timer is spent: it is switched off before the state is saved, so
                        // the next start does not quit again.
                        Config.sleepOn = false;
                        Config.flags[16] = false;
                        // Leaving the loop here skips the rest of the frame and goes straight to
                        // saving and quitting.
                        break;
                    }
                } else if (Config.sleepTime > TextUtil.secondsOfDay()) {
                    Config.sleepPassed = false;
                }
            }
            // The alarm fires only after the loading screen, once alarmTime has passed. It is
            // cleared and saved first, so it fires once even if the loop repeats.
            if (Config.alarmOn && this.screenState != 1 && Config.alarmTime > 0L
                    && System.currentTimeMillis() > Config.alarmTime) {
                // The alarm is cleared in memory first and the cleared values are then passed to
                // setAlarm on a fresh AlarmClock store.
                Config.alarmTime = 0L;
                Config.alarmOn = false;
                AlarmClock alarmClock = new AlarmClock("alarmClock");
                alarmClock.setAlarm(Config.alarmOn, Config.alarmTime, Config.alarmHour, Config.alarmMinute);
                // The dialog text is matched again in onDialogResult, where confirming it closes
                // the alarm player.
                Config.dialogs.show(new ColorTextPanel("\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f",
                        "\u0412\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u0431\u0443\u0434\u0438\u043b\u044c\u043d\u0438\u043a\u0430",
                        "OK", null, 26));
                // Regular playback is released so only the alarm sound plays.
                if (this.playlist.playing) {
                    this.playlist.releasePlayer();
                }
                // A player left over from an earlier alarm is closed before the new one is
                // created.
                if (Config.alarmPlayer != null) {
                    Config.alarmPlayer.close();
                }
                try {
                    (Config.alarmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/login.mp3"),
                            "audio/mpeg")).setLoopCount(90);
                    Config.alarmPlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (MediaException e) {
                    e.printStackTrace();
                }
                // If the settings page is open, it drops its own alarm flag as well, so its view
                // matches.
                if (this.screenState == 7) {
                    this.settingsPage.clearAlarmFlag();
                }
            }
            // Both dialogs are queued together when the version notice is due. The first one's
            // text is matched in onDialogResult, where confirming it opens the info page in the
            // browser.
            if (Config.versionInfoPending && this.screenState != 1) {
                Config.versionInfoPending = false;
                Config.dialogs.show(new ColorTextPanel("\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f",
                        "\u0412\u0435\u0440\u0441\u0438\u044f: 2.30:\n1.\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435... ",
                        "\u041f\u0440\u043e\u0441\u043c\u043e\u0442\u0440", "\u041d\u0430\u0437\u0430\u0434", 26));
                Config.dialogs.show(new ColorTextPanel("\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f",
                        "\u0414\u043e\u0441\u0442\u0443\u043f \u043a \u0441\u0435\u0440\u0432\u0435\u0440\u0443 \u043e\u0441\u0443\u0449\u0435\u0441\u0442\u0432\u043b\u044f\u0435\u0442\u0441\u044f \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438!",
                        "OK", "\u041e\u0442\u043c\u0435\u043d\u0430", 26));
            }
            // A server notice that NotifyTask has prepared is shown once, like the dialogs above.
            if (Config.noticePending && this.screenState != 1) {
                Config.noticePending = false;
                Config.dialogs.show(Config.notice);
            }
            // While the midlet is paused, only updateBacklight runs each frame and nothing is
            // repainted.
            if (!KuGouPlayer.paused) {
                // A release that ended a hold. A seek is finished only when a hold-seek was
                // running and the released key is a seek key.
                if (this.lastReleasedKey != 0) {
                    int key = this.lastReleasedKey;
                    // finish a seek that was started by holding 4 or 6
                    if (Config.seekHeld && (key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6 || key == -13 || key == -14)) {
                        // A player that is not playing audio is resumed so the seek reaches it;
                        // the play state is restored right after the seek.
                        if (!Config.isPlayingAudio) {
                            this.playlist.resume();
                        }
                        this.playlist.seekTo(Config.lastSeekTime);
                        // Restores the play state from before the seek. seekPlayState 2 means
                        // the player was not started when the hold began, and 1 means the hold
                        // paused it.
                        if (!Config.isPlayingAudio) {
                            if (Config.seekPlayState == 2) {
                                this.playlist.pause();
                            } else {
                                this.playlist.pause();
                                this.playlist.resume();
                            }
                        } else if (Config.seekPlayState == 1) {
                            this.playlist.resume();
                        }
                        // -1 marks that no hold-seek is in progress.
                        Config.lastSeekTime = -1L;
                        Config.seekHeld = false;
                        Config.lyrics.reset();
                        Config.seekPlayState = 0;
                    }
                    // Consumed whether or not it ended a seek, so a hold on any other key has no
                    // release action here.
                    this.lastReleasedKey = 0;
                }
                if (this.pressedKey != 0) {
                    this.pressedKey = 0;
                }
                // Once holdCount passes Config.holdFrames frames, the press counts as held and
                // repeatKey takes over. A release before that is a tap.
                if (this.heldKey != 0) {
                    // With holdFrames 5, holdCount is checked at 0 through 5 without effect and
                    // passes at 6, so the press becomes a hold on its seventh frame.
                    if (this.holdCount++ > Config.holdFrames) {
                        this.repeatKey = this.heldKey;
                        this.heldKey = 0;
                    }
                } else if (this.releasedKey != 0) {
                    int key = this.releasedKey;
                    // Taps are ignored while the path browser, a popup or the option menu is up,
                    // so those keys can drive them instead.
                    if (!Config.browserShown && !Config.popupShown && !Config.optionMenu.active) {
                        if (key != Canvas.KEY_NUM4 && key != -13) {
                            // A tap only moves the queue index. The track itself changes later, in
                            // the skip debounce below, so several quick taps add up to a single
                            // track change.
                            if (key == Canvas.KEY_NUM6 || key == -14) {
                                // The first tap of a burst resets the debounce counter. Later taps
                                // keep the burst open by setting skipPending again.
                                if (!Config.skipPending) {
                                    // Later taps of the same burst do not reset skipTicks, so the
                                    // burst ends a fixed number of frames after its first tap.
                                    this.playlist.resetQueueIndex();
                                    Config.skipTicks = 0;
                                }
                                Config.skipDirection = 1;
                                this.playlist.advanceQueue();
                                Config.skipPending = true;
                            }
                        } else {
                            // A tap on 4 (or -13) follows the same burst scheme, stepping the
                            // queue back with playPrevious.
                            if (!Config.skipPending) {
                                this.playlist.resetQueueIndex();
                                Config.skipTicks = 0;
                            }
                            Config.skipDirection = 0;
                            this.playlist.playPrevious();
                            Config.skipPending = true;
                        }
                    }
                    // Consumed after one use, whatever key it was.
                    this.releasedKey = 0;
                } else if (this.repeatKey != 0) {
                    int key = this.repeatKey;
                    // Held keys do nothing during a page slide or while a progress box is up.
                    if (!this.transitioning && Config.progressBox == 0) {
                        if (Config.dialogs.isShowing()) {
                            // An open dialog receives the held key again on every frame, so a held
                            // arrow keeps moving inside it.
                            Config.dialogs.keyPressed(key);
                        } else if (!Config.optionMenu.active) {
                            if (Config.volumeShown) {
                                // On page 4 the down arrow -2 stays with the list, so only -37 and
                                // 8 lower the volume there; elsewhere -2 does too. The volume
                                // drops by 10 per frame and stops at 0, so 25 becomes 15, then 5,
                                // then 0.
                                if (this.screenState == 4 ? key != -37 && key != Canvas.KEY_NUM8 : key != -2 && key != -37 && key != Canvas.KEY_NUM8) {
                                    // Raise keys follow the same rule, with -1 kept for the list
                                    // on page 4. The volume rises by 10 per frame up to 100, so 95
                                    // becomes 100.
                                    if (this.screenState == 4 ? key == -36 || key == Canvas.KEY_NUM2 : key == -1 || key == -36 || key == Canvas.KEY_NUM2) {
                                        Config.volume = Math.min(100, Config.volume + 10);
                                        this.playlist.setVolume(Config.volume);
                                        // volumeArrow 2 marks the raise arrow and 1 the lower
                                        // arrow for drawVolumeBar; keyReleased sets it back to 0.
                                        Config.volumeArrow = 2;
                                    }
                                } else {
                                    Config.volume = Math.max(0, Config.volume - 10);
                                    this.playlist.setVolume(Config.volume);
                                    Config.volumeArrow = 1;
                                }
                            } else if (key != Canvas.KEY_NUM4 && key != -13) {
                                if (key == Canvas.KEY_NUM6 || key == -14) {
                                    // seek forward in steps while the key is held
                                    if (Config.seekPlayState == 0) {
                                        Config.seekPlayState = 2;
                                        if (this.playlist.isPlaying()) {
                                            Config.seekPlayState = 1;
                                            this.playlist.pause();
                                        }
                                    }
                                    if (this.screenState == 3) {
                                        Config.nextHighlighted = true;
                                        Config.frameDrawn = false;
                                    }
                                    // The first frame of a hold starts from the current media time
                                    // and, on page 3, brings the control panel up.
                                    if (!Config.seekHeld) {
                                        Config.lastSeekTime = this.playlist.getMediaTime();
                                        Config.seekHeld = true;
                                        if (this.screenState == 3) {
                                            touchControls();
                                        }
                                    }
                                    // Each held frame moves the target by 4,000,000 media-time
                                    // units, capped at getPlayTime() - 1000. The real seek waits
                                    // for the release, so at 20 frames per second one second of
                                    // holding moves the target 80,000,000.
                                    if ((Config.lastSeekTime += 4000000L) > this.playlist.getPlayTime() - 1000L) {
                                        Config.lastSeekTime = this.playlist.getPlayTime() - 1000L;
                                    }
                                    Config.touchTime = System.currentTimeMillis();
                                }
                            } else {
                                // seek backward in steps while the key is held
                                if (Config.seekPlayState == 0) {
                                    Config.seekPlayState = 2;
                                    if (this.playlist.isPlaying()) {
                                        Config.seekPlayState = 1;
                                        this.playlist.pause();
                                    }
                                }
                                if (this.screenState == 3) {
                                    Config.prevHighlighted = true;
                                    Config.frameDrawn = false;
                                }
                                if (!Config.seekHeld) {
                                    Config.lastSeekTime = this.playlist.getMediaTime();
                                    Config.seekHeld = true;
                                    if (this.screenState == 3) {
                                        touchControls();
                                    }
                                }
                                // Backward steps of the same size stop at 0. resumePosition
                                // follows the target, so a device-available event in playerUpdate
                                // resumes there.
                                if ((Config.lastSeekTime -= 4000000L) < 0L) {
                                    Config.lastSeekTime = 0L;
                                }
                                Config.resumePosition = Config.lastSeekTime;
                                Config.touchTime = System.currentTimeMillis();
                            }
                        }
                    }
                }
                // running may have been cleared earlier in this frame, for example by a dialog
                // result; the rest of the frame is then skipped and the loop ends.
                if (Config.running) {
                    if (this.screenState != 1) {
                        // Streaming mode: the track plays while its file is still downloading into
                        // currentDownload.
                        if (this.playlist.needsBuffering && this.playlist.currentDownload != null) {
                            if (!this.playlist.currentDownload.isComplete()) {
                                // Nothing happens while the user has paused. Otherwise the
                                // buffering text shows until isBufferReady returns true.
                                if (this.playlist.isBufferReady() && !this.playlist.paused) {
                                    Config.bufferingText = null;
                                    // The first ready frame finishes the player setup that was put
                                    // off. It attaches the listener, applies the volume, starts
                                    // playback and reads the duration, which also fills in a
                                    // missing track length.
                                    if (this.playlist.setupPending) {
                                        this.playlist.setupPending = false;
                                        this.playlist.bufferAdded = false;
                                        this.playlist.player.addPlayerListener(this.playlist.playerListener);
                                        this.playlist.setVolume(Config.volume);
                                        this.playlist.resume();
                                        this.playlist.duration = this.playlist.player.getDuration();
                                        if (this.playlist.currentTrack.length <= 0L) {
                                            this.playlist.currentTrack.length = this.playlist.duration;
                                        }
                                    } else {
                                        // media time that the downloaded part covers
                                        long playable = this.playlist.currentDownload.downloaded * this.playlist.player.getDuration()
                                                / this.playlist.currentDownload.total;
                                        if (this.playlist.getMediaTime() > playable - 20000000L) {
                                            if (this.playlist.isPlaying()) {
                                                this.playlist.stopPlayer();
                                            }
                                        } else if (!this.playlist.isPlaying()) {
                                            this.playlist.resume();
                                        }
                                    }
                                } else if (!this.playlist.paused) {
                                    Config.bufferingText = "\u0411\u0443\u0444\u0435\u0440 \u0441\u043a\u0430\u0447\u0430\u0442\u044c...";
                                }
                            } else if (!this.playlist.bufferAdded) {
                                this.playlist.addSong(new Id3Tag(Config.rootPath + Config.downloadFolder
                                        + this.playlist.currentTrack.fileName + "." + this.playlist.bufferExt));
                                this.playlist.saveLibrary();
                                this.playlist.bufferAdded = true;
                                Notifier.show(Config.songTitles[26]);
                            }
                        }
                        // onDialogResult only sets the URL and this flag; the browser is opened
                        // here on the frame thread. A missing connection is printed and otherwise
                        // ignored.
                        if (Config.openUrlPending) {
                            Config.openUrlPending = false;
                            try {
                                AppNetwork.openBrowser(Config.pendingUrl, KuGouPlayer.instance);
                            } catch (ConnectionNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                        // A single * press is forgotten after Config.holdFrames frames, so the key
                        // lock needs two presses close together.
                        if (Config.starPresses != 0 && Config.starTicks++ >= Config.holdFrames) {
                            Config.starPresses = 0;
                        }
                        // Debounce for taps on 4/6. The skip is performed only after skipTicks
                        // counts past 3, that is on the fifth frame after the last tap.
                        if (Config.skipPending && Config.skipTicks++ > 3) {
                            // A burst has ended. The page 3 highlight and the track change happen
                            // once, now, using the queue index that the taps moved.
                            Config.skipPending = false;
                            if (this.screenState == 3) {
                                if (Config.skipDirection == 0) {
                                    Config.prevHighlighted = true;
                                } else {
                                    Config.nextHighlighted = true;
                                }
                                touchControls();
                                Config.frameDrawn = false;
                                this.repaint();
                            }
                            // If the taps lead back to the current track, it is re-seeked with
                            // seekTo(-1L) instead of being reloaded. It is stopped first when
                            // audio is playing and started again only if it was playing before.
                            if (this.playlist.nextIndex == this.playlist.selectedTrackIndex) {
                                boolean wasPlaying = this.playlist.playing;
                                if (Config.isPlayingAudio) {
                                    this.playlist.stopPlayer();
                                }
                                this.playlist.seekTo(-1L);
                                if (Config.isPlayingAudio && wasPlaying) {
                                    this.playlist.resume();
                                }
                                Config.lyrics.setActive(true);
                            } else if (this.playlist.playing) {
                                this.playlist.playSong(this.playlist.nextIndex);
                            } else {
                                // Otherwise every player stops and the track is only prepared with
                                // playIndex. A result of 1 then calls loadSingerPhoto in photo
                                // mode 0, or refreshes the wallpaper in other modes.
                                PlaylistPlayer.stopAll();
                                if (this.playlist.playIndex(this.playlist.nextIndex) == 1) {
                                    if (Config.photoMode == 0) {
                                        Config.photoFound = Config.photoLoader.loadSingerPhoto(this.playlist.currentTrack);
                                    } else {
                                        Resources.updateWallpaper(true);
                                    }
                                }
                            }
                            // The spectrum bars restart for the new track.
                            if (Config.spectrumOn) {
                                Config.spectrum.reset();
                            }
                        }
                        // Track info waits until infoDelay counts past 3, so it is loaded on the
                        // fifth checking frame. Streaming tracks clear the flag without loading
                        // anything.
                        if (Config.infoPending) {
                            if (!this.playlist.needsBuffering) {
                                if (Config.infoDelay++ > 3L) {
                                    // Tracks of 1 to 59 seconds load nothing. A 45-second track is
                                    // skipped, while an unknown length of 0 or a 200-second track
                                    // loads its info, lyrics and, if needed, the singer photo.
                                    if (this.playlist.currentTrack != null
                                            && (TextUtil.toSeconds(this.playlist.currentTrack.length) <= 0L
                                            || TextUtil.toSeconds(this.playlist.currentTrack.length) >= 60L)) {
                                        // holdNotices makes the missing-lyrics and missing-photo
                                        // notices wait until the lyric load reports isLoaded.
                                        Config.holdNotices = true;
                                        TrackInfoLoader.ensureInfoLoaded(this.playlist.currentTrack);
                                        Config.lyrics.load(this.playlist.currentTrack, this.playlist.getDuration(), Config.lyricType, 0);
                                        if (Config.photoMode == 0 && !Config.photoFound) {
                                            Config.photoLoader.startDownload(this.playlist, this.playlist.currentTrack, false);
                                        }
                                        // The online list starts once per run, and only when
                                        // automatic networking is on.
                                        if (!Config.onlineListStarted && Config.autoNetwork) {
                                            Config.onlineList.start(false);
                                            Config.onlineListStarted = true;
                                        }
                                    }
                                    // Cleared after the check, whether or not anything was loaded.
                                    Config.infoPending = false;
                                }
                            } else {
                                Config.infoPending = false;
                            }
                        }
                        if (Config.holdNotices) {
                            if (Config.lyrics.isLoaded()) {
                                Config.holdNotices = false;
                                // Once lyrics are loaded, one notice is queued for missing lyrics
                                // and one for a missing photo; a notice whose text is the empty
                                // literal is skipped.
                                boolean hasItems = false;
                                Config.pendingItems = new Vector();
                                if (!Config.lyrics.hasLyrics() && Config.lyricNotice != "") {
                                    Config.pendingItems.addElement(Config.lyricNotice);
                                    hasItems = true;
                                }
                                if (!Config.photoLoader.photoLoaded && Config.photoNotice != "") {
                                    Config.pendingItems.addElement(Config.photoNotice);
                                    hasItems = true;
                                }
                                if (hasItems) {
                                    // Starting at index 0 shows the first notice on the next
                                    // frame. Each later one waits until tickCount passes 30, so
                                    // notices come about 31 frames apart.
                                    Config.noticeIndex = 0;
                                    Config.tickCount = 0;
                                }
                            }
                        } else if (Config.pendingItems != null && Config.noticeIndex < Config.pendingItems.size()
                                && (Config.noticeIndex == 0 || Config.tickCount++ >= 30)) {
                            Notifier.show((String) Config.pendingItems.elementAt(Config.noticeIndex++));
                            Config.tickCount = 0;
                        }
                        // Besides the backlight, updateBacklight also starts the next track after
                        // end of media.
                        updateBacklight();
                        if (Config.spectrumOn) {
                            Config.spectrum.update();
                        }
                        // animate the popup tips
                        notifier: {
                            // repaintNeeded stays set as long as any tip is queued, so the popup
                            // area is redrawn on every frame.
                            if (Notifier.messages != null && Notifier.messages.size() > 0) {
                                Config.repaintNeeded = true;
                                if (!Notifier.finished) {
                                    // When one tip replaces another, slideOffset drops by 2 each
                                    // frame until its size reaches the old tip's height. A
                                    // 20-pixel tip takes 10 frames, and the state machine below
                                    // waits meanwhile.
                                    if (Notifier.sliding) {
                                        if (Math.abs(Notifier.slideOffset -= 2) < Notifier.previousTip.getHeight()) {
                                            break notifier;
                                        }
                                        Notifier.sliding = false;
                                    }
                                    // State 1 slides the strip in, 2 lets the tip advance its
                                    // text, and 3 slides the strip out; any other state waits.
                                    switch (Notifier.state) {
                                        case 1:
                                            // travel grows by steps[stepIndex] while the index
                                            // climbs to 4 and then stays there. The strip speeds
                                            // up over its first five frames and keeps going until
                                            // travel reaches travelLimit; steps needs at least
                                            // five entries.
                                            Notifier.travel += Notifier.steps[Notifier.stepIndex];
                                            Notifier.stepIndex = Math.min(Notifier.stepIndex + 1, 4);
                                            if (Notifier.travel >= Notifier.travelLimit) {
                                                Notifier.setState(2);
                                            }
                                            break;
                                        case 2:
                                            if (Notifier.currentTip.advance()) {
                                                // When another tip is queued, the strip stays open
                                                // and the next tip slides in under the current one
                                                // instead of the strip closing.
                                                if (Notifier.messages.size() > 1) {
                                                    Notifier.previousTip = Notifier.currentTip;
                                                    Notifier.currentTip = (PopupTip) Notifier.messages.elementAt(1);
                                                    Notifier.finished = true;
                                                    Notifier.sliding = true;
                                                    Notifier.slideOffset = 0;
                                                    break;
                                                }
                                                Notifier.setState(3);
                                            }
                                            break;
                                        case 3:
                                            // Sliding out walks the step table back down, lowering
                                            // the index before each step, until travel reaches 0
                                            // or less.
                                            Notifier.stepIndex = Math.max(Notifier.stepIndex - 1, 0);
                                            if ((Notifier.travel -= Notifier.steps[Notifier.stepIndex]) <= 0) {
                                                Notifier.finished = true;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // The finished head tip is removed. If a slide to the next tip has
                                // begun, currentTip is already that tip, which has now moved to
                                // index 0.
                                if (Notifier.finished) {
                                    Notifier.messages.removeElementAt(0);
                                    Notifier.finished = false;
                                    if (!Notifier.sliding && Notifier.messages.size() > 0) {
                                        Notifier.currentTip = (PopupTip) Notifier.messages.elementAt(0);
                                    }
                                }
                            }
                        }
                        if (Config.showTicker) {
                            TextUtil.updateTicker();
                        }
                        // The volume bar hides after more than 30 frames with no key press, since
                        // keyPressed resets volumeTicks to 0. On hiding, Config.volume is read
                        // back from the player if it is playing.
                        if (Config.volumeShown) {
                            Config.repaintNeeded = true;
                            if (Config.volumeTicks++ > 30) {
                                if (this.playlist.isPlaying()) {
                                    Config.volume = this.playlist.getVolume();
                                }
                                Config.volumeTicks = 0;
                                Config.volumeShown = false;
                            }
                        }
                        // panelShown keeps the page 3 panel open and stops the 5-second timer.
                        if (!Config.panelShown) {
                            // The control panel on screen 3 shows while a control was touched less
                            // than 5 s ago (touchTime), and slides out after that.
                            if (Config.touchTime != 0L && System.currentTimeMillis() - Config.touchTime < 5000L) {
                                // A hidden panel reopens only when a control was touched during
                                // this frame, and the 5-second timer then restarts.
                                if (this.playerPage.panelHidden && Config.controlTouched) {
                                    Config.controlTouched = false;
                                    Config.touchTime = System.currentTimeMillis();
                                    this.playerPage.setPanelHidden(false);
                                }
                            } else if (!this.playerPage.panelHidden) {
                                this.playerPage.setPanelHidden(true);
                            }
                        } else if (this.playerPage.panelHidden) {
                            Config.controlTouched = false;
                            Config.touchTime = 0L;
                            this.playerPage.setPanelHidden(false);
                        }
                        // The panel slides 5 pixels per frame between fully shown (bottomInset 0)
                        // and fully hidden (panelHeight); with a height of 30 that takes 6 frames.
                        // The background is redrawn on every step.
                        PlayProgressView progress = this.playerPage;
                        if (progress.dirty) {
                            Config.redrawBackground = true;
                            if (progress.panelHidden) {
                                progress.bottomInset += 5;
                                if (progress.bottomInset >= progress.panelHeight) {
                                    progress.bottomInset = progress.panelHeight;
                                    progress.dirty = false;
                                    Config.redrawBackground = true;
                                    Config.repaintNeeded = true;
                                }
                            } else {
                                progress.bottomInset -= 5;
                                if (progress.bottomInset <= 0) {
                                    progress.bottomInset = 0;
                                    progress.dirty = false;
                                    Config.redrawBackground = true;
                                    Config.repaintNeeded = true;
                                }
                            }
                        }
                        // Cleared every frame, so only a touch from the current frame can reopen
                        // the panel.
                        Config.controlTouched = false;
                        // Page change requested by the left (pageDirection 0) or right (1) key. The
                        // current page is drawn offscreen first, so it can be shown under the one
                        // sliding in.
                        if (this.pageChangePending) {
                            drawContent(this.offscreenGraphics);
                            // The pages form a ring. The right key goes 2, 3, then 4 or 5, then 6
                            // and back to 2, and the left key goes the other way. Config.isFocused
                            // picks 5 over 4, and a left step from either of them goes to 3.
                            switch (this.screenState) {
                                case 2:
                                    if (this.pageDirection == 0) {
                                        setScreen(6);
                                        // A left key slides the new page in from the left
                                        // (slideLeft false), a right key from the right.
                                        startTransition(false);
                                        break;
                                    }
                                    setScreen(3);
                                    startTransition(true);
                                    break;
                                case 3:
                                    if (this.pageDirection == 0) {
                                        setScreen(2);
                                        startTransition(false);
                                        break;
                                    }
                                    if (Config.isFocused) {
                                        setScreen(5);
                                    } else {
                                        setScreen(4);
                                    }
                                    startTransition(true);
                                    break;
                                case 4:
                                    if (this.pageDirection == 0) {
                                        setScreen(3);
                                        startTransition(false);
                                        break;
                                    }
                                    setScreen(6);
                                    startTransition(true);
                                    break;
                                case 5:
                                    if (this.pageDirection == 0) {
                                        setScreen(3);
                                        startTransition(false);
                                        break;
                                    }
                                    setScreen(6);
                                    startTransition(true);
                                    break;
                                case 6:
                                    if (this.pageDirection == 0) {
                                        if (Config.isFocused) {
                                            setScreen(5);
                                        } else {
                                            setScreen(4);
                                        }
                                        startTransition(false);
                                        break;
                                    }
                                    setScreen(2);
                                    startTransition(true);
                                    break;
                                default:
                                    break;
                            }
                            this.pageChangePending = false;
                        }
                        // The slide runs to completion inside this frame, repainting synchronously
                        // after each step. Each step moves half a width divided by slideSteps: a
                        // 240-pixel screen with 6 steps moves 20 pixels, so from -120 it takes 7
                        // steps to pass -240.
                        while (this.transitioning) {
                            int delta = (Config.screenWidth >> 1) / Config.slideSteps;
                            if (this.transitioning) {
                                if (this.slideLeft) {
                                    this.slideOffset -= delta;
                                    if (this.slideOffset < -this.width || this.slideY < -this.height) {
                                        this.transitioning = false;
                                        Config.repaintNeeded = true;
                                        Config.redrawBackground = true;
                                    }
                                } else {
                                    this.slideOffset += delta;
                                    if (this.slideOffset > this.width || this.slideY > this.height) {
                                        this.transitioning = false;
                                        Config.repaintNeeded = true;
                                        Config.redrawBackground = true;
                                    }
                                }
                            }
                            this.repaint();
                            this.serviceRepaints();
                        }
                        // Lyrics follow the media time, except during a hold-seek and, in display
                        // mode 2, while the menu is open over page 2.
                        if ((Config.displayMode != 2 || this.screenState != 2 || !Config.optionMenu.active)
                                && this.screenState != 1 && !Config.seekHeld) {
                            Config.lyrics.update(this.playlist.getMediaTime());
                        }
                    }
                    switch (this.screenState) {
                        case 1: {
                            PlayerEventHandler logo = this.logoScreen;
                            switch (logo.currentState) {
                                case 1:
                                    // The logo stays for more than 30 frames and then moves to
                                    // loading only while Config.isNetworkOn is set. Confirming
                                    // dialog 11 in onDialogResult can also move it to state 2.
                                    if (logo.logoFrames++ > 30 && Config.isNetworkOn) {
                                        logo.setState(2);
                                    }
                                    break;
                                case 2:
                                    // one loading step per frame
                                    switch (logo.loadStep) {
                                        case 0: {
                                            // Step 0 loads the saved settings. Each store is read
                                            // if it exists and is otherwise created from the
                                            // current defaults, so the next start finds it.
                                            AppInfo.loadConfig();
                                            AppInfo.loadState();
                                            AppInfo.loadPaths();
                                            SettingStore fontStore;
                                            if ((fontStore = new SettingStore("font")).exists()) {
                                                fontStore.load();
                                            } else {
                                                fontStore.create(Config.lyricFontBold, Config.lyricFontSize);
                                            }
                                            FlagStore automaticStore;
                                            if ((automaticStore = new FlagStore("automatic")).exists()) {
                                                automaticStore.loadFlag();
                                            } else {
                                                automaticStore.appendFlag(Config.autoNetwork);
                                            }
                                            AlarmClock alarmClock;
                                            if ((alarmClock = new AlarmClock("alarmClock")).exists()) {
                                                alarmClock.load();
                                            } else {
                                                alarmClock.create(Config.alarmOn, Config.alarmTime, Config.alarmHour, Config.alarmMinute);
                                            }
                                            SettingsScreen.chooseFontSize();
                                            break;
                                        }
                                        case 1: {
                                            // Step 1: the subfolders are created only when
                                            // creating the root folder returns true.
                                            TextUtil.init();
                                            logo.owner.init();
                                            if (FileControl.createDirectory(Config.rootPath + "KuGou/")) {
                                                FileControl.createDirectory(Config.rootPath + Config.dataFolder);
                                                FileControl.createDirectory(Config.rootPath + Config.ringFolder);
                                                FileControl.createDirectory(Config.rootPath + Config.downloadFolder);
                                            }
                                            // The network is set up and the phone model cached
                                            // only when Config.isNetworkOn is set.
                                            if (Config.isNetworkOn) {
                                                AppInfo.initNetwork();
                                                Config.cachedName = AppNetwork.getPhoneModel();
                                            }
                                            break;
                                        }
                                        case 2:
                                            // Step 2 loads images. Step 3 loads the skin's layout
                                            // and graphics, then applies the colour scheme and
                                            // wallpaper.
                                            Resources.loadImages();
                                            break;
                                        case 3:
                                            Resources.loadLayout(Config.skinFolder);
                                            Resources.loadSkin(Config.skinFolder);
                                            ImageUtil.applyColorScheme(Config.colorScheme);
                                            Resources.updateWallpaper(true);
                                            break;
                                        case 4: {
                                            // Without acceptance, the player opens with empty
                                            // lists and dialog 8. Its result in onDialogResult
                                            // stores the choice through AppInfo.setAccepted.
                                            if (!Config.accepted) {
                                                PlaylistPlayer owner = logo.owner;
                                                owner.trackList = new Vector(100);
                                                owner.playlists = new Hashtable(5);
                                                KuGouPlayer.controller.setScreen(Config.startPage);
                                                Config.dialogs.showDialog(8);
                                                KuGouPlayer.controller.refreshList();
                                                break;
                                            }
                                            // progressBox selects the progress box (2 loading, 1
                                            // scanning). The repaints show it before the blocking
                                            // work below.
                                            Config.progressBox = 2;
                                            KuGouPlayer.controller.repaint();
                                            KuGouPlayer.controller.serviceRepaints();
                                            boolean libraryLoaded;
                                            // A saved library is loaded together with its
                                            // playlists; without one, the whole library is scanned
                                            // below.
                                            if (!logo.owner.hasLibrary()) {
                                                libraryLoaded = false;
                                            } else {
                                                logo.owner.loadLibrary();
                                                logo.owner.loadPlaylists();
                                                libraryLoaded = true;
                                            }
                                            // The scan shows progress box 1 and blocks this frame
                                            // until updateTrackList returns. The box stays up
                                            // until a select key closes it in keyPressed.
                                            if (!libraryLoaded) {
                                                KuGouPlayer.controller.setScreen(Config.startPage);
                                                Config.progressBox = 1;
                                                KuGouPlayer.controller.repaint();
                                                KuGouPlayer.controller.serviceRepaints();
                                                logo.owner.updateTrackList();
                                                Config.scanFinished = true;
                                            } else {
                                                KuGouPlayer.controller.setScreen(Config.startPage);
                                                // Reopens the last list. A failed open, or the
                                                // auditions list, cancels restoring the last song
                                                // (lastTrack -1).
                                                if (!logo.owner.selectSource(Config.sourceName, Config.sourceMode)) {
                                                    Config.lastTrack = -1;
                                                }
                                                if ("auditions*".equals(Config.sourceName)) {
                                                    Config.lastTrack = -1;
                                                }
                                                // The last track is restored only when its index
                                                // lies inside the reopened queue. If playIndex does
                                                // not return 1, dialog 0 is shown instead.
                                                if (Config.lastTrack >= 0 && Config.lastTrack < logo.owner.currentQueue.size()) {
                                                    if (logo.owner.playIndex(Config.lastTrack) != 1) {
                                                        Config.dialogs.showDialog(0);
                                                    } else {
                                                        // Playback continues from the saved position, and
                                                        // starts by itself only when autoPlay is set.
                                                        logo.owner.seekTo(Config.lastPosition);
                                                        if (Config.autoPlay) {
                                                            logo.owner.resume();
                                                        }
                                                        // In photo mode 0 the wallpaper is refreshed only
                                                        // when loadSingerPhoto succeeds, and its result is
                                                        // also stored in photoFound. Other modes always
                                                        // refresh.
                                                        if (Config.photoMode != 0
                                                                || (Config.photoFound = Config.photoLoader.loadSingerPhoto(logo.owner.currentTrack))) {
                                                            Resources.updateWallpaper(true);
                                                        }
                                                    }
                                                }
                                                Config.progressBox = 0;
                                                Config.repaintNeeded = true;
                                            }
                                            // soundMode 0 turns the equalizer off, and 1 to 6
                                            // apply the preset with the same number. Mode 7
                                            // applies the saved band levels, or preset 0 when none
                                            // are stored.
                                            if (Config.isLoaded) {
                                                switch (Config.soundMode) {
                                                    case 0:
                                                        Config.equalizer.setEnabled(false);
                                                        break;
                                                    case 1:
                                                        Config.equalizer.setEnabled(true);
                                                        Config.equalizer.applyPreset(1);
                                                        break;
                                                    case 2:
                                                        Config.equalizer.setEnabled(true);
                                                        Config.equalizer.applyPreset(2);
                                                        break;
                                                    case 3:
                                                        Config.equalizer.setEnabled(true);
                                                        Config.equalizer.applyPreset(3);
                                                        break;
                                                    case 4:
                                                        Config.equalizer.setEnabled(true);
                                                        Config.equalizer.applyPreset(4);
                                                        break;
                                                    case 5:
                                                        Config.equalizer.setEnabled(true);
                                                        Config.equalizer.applyPreset(5);
                                                        break;
                                                    case 6:
                                                        Config.equalizer.setEnabled(true);
                                                        Config.equalizer.applyPreset(6);
                                                        break;
                                                    case 7: {
                                                        Config.equalizer.setEnabled(true);
                                                        int[] bands;
                                                        if ((bands = AppInfo.loadBandLevels()) == null) {
                                                            Config.equalizer.applyPreset(0);
                                                            break;
                                                        }
                                                        Config.equalizer.setBandLevels(bands);
                                                        break;
                                                    }
                                                    default:
                                                        break;
                                                }
                                            }
                                            KuGouPlayer.controller.refreshList();
                                            // With automatic networking on, the user info, notice,
                                            // ad and update tasks start, and a VersionChecker runs
                                            // on its own thread.
                                            if (Config.autoNetwork) {
                                                AppNetwork.saveUserInfo(23000);
                                                AppNetwork.startNoticeTask(23000);
                                                AppNetwork.startAdTask(23000);
                                                String versionPath = Config.rootPath + Config.dataFolder + "version";
                                                new Thread(new VersionChecker(logo, versionPath)).start();
                                                AppNetwork.checkUpdate(23000, false);
                                                BgImageLoader loader = Config.configLoader;
                                                int[] lastCheck = AppInfo.getLastCheckDate();
                                                Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                                                int year = calendar.get(Calendar.YEAR);
                                                int month = calendar.get(Calendar.MONTH);
                                                int day = calendar.get(Calendar.DAY_OF_MONTH);
                                                // The background image download is skipped when
                                                // year, month and day are each no later than the
                                                // stored check date; break leaves step 4 early.
                                                if (year <= lastCheck[0] && month <= lastCheck[1] && day <= lastCheck[2]) {
                                                    break;
                                                }
                                                loader.stop();
                                                String[] files = new FileControl().listFiles(
                                                        Config.rootPath + Config.imageFolder, Config.imageSuffixes, 1);
                                                // A download starts only when the image folder has
                                                // no files and autoDownload is on. If a load is
                                                // still pending, a notice is shown instead.
                                                if (files.length <= 0 && Config.autoDownload) {
                                                    if (Config.isPendingLoad) {
                                                        Notifier.show(Config.songTitles[11]);
                                                        break;
                                                    }
                                                    loader.thread = new Thread(new BgImageTask(loader, false));
                                                    if (loader.thread != null) {
                                                        // The background image thread runs at minimum
                                                        // priority.
                                                        loader.thread.setPriority(Thread.MIN_PRIORITY);
                                                        loader.thread.start();
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    // The step index moves on one per frame but never past the
                                    // last label. Both branches of step 4 call
                                    // setScreen(Config.startPage), which ends the loading page
                                    // whenever startPage names another page.
                                    logo.loadStep = Math.min(PlayerEventHandler.labels.length - 1, logo.loadStep + 1);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        case 2: {
                            // Same tap/hold scheme as the shared keys. pendingKeyPress is the press,
                            // pendingKey promotes to a held key (heldKey), and releasedKey is a
                            // tap release.
                            if (this.lyricsPage.lastHeldKey != 0) {
                                this.lyricsPage.lastHeldKey = 0;
                            }
                            // The press acts once. With the option menu up, -1 moves up, -2 down,
                            // -4 enters a submenu that has entries, -3 goes back, and -5 or -6
                            // enter the item or, if nothing can be entered, toggle its mark.
                            if (this.lyricsPage.pendingKeyPress != 0) {
                                int key = this.lyricsPage.pendingKeyPress;
                                if (Config.optionMenu.active) {
                                    if (key == -1) {
                                        Config.optionMenu.moveUp();
                                    } else if (key == -2) {
                                        Config.optionMenu.moveDown();
                                    } else if (key != -5 && key != -6) {
                                        if (key == -4 && Config.optionMenu.getSelected().items.entries.size() > 0) {
                                            Config.optionMenu.enter();
                                        } else if (key == -3) {
                                            Config.optionMenu.back();
                                        }
                                    } else {
                                        MenuEntry item = Config.optionMenu.getSelected();
                                        if (!Config.optionMenu.enter() && item.toggleable) {
                                            Config.optionMenu.toggleMark();
                                        }
                                    }
                                } else if (key == -6) {
                                    // In display mode 2 the page content is redrawn and contentFrozen
                                    // is set, so paint skips the content while the menu is open.
                                    if (Config.displayMode == 2) {
                                        KuGouPlayer.controller.redraw();
                                        Config.contentFrozen = true;
                                    }
                                    Config.optionMenu.setActive(true);
                                } else if (key == -5) {
                                    // Without the menu, -5 toggles play and pause.
                                    this.lyricsPage.owner.togglePlay();
                                }
                                this.lyricsPage.pendingKeyPress = 0;
                            }
                            // While the hold is still undecided, the frame ends here, so the
                            // release and held checks below wait.
                            if (this.lyricsPage.pendingKey != 0) {
                                if (this.lyricsPage.holdTicks++ > Config.holdFrames) {
                                    this.lyricsPage.heldKey = this.lyricsPage.pendingKey;
                                    this.lyricsPage.pendingKey = 0;
                                }
                                break;
                            }
                            if (this.lyricsPage.releasedKey != 0) {
                                this.lyricsPage.releasedKey = 0;
                                break;
                            }
                            // A held -1 or -2 keeps moving the menu cursor one entry per frame.
                            if (this.lyricsPage.heldKey != 0) {
                                int key = this.lyricsPage.heldKey;
                                if (Config.optionMenu.active) {
                                    if (key == -1) {
                                        Config.optionMenu.moveUp();
                                        break;
                                    }
                                    if (key == -2) {
                                        Config.optionMenu.moveDown();
                                    }
                                }
                            }
                            break;
                        }
                        case 3: {
                            PlayProgressView progress = this.playerPage;
                            if (progress.lastReleasedKey != 0) {
                                progress.lastReleasedKey = 0;
                            }
                            // Same one-time press handling as page 2, except that -5 or -23
                            // toggles play and lights the play button. With no track loaded, the
                            // "allmusic*" source is selected and its first song played.
                            if (progress.pressedKey != 0) {
                                int key = progress.pressedKey;
                                if (Config.optionMenu.active) {
                                    if (key == -1) {
                                        Config.optionMenu.moveUp();
                                    } else if (key == -2) {
                                        Config.optionMenu.moveDown();
                                    } else if (key != -5 && key != -6) {
                                        if (key == -4 && Config.optionMenu.getSelected().items.entries.size() > 0) {
                                            Config.optionMenu.enter();
                                        } else if (key == -3) {
                                            Config.optionMenu.back();
                                        }
                                    } else {
                                        MenuEntry item = Config.optionMenu.getSelected();
                                        if (!Config.optionMenu.enter() && item.toggleable) {
                                            Config.optionMenu.toggleMark();
                                        }
                                    }
                                } else if (key == -6) {
                                    Config.optionMenu.setActive(true);
                                } else if (key == -5 || key == -23) {
                                    // Pressing play also keeps the control panel up for another 5
                                    // seconds.
                                    Config.controlTouched = true;
                                    Config.touchTime = System.currentTimeMillis();
                                    Config.playHighlighted = true;
                                    Config.playHighlightTicks = 0;
                                    KuGouPlayer.controller.repaint();
                                    if (progress.player.currentTrack == null) {
                                        progress.player.selectSource("allmusic*", 0);
                                        progress.player.playSong(0);
                                    } else {
                                        progress.player.togglePlay();
                                    }
                                }
                                progress.pressedKey = 0;
                            }
                            // Hold promotion: after more than holdFrames frames the key becomes
                            // repeatKey. Only menu moves repeat on this page.
                            if (progress.heldKey != 0) {
                                if (progress.holdTicks++ > Config.holdFrames) {
                                    progress.repeatKey = progress.heldKey;
                                    progress.heldKey = 0;
                                }
                            } else if (progress.releasedKey != 0) {
                                progress.releasedKey = 0;
                            } else if (progress.repeatKey != 0) {
                                int key = progress.repeatKey;
                                if (Config.optionMenu.active) {
                                    if (key == -1) {
                                        Config.optionMenu.moveUp();
                                    } else if (key == -2) {
                                        Config.optionMenu.moveDown();
                                    }
                                }
                            }
                            // playHighlightTicks must count past 5, so the play button stays lit
                            // for 6 frames.
                            if (Config.playHighlighted && Config.playHighlightTicks++ > 5) {
                                Config.playHighlightTicks = 0;
                                Config.playHighlighted = false;
                            }
                            // paint sets frameDrawn, so the previous and next highlights are
                            // cleared only after they have been drawn at least once.
                            if (Config.frameDrawn) {
                                Config.prevHighlighted = false;
                                Config.nextHighlighted = false;
                            }
                            break;
                        }
                        case 4:
                            this.songListScreen.update();
                            break;
                        case 5:
                            Config.onlineList.update();
                            break;
                        case 6:
                            Config.onlineMusic.update();
                            break;
                        case 7:
                            this.settingsPage.tick();
                            break;
                        case 8:
                            this.helpScreen.update();
                            break;
                        case 10: {
                            DownloadManagerScreen downloads = this.downloadPage;
                            if (downloads.lastHeldKey != 0) {
                                downloads.lastHeldKey = 0;
                            }
                            if (downloads.pendingKeyPress != 0) {
                                // The download page acts on presses and held keys itself; this
                                // case only runs the shared hold timing.
                                downloads.handleKeyAction(downloads.pendingKeyPress);
                                downloads.pendingKeyPress = 0;
                            }
                            if (downloads.pendingKey != 0) {
                                if (downloads.holdTicks++ > Config.holdFrames) {
                                    downloads.heldKey = downloads.pendingKey;
                                    downloads.pendingKey = 0;
                                }
                                break;
                            }
                            if (downloads.releasedKey != 0) {
                                downloads.releasedKey = 0;
                                break;
                            }
                            if (downloads.heldKey != 0) {
                                downloads.handleRepeatKey(downloads.heldKey);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                // A repaint is requested every frame; paint decides how much actually gets
                // redrawn.
                this.repaint();
            } else {
                updateBacklight();
            }
            // Frame pacing at Config.frameRate frames per second. For example, 20 fps gives 50 ms
            // frames, so after 30 ms of work the thread sleeps 20 ms. A frame that runs over still
            // sleeps 5 ms.
            long elapsed = System.currentTimeMillis() - frameStart;
            try {
                // 1000 / frameRate is integer division, so 15 frames per second gives
                // 66-millisecond frames.
                if (elapsed < 1000 / Config.frameRate) {
                    Thread.sleep(1000 / Config.frameRate - elapsed);
                    continue;
                }
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // State is saved only when Config.isNetworkOn is set: settings, the playback position and
        // the download list.
        if (Config.isNetworkOn) {
            AppInfo.save();
            AppInfo.savePosition(this.playlist.getMediaTime());
            Config.downloadList.saveState();
        }
        this.midlet.quit();
    }

    /**
     * Runs on every frame, paused or not. Before handling the lights, it starts the next track
     * after end of media and keeps resumePosition at the furthest point reached.
     */
    private void updateBacklight() {
        if (!Config.running) {
            return;
        }
        if (this.endOfMediaFlag) {
            Config.lyrics.reset();
            // The next track is started here, on the frame thread, for the event that playerUpdate
            // recorded.
            this.playlist.playNext();
            this.endOfMediaFlag = false;
        }
        // resumePosition only grows during playback; STOPPED and END_OF_MEDIA in playerUpdate set
        // it back to 0.
        Config.resumePosition = Math.max(Config.resumePosition, this.playlist.getMediaTime());
        // Because && binds tighter than ||, the lights stay at level 80 either in backlight mode 1
        // or on page 2 in mode 0.
        if (this.screenState == 2 && Config.backlightMode == 0 || Config.backlightMode == 1) {
            DeviceControl.setLights(0, 80);
            return;
        }
        // Timeout mode: a key press restarts the timer. The lights stay at 80 until
        // backlightTimeout milliseconds have passed, then go off until the next key. With 10000,
        // they go off 10 seconds after the last press.
        if (Config.backlightTimeout > 0) {
            if (this.keyFlag) {
                this.backlightStart = System.currentTimeMillis();
                this.keyFlag = false;
                this.backlightPending = true;
                return;
            }
            if (this.backlightPending) {
                if (System.currentTimeMillis() - this.backlightStart >= Config.backlightTimeout) {
                    DeviceControl.setLights(0, 0);
                    this.backlightPending = false;
                    return;
                }
                DeviceControl.setLights(0, 80);
            }
        }
    }

    /**
     * Marks a control as just used. The panel on screen 3 stays shown for the next 5 s.
     */
    private static void touchControls() {
        Config.controlTouched = true;
        Config.touchTime = System.currentTimeMillis();
    }

    public final void paint(Graphics g) {
        // Nothing is drawn after the loop has ended or while suspended.
        if (Config.running && !this.suspended) {
            if (this.screenGraphics == null) {
                this.screenGraphics = g;
            }
            if (this.screenGraphics != null) {
                // Tells the frame loop that at least one frame has been drawn since it set the
                // page 3 highlights.
                Config.frameDrawn = true;
                this.screenGraphics.setClip(0, 0, this.width, this.height);
                // The splash is drawn once and centred: (240 - 200) >> 1 puts a 200-pixel frame at
                // x 20. The loading image sits 10 pixels in and is centred vertically in the
                // frame.
                if (Config.showSplash) {
                    Config.showSplash = false;
                    int splashX = this.width - Resources.loadingFrame.width >> 1;
                    int splashY = this.height - Resources.loadingFrame.height >> 1;
                    this.screenGraphics.drawRGB(Resources.loadingFrame.data, 0, Resources.loadingFrame.width, splashX, splashY,
                            Resources.loadingFrame.width, Resources.loadingFrame.height, true);
                    int imageY = splashY + (Resources.loadingFrame.height - Resources.loadingImages[Config.colorScheme].getHeight() >> 1);
                    this.screenGraphics.drawImage(Resources.loadingImages[Config.colorScheme], splashX + 10, imageY, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                // During a slide the offscreen layer stays still and only the new page's content
                // is drawn, shifted horizontally by the slide.
                if (this.transitioning) {
                    if (Config.redrawBackground) {
                        Config.redrawBackground = false;
                        // setScreen asks for the new page's background, which is drawn into the
                        // offscreen layer on the first slide frame.
                        drawBackground(this.offscreenGraphics);
                    }
                    this.screenGraphics.drawImage(this.offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
                    if (this.slideLeft) {
                        // Sliding left, the content is drawn at slideOffset + width: on a
                        // 240-pixel screen it moves from 100 down through 0. The translation is
                        // reset afterwards.
                        this.screenGraphics.translate(this.slideOffset + this.width, 0);
                        drawContent(this.screenGraphics);
                        this.screenGraphics.translate(-this.screenGraphics.getTranslateX(), 0);
                    } else {
                        this.screenGraphics.translate(this.slideOffset - this.width, 0);
                        drawContent(this.screenGraphics);
                        this.screenGraphics.translate(-this.screenGraphics.getTranslateX(), 0);
                    }
                } else {
                    if (Config.redrawBackground) {
                        Config.redrawBackground = false;
                        drawBackground(this.offscreenGraphics);
                        // With contentFrozen set, the page content is drawn into the offscreen
                        // layer as well, because live content is not drawn while frozen.
                        if (Config.contentFrozen) {
                            redraw();
                        }
                    }
                    // List pages redraw only the selected row and the bottom bar from the
                    // offscreen image, unless a full redraw (repaintNeeded) is pending.
                    if (!Config.contentFrozen && !Config.repaintNeeded
                            && (this.screenState == 2 || this.screenState == 4 || this.screenState == 5 || this.screenState == 6)) {
                        // only the changed list row and the bottom bar are copied
                        int[] clip = null;
                        // Pages 4 and 5 limit the first copy to the selected row's rectangle,
                        // while pages 2 and 6 copy the whole image. The bottom bar is always
                        // copied again after that.
                        switch (this.screenState) {
                            case 4:
                                clip = this.songListScreen.itemList.getItemRect(this.songListScreen.itemList.getSelectedIndex(),
                                        Resources.listLayout[5], Resources.listLayout[6]);
                                break;
                            case 5:
                                clip = Config.onlineList.view.getItemRect(Config.onlineList.view.getSelectedIndex(),
                                        Resources.listLayout[5], Resources.listLayout[6]);
                                break;
                            default:
                                break;
                        }
                        if (clip != null) {
                            this.screenGraphics.setClip(clip[0], clip[1], clip[2], clip[3]);
                        }
                        this.screenGraphics.drawImage(this.offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
                        this.screenGraphics.setClip(Resources.bottomBarPos[0], Resources.bottomBarPos[1],
                                Resources.bottomBar.width, Resources.bottomBar.height);
                        this.screenGraphics.drawImage(this.offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
                    } else if (this.screenState != 8 || Config.repaintNeeded) {
                        this.screenGraphics.drawImage(this.offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    if (!Config.contentFrozen) {
                        // Live content goes on top of the copied layer on every paint unless the
                        // content is frozen.
                        drawContent(this.screenGraphics);
                    } else {
                        // While frozen, the offscreen copy already holds the content, so the
                        // full-redraw request is spent.
                        Config.repaintNeeded = false;
                    }
                }
                // Overlays are drawn on every page except the loading screen, which only shows
                // dialogs further below.
                if (this.screenState != 1) {
                    this.screenGraphics.setClip(0, 0, this.width, this.height);
                    if (this.screenState != 8 && this.screenState != 7) {
                        // The network icon is skipped on pages 7 and 8. While busy, it cycles
                        // through the icon set for networkState 0, 1 or 2, changing every second
                        // paint because tickCount is halved; screens narrower than 200 pixels use
                        // smaller offsets.
                        if (Config.networkBusy) {
                            Config.repaintNeeded = true;
                            int iconX;
                            int iconY;
                            if (Config.displayMode != 1) {
                                iconX = 15;
                                iconY = 5;
                                if (this.width < 200) {
                                    iconX = 10;
                                    iconY = 1;
                                }
                            } else {
                                iconX = 10;
                                iconY = 5;
                                if (this.width < 200) {
                                    iconX = 5;
                                    iconY = 1;
                                }
                            }
                            Config.tickCount++;
                            switch (Config.networkState) {
                                case 0:
                                    this.screenGraphics.drawImage(Resources.connectingIcons[Config.tickCount / 2 % Resources.connectingIcons.length],
                                            iconX, iconY, Graphics.TOP | Graphics.LEFT);
                                    break;
                                case 1:
                                    this.screenGraphics.drawImage(Resources.sendingIcons[Config.tickCount / 2 % Resources.sendingIcons.length],
                                            iconX, iconY, Graphics.TOP | Graphics.LEFT);
                                    break;
                                case 2:
                                    this.screenGraphics.drawImage(Resources.receivingIcons[Config.tickCount / 2 % Resources.receivingIcons.length],
                                            iconX, iconY, Graphics.TOP | Graphics.LEFT);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            int iconX = 10;
                            int iconY = 5;
                            if (this.width < 200) {
                                iconX = 5;
                                iconY = 1;
                            }
                            // When the network is idle, the icon shows whether automatic
                            // networking is on.
                            this.screenGraphics.drawImage(Config.autoNetwork ? Resources.onlineIcon : Resources.offlineIcon, iconX, iconY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    // soft key labels
                    if (Config.browserShown) {
                        this.screenGraphics.drawImage(Resources.softKeyImages[7], Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
                        this.screenGraphics.drawImage(Resources.softKeyImages[3],
                                this.width - Resources.softKeyImages[3].getWidth() - Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
                    } else if (!Config.popupShown && !Config.dialogs.isShowing()) {
                        // Page soft keys are drawn only when no popup, dialog, menu or progress
                        // box is up. While the download form is active, its own keys replace them.
                        if (!Config.optionMenu.active) {
                            if (Config.progressBox == 0) {
                                if (Config.downloadForm.active) {
                                    if (!Config.downloadForm.requesting && !Config.downloadForm.dialogShown) {
                                        this.screenGraphics.drawImage(Resources.softKeyImages[4], Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
                                        this.screenGraphics.drawImage(Resources.softKeyImages[3],
                                                this.width - Resources.softKeyImages[3].getWidth() - Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
                                    } else if (!Config.downloadForm.isReady()) {
                                        this.screenGraphics.drawImage(Resources.softKeyImages[2],
                                                this.width - Resources.softKeyImages[2].getWidth() - Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
                                    }
                                } else {
                                    switch (this.screenState) {
                                        case 2:
                                        case 3:
                                            this.screenGraphics.drawImage(Resources.softKeyImages[0], Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
                                            this.screenGraphics.drawImage(Resources.softKeyImages[6],
                                                    this.width - Resources.softKeyImages[6].getWidth() - Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
                                            break;
                                        case 4:
                                            if (this.songListScreen.mode != 1) {
                                                this.screenGraphics.drawImage(Resources.softKeyImages[0], Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
                                                this.screenGraphics.drawImage(Resources.softKeyImages[3],
                                                        this.width - Resources.softKeyImages[3].getWidth() - Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
                                                break;
                                            }
                                            this.screenGraphics.drawImage(Resources.softKeyImages[0], Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
                                            this.screenGraphics.drawImage(Resources.softKeyImages[6],
                                                    this.width - Resources.softKeyImages[6].getWidth() - Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
                                            break;
                                        case 5:
                                            // Page 5 shows one key in state -1, another in state
                                            // -3, and a third in any other state.
                                            if (Config.onlineList.state == -1) {
                                                this.screenGraphics.drawImage(Resources.softKeyImages[3],
                                                        this.width - Resources.softKeyImages[3].getWidth() - Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
                                                break;
                                            }
                                            if (Config.onlineList.state == -3) {
                                                this.screenGraphics.drawImage(Resources.softKeyImages[4], Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
                                                break;
                                            }
                                            this.screenGraphics.drawImage(Resources.softKeyImages[2],
                                                    this.width - Resources.softKeyImages[2].getWidth() - Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
                                            break;
                                        case 6:
                                            // Page 6 picks its keys from whether a task is
                                            // selected and which mode it is in. In editing or busy
                                            // states it shows none.
                                            if (Config.onlineMusic.selectedTask() < 0) {
                                                if (Config.onlineMusic.isListMode()) {
                                                    this.screenGraphics.drawImage(Resources.softKeyImages[0], Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
                                                    this.screenGraphics.drawImage(Resources.softKeyImages[6],
                                                            this.width - Resources.softKeyImages[6].getWidth() - Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
                                                    break;
                                                }
                                                if (Config.onlineMusic.isConfirming()) {
                                                    this.screenGraphics.drawImage(Resources.softKeyImages[4], Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
                                                    break;
                                                }
                                                if (!Config.onlineMusic.isEditing() && !Config.onlineMusic.isBusy()) {
                                                    this.screenGraphics.drawImage(Resources.softKeyImages[4], Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
                                                    this.screenGraphics.drawImage(Resources.softKeyImages[2],
                                                            this.width - Resources.softKeyImages[2].getWidth() - Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
                                                }
                                                break;
                                            }
                                            if (Config.onlineMusic.isListMode()) {
                                                this.screenGraphics.drawImage(Resources.softKeyImages[0], Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
                                                this.screenGraphics.drawImage(Resources.softKeyImages[3],
                                                        this.width - Resources.softKeyImages[3].getWidth() - Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
                                                break;
                                            }
                                            if (Config.onlineMusic.isConfirming()) {
                                                this.screenGraphics.drawImage(Resources.softKeyImages[4], Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
                                                break;
                                            }
                                            if (!Config.onlineMusic.isEditing() && !Config.onlineMusic.isBusy()) {
                                                this.screenGraphics.drawImage(Resources.softKeyImages[2],
                                                        this.width - Resources.softKeyImages[2].getWidth() - Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
                                            }
                                            break;
                                        case 7:
                                            // While the reset confirmation is up, page 7 draws no
                                            // soft keys.
                                            if (!this.settingsPage.resetConfirm) {
                                                if (this.settingsPage.timePickerOpen) {
                                                    this.screenGraphics.drawImage(Resources.softKeyImages[4], Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
                                                    this.screenGraphics.drawImage(Resources.softKeyImages[2],
                                                            this.width - Resources.softKeyImages[2].getWidth() - Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
                                                    break;
                                                }
                                                if (this.settingsPage.alarmPickerOpen) {
                                                    this.screenGraphics.drawImage(Resources.softKeyImages[4], Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
                                                    this.screenGraphics.drawImage(Resources.softKeyImages[2],
                                                            this.width - Resources.softKeyImages[2].getWidth() - Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
                                                    break;
                                                }
                                                if (!this.settingsPage.popupOpen && !this.settingsPage.fontDialogOpen) {
                                                    this.screenGraphics.drawImage(Resources.softKeyImages[9], Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
                                                    this.screenGraphics.drawImage(Resources.softKeyImages[3],
                                                            this.width - Resources.softKeyImages[3].getWidth() - Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
                                                    break;
                                                }
                                                this.screenGraphics.drawImage(Resources.softKeyImages[4], Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
                                                this.screenGraphics.drawImage(Resources.softKeyImages[2],
                                                        this.width - Resources.softKeyImages[2].getWidth() - Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
                                            }
                                            break;
                                        case 10:
                                            this.screenGraphics.drawImage(Resources.softKeyImages[0], Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
                                            this.screenGraphics.drawImage(Resources.softKeyImages[3],
                                                    this.width - Resources.softKeyImages[3].getWidth() - Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        } else {
                            // With the option menu open, image 1 is drawn on the left and image 2
                            // on the right.
                            this.screenGraphics.drawImage(Resources.softKeyImages[1], Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
                            this.screenGraphics.drawImage(Resources.softKeyImages[2],
                                    this.width - Resources.softKeyImages[2].getWidth() - Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    // The bottom bar text (hint, ticker, message or clock) uses font 26.
                    this.screenGraphics.setFont(Resources.fonts[26]);
                    if (Config.showHint) {
                        // The hint blinks: paints 1 to 5 show the image and paints 6 to 10 the
                        // text, then the counter starts over.
                        if (++Config.hintTicks <= 5) {
                            this.screenGraphics.drawImage(Resources.hintImage, this.width / 2, this.height - Resources.topBar.height / 2, Graphics.VCENTER | Graphics.HCENTER);
                        } else {
                            this.screenGraphics.setColor(16777215);
                            this.screenGraphics.drawString("\u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u043a\u043d\u043e\u043f\u043a\u0443 \"5\"",
                                    this.width / 2, this.height - (Resources.topBar.height + Resources.fontHeights[26]) / 2, Graphics.TOP | Graphics.HCENTER);
                        }
                        if (Config.hintTicks >= 10) {
                            Config.hintTicks = 0;
                        }
                    } else if (Config.showTicker) {
                        Config.ticker.draw(this.screenGraphics, 0, 0);
                    } else if (this.playlist.currentQueue != null && this.playlist.getDuration() > 0L
                            && (TextUtil.toSeconds(this.playlist.getMediaTime()) == 5L
                            || TextUtil.toSeconds(this.playlist.getMediaTime()) == TextUtil.toSeconds(this.playlist.getDuration()) - 15L
                            || TextUtil.toSeconds(this.playlist.getMediaTime()) == TextUtil.toSeconds(this.playlist.getDuration()) / 2L)) {
                        TextUtil.showMessage(Config.songTitles[10], 150);
                    } else {
                        // Otherwise the clock is drawn at clockPos, bottom-centred.
                        this.screenGraphics.setClip(0, 0, this.width, this.height);
                        this.screenGraphics.setColor(16777215);
                        this.screenGraphics.drawString(TextUtil.clockText(), Resources.clockPos[0], Resources.clockPos[1], Graphics.BOTTOM | Graphics.HCENTER);
                    }
                    this.screenGraphics.setClip(0, 0, this.width, this.height);
                    // settings menu above the bottom bar
                    TreeView tree = Config.optionMenu;
                    // The root menu rows end right above the bottom bar: on a 320-pixel screen
                    // with a 30-pixel bar and 5 rows of 20, the menu starts at 190. The clamp
                    // below only affects the row spacing passed to drawLevel.
                    int rowHeight = Resources.menuLayout[3];
                    int treeTop = this.height - Resources.bottomBar.height - tree.rootNode.entries.size() * rowHeight;
                    // The current font is put back after the menu has been drawn with its own
                    // font.
                    Font previousFont = this.screenGraphics.getFont();
                    this.screenGraphics.setFont(tree.font);
                    if (rowHeight < 0) {
                        rowHeight = 0;
                    }
                    tree.drawLevel(this.screenGraphics, 0, treeTop, rowHeight + tree.rowSpacing, tree.rootNode, 0);
                    this.screenGraphics.setFont(previousFont);
                    // Outside display mode 2, an open dialog keeps full redraws going so its
                    // animation shows.
                    if (Config.dialogs.isShowing()) {
                        if (Config.displayMode != 2) {
                            Config.repaintNeeded = true;
                        }
                        Config.dialogs.draw(this.screenGraphics, Resources.dialogLayout[3], Resources.dialogLayout[4],
                                Resources.dialogFrame.width, Resources.dialogFrame.height);
                        // slide the dialog in
                        if (Config.dialogs.current().slideState == 1) {
                            if (Config.dialogs.current().offsetY > 0) {
                                int slideStep = Resources.dialogFrame.height * 80 / 100;
                                if (Config.dialogs.current().offsetY >= slideStep) {
                                    Config.dialogs.current().offsetY -= slideStep;
                                } else {
                                    Config.dialogs.current().offsetY -= 3;
                                }
                                if (Config.dialogs.current().offsetY < 0) {
                                    Config.dialogs.current().offsetY = 0;
                                }
                                Config.repaintNeeded = true;
                            } else {
                                Config.dialogs.current().slideState = 2;
                            }
                        }
                        // slide the dialog out
                        if (Config.dialogs.current().slideState == 3) {
                            if (Config.dialogs.current().offsetY < Resources.dialogFrame.height) {
                                int slideStep = Resources.dialogFrame.height * 80 / 100;
                                if (Config.dialogs.current().offsetY < slideStep) {
                                    Config.dialogs.current().offsetY += slideStep;
                                } else {
                                    Config.dialogs.current().offsetY += 20;
                                }
                                Config.repaintNeeded = true;
                            } else {
                                Config.dialogs.current().slideState = 4;
                                Config.dialogs.close();
                            }
                        }
                    } else if (Config.downloadForm.active) {
                        // The download form gets a 60-pixel band right above the bottom bar.
                        Config.downloadForm.paint(this.screenGraphics, 0, this.height - Resources.bottomBar.height - 60, this.width, 60);
                    } else if (Config.popupShown) {
                        if (Config.displayMode != 2) {
                            Config.repaintNeeded = true;
                        }
                        // The song list's popup menu is drawn in the dialog frame with its own
                        // pair of soft keys; the right key is placed from the list's width.
                        SongListController songs = this.songListScreen;
                        TextUtil.drawFrame(Resources.dialogFrame, Resources.infoLayout[4], Resources.infoLayout[5], this.screenGraphics);
                        if (songs.popupMenu != null) {
                            this.screenGraphics.setColor(Resources.infoLayout[1]);
                            this.screenGraphics.drawString(songs.popupMenu.title, Resources.infoLayout[6], Resources.infoLayout[7], Resources.infoLayout[8]);
                            songs.popupMenu.paintList(Resources.infoLayout[9], Resources.infoLayout[10], Resources.infoLayout[11],
                                    Resources.infoLayout[12], this.screenGraphics);
                        }
                        this.screenGraphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                        this.screenGraphics.drawImage(Resources.softKeyImages[1], Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
                        this.screenGraphics.drawImage(Resources.softKeyImages[2],
                                songs.width - Resources.softKeyImages[2].getWidth() - Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
                    } else if (Config.progressBox == 0 && !Config.scanFinished) {
                        // The path browser uses the same slide scheme with dialogOffset:
                        // browserState 1 slides in, 2 shows the list, 3 slides out, and 4 ends
                        // with browserShown cleared.
                        if (Config.browserShown) {
                            if (Config.displayMode != 2) {
                                Config.repaintNeeded = true;
                            }
                            this.screenGraphics.setClip(0, 0, this.width, Config.screenHeight - Resources.bottomBar.height);
                            if (this.songListScreen.pathBrowser != null) {
                                PathBrowser panel = this.songListScreen.pathBrowser;
                                int panelX = Resources.infoLayout[4];
                                int panelY = Resources.infoLayout[5];
                                this.screenGraphics.setFont(panel.font);
                                TextUtil.drawFrame(panel.frame, panelX, panelY + Config.dialogOffset, this.screenGraphics);
                                // The panel contents shift with dialogOffset so they move with the
                                // frame. The list itself is drawn only once the panel is fully in.
                                this.screenGraphics.translate(0, Config.dialogOffset);
                                this.screenGraphics.setColor(Resources.infoLayout[1]);
                                this.screenGraphics.drawString(panel.list.title, Resources.infoLayout[6], Resources.infoLayout[7],
                                        Resources.infoLayout[8]);
                                this.screenGraphics.setClip(panelX, panelY, panel.frameWidth, panel.frameHeight);
                                this.screenGraphics.setColor(Resources.infoLayout[1]);
                                if (Config.browserState == 2) {
                                    panel.list.paintList(Resources.infoLayout[9], Resources.infoLayout[10], Resources.infoLayout[11],
                                            Resources.infoLayout[12], this.screenGraphics);
                                }
                                this.screenGraphics.translate(0, -Config.dialogOffset);
                            }
                            this.screenGraphics.setClip(0, 0, this.width, this.height);
                            if (Config.browserState == 1) {
                                if (Config.dialogOffset > 0) {
                                    int slideStep = Resources.dialogFrame.height * 80 / 100;
                                    if (Config.dialogOffset >= slideStep) {
                                        Config.dialogOffset -= slideStep;
                                    } else {
                                        Config.dialogOffset -= 3;
                                    }
                                    if (Config.dialogOffset < 0) {
                                        Config.dialogOffset = 0;
                                    }
                                    Config.repaintNeeded = true;
                                } else {
                                    Config.browserState = 2;
                                }
                            }
                            if (Config.browserState == 3) {
                                if (Config.dialogOffset < Resources.dialogFrame.height) {
                                    int slideStep = Resources.dialogFrame.height * 80 / 100;
                                    if (Config.dialogOffset < slideStep) {
                                        Config.dialogOffset += slideStep;
                                    } else {
                                        Config.dialogOffset += 20;
                                    }
                                    Config.repaintNeeded = true;
                                } else {
                                    Config.browserState = 4;
                                    Config.browserShown = false;
                                }
                            }
                        }
                    } else {
                        // library scan progress
                        Config.repaintNeeded = true;
                        // Otherwise a progress box is shown; its caption and message are
                        // Config.artistNames entries chosen by progressBox.
                        int frameWidth = Resources.dialogFrame.width;
                        int frameHeight = Resources.dialogFrame.height;
                        int frameX = Resources.progressLayout[3];
                        int frameY = Resources.progressLayout[4];
                        TextUtil.drawFrame(Resources.dialogFrame, frameX, frameY, this.screenGraphics);
                        Font progressFont;
                        int fontHeight = (progressFont = Resources.fonts[Resources.progressLayout[0]]).getHeight();
                        this.screenGraphics.setFont(progressFont);
                        int centerX = frameX + (frameWidth >> 1);
                        this.screenGraphics.setColor(Resources.progressLayout[1]);
                        String caption = "";
                        switch (Config.progressBox) {
                            case 1:
                                caption = Config.artistNames[36];
                                break;
                            case 2:
                                caption = Config.artistNames[37];
                                break;
                            case 3:
                                caption = Config.artistNames[38];
                                break;
                            case 4:
                                caption = Config.artistNames[39];
                                break;
                            default:
                                break;
                        }
                        this.screenGraphics.drawString(caption, Resources.progressLayout[5], Resources.progressLayout[6], Resources.progressLayout[7]);
                        int lineY = frameY + (frameHeight - fontHeight >> 1);
                        this.screenGraphics.setColor(Resources.progressLayout[2]);
                        this.screenGraphics.setClip(Resources.progressLayout[8], Resources.progressLayout[9], Resources.progressLayout[10],
                                Resources.progressLayout[11]);
                        String message = "";
                        switch (Config.progressBox) {
                            case 1:
                                // While scanning, box 1 shows one message. Once the scan is
                                // finished it shows another, which depends on whether the scan was
                                // cancelled.
                                if (Config.scanFinished) {
                                    if (Config.scanCancelled) {
                                        message = Config.artistNames[41];
                                        break;
                                    }
                                    message = Config.artistNames[42];
                                    break;
                                }
                                message = Config.artistNames[43];
                                break;
                            case 2:
                                message = Config.artistNames[44];
                                break;
                            case 3:
                                message = Config.artistNames[45];
                                break;
                            case 4:
                                message = Config.artistNames[46];
                                break;
                            default:
                                break;
                        }
                        this.screenGraphics.drawString(message, centerX, lineY, Graphics.BOTTOM | Graphics.HCENTER);
                        lineY += fontHeight;
                        switch (Config.progressBox) {
                            case 1: {
                                // The three counters are centred in the room below the message
                                // line: items scanned, then tracks and ringtones added since the
                                // scan began.
                                int countY = lineY + (Resources.progressLayout[4] + frameHeight - lineY - (fontHeight << 1) >> 1);
                                this.screenGraphics.drawString(Config.artistNames[63] + Config.scannedCount, centerX, countY, Graphics.BOTTOM | Graphics.HCENTER);
                                int filesY = countY + fontHeight;
                                this.screenGraphics.drawString(Config.artistNames[64] + (Config.trackCount - Config.tracksBeforeScan), centerX, filesY, Graphics.BOTTOM | Graphics.HCENTER);
                                lineY = filesY + fontHeight;
                                this.screenGraphics.drawString(Config.artistNames[65] + (Config.ringtoneCount - Config.ringtonesBeforeScan), centerX, lineY, Graphics.BOTTOM | Graphics.HCENTER);
                                break;
                            }
                            default:
                                break;
                        }
                        this.screenGraphics.setClip(frameX, lineY, this.width, this.height);
                        // Box 1 shows a left soft key once the scan is finished, which a select
                        // key then closes, and a right key while scanning, which -7 uses to
                        // cancel.
                        if (Config.progressBox == 1) {
                            if (Config.scanFinished) {
                                this.screenGraphics.drawImage(Resources.softKeyImages[4], Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
                            } else {
                                this.screenGraphics.drawImage(Resources.softKeyImages[2],
                                        this.width - Resources.softKeyImages[2].getWidth() - Resources.softKeyPos[0], Resources.softKeyPos[1], Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                    // The clip height follows travel, so the strip is revealed from the top as it
                    // slides in. Without a background image, a rectangle in colour 255 (pure blue)
                    // is filled instead.
                    if (Notifier.messages != null && Notifier.messages.size() > 0) {
                        this.screenGraphics.setClip(Notifier.x, Notifier.y, Notifier.currentTip.getWidth(), Notifier.travel);
                        if (Notifier.backgroundImage == null) {
                            this.screenGraphics.setColor(255);
                            this.screenGraphics.fillRect(Notifier.x, Notifier.y, Notifier.currentTip.getWidth(), Notifier.travel);
                        } else {
                            this.screenGraphics.drawImage(Notifier.backgroundImage, Notifier.x, Notifier.y, Graphics.TOP | Graphics.LEFT);
                        }
                        // During a tip change, the old tip moves up by slideOffset and the new one
                        // follows directly beneath it.
                        if (Notifier.sliding) {
                            if (Notifier.previousTip != null) {
                                Notifier.previousTip.draw(this.screenGraphics, 0, Notifier.slideOffset);
                            }
                            Notifier.currentTip.draw(this.screenGraphics, 0, Notifier.previousTip.getHeight() + Notifier.slideOffset);
                            return;
                        }
                        // Otherwise the tip is drawn at travelLimit - travel, which reaches 0 once
                        // the strip is fully open.
                        Notifier.currentTip.draw(this.screenGraphics, 0, Notifier.travelLimit - Notifier.travel);
                    }
                    return;
                }
                // The loading screen shows only dialogs, at a fixed y of 90.
                if (Config.dialogs.isShowing()) {
                    if (Config.displayMode != 2) {
                        Config.repaintNeeded = true;
                    }
                    Config.dialogs.draw(this.screenGraphics, 0, 90, Resources.dialogFrame.width, Resources.dialogFrame.height);
                }
            }
        }
    }

    /**
     * Draws the parts of a page that change rarely into the given Graphics, normally the offscreen
     * layer: a black fill, the page backdrop, the cover when no slide runs, the top bar with the
     * page title, and the bottom bar. Pages 7 and 8 skip the top bar, and the loading page gets
     * neither bar.
     */
    private void drawBackground(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, this.width, this.height);
        graphics.fillRect(0, 0, this.width, this.height);
        switch (this.screenState) {
            // The loading page fills the logo screen's area with white and shows the logo only in
            // its first state.
            case 1: {
                PlayerEventHandler logo = this.logoScreen;
                graphics.setColor(16777215);
                graphics.setClip(0, 0, logo.screenWidth, logo.screenHeight);
                graphics.fillRect(0, 0, logo.screenWidth, logo.screenHeight);
                switch (logo.currentState) {
                    case 1:
                        graphics.drawImage(logo.logo, 0, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 2: {
                boolean sliding = this.transitioning;
                // The backdrop prefers album art, then wallpaper, then the logo anchored at the
                // bottom right, but only when photoMode is 0.
                if (Config.photoMode == 0) {
                    if (Config.photoLoader.photo != null) {
                        graphics.drawImage(Config.photoLoader.photo, 0, 0, Graphics.TOP | Graphics.LEFT);
                    } else if (Resources.wallpaper != null) {
                        graphics.drawImage(Resources.wallpaper, 0, 0, Graphics.TOP | Graphics.LEFT);
                    } else if (Resources.backgroundLogo != null) {
                        graphics.drawImage(Resources.backgroundLogo, this.lyricsPage.width, this.lyricsPage.height, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                } else if (Resources.backgroundLogo != null) {
                    graphics.drawImage(Resources.backgroundLogo, this.lyricsPage.width, this.lyricsPage.height, Graphics.BOTTOM | Graphics.RIGHT);
                }
                // The cover belongs to the background only when no slide is running; during a
                // slide, drawContent draws it so it moves with the page.
                if (!sliding && Config.coverImage != null) {
                    ImageUtil.drawCover(graphics, Config.coverImage, Resources.coverLayout[2], Resources.coverLayout[3], Config.coverWidth,
                            Config.coverHeight, Graphics.TOP, Graphics.TOP | Graphics.LEFT, Resources.coverLayout[2], Resources.coverLayout[3], Resources.coverLayout[4],
                            Resources.coverLayout[5]);
                }
                break;
            }
            case 3: {
                PlayProgressView progress = this.playerPage;
                boolean sliding = this.transitioning;
                if (Config.photoMode == 0) {
                    if (Config.photoLoader.photo != null) {
                        graphics.drawImage(Config.photoLoader.photo, 0, 0, Graphics.TOP | Graphics.LEFT);
                    } else if (Resources.wallpaper != null) {
                        graphics.drawImage(Resources.wallpaper, 0, 0, Graphics.TOP | Graphics.LEFT);
                    } else if (Resources.backgroundLogo != null) {
                        graphics.drawImage(Resources.backgroundLogo, progress.viewWidth, progress.viewHeight, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                } else if (Resources.backgroundLogo != null) {
                    graphics.drawImage(Resources.backgroundLogo, progress.viewWidth, progress.viewHeight, Graphics.BOTTOM | Graphics.RIGHT);
                }
                // The panel is shifted down by bottomInset, and the clip shrinks by the same
                // amount, so the slid-out part is hidden.
                graphics.translate(0, progress.bottomInset);
                graphics.setClip(Resources.panelPos[0], Resources.panelPos[1], Resources.panelFrame.width,
                        Resources.panelFrame.height - progress.bottomInset);
                // The panel frame and icon are baked into the background only when the panel is
                // still; while it slides or moves, drawContent draws them on every paint.
                if (!sliding && !progress.dirty) {
                    TextUtil.drawFrame(Resources.panelFrame, Resources.panelPos[0], Resources.panelPos[1], graphics);
                    graphics.drawImage(Resources.panelImages[0], Resources.panelIconPos[0], Resources.panelIconPos[1], Graphics.TOP | Graphics.LEFT);
                }
                graphics.translate(0, -progress.bottomInset);
                graphics.setClip(0, 0, progress.viewWidth, progress.viewHeight);
                break;
            }
            case 4: {
                SongListController songs = this.songListScreen;
                boolean sliding = this.transitioning;
                if (Config.photoMode == 0) {
                    if (Config.photoLoader.photo != null) {
                        graphics.drawImage(Config.photoLoader.photo, 0, 0, Graphics.TOP | Graphics.LEFT);
                    } else if (Resources.wallpaper != null) {
                        graphics.drawImage(Resources.wallpaper, 0, 0, Graphics.TOP | Graphics.LEFT);
                    } else if (Resources.backgroundLogo != null) {
                        graphics.drawImage(Resources.backgroundLogo, songs.width, songs.height, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                } else if (Resources.backgroundLogo != null) {
                    graphics.drawImage(Resources.backgroundLogo, songs.width, songs.height, Graphics.BOTTOM | Graphics.RIGHT);
                }
                if (!sliding && Config.coverImage != null) {
                    ImageUtil.drawCover(graphics, Config.coverImage, Resources.coverLayout[2], Resources.coverLayout[3], Config.coverWidth,
                            Config.coverHeight, Graphics.TOP, Graphics.TOP | Graphics.LEFT, Resources.coverLayout[2], Resources.coverLayout[3], Resources.coverLayout[4],
                            Resources.coverLayout[5]);
                }
                break;
            }
            case 5: {
                OnlineListScreen online = Config.onlineList;
                boolean sliding = this.transitioning;
                if (Config.photoMode == 0) {
                    if (Config.photoLoader.photo != null) {
                        graphics.drawImage(Config.photoLoader.photo, 0, 0, Graphics.TOP | Graphics.LEFT);
                    } else if (Resources.wallpaper != null) {
                        graphics.drawImage(Resources.wallpaper, 0, 0, Graphics.TOP | Graphics.LEFT);
                    } else if (Resources.backgroundLogo != null) {
                        graphics.drawImage(Resources.backgroundLogo, online.width, online.height, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                } else if (Resources.backgroundLogo != null) {
                    graphics.drawImage(Resources.backgroundLogo, online.width, online.height, Graphics.BOTTOM | Graphics.RIGHT);
                }
                if (!sliding && Config.coverImage != null) {
                    ImageUtil.drawCover(graphics, Config.coverImage, Resources.coverLayout[2], Resources.coverLayout[3], Config.coverWidth,
                            Config.coverHeight, Graphics.TOP, Graphics.TOP | Graphics.LEFT, Resources.coverLayout[2], Resources.coverLayout[3], Resources.coverLayout[4],
                            Resources.coverLayout[5]);
                }
                break;
            }
            case 6:
                Config.onlineMusic.drawBackground(graphics, this.transitioning);
                break;
            case 7:
                this.settingsPage.paintBackground(graphics);
                break;
            case 8:
                this.helpScreen.drawBackground(graphics);
                break;
            case 10: {
                DownloadManagerScreen downloads = this.downloadPage;
                boolean sliding = this.transitioning;
                if (Config.photoMode == 0) {
                    if (Config.photoLoader.photo != null) {
                        graphics.drawImage(Config.photoLoader.photo, 0, 0, Graphics.TOP | Graphics.LEFT);
                    } else if (Resources.wallpaper != null) {
                        graphics.drawImage(Resources.wallpaper, 0, 0, Graphics.TOP | Graphics.LEFT);
                    } else if (Resources.backgroundLogo != null) {
                        graphics.drawImage(Resources.backgroundLogo, downloads.width, downloads.height, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                } else if (Resources.backgroundLogo != null) {
                    graphics.drawImage(Resources.backgroundLogo, downloads.width, downloads.height, Graphics.BOTTOM | Graphics.RIGHT);
                }
                if (!sliding && Config.coverImage != null) {
                    ImageUtil.drawCover(graphics, Config.coverImage, Resources.coverLayout[2], Resources.coverLayout[3], Config.coverWidth,
                            Config.coverHeight, Graphics.TOP, Graphics.TOP | Graphics.LEFT, Resources.coverLayout[2], Resources.coverLayout[3], Resources.coverLayout[4],
                            Resources.coverLayout[5]);
                }
                break;
            }
            default:
                break;
        }
        if (this.screenState != 1) {
            if (this.screenState != 7 && this.screenState != 8) {
                TextUtil.drawFrame(Resources.topBar, 0, 0, graphics);
                // Page 6 draws its title through onlineMusic.drawTitle when hasCustomTitle returns
                // false; otherwise it falls through to the fixed title image below.
                if (this.screenState == 6 && !Config.onlineMusic.hasCustomTitle()) {
                    Config.onlineMusic.drawTitle(graphics);
                } else {
                    switch (this.screenState) {
                        case 2:
                            graphics.drawImage(Resources.titleImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 3:
                            graphics.drawImage(Resources.titleImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 4:
                        case 5:
                            graphics.drawImage(Resources.titleImages[2], 0, 0, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 6:
                            graphics.drawImage(Resources.titleImages[3], 0, 0, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 10:
                            graphics.setColor(16777215);
                            // Page 10's title is text, centred horizontally with its bottom at y
                            // 25.
                            graphics.drawString("Dowoad Mager", this.width / 2, 25, Graphics.BOTTOM | Graphics.HCENTER);
                            break;
                        default:
                            break;
                    }
                }
            }
            TextUtil.drawFrame(Resources.bottomBar, Resources.bottomBarPos[0], Resources.bottomBarPos[1], graphics);
        }
    }

    /**
     * Draws the changing part of a page over its background, in normal paints and during slides,
     * and finishes with the volume bar. The frame loop also calls it on the offscreen image before
     * a page change, and redraw calls it for frozen content.
     */
    private void drawContent(Graphics graphics) {
        switch (this.screenState) {
            case 1: {
                PlayerEventHandler logo = this.logoScreen;
                switch (logo.currentState) {
                    case 2:
                        // The label for the current loading step is drawn centred at the bottom,
                        // if the labels have been read.
                        if (PlayerEventHandler.labels != null && logo.loadStep < PlayerEventHandler.labels.length) {
                            graphics.setColor(16777215);
                            graphics.setFont(Resources.fonts[26]);
                            graphics.drawString(PlayerEventHandler.labels[logo.loadStep], logo.screenWidth >> 1, logo.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                        drawVolumeBar(graphics);
                        return;
                    default:
                        drawVolumeBar(graphics);
                        return;
                }
            }
            case 2: {
                boolean sliding = this.transitioning;
                graphics.setClip(0, 0, this.lyricsPage.width, this.lyricsPage.height);
                // During a slide the cover is drawn here, since drawBackground leaves it out while
                // sliding.
                if (sliding && Config.coverImage != null) {
                    ImageUtil.drawCover(graphics, Config.coverImage, Resources.coverLayout[2], Resources.coverLayout[3], Config.coverWidth,
                            Config.coverHeight, Graphics.TOP, Graphics.TOP | Graphics.LEFT, Resources.coverLayout[2], Resources.coverLayout[3], Resources.coverLayout[4],
                            Resources.coverLayout[5]);
                }
                // Lyrics are drawn in the page's style; without lyrics, a fixed placeholder line
                // is centred instead.
                if (Config.lyrics.hasLyrics()) {
                    LyricsController.setStyle(Config.lyricsStyle);
                    Config.lyrics.draw(Resources.lyricsLayout[2], Resources.lyricsLayout[3], Resources.presets[2],
                            Resources.lyricsLayout[4], Resources.lyricsLayout[5], graphics, Resources.lyricsLayout[1], Resources.lyricsLayout[0]);
                    break;
                }
                graphics.setColor(16777215);
                graphics.setFont(Resources.fonts[26]);
                graphics.drawString("Mobile Music Player", this.lyricsPage.width >> 1, this.lyricsPage.height >> 1, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            }
            case 3: {
                PlayProgressView progress = this.playerPage;
                boolean sliding = this.transitioning;
                graphics.translate(0, progress.bottomInset);
                graphics.setClip(Resources.panelPos[0], Resources.panelPos[1], Resources.panelFrame.width,
                        Resources.panelFrame.height - progress.bottomInset);
                // Mirrors drawBackground: the panel is drawn here only while sliding or moving,
                // and the progress is drawn over it either way.
                if (sliding || progress.dirty) {
                    TextUtil.drawFrame(Resources.panelFrame, Resources.panelPos[0], Resources.panelPos[1], graphics);
                    graphics.drawImage(Resources.panelImages[0], Resources.panelIconPos[0], Resources.panelIconPos[1], Graphics.TOP | Graphics.LEFT);
                }
                progress.drawProgress(graphics);
                graphics.translate(0, -progress.bottomInset);
                graphics.setClip(0, 0, progress.viewWidth, progress.viewHeight);
                // A new title restarts the scroller from the first line, unscrolled.
                if (Config.titleChanged) {
                    Config.titleChanged = false;
                    this.titleOffsetY = 0;
                    this.titleOffsetX = 0;
                    this.scrollForward = true;
                    this.lineWait = 0;
                    this.scrollWait = 0;
                    this.titleLine = 0;
                }
                if (this.playlist.currentTrack != null) {
                    // current and next song, scrolled when they do not fit
                    String songName = this.playlist.currentTrack.fileName;
                    int nextIndex = this.playlist.computeNext(this.playlist.selectedTrackIndex);
                    // With no next track (-1), the second line shows an empty name.
                    String nextName = (nextIndex != -1 ? (Id3Tag) this.playlist.currentQueue.elementAt(nextIndex) : new Id3Tag("")).fileName;
                    String currentLine = Config.artistNames[49] + songName;
                    String nextLine = Config.artistNames[50] + nextName;
                    String[] lines = {currentLine, nextLine, currentLine};
                    Font font = Resources.fonts[Resources.songTitleLayout[0]];
                    graphics.setFont(font);
                    graphics.setColor(Resources.songTitleLayout[1]);
                    int boxX = Resources.songTitleLayout[2];
                    int boxY = Resources.songTitleLayout[3];
                    int boxWidth = Resources.songTitleLayout[4];
                    int lineHeight = font.getHeight();
                    // The clip is one line high, so only the top line and the one rolling in are
                    // visible.
                    graphics.setClip(boxX, boxY + 1, boxWidth, lineHeight - 1);
                    for (int line = 0; line < 3; line++) {
                        int stringWidth;
                        // Only a line wider than the box scrolls, and only the one on top. It
                        // moves step pixels per frame to -(textWidth - boxWidth + 10), waits, then
                        // returns to 0; a 200-pixel line in a 150-pixel box travels 60 pixels.
                        // Lines that fit are centred.
                        if ((stringWidth = font.stringWidth(lines[line])) > boxWidth) {
                            if (line == this.titleLine && this.scrollWait++ > this.frameLimit) {
                                if (this.scrollForward) {
                                    this.titleOffsetX -= this.step;
                                    if (-this.titleOffsetX >= stringWidth - boxWidth + 10) {
                                        this.titleOffsetX = -(stringWidth - boxWidth + 10);
                                        this.scrollForward = !this.scrollForward;
                                        this.scrollWait = 0;
                                    }
                                } else {
                                    this.titleOffsetX += this.step;
                                    if (this.titleOffsetX >= 0) {
                                        this.titleOffsetX = 0;
                                        this.scrollForward = !this.scrollForward;
                                        this.scrollWait = 0;
                                    }
                                }
                            }
                            graphics.drawString(lines[line], boxX + 2 + this.titleOffsetX,
                                    boxY + (line - this.titleLine) * lineHeight - this.titleOffsetY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawString(lines[line], this.width >> 1,
                                    boxY + (line - this.titleLine + 1) * lineHeight - this.titleOffsetY, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                    }
                    // A roll to the next line starts after twice frameLimit frames, and only once
                    // the top line is back at 0. titleOffsetY then rises 1 pixel per frame, and
                    // after lineHeight + 1 frames the next line is on top.
                    if (this.lineWait++ >= this.frameLimit << 1 && this.titleOffsetX == 0) {
                        this.scrollForward = true;
                        this.scrollWait = 0;
                        this.titleOffsetX = 0;
                        if (this.titleOffsetY++ >= lineHeight) {
                            this.lineWait = 0;
                            this.titleOffsetY = 0;
                            this.titleLine++;
                        }
                        if (this.titleLine >= 2) {
                            this.titleLine = 0;
                        }
                    }
                    String info;
                    if (this.playlist.currentTrack == null) {
                        info = "";
                    } else {
                        String path = this.playlist.currentTrack.filePath;
                        // A path without a '.' yields the whole path upper-cased.
                        String extension = path.substring(path.lastIndexOf('.') + 1).toUpperCase();
                        // For example, the 3rd track of 12 with path "song.mp3" gives "3/12MP3".
                        info = new StringBuffer().append(this.playlist.selectedTrackIndex + 1).append("/").append(this.playlist.currentQueue.size())
                                .append("").append(extension).toString();
                    }
                    this.trackInfo = info;
                } else {
                    this.trackInfo = null;
                }
                if (this.trackInfo != null) {
                    graphics.setClip(0, 0, this.width, this.height);
                    graphics.setFont(Resources.fonts[Resources.trackInfoLayout[0]]);
                    graphics.setColor(Resources.trackInfoLayout[1]);
                    // The info is right-aligned, its right edge trackInfoLayout[2] pixels from the
                    // screen edge.
                    graphics.drawString(this.trackInfo,
                            this.width - Resources.trackInfoLayout[2] - Resources.fonts[Resources.trackInfoLayout[0]].stringWidth(this.trackInfo),
                            Resources.trackInfoLayout[3], Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            case 4: {
                SongListController songs = this.songListScreen;
                boolean sliding = this.transitioning;
                graphics.setClip(0, 0, songs.width, songs.height);
                if (sliding && Config.coverImage != null) {
                    ImageUtil.drawCover(graphics, Config.coverImage, Resources.coverLayout[2], Resources.coverLayout[3], Config.coverWidth,
                            Config.coverHeight, Graphics.TOP, Graphics.TOP | Graphics.LEFT, Resources.coverLayout[2], Resources.coverLayout[3], Resources.coverLayout[4],
                            Resources.coverLayout[5]);
                }
                // List-in-list slide: the old list stays at its place and the new one starts one
                // screen width to the side. Both move by scrollOffset.
                if (songs.scrolling) {
                    graphics.translate(songs.scrollOffset, 0);
                    if (songs.backupList != null) {
                        songs.backupList.paint(graphics, Resources.listLayout[5], Resources.listLayout[6], Resources.listLayout[7],
                                Resources.listLayout[8], true, songs.model);
                    }
                    int listX;
                    // scrollForward places the incoming list one screen width to the left,
                    // otherwise one width to the right. translate(-getTranslateX()) at the end
                    // resets x.
                    if (songs.scrollForward) {
                        listX = Resources.listLayout[5] - Config.screenWidth;
                    } else {
                        listX = Config.screenWidth + Resources.listLayout[5];
                    }
                    songs.itemList.paint(graphics, listX, Resources.listLayout[6], Resources.listLayout[7], Resources.listLayout[8], true,
                            songs.model);
                    graphics.translate(-graphics.getTranslateX(), 0);
                    break;
                }
                songs.itemList.paint(graphics, Resources.listLayout[5], Resources.listLayout[6], Resources.listLayout[7],
                        Resources.listLayout[8], Config.repaintNeeded, songs.model);
                break;
            }
            case 5: {
                OnlineListScreen online = Config.onlineList;
                boolean sliding = this.transitioning;
                graphics.setClip(0, 0, online.width, online.height);
                if (sliding && Config.coverImage != null) {
                    ImageUtil.drawCover(graphics, Config.coverImage, Resources.coverLayout[2], Resources.coverLayout[3], Config.coverWidth,
                            Config.coverHeight, Graphics.TOP, Graphics.TOP | Graphics.LEFT, Resources.coverLayout[2], Resources.coverLayout[3], Resources.coverLayout[4],
                            Resources.coverLayout[5]);
                }
                if (online.scrolling) {
                    graphics.translate(online.scrollOffset, 0);
                    if (online.transition != null) {
                        online.transition.paint(graphics, Resources.listLayout[5], Resources.listLayout[6], Resources.listLayout[7],
                                Resources.listLayout[8], true, null);
                    }
                    int listX;
                    if (online.scrollForward) {
                        listX = Resources.listLayout[5] - Config.screenWidth;
                    } else {
                        listX = Config.screenWidth + Resources.listLayout[5];
                    }
                    online.view.paint(graphics, listX, Resources.listLayout[6], Resources.listLayout[7], Resources.listLayout[8], true, null);
                    graphics.translate(-graphics.getTranslateX(), 0);
                } else {
                    // Outside a slide, the list repaints fully only when a full redraw is pending.
                    online.view.paint(graphics, Resources.listLayout[5], Resources.listLayout[6], Resources.listLayout[7],
                            Resources.listLayout[8], Config.repaintNeeded, null);
                }
                String status = "";
                int frameX = online.width - Resources.dialogFrame.width >> 1;
                int frameY = online.height - Resources.dialogFrame.height >> 1;
                // The status box is drawn for every state except -2, but only states -1 and -3
                // have text.
                if (online.state == -1) {
                    status = "\u0421\u0435\u0442\u0435\u0432\u043e\u0439 \u0434\u043e\u0441\u0442\u0443\u043f \u043a \u0441\u043f\u0438\u0441\u043a\u0443...";
                } else if (online.state == -3) {
                    status = "\u0421\u0435\u0440\u0432\u0435\u0440 \u043d\u0435 \u043e\u0442\u0432\u0435\u0447\u0430\u0435\u0442!";
                }
                if (online.state != -2) {
                    TextUtil.drawFrame(Resources.dialogFrame, frameX, frameY, graphics);
                    graphics.setColor(16777215);
                    graphics.setFont(Resources.fonts[Resources.dialogLayout[0]]);
                    graphics.drawString(status, online.width / 2, online.height / 2, Graphics.BOTTOM | Graphics.HCENTER);
                }
                break;
            }
            case 6:
                Config.onlineMusic.drawContent(graphics, this.transitioning);
                break;
            case 7:
                this.settingsPage.paint(graphics);
                break;
            case 8:
                this.helpScreen.drawContent(graphics);
                break;
            case 10: {
                DownloadManagerScreen downloads = this.downloadPage;
                boolean sliding = this.transitioning;
                graphics.setClip(0, 0, downloads.width, downloads.height);
                if (sliding && Config.coverImage != null) {
                    ImageUtil.drawCover(graphics, Config.coverImage, Resources.coverLayout[2], Resources.coverLayout[3], Config.coverWidth,
                            Config.coverHeight, Graphics.TOP, Graphics.TOP | Graphics.LEFT, Resources.coverLayout[2], Resources.coverLayout[3], Resources.coverLayout[4],
                            Resources.coverLayout[5]);
                }
                // The download list is painted in a fixed box starting 30 pixels down.
                Config.downloadList.paint(graphics, 0, 30, 240, 260);
                if (downloads.dialogVisible) {
                    downloads.drawDialog(graphics);
                }
                break;
            }
            default:
                break;
        }
        // The volume bar is drawn on top of every page.
        drawVolumeBar(graphics);
    }

    /**
     * When the canvas becomes visible again, the next paint redraws everything.
     */
    protected final void showNotify() {
        System.out.println("showNotify");
        Config.repaintNeeded = true;
    }

    protected final void hideNotify() {
        System.out.println("hideNotify");
    }

    /**
     * Runs on the event thread and mostly records state for run. The order of checks matters: key
     * lock, *, shared key state, dialogs, progress box, download form, global keys, and finally
     * the page's own slots.
     */
    protected final void keyPressed(int keyCode) {
        this.keyFlag = true;
        // While keys are locked, only * gets through. The lock notice shows only when no tip is
        // queued, so repeated presses do not pile up notices.
        if (Config.keysLocked && keyCode != Canvas.KEY_STAR) {
            if (Notifier.messages.size() == 0) {
                Notifier.show("\u0411\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u043a\u0430[**]");
            }
            return;
        }
        // pressing * twice toggles the key lock
        if (keyCode == Canvas.KEY_STAR) {
            // starTicks restarts with every press, and run forgets a single press after holdFrames
            // frames. Locking also clears the tip queue so the lock notice shows at once. * never
            // reaches the pages.
            if (++Config.starPresses >= 2) {
                if (Config.keysLocked) {
                    Config.keysLocked = false;
                    Notifier.show("\u0420\u0430\u0437\u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u043a\u0430[**]");
                } else {
                    Config.keysLocked = true;
                    Notifier.messages.removeAllElements();
                    Notifier.show("\u0411\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u043a\u0430[**]");
                }
            }
            Config.starTicks = 0;
            return;
        }
        // The shared key state restarts with every press. volumeTicks is reset so an open volume
        // bar stays up.
        this.pressedKey = keyCode;
        this.heldKey = keyCode;
        this.holdCount = 0;
        this.repeatKey = 0;
        Config.volumeTicks = 0;
        // An open dialog takes the key alone.
        if (Config.dialogs.isShowing()) {
            Config.dialogs.keyPressed(keyCode);
            return;
        }
        // Once the scan has finished (scanFinished), select closes its progress box. Back during the
        // scan only sets the cancel flag.
        if (Config.progressBox == 1 && Config.scanFinished && (keyCode == -6 || keyCode == -5)) {
            Config.progressBox = 0;
            Config.scanCancelled = false;
            Config.scanFinished = false;
            Config.tracksBeforeScan = 0;
            return;
        }
        // During a scan, -7 only sets the cancel flag. While any progress box is up, no other key
        // reaches the code below, which needs progressBox 0.
        if (Config.progressBox == 1 && keyCode == -7) {
            Config.scanCancelled = true;
            return;
        }
        if (!this.transitioning && Config.progressBox == 0) {
            // The download form is modal. While it is requesting, -7 cancels and other keys go to
            // the form; otherwise select keys start the download, -7 dismisses it, and any other
            // key opens the edit form.
            if (Config.downloadForm.active) {
                if (Config.downloadForm.requesting) {
                    if (keyCode == -7) {
                        Config.downloadForm.cancelDownload();
                        Config.repaintNeeded = true;
                        return;
                    }
                    Config.downloadForm.handleCommand(keyCode);
                    return;
                }
                if (keyCode != -6 && keyCode != -5) {
                    if (keyCode == -7) {
                        Config.downloadForm.dismiss();
                        return;
                    }
                    Config.downloadForm.showEditForm(KuGouPlayer.display, this);
                    return;
                }
                Config.downloadForm.startDownload();
                return;
            }
            // Global keys apply on pages 2 to 6 and 10 when neither the path browser nor a popup
            // is up.
            if (!Config.browserShown && !Config.popupShown && this.screenState != 1 && this.screenState != 7 && this.screenState != 8) {
                if (Config.optionMenu.active) {
                    // With the menu open, -7 closes it and unfreezes the content; other keys go on
                    // to the page below, whose own handling moves the menu.
                    if (keyCode == -7) {
                        Config.contentFrozen = false;
                        Config.redrawBackground = true;
                        Config.optionMenu.setActive(false);
                        return;
                    }
                } else {
                    // Lowering keys: on pages 4, 5, 6 and 10 the down arrow -2 is left to the
                    // list. The first press only shows the bar; each later press lowers by 10 but
                    // not below 0, so 40 becomes 30.
                    if (this.screenState != 4 && this.screenState != 5 && this.screenState != 6 && this.screenState != 10
                            ? keyCode == -2 || keyCode == -37 || keyCode == Canvas.KEY_NUM8 : keyCode == -37 || keyCode == Canvas.KEY_NUM8) {
                        if (!Config.volumeShown) {
                            Config.volumeShown = true;
                            return;
                        }
                        Config.volume = Math.max(0, Config.volume - 10);
                        this.playlist.setVolume(Config.volume);
                        Config.volumeArrow = 1;
                        return;
                    }
                    // Raise keys follow the same scheme, with -1 left to the lists, up to 100.
                    if (this.screenState != 4 && this.screenState != 5 && this.screenState != 6 && this.screenState != 10
                            ? keyCode == -1 || keyCode == -36 || keyCode == Canvas.KEY_NUM2 : keyCode == -36 || keyCode == Canvas.KEY_NUM2) {
                        if (!Config.volumeShown) {
                            Config.volumeShown = true;
                            return;
                        }
                        Config.volume = Math.min(100, Config.volume + 10);
                        this.playlist.setVolume(Config.volume);
                        Config.volumeArrow = 2;
                        return;
                    }
                    // Any other key first hides an open volume bar and reads the volume back from
                    // the player if it is playing.
                    if (Config.volumeShown) {
                        if (this.playlist.isPlaying()) {
                            Config.volume = this.playlist.getVolume();
                        }
                        Config.volumeShown = false;
                    }
                    // # opens the download form for the current track whenever a queue exists.
                    if (keyCode == Canvas.KEY_POUND) {
                        if (this.playlist.currentQueue != null) {
                            Config.downloadForm.setSong(this.playlist.currentTrack, this.playlist);
                        }
                    } else if (keyCode == Canvas.KEY_NUM5) {
                        // The first 5 pressed while the hint shows closes the hint, opens the hint
                        // dialog and stores acceptance; it does not toggle play.
                        if (Config.showHint) {
                            Config.dialogs.showDialog(Config.hintDialog);
                            Config.hintTicks = 0;
                            AppInfo.setAccepted(Config.hintAccepted);
                            Config.showHint = false;
                            return;
                        }
                        if (this.screenState == 3) {
                            Config.playHighlighted = true;
                            Config.playHighlightTicks = 0;
                            repaint();
                        }
                        // With no track yet, 5 plays the first song of "allmusic*"; otherwise it
                        // toggles play and pause.
                        if (this.playlist.currentTrack == null) {
                            this.playlist.selectSource("allmusic*", 0);
                            this.playlist.playSong(0);
                        } else {
                            this.playlist.togglePlay();
                        }
                        touchControls();
                        Config.repaintNeeded = true;
                    } else if (keyCode != -3 && keyCode != Canvas.KEY_NUM7) {
                        if (keyCode != -4 && keyCode != Canvas.KEY_NUM9) {
                            // -7 asks to exit through dialog 12, except on pages 5 and 10, on page
                            // 4 outside mode 1, and on page 6 unless it is in list mode with no
                            // task selected; there -7 goes on to the page.
                            if ((this.screenState != 4 || this.songListScreen.mode == 1) && this.screenState != 5
                                    && (this.screenState != 6 || Config.onlineMusic.selectedTask() < 0 && Config.onlineMusic.isListMode())
                                    && this.screenState != 10 && keyCode == -7) {
                                Config.dialogs.showDialog(12);
                                return;
                            }
                        } else if (this.screenState != 10) {
                            // -4 or 9 requests the next page to the right, and run makes the
                            // change on its next frame. Page 10 is not part of the ring.
                            this.pageDirection = 1;
                            this.pageChangePending = true;
                        }
                    } else if (this.screenState != 10) {
                        this.pageDirection = 0;
                        this.pageChangePending = true;
                    }
                }
            }
            // 0 opens dialog 24 everywhere except pages 7 and 8, even while the menu is open;
            // confirming that dialog calls setCurrent(null).
            if (keyCode == Canvas.KEY_NUM0 && this.screenState != 7 && this.screenState != 8) {
                Config.dialogs.showDialog(24);
                return;
            }
            // The key is then stored in the page's own slots for its tap and hold handling. Keys
            // handled above have already returned.
            switch (this.screenState) {
                case 1:
                    return;
                case 2: {
                    // Page 2 keeps a press slot (pendingKeyPress) that is acted on once and a hold
                    // slot (pendingKey) that run counts.
                    this.lyricsPage.pendingKeyPress = keyCode;
                    this.lyricsPage.pendingKey = keyCode;
                    this.lyricsPage.holdTicks = 0;
                    this.lyricsPage.heldKey = 0;
                    return;
                }
                case 3: {
                    PlayProgressView progress = this.playerPage;
                    progress.pressedKey = keyCode;
                    progress.heldKey = keyCode;
                    progress.holdTicks = 0;
                    progress.repeatKey = 0;
                    return;
                }
                case 4: {
                    SongListController songs = this.songListScreen;
                    songs.pendingKey = keyCode;
                    songs.heldKey = keyCode;
                    songs.keyHoldTicks = 0;
                    songs.repeatKey = 0;
                    return;
                }
                case 5: {
                    OnlineListScreen online = Config.onlineList;
                    online.pendingKey = keyCode;
                    online.heldKey = keyCode;
                    online.holdTicks = 0;
                    online.repeatKey = 0;
                    return;
                }
                case 6:
                    Config.onlineMusic.keyPressed(keyCode);
                    return;
                case 7:
                    this.settingsPage.pressKey(keyCode);
                    return;
                case 8:
                    this.helpScreen.keyPressed(keyCode);
                    return;
                case 10: {
                    DownloadManagerScreen downloads = this.downloadPage;
                    downloads.pendingKeyPress = keyCode;
                    downloads.pendingKey = keyCode;
                    downloads.holdTicks = 0;
                    downloads.heldKey = 0;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Platform repeat events are ignored; holds are detected by counting frames in run.
     */
    protected final void keyRepeated(int keyCode) {}

    /**
     * A release before the frame loop makes the key a held key (holdCount past Config.holdFrames + 1)
     * becomes a tap (releasedKey). A held key is handed to the frame loop as lastReleasedKey so a
     * hold-seek can finish.
     */
    protected final void keyReleased(int keyCode) {
        // With holdFrames 5, the shared key counts as a tap when released with holdCount up to 6.
        // The page counters below use holdTicks < holdFrames, so fewer than 5.
        if (this.holdCount <= Config.holdFrames + 1) {
            this.releasedKey = this.heldKey;
        }
        // Clearing repeatKey stops held actions, and lastReleasedKey lets run finish a seek.
        this.lastReleasedKey = this.repeatKey;
        this.repeatKey = 0;
        this.holdCount = 0;
        this.heldKey = 0;
        switch (this.screenState) {
            case 2: {
                // Page 2 turns an early release into a tap and keeps the held key in lastHeldKey,
                // which run clears on the next frame.
                if (this.lyricsPage.holdTicks < Config.holdFrames) {
                    this.lyricsPage.releasedKey = this.lyricsPage.pendingKey;
                }
                this.lyricsPage.lastHeldKey = this.lyricsPage.heldKey;
                this.lyricsPage.heldKey = 0;
                this.lyricsPage.holdTicks = 0;
                this.lyricsPage.pendingKey = 0;
                break;
            }
            case 3: {
                PlayProgressView progress = this.playerPage;
                if (progress.holdTicks < Config.holdFrames) {
                    progress.releasedKey = progress.heldKey;
                }
                progress.lastReleasedKey = progress.repeatKey;
                progress.repeatKey = 0;
                progress.holdTicks = 0;
                progress.heldKey = 0;
                break;
            }
            case 4: {
                SongListController songs = this.songListScreen;
                if (songs.keyHoldTicks < Config.holdFrames) {
                    songs.releasedKey = songs.heldKey;
                }
                songs.lastReleasedKey = songs.repeatKey;
                songs.repeatKey = 0;
                songs.keyHoldTicks = 0;
                songs.heldKey = 0;
                break;
            }
            case 5: {
                OnlineListScreen online = Config.onlineList;
                if (online.holdTicks < Config.holdFrames) {
                    online.releasedKey = online.heldKey;
                }
                // Page 5 records no last held key.
                online.repeatKey = 0;
                online.holdTicks = 0;
                online.heldKey = 0;
                break;
            }
            case 6:
                Config.onlineMusic.keyReleased();
                break;
            case 7:
                this.settingsPage.releaseKey();
                break;
            case 8:
                this.helpScreen.keyReleased();
                break;
            case 10: {
                DownloadManagerScreen downloads = this.downloadPage;
                if (downloads.holdTicks < Config.holdFrames) {
                    downloads.releasedKey = downloads.pendingKey;
                }
                downloads.lastHeldKey = downloads.heldKey;
                downloads.heldKey = 0;
                downloads.holdTicks = 0;
                downloads.pendingKey = 0;
                break;
            }
            default:
                break;
        }
        // The volume arrows return to neutral on any release.
        Config.volumeArrow = 0;
    }

    /**
     * Leaves the current page and enters newState; nothing happens when it is already current. The
     * old page is torn down first, then initScreen runs while screenState still holds the old
     * page, which pages 7, 8 and 10 keep as the page to return to.
     */
    public final void setScreen(int newState) {
        if (newState != this.screenState) {
            switch (this.screenState) {
                // Per old page: loading releases its logo, pages 2 and 5 close the option menu,
                // and the others reset their own state.
                case 1:
                    this.logoScreen.releaseLogo(this.logoScreen.currentState);
                    break;
                case 2: {
                    Config.optionMenu.setActive(false);
                    this.lyricsPage.resetState();
                    break;
                }
                case 3:
                    this.playerPage.close();
                    break;
                case 4:
                    this.songListScreen.resetState();
                    break;
                case 5:
                    Config.onlineList.reset();
                    Config.optionMenu.setActive(false);
                    break;
                case 10:
                    this.downloadPage.reset();
                    break;
                default:
                    break;
            }
            // The volume bar closes on any page change.
            Config.volumeShown = false;
            initScreen(newState);
            this.screenState = newState;
            // Pages other than 5, 7, 8 and 10 are remembered in startPage, which the loader opens
            // at the end of loading.
            if (this.screenState != 7 && this.screenState != 5 && this.screenState != 8 && this.screenState != 10) {
                Config.startPage = this.screenState;
            }
            // The new page's background is drawn on the next paint.
            Config.redrawBackground = true;
        }
    }

    /**
     * Sets up the option menu, its listener and the page's own state for each page. Download
     * results go back to this canvas unless page 10 takes them over.
     */
    void initScreen(int newState) {
        Config.downloadList.owner = this;
        switch (newState) {
            case 1: {
                PlayerEventHandler logo = this.logoScreen;
                // The loading labels are read once, on the first entry.
                if (PlayerEventHandler.labels == null) {
                    PlayerEventHandler.labels = Resources.readLines("lang/logo.txt", '\r');
                }
                logo.setState(1);
                return;
            }
            case 2:
                // Pages 2, 3 and 10 give the menu their own listener and item list.
                Config.optionMenu.listener = this.lyricsPage;
                Config.optionMenu.setItems(Config.lyricsMenu, Resources.menuLayout[0]);
                LyricsController.setStyle(Config.lyricsStyle);
                return;
            case 3: {
                PlayProgressView progress = this.playerPage;
                Config.optionMenu.setItems(Config.playerMenu, Resources.menuLayout[0]);
                Config.optionMenu.listener = progress;
                // Page 3 uses lyric style 3 and starts with empty key slots.
                LyricsController.setStyle(3);
                progress.heldKey = 0;
                progress.releasedKey = 0;
                progress.repeatKey = 0;
                // Panel height depends on the layout set chosen by Config.layout.
                progress.panelHeight = Config.layout == 2 ? 20 : 30;
                return;
            }
            case 4: {
                SongListController songs = this.songListScreen;
                if (SongListController.modeNames == null) {
                    SongListController.modeNames = Resources.readLines("lang/list.txt", '\r');
                }
                Config.optionMenu.listener = songs;
                // The song list is built on first entry (mode 0): an item list with marquee, a
                // three-entry cursor history, then mode 1.
                if (songs.mode == 0) {
                    songs.itemList = new ItemList(Resources.listLayout[8], Resources.listLayout[9], Resources.listLayout[10]);
                    songs.itemList.startMarquee(10, 2);
                    songs.cursorHistory = new int[3];
                    songs.setMode(1);
                }
                Config.repaintNeeded = true;
                // When the list shows the playing category, the cursor is set to the current
                // track's index plus one.
                if (songs.mode != 1 && SongListController.isCurrentSong(songs.currentCategory, songs.mode - 2)) {
                    songs.itemList.setSelectedIndex(songs.model.selectedTrackIndex + 1);
                }
                songs.hideMenu();
                return;
            }
            case 5: {
                OnlineListScreen online = Config.onlineList;
                if (online.mode == 0) {
                    online.view = new ItemList(Resources.listLayout[8], Resources.listLayout[9], Resources.listLayout[10]);
                    online.view.startMarquee(10, 2);
                    online.stack = new int[3];
                    // The online list view is created on first entry and filled from its cache.
                    // Without a cache, dialog 28 is shown, and confirming it calls
                    // Config.onlineList.start(true).
                    online.loaded = online.data.loadCache();
                    online.setMode(1);
                }
                if (!online.loaded) {
                    Config.dialogs.showDialog(28);
                }
                // isFocused makes the page ring pick 5 instead of 4 from now on.
                Config.isFocused = true;
                online.reset();
                return;
            }
            case 6:
                Config.onlineMusic.enter();
                return;
            case 7:
                this.settingsPage.open(this.screenState);
                return;
            case 8:
                this.helpScreen.enter(this.screenState);
                return;
            case 10: {
                DownloadManagerScreen downloads = this.downloadPage;
                downloads.previousScreen = this.screenState;
                // Page 10 takes over download results and the option menu; previousScreen holds
                // the page it was opened from.
                Config.downloadList.owner = downloads;
                Config.optionMenu.listener = downloads;
                Config.optionMenu.setItems(Config.downloadMenu, Resources.menuLayout[0]);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Starts a slide unless one is already running. The new page starts half a width away: on a
     * 240-pixel screen at -120 when left is true, otherwise at +120.
     */
    private void startTransition(boolean left) {
        if (!this.transitioning) {
            this.slideLeft = left;
            this.slideOffset = left ? -(this.width >> 1) : this.width >> 1;
            this.slideY = 0;
            this.transitioning = true;
        }
    }

    /**
     * Every dialog result runs here. Predefined dialogs are told apart by their number, the others
     * by their text (the predefined texts are blank, so equal). OK/select (-6/-5) and
     * cancel (-7) are handled separately. The held-key state is cleared first so the closing key
     * is not replayed.
     */
    public final void onDialogResult(ColorTextPanel dialog, int keyCode) {
        resetKeys();
        // For the dialog matched by this title with a right label, a select key only closes it,
        // while -7 closes it, clears the form's song text and starts the download. Other keys do
        // nothing.
        if (dialog.title
                .equals("\u041f\u043e \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u0438\u0438 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438")) {
            if (dialog.hasRightLabel()) {
                if (keyCode == -6 || keyCode == -5) {
                    Config.dialogs.close();
                    return;
                }
                if (keyCode == -7) {
                    Config.dialogs.close();
                    Config.downloadForm.setSongFromText(null);
                    Config.downloadForm.startDownload();
                    Config.downloadTarget = null;
                    Config.repaintNeeded = true;
                    return;
                }
            }
        } else {
            // Select keys on a dialog with a left label: the dialog is closed first, then the
            // action for its number or text runs.
            if (dialog.leftLabel != null && (keyCode == -6 || keyCode == -5)) {
                Config.dialogs.close();
                // An active dialog with a link runs no numbered action; its URL is opened later by
                // run.
                if (dialog.active && dialog.link != null) {
                    Config.pendingUrl = dialog.link;
                    Config.openUrlPending = true;
                } else if (dialog.dialogNumber == 8) {
                    AppInfo.setAccepted(false);
                } else if (dialog.dialogNumber == 12) {
                    // Clearing Config.running ends the frame loop, which saves and quits.
                    Config.running = false;
                } else if (dialog.dialogNumber == 7) {
                    showLyricSearchForm(this.playlist.currentTrack);
                } else if (dialog.dialogNumber == 11) {
                    // Dialog 11 compares the two arrays entry by entry over the expected length.
                    // If they are equal, the loading screen goes on (state 2); any difference
                    // quits.
                    boolean checksumValid = true;
                    for (int index = 0; index < Config.expectedChecksum.length; index++) {
                        if (Config.expectedChecksum[index] != Config.actualChecksum[index]) {
                            checksumValid = false;
                            break;
                        }
                    }
                    if (checksumValid) {
                        this.logoScreen.setState(2);
                    } else {
                        Config.running = false;
                    }
                } else if (dialog.dialogNumber == 14) {
                    // Dialog 14 turns autoConnect off and saves before opening the page; if no
                    // connection can be made, dialog 9 is shown.
                    Config.autoConnect = false;
                    AppInfo.save();
                    try {
                        AppNetwork.openAdvice();
                    } catch (ConnectionNotFoundException e) {
                        Config.dialogs.showDialog(9);
                    }
                } else if (dialog.dialogNumber == 17) {
                    // Dialog 17 opens the session page only when a token exists, and clears both
                    // pending flags either way.
                    try {
                        if (Config.sessionToken != null) {
                            AppNetwork.openBrowser(Config.sessionToken, KuGouPlayer.instance);
                        }
                    } catch (ConnectionNotFoundException e) {
                        Config.dialogs.showDialog(9);
                    }
                    Config.isPendingSave = false;
                    Config.isPendingLoad = false;
                } else if (dialog.dialogNumber == 18) {
                    Config.running = false;
                } else if (dialog.dialogNumber == 23) {
                    Config.running = false;
                } else if (dialog.toString()
                        .equals("\u0412\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u0431\u0443\u0434\u0438\u043b\u044c\u043d\u0438\u043a\u0430")) {
                    if (Config.alarmPlayer != null) {
                        Config.alarmPlayer.close();
                    }
                } else if (dialog.dialogNumber == 24) {
                    // Dialog 24 clears the current displayable.
                    KuGouPlayer.display.setCurrent(null);
                } else if (dialog.toString()
                        .equals("\u041e\u0442\u043a\u043b\u044e\u0447\u0438\u0432 \u0434\u0430\u043d\u043d\u0443\u044e \u0444\u0443\u043d\u043a\u0446\u0438\u044e \u0432\u044b \u043e\u0442\u043a\u043b\u044e\u0447\u0430\u0435\u0442\u0435 \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0443\u044e \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0443 \u0444\u043e\u0442\u043e\u0433\u0440\u0430\u0444\u0438\u0438 \u043f\u0435\u0432\u0446\u0430 \u043a \u043c\u0443\u0437\u044b\u043a\u0430\u043b\u044c\u043d\u043e\u043c\u0443 \u0442\u0440\u0435\u043a\u0443!\u041f\u043e\u0438\u0441\u043a \u043e\u0431\u043b\u043e\u0436\u043a\u0438 \u0438\u0441\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044f \u0442\u0430\u043a\u0436\u0435 \u0431\u0443\u0434\u0435\u0442 \u043d\u0435 \u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d!")) {
                    this.settingsPage.setAutoNetwork(false);
                } else if (dialog.toString()
                        .equals("\u0412\u0435\u0440\u0441\u0438\u044f: 2.30:\n1.\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435... ")) {
                    try {
                        AppNetwork.openBrowser("http://info.example/info/Info.aspx", KuGouPlayer.instance);
                    } catch (ConnectionNotFoundException e) {
                        e.printStackTrace();
                    }
                } else if (dialog.dialogNumber == 28) {
                    Config.onlineList.start(true);
                }
            } else if (dialog.hasRightLabel() && keyCode == -7) {
                Config.dialogs.close();
                if (dialog.dialogNumber == 8) {
                    AppInfo.setAccepted(true);
                } else if (dialog.dialogNumber == 14) {
                    Config.autoConnect = false;
                    AppInfo.save();
                    try {
                        // For dialog 14, -7 opens the target chosen by pendingLink (0, 1, 2 or 4);
                        // any other value opens nothing.
                        switch (Config.pendingLink) {
                            case 0:
                                AppNetwork.openAdPage(Config.adPage);
                                break;
                            case 1:
                                AppNetwork.openUcWeb();
                                break;
                            case 2:
                                AppNetwork.checkUpdate(23000, true);
                                break;
                            case 4:
                                AppNetwork.openBrowser("http://music.example/CommonInterface/Musiconline.aspx", KuGouPlayer.instance);
                                break;
                            default:
                                break;
                        }
                    } catch (ConnectionNotFoundException e) {
                        Config.dialogs.showDialog(9);
                    }
                } else if (dialog.dialogNumber == 17) {
                    // Cancelling dialog 17 drops the pending save, and quits when a load was
                    // pending.
                    Config.isPendingSave = false;
                    if (Config.isPendingLoad) {
                        Config.running = false;
                    }
                } else if (dialog.toString()
                        .equals("\u041e\u0442\u043a\u043b\u044e\u0447\u0438\u0432 \u0434\u0430\u043d\u043d\u0443\u044e \u0444\u0443\u043d\u043a\u0446\u0438\u044e \u0432\u044b \u043e\u0442\u043a\u043b\u044e\u0447\u0430\u0435\u0442\u0435 \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0443\u044e \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0443 \u0444\u043e\u0442\u043e\u0433\u0440\u0430\u0444\u0438\u0438 \u043f\u0435\u0432\u0446\u0430 \u043a \u043c\u0443\u0437\u044b\u043a\u0430\u043b\u044c\u043d\u043e\u043c\u0443 \u0442\u0440\u0435\u043a\u0443!\u041f\u043e\u0438\u0441\u043a \u043e\u0431\u043b\u043e\u0436\u043a\u0438 \u0438\u0441\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044f \u0442\u0430\u043a\u0436\u0435 \u0431\u0443\u0434\u0435\u0442 \u043d\u0435 \u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d!")) {
                    System.out.println("\u0412\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u043e\u0433\u043e \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f");
                    this.settingsPage.restoreAutoNetworkItem();
                }
            }
            // Every dialog outside the title-matched one ends with a full redraw request.
            Config.repaintNeeded = true;
        }
    }

    /**
     * Replaces the canvas with a one-field form whose CreatePlaylistListener gets the field and
     * the song. Key state is reset first, so a key held now is not replayed when the canvas
     * returns.
     */
    public final void showInputForm(String title, Id3Tag song) {
        this.form = new Form(title);
        TextField field;
        (field = new TextField(Config.artistNames[51], Config.artistNames[52], 30, TextField.ANY)).addCommand(new Command(Config.artistNames[17], Command.OK, 0));
        field.addCommand(new Command(Config.artistNames[53], Command.BACK, 0));
        field.setItemCommandListener(new CreatePlaylistListener(this, field, song));
        this.form.append(field);
        resetKeys();
        KuGouPlayer.display.setCurrent(this.form);
    }

    /**
     * Clears the shared tap and hold state and the key state of pages 3 and 4, so a key that
     * opened a form or closed a dialog is not acted on again.
     */
    public final void resetKeys() {
        this.playerPage.close();
        this.songListScreen.resetState();
        this.pressedKey = 0;
        this.heldKey = 0;
        this.releasedKey = 0;
        this.repeatKey = 0;
        this.holdCount = 0;
    }

    /**
     * Prefills title and artist as split from the song. Each field's maximum size is the text
     * length but at least 15, so a 22-character title allows 22.
     */
    public final void showLyricSearchForm(Id3Tag song) {
        String[] tags = TrackInfoLoader.splitArtistAndTitle(song, true);
        Form editor = new Form(Config.artistNames[57]);
        String title;
        int titleLength = Math.max((title = tags[0]).length(), 15);
        TextField titleField = new TextField(Config.artistNames[58], title, titleLength, TextField.ANY);
        editor.append(titleField);
        String artist;
        int artistLength = Math.max((artist = tags[1]).length(), 15);
        TextField artistField = new TextField(Config.artistNames[59], artist, artistLength, TextField.ANY);
        editor.append(artistField);
        editor.addCommand(new Command(Config.artistNames[17], Command.OK, 0));
        editor.addCommand(new Command(Config.artistNames[53], Command.BACK, 0));
        // LyricSearchListener gets both fields and the song when OK or back is chosen.
        editor.setCommandListener(new LyricSearchListener(this, song, titleField, artistField));
        resetKeys();
        KuGouPlayer.display.setCurrent(editor);
    }

    /**
     * Draws the bar only while volumeShown. volumeLayout[6] equal to 0 lays bars out to the right,
     * any other value upwards.
     */
    private void drawVolumeBar(Graphics graphics) {
        graphics.setClip(0, 0, this.width, this.height);
        if (Config.volumeShown) {
            if (Resources.volumeFrame != null) {
                TextUtil.drawFrame(Resources.volumeFrame, Resources.volumeFramePos[0], Resources.volumeFramePos[1], graphics);
            }
            // Each bar stands for 100 / bars; filled rounds up, so with 10 bars a volume of 35
            // fills 4 and a volume of 0 fills none.
            int stepSize = 100 / Resources.volumeLayout[0];
            int filled = Config.volume / stepSize + (Config.volume % stepSize != 0 ? 1 : 0);
            int spacing = Resources.volumeLayout[1];
            for (int bar = 0; bar < Resources.volumeLayout[0]; bar++) {
                if (filled > bar) {
                    if (Resources.volumeImages[1] != null) {
                        if (Resources.volumeLayout[6] == 0) {
                            graphics.drawImage(Resources.volumeImages[1], Resources.volumeLayout[4] + bar * spacing, Resources.volumeLayout[5], Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawImage(Resources.volumeImages[1], Resources.volumeLayout[4], Resources.volumeLayout[5] - bar * spacing, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                } else if (Resources.volumeImages[0] != null) {
                    if (Resources.volumeLayout[6] == 0) {
                        graphics.drawImage(Resources.volumeImages[0], Resources.volumeLayout[2] + bar * spacing, Resources.volumeLayout[3], Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(Resources.volumeImages[0], Resources.volumeLayout[2], Resources.volumeLayout[3] - bar * spacing, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            // volumeArrow picks the arrow images: 0 uses 2 and 0, 1 (lowering) swaps the first to
            // 3, and 2 (raising) swaps the second to 1.
            int minusArrow = 0;
            int plusArrow = 0;
            switch (Config.volumeArrow) {
                case 0:
                    minusArrow = 2;
                    plusArrow = 0;
                    break;
                case 1:
                    minusArrow = 3;
                    plusArrow = 0;
                    break;
                case 2:
                    minusArrow = 2;
                    plusArrow = 1;
                    break;
                default:
                    break;
            }
            // Both images must exist for either to be drawn. In the vertical layout the two
            // positions are swapped.
            if (Resources.volumeArrows[minusArrow] != null && Resources.volumeArrows[plusArrow] != null) {
                if (Resources.volumeLayout[6] == 0) {
                    graphics.drawImage(Resources.volumeArrows[minusArrow], Resources.volumeArrowPos[0], Resources.volumeArrowPos[1], Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(Resources.volumeArrows[plusArrow], Resources.volumeArrowPos[2], Resources.volumeArrowPos[3], Graphics.TOP | Graphics.LEFT);
                    return;
                }
                graphics.drawImage(Resources.volumeArrows[plusArrow], Resources.volumeArrowPos[0], Resources.volumeArrowPos[1], Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(Resources.volumeArrows[minusArrow], Resources.volumeArrowPos[2], Resources.volumeArrowPos[3], Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Only page 4 is reloaded, and its cursor stays on the same row; other pages ignore the call.
     */
    public final void refreshList() {
        switch (this.screenState) {
            case 2:
                return;
            case 3:
                return;
            case 4: {
                int selected = this.songListScreen.itemList.getSelectedIndex();
                this.songListScreen.refreshList();
                this.songListScreen.setCursor(selected);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the page content into the offscreen layer and asks for a full redraw; paint relies on
     * this while content is frozen under the menu.
     */
    public final void redraw() {
        Config.repaintNeeded = true;
        drawContent(this.offscreenGraphics);
    }

    /**
     * Called from the player's event thread. It only updates flags and positions; updateBacklight
     * starts the next track after end of media. Events are compared by reference with the
     * PlayerListener constants.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event == PlayerListener.DEVICE_UNAVAILABLE) {
            this.playlist.playing = false;
        } else if (event == PlayerListener.DEVICE_AVAILABLE) {
            // When the device comes back, playback resumes at resumePosition.
            this.playlist.resume();
            this.playlist.seekTo(Config.resumePosition);
        } else if (event == PlayerListener.STARTED) {
            this.playlist.playing = true;
        } else if (event == PlayerListener.STOPPED) {
            // STOPPED and END_OF_MEDIA both reset resumePosition; only END_OF_MEDIA requests the
            // next track.
            this.playlist.playing = false;
            Config.resumePosition = 0L;
        } else if (event == PlayerListener.END_OF_MEDIA) {
            this.playlist.playing = false;
            Config.resumePosition = 0L;
            this.endOfMediaFlag = true;
        } else if (event == PlayerListener.CLOSED) {
            this.playlist.playing = false;
            // CLOSED also stops lyric updates and drops the singer photo.
            Config.lyrics.setActive(false);
            Config.photoLoader.clearPhoto(true);
        }
        SpectrumBars bars = Config.spectrum;
        boolean playing = this.playlist.playing;
        // The spectrum follows the playing flag: stopping zeroes all 21 bar levels, and starting
        // resets the animation. Nothing happens while the flag is unchanged.
        if (bars.beating != playing) {
            if (!playing) {
                bars.beating = false;
                for (int band = 0; band < 21; band++) {
                    bars.barLevels[band] = 0;
                }
                return;
            }
            bars.beating = true;
            bars.reset();
        }
    }

    /**
     * A finished download joins the library. The entry's name is the local path of the file; its
     * url is the HTTP source. The song list is reloaded only where it is shown (page 4).
     */
    public final void onResult(DownloadEntry entry) {
        Id3Tag song = new Id3Tag(entry.name);
        this.playlist.addSong(song);
        refreshList();
        // Saved after the list refresh, so the stored library includes the new song.
        this.playlist.saveLibrary();
    }
}
