import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class WavFileReader extends AudioInfo
{
    public WavFileReader() {
        this.reset();
    }
    
    /**
     * Reads the 44-byte header and fills in the channel, sample rate and bitRate. Returns false
     * for a missing, short (under 132 bytes) or non-RIFF/WAVE file.
     */
    public final boolean loadWavInfo(final String s) {
        try {
            final FileConnection fileConnection = (FileConnection)Connector.open(TextUtil.toFileUrl(s), 1);
            if (!fileConnection.exists()) {
                fileConnection.close();
                return false;
            }
            this.fileSize = (int)fileConnection.fileSize();
            if (this.fileSize < 132L) {
                return false;
            }
            final DataInputStream openDataInputStream = fileConnection.openDataInputStream();
            // The stream opened above is still read after its connection is closed.
            fileConnection.close();
            if (openDataInputStream == null || openDataInputStream.available() < 44) {
                return false;
            }
            final byte[] array = new byte[44];
            openDataInputStream.read(array);
            openDataInputStream.close();
            final byte[] array2 = array;
            this.reset();
            boolean b = false;
            if (array2 != null && array2.length >= 44) {
                final String s2 = new String(array2, 0, 4);
                final String s3 = new String(array2, 8, 4);
                if (s2.equals("RIFF") && s3.equals("WAVE")) {
                    int n;
                    // Little-endian 16-bit channel count at offset 22.
                    if ((n = (array2[23] << 8 | (array2[22] & 0xFF))) == 2) {
                        this.channel = "Stereo";
                    }
                    else if (n == 1) {
                        this.channel = "Mono";
                    }
                    else {
                        this.channel = "Unkown";
                    }
                    // Little-endian 32-bit sample rate at offset 24.
                    this.sampleRate = ((array2[27] & 0xFF) << 24 | (array2[26] & 0xFF) << 16 | (array2[25] & 0xFF) << 8 | (array2[24] & 0xFF));
                    // Bits per sample (offset 34) times rate times channels, divided by 1000.
                    // Example: 16 * 44100 * 2 / 1000 = 1411.
                    this.bitRate = (array2[35] << 8 | (array2[34] & 0xFF)) * this.sampleRate * n / 1000;
                    b = true;
                }
            }
            return b;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
