/*
 * Offers one mixer that supports only Clip source lines, and getLine returns a new SilentClip on
 * each call.
 */
package silentaudio;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;

/** Stand-in for the phone's audio output (see SilentMixerProvider): a mixer of silent Clips. */
final class SilentMixer implements Mixer {
    static final Mixer.Info INFO = new Mixer.Info("Silent", "stand-in", "Plays Clips silently in real time", "1") {
    };
    static final SilentMixer INSTANCE = new SilentMixer();
    private static final Line.Info CLIP = new DataLine.Info(Clip.class, null);

    public Mixer.Info getMixerInfo() {
        return INFO;
    }

    public Line.Info[] getSourceLineInfo() {
        return new Line.Info[] { CLIP };
    }

    public Line.Info[] getTargetLineInfo() {
        return new Line.Info[0];
    }

    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
    }

    public Line.Info[] getTargetLineInfo(Line.Info info) {
        return new Line.Info[0];
    }

    public boolean isLineSupported(Line.Info info) {
        return info.getLineClass() == Clip.class;
    }

    public Line getLine(Line.Info info) throws LineUnavailableException {
        if (!isLineSupported(info))
            throw new IllegalArgumentException(String.valueOf(info));
        return new SilentClip();
    }

    public int getMaxLines(Line.Info info) {
        return isLineSupported(info) ? javax.sound.sampled.AudioSystem.NOT_SPECIFIED : 0;
    }

    /**
     * Clips from getLine are not tracked, so this stays empty, unlike real mixers.
     */
    public Line[] getSourceLines() {
        return new Line[0];
    }

    public Line[] getTargetLines() {
        return new Line[0];
    }

    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("not supported");
    }

    public void unsynchronize(Line[] lines) {
        throw new IllegalArgumentException("not supported");
    }

    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    public void open() {
    }

    public void close() {
    }

    /**
     * Always open, and open and close do nothing, unlike real mixers, whose isOpen follows those
     * calls.
     */
    public boolean isOpen() {
        return true;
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
    }

    public void removeLineListener(LineListener listener) {
    }
}
