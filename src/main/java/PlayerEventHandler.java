/*
 * Receives player events and keeps a state number. Entering state 1 loads the skin's logo image
 * and resets logoFrames, and leaving state 1 drops the image. When a clip ends, the player is
 * closed and, with the network on, the state moves to 2.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class PlayerEventHandler implements PlayerListener {

    PlaylistPlayer owner;
    int screenWidth;
    int screenHeight;
    int currentState;
    Image logo;
    int logoFrames;
    int loadStep;
    static String[] labels;

    public PlayerEventHandler(PlaylistPlayer owner) {
        this.owner = owner;
        this.screenWidth = Config.screenWidth;
        this.screenHeight = Config.screenHeight;
    }

    /**
     * Acts only on a real change and releases the old state first. A logo that fails to load
     * leaves logo null after its stack trace is printed.
     */
    public final void setState(int state) {
        if (state != this.currentState) {
            this.releaseLogo(this.currentState);
            switch (state) {
                case 1:
                    try {
                        this.logo = Image.createImage((new StringBuffer()).append("/").append(Config.skinFolder).append("/kugou_logo.jpg").toString());
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    this.logoFrames = 0;
                    break;
            }
            this.currentState = state;
        }
    }

    void releaseLogo(int state) {
        switch (state) {
            case 1:
                this.logo = null;
                break;
        }
        System.gc();
    }

    public final void playerUpdate(Player player, String event, Object data) {
        if (event == PlayerListener.END_OF_MEDIA) {
            player.close();
            if (Config.isNetworkOn) {
                this.setState(2);
            }
        }

    }
}
