package silentaudio;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for the phone's audio output: these machines have no sound card, so Java Sound has no
 * Clip and the host's player could not start. Registered in META-INF/services, this provider
 * offers one mixer whose Clips take the decoded audio and play it silently in real time (see
 * SilentClip), so players start, report their media time and reach the end of media.
 */
public class SilentMixerProvider extends MixerProvider {
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { SilentMixer.INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info == SilentMixer.INFO)
            return SilentMixer.INSTANCE;
        throw new IllegalArgumentException(String.valueOf(info));
    }
}
