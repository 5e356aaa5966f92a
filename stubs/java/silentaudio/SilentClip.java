/*
 * Plays decoded audio silently as a javax.sound Clip whose position follows the system clock, with
 * a daemon thread for each start() that waits for the end of the audio, then loops or sends STOP.
 */
package silentaudio;

import java.io.IOException;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;

/**
 * Stand-in for the phone's audio output (see SilentMixerProvider): a Clip that reads all the
 * decoded audio it is given, then plays it silently. Its position advances with the clock while it
 * runs; at the end of the audio (after any loops) it sends STOP, which the host's player reports
 * as end of media. stop() pauses without an event, as a phone's player pauses.
 */
final class SilentClip implements Clip {
    private final Vector listeners = new Vector();
    private AudioFormat format;
    private long frames;
    private boolean open;
    private boolean running;
    private long basePosition;
    private long startNanos;
    private int loopsLeft;
    private int generation;

    public synchronized void open(AudioInputStream stream) throws LineUnavailableException, IOException {
        AudioFormat f = stream.getFormat();
        int frameSize = Math.max(1, f.getFrameSize());
        byte[] buffer = new byte[frameSize * 4096];
        long bytes = 0;
        for (int n; (n = stream.read(buffer, 0, buffer.length)) > 0;)
            bytes += n;
        // A stream that names its length (a WAV header) gives a Clip of that length, as Java
        // Sound's Clip sizes its buffer; what has not arrived (a file still being downloaded)
        // is silence.
        long named = stream.getFrameLength();
        setData(f, named != AudioSystem.NOT_SPECIFIED ? named : bytes / frameSize);
    }

    public synchronized void open(AudioFormat f, byte[] data, int offset, int length) throws LineUnavailableException {
        setData(f, length / Math.max(1, f.getFrameSize()));
    }

    private void setData(AudioFormat f, long count) throws LineUnavailableException {
        if (open)
            throw new IllegalStateException("already open");
        if (f.getFrameRate() <= 0)
            throw new LineUnavailableException("no frame rate");
        format = f;
        frames = count;
        basePosition = 0;
        open = true;
        fire(LineEvent.Type.OPEN, 0);
    }

    private long position() {
        if (!running)
            return basePosition;
        long played = (long) ((System.nanoTime() - startNanos) / 1e9 * format.getFrameRate());
        return Math.min(frames, basePosition + played);
    }

    public synchronized void start() {
        if (!open || running)
            return;
        if (basePosition >= frames)
            basePosition = 0;
        running = true;
        startNanos = System.nanoTime();
        final int run = ++generation;
        fire(LineEvent.Type.START, basePosition);
        Thread t = new Thread("silent clip") {
            public void run() {
                watch(run);
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /** Waits for the end of the audio of one start(); loops or sends STOP. */
    private void watch(int run) {
        synchronized (this) {
            while (run == generation && running) {
                long left = frames - position();
                if (left <= 0) {
                    if (loopsLeft != 0) {
                        if (loopsLeft > 0)
                            loopsLeft--;
                        basePosition = 0;
                        startNanos = System.nanoTime();
                        continue;
                    }
                    basePosition = frames;
                    running = false;
                    break;
                }
                try {
                    wait(Math.max(1, (long) (left * 1000 / format.getFrameRate())));
                } catch (InterruptedException e) {
                    return;
                }
            }
            if (run != generation || running)
                return;
        }
        fire(LineEvent.Type.STOP, frames);
    }

    /**
     * Java Sound's own clips send a STOP event when stopped; this one only pauses and sends no
     * event, so STOP comes only when watch reaches the end of the audio.
     */
    public synchronized void stop() {
        if (running) {
            basePosition = position();
            running = false;
            generation++;
            notifyAll();
        }
    }

    public synchronized void loop(int count) {
        loopsLeft = count;
        start();
    }

    public synchronized void close() {
        if (!open)
            return;
        stop();
        open = false;
        fire(LineEvent.Type.CLOSE, basePosition);
    }

    public synchronized void setFramePosition(int position) {
        setPosition(position);
    }

    public synchronized void setMicrosecondPosition(long us) {
        setPosition((long) (us / 1e6 * format.getFrameRate()));
    }

    private void setPosition(long position) {
        basePosition = Math.max(0, Math.min(frames, position));
        startNanos = System.nanoTime();
        notifyAll();
    }

    public synchronized long getMicrosecondPosition() {
        return format == null ? 0 : (long) (position() * 1e6 / format.getFrameRate());
    }

    public synchronized long getLongFramePosition() {
        return format == null ? 0 : position();
    }

    public int getFramePosition() {
        return (int) getLongFramePosition();
    }

    public synchronized int getFrameLength() {
        return (int) frames;
    }

    public synchronized long getMicrosecondLength() {
        return format == null ? 0 : (long) (frames * 1e6 / format.getFrameRate());
    }

    /**
     * Java Sound's Clip accepts loop points inside the audio, but this stub rejects every call, so
     * loop() always repeats the whole clip.
     */
    public void setLoopPoints(int start, int end) {
        throw new IllegalArgumentException("loop points are not supported");
    }

    public void drain() {
        while (isRunning()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void flush() {
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public boolean isActive() {
        return isRunning();
    }

    public synchronized AudioFormat getFormat() {
        return format;
    }

    public int getBufferSize() {
        return 0;
    }

    public int available() {
        return 0;
    }

    public float getLevel() {
        return javax.sound.sampled.AudioSystem.NOT_SPECIFIED;
    }

    public Line.Info getLineInfo() {
        return new DataLine.Info(Clip.class, format);
    }

    public void open() throws LineUnavailableException {
        throw new IllegalArgumentException("a Clip needs its audio to open");
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("not supported");
    }

    public void addLineListener(LineListener listener) {
        if (!listeners.contains(listener))
            listeners.addElement(listener);
    }

    public void removeLineListener(LineListener listener) {
        listeners.removeElement(listener);
    }

    private void fire(LineEvent.Type type, long position) {
        LineEvent e = new LineEvent(this, type, position);
        Object[] all = listeners.toArray();
        for (int i = 0; i < all.length; i++)
            ((LineListener) all[i]).update(e);
    }
}
