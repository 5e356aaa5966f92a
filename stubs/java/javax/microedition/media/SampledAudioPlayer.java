package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

import org.microemu.MIDletBridge;

/**
 * Stand-in for the phone's sampled-audio player (MMAPI), in place of MicroEmulator 2.0.4's class of
 * this name: that one reports CLOSED as its state at all times, 0 as its duration, has no
 * VolumeControl and closes itself on stop, so no program that checks a player's state can play.
 * The host's Manager.createPlayer(InputStream, type) makes it for audio/x-wav, audio/basic and
 * audio/mpeg. It decodes the stream with Java Sound (MP3 through mp3spi) into a Clip (here the
 * silent audio output, silentaudio) and keeps the player's state, media time, duration, loop
 * count and volume as MMAPI defines them; events reach the listeners in order on one thread.
 */
class SampledAudioPlayer implements Player, LineListener {
    private static final Vector queue = new Vector();
    private static Thread dispatcher;

    private final Vector listeners = new Vector();
    private final Volume volume = new Volume();
    private Clip clip;
    private InputStream in;
    private String type;
    private int state = UNREALIZED;
    private int loopCount = 1;

    SampledAudioPlayer() {
    }

    /**
     * Keeps the stream: as on a phone, the media data is read when the player is realized (a
     * player made from a file that is still being downloaded reads what has arrived by then).
     */
    public boolean open(InputStream in, String type) {
        this.type = type;
        this.in = in;
        return true;
    }

    /** Decodes the stream into a Clip; a stream that can't be decoded fails realize(). */
    private void decode() throws MediaException {
        try {
            AudioInputStream stream = AudioSystem.getAudioInputStream(new BufferedInputStream(in));
            AudioFormat f = stream.getFormat();
            if (f.getEncoding() != AudioFormat.Encoding.PCM_SIGNED) {
                f = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, f.getSampleRate(), 16, f.getChannels(),
                        f.getChannels() * 2, f.getSampleRate(), false);
                stream = AudioSystem.getAudioInputStream(f, stream);
            }
            clip = (Clip) AudioSystem.getLine(new DataLine.Info(Clip.class, f));
            clip.open(stream);
            clip.addLineListener(this);
        } catch (Exception e) {
            e.printStackTrace();
            throw new MediaException(e.toString());
        }
    }

    private void check() {
        if (state == CLOSED)
            throw new IllegalStateException("closed");
    }

    public synchronized void realize() throws MediaException {
        check();
        if (state == UNREALIZED) {
            decode();
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED)
            state = PREFETCHED;
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == STARTED)
            return;
        state = STARTED;
        if (loopCount == 1)
            clip.start();
        else
            clip.loop(loopCount < 0 ? Clip.LOOP_CONTINUOUSLY : loopCount - 1);
        post(PlayerListener.STARTED, new Long(getMediaTime()));
    }

    public synchronized void stop() throws MediaException {
        check();
        if (state != STARTED)
            return;
        state = PREFETCHED;
        clip.stop();
        post(PlayerListener.STOPPED, new Long(getMediaTime()));
    }

    public synchronized void deallocate() {
        check();
        if (state == STARTED) {
            state = PREFETCHED;
            clip.stop();
            post(PlayerListener.STOPPED, new Long(getMediaTime()));
        }
        if (state == PREFETCHED)
            state = REALIZED;
    }

    public synchronized void close() {
        if (state == CLOSED)
            return;
        state = CLOSED;
        if (clip != null)
            clip.close();
        MIDletBridge.removeMediaPlayer(this);
        post(PlayerListener.CLOSED, null);
    }

    /** The Clip stopped by itself at the end of its audio: end of media, back to PREFETCHED. */
    public synchronized void update(LineEvent e) {
        if (e.getType() == LineEvent.Type.STOP && state == STARTED && !clip.isRunning()) {
            state = PREFETCHED;
            post(PlayerListener.END_OF_MEDIA, new Long(clip.getMicrosecondLength()));
        }
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        check();
        if (state == UNREALIZED)
            throw new IllegalStateException("unrealized");
        long t = Math.max(0, Math.min(now, clip.getMicrosecondLength()));
        clip.setMicrosecondPosition(t);
        return t;
    }

    public synchronized long getMediaTime() {
        check();
        return clip == null ? TIME_UNKNOWN : clip.getMicrosecondPosition();
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized long getDuration() {
        check();
        return clip == null ? TIME_UNKNOWN : clip.getMicrosecondLength();
    }

    public String getContentType() {
        check();
        return type;
    }

    public synchronized void setLoopCount(int count) {
        check();
        if (state == STARTED)
            throw new IllegalStateException("started");
        if (count == 0)
            throw new IllegalArgumentException("loop count 0");
        loopCount = count;
    }

    public void addPlayerListener(PlayerListener listener) {
        check();
        if (listener != null && !listeners.contains(listener))
            listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        check();
        listeners.removeElement(listener);
    }

    /**
     * In the UNREALIZED state this gives the controls, where MMAPI's Player throws
     * IllegalStateException.
     */
    public Control[] getControls() {
        check();
        return new Control[] { volume };
    }

    /**
     * In the UNREALIZED state this gives the control, and a null name gives null, where MMAPI's
     * Player throws IllegalStateException and IllegalArgumentException.
     */
    public Control getControl(String name) {
        check();
        return "VolumeControl".equals(name) || "javax.microedition.media.control.VolumeControl".equals(name)
                ? volume : null;
    }

    private void post(String event, Object data) {
        synchronized (queue) {
            queue.addElement(new Object[] { this, event, data });
            if (dispatcher == null) {
                dispatcher = new Thread("player events") {
                    public void run() {
                        dispatch();
                    }
                };
                dispatcher.setDaemon(true);
                dispatcher.start();
            }
            queue.notifyAll();
        }
    }

    private static void dispatch() {
        while (true) {
            Object[] e;
            synchronized (queue) {
                while (queue.isEmpty()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException x) {
                        return;
                    }
                }
                e = (Object[]) queue.remove(0);
            }
            SampledAudioPlayer p = (SampledAudioPlayer) e[0];
            Object[] all = p.listeners.toArray();
            for (int i = 0; i < all.length; i++)
                ((PlayerListener) all[i]).playerUpdate(p, (String) e[1], e[2]);
        }
    }

    /** Level 0..100 and mute, applied to the Clip's gain where the audio output has one. */
    private final class Volume implements VolumeControl {
        private int level = 100;
        private boolean muted;

        public void setMute(boolean mute) {
            if (mute != muted) {
                muted = mute;
                apply();
            }
        }

        public boolean isMuted() {
            return muted;
        }

        public int setLevel(int l) {
            l = Math.max(0, Math.min(100, l));
            if (l != level) {
                level = l;
                apply();
            }
            return level;
        }

        public int getLevel() {
            return level;
        }

        private void apply() {
            if (clip != null && clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
                float db = muted || level == 0 ? gain.getMinimum() : (float) (20 * Math.log10(level / 100.0));
                gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), db)));
            }
            post(PlayerListener.VOLUME_CHANGED, this);
        }
    }
}
