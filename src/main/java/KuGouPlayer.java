/*
 * MIDlet entry point. The constructor stores the instance and Display in static fields, records
 * text and encoding support in Config, and passes the platform model and channel to AppNetwork. It
 * then chooses playFromUrl, sets the timing defaults and builds the MainCanvas last. pauseApp
 * records whether the playlist was playing, so startApp resumes playback only in that case before
 * it shows the canvas again. destroyApp releases the lyrics, the loaders and the player before
 * calling notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class KuGouPlayer extends MIDlet{
    public static KuGouPlayer instance;
    public static Display display;
    public static boolean paused;
    public static boolean resumePlayback;
    public static MainCanvas controller;
    
    public KuGouPlayer() {
        instance = this;
        display = Display.getDisplay(this);
        
        Config.isSearching = TextUtil.checkSearching();
        Config.isLoaded = TextUtil.checkLoaded();
        Config.gb2312Supported = TextUtil.supportsEncoding("GB2312");
        Config.isConnected = TextUtil.checkConnected();
        
        // The property value is discarded, and any exception is ignored.
        try {
            getAppProperty("oem");
        } catch (Exception e) {}
        
        String phoneModel = null;
        // If the property lookup throws, the model stays null and is passed on as null; a null
        // model counts as unrestricted below.
        try {
            phoneModel = System.getProperty("microedition.platform");
        } catch (Exception e) {}
        AppNetwork.setPhoneModel(phoneModel);
        AppNetwork.setChannel("SE_240X320");
        
        // Restricted platforms start with Config.playFromUrl false; every other platform, including
        // a null model, gets true.
        if (TextUtil.isRestrictedPlatform(phoneModel))
            Config.playFromUrl = false;
        else
            Config.playFromUrl = true;
        
        Config.deviceType = 1;
        Config.frameRate = 15;
        Config.holdFrames = 5;
        Config.slideSteps = 4;
        controller = new MainCanvas();
    }

    protected void destroyApp(boolean unconditional) {
        // controller is null only if construction stopped before its last line; in that case only
        // notifyDestroyed runs.
        if (controller != null) {
            Config.lyrics.close();
            Config.photoLoader.reset();
            Config.configLoader.release();
            controller.playlist.releasePlayer();
        }
        notifyDestroyed();
    }

    protected void pauseApp() {
        // Requires that the constructor has completed, because controller is dereferenced without
        // a check.
        resumePlayback = controller.playlist.isPlaying();
        controller.playlist.pause();
        paused = true;
    }

    protected void startApp() {
        if (resumePlayback)
            controller.playlist.resume();
        // Both flags ask for a full redraw once the canvas is current again.
        Config.repaintNeeded = true;
        Config.redrawBackground = true;
        display.setCurrent(controller);
        paused = false;
    }

    /**
     * Ends the application the same way the platform would, through destroyApp, which finishes
     * with notifyDestroyed.
     */
    public final void quit() {
        destroyApp(true);
    }
}
