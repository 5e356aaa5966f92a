/*
 * Reads the 44-byte header of a WAV file to fill in the AudioInfo fields: file size, channel text,
 * sample rate and bit rate. Missing files, files under 132 bytes, and short or unreadable headers
 * return false. The result is true only when the header starts with "RIFF" and has "WAVE" at
 * offset 8.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class WavFileReader extends AudioInfo
{
    public WavFileReader() {
        this.reset();
    }
    
    public final boolean loadWavInfo(final String path) {
        try {
            final FileConnection fileConnection = (FileConnection)Connector.open(TextUtil.toFileUrl(path), Connector.READ);
            if (!fileConnection.exists()) {
                fileConnection.close();
                return false;
            }
            this.fileSize = (int)fileConnection.fileSize();
            if (this.fileSize < 132L) {
                return false;
            }
            final DataInputStream in = fileConnection.openDataInputStream();
            fileConnection.close();
            if (in == null || in.available() < 44) {
                return false;
            }
            final byte[] header = new byte[44];
            in.read(header);
            in.close();
            this.reset();
            boolean valid = false;
            if (header != null && header.length >= 44) {
                final String riff = new String(header, 0, 4);
                final String wave = new String(header, 8, 4);
                if (riff.equals("RIFF") && wave.equals("WAVE")) {
                    int channels;
                    // The channel count is a little-endian 16-bit value at bytes 22 and 23. Counts
                    // other than 1 or 2 are kept for the bit rate but labelled as unknown.
                    if ((channels = (header[23] << 8 | (header[22] & 0xFF))) == 2) {
                        this.channel = "Stereo";
                    }
                    else if (channels == 1) {
                        this.channel = "Mono";
                    }
                    else {
                        this.channel = "Unkown";
                    }
                    // The sample rate is a little-endian 32-bit value at bytes 24 to 27.
                    this.sampleRate = ((header[27] & 0xFF) << 24 | (header[26] & 0xFF) << 16 | (header[25] & 0xFF) << 8 | (header[24] & 0xFF));
                    // Bits per sample (bytes 34 and 35) times rate times channels, over 1000,
                    // gives kilobits per second. Example: 16-bit stereo at 44100 Hz gives 16 *
                    // 44100 * 2 / 1000 = 1411.
                    this.bitRate = (header[35] << 8 | (header[34] & 0xFF)) * this.sampleRate * channels / 1000;
                    valid = true;
                }
            }
            return valid;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
