import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Saves the edited tag of an MP3 file: as the ID3v1 tag at its end (saveTag), or into the
 * ID3v2 tag at its start (saveAlternateTag).
 */
public final class Mp3TagWriter {

    /**
     * Writes the ID3v1 tag (see Id3Writer) in the given encoding.
     */
    public final boolean saveTag(Id3Tag tag, String encoding) {
        return Id3Writer.writeTag(tag, encoding);
    }

    /**
     * Rewrites the ID3v2 tag at the start of the file with the title, artist, album, year and
     * genre as text frames in the given encoding (ID3v2.3, encoding byte 0), the other frames
     * kept. The file is not moved, so this fails when the file has no ID3v2 tag or the new frames
     * don't fit in its space.
     */
    public final boolean saveAlternateTag(Id3Tag tag, String encoding) {
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(TextUtil.toFileUrl(tag.filePath), Connector.READ_WRITE);
            if (!fc.exists()) {
                return false;
            }
            byte[] head = new byte[10];
            byte[] body;
            InputStream in = fc.openInputStream();
            try {
                AudioInfo.readFully(in, head, 10);
                // Only an ID3v2.3 tag without unsynchronisation (0x80) and without an extended
                // header (0x40) is rewritten. Its frame sizes are then plain big-endian.
                if (head[0] != 'I' || head[1] != 'D' || head[2] != '3' || head[3] != 3 || (head[5] & 0xC0) != 0) {
                    return false;
                }
                // The size is syncsafe and does not count the 10-byte header.
                int size = (head[6] & 0x7F) << 21 | (head[7] & 0x7F) << 14 | (head[8] & 0x7F) << 7 | (head[9] & 0x7F);
                body = new byte[size];
                AudioInfo.readFully(in, body, size);
            } finally {
                in.close();
            }
            java.io.ByteArrayOutputStream frames = new java.io.ByteArrayOutputStream();
            String[] ids = new String[] {"TIT2", "TPE1", "TALB", "TYER", "TCON"};
            String[] values = new String[] {tag.title, tag.artist, tag.album, tag.year, tag.genre};
            for (int i = 0; i < ids.length; i++) {
                // A null or empty value writes no frame, and the old frame is kept.
                if (values[i] != null && values[i].length() > 0) {
                    writeFrame(frames, ids[i], values[i].getBytes(encoding));
                }
            }
            // keep every other frame as it is
            int at = 0;
            // A zero byte starts the padding, and a size that runs past the tag ends the copy.
            while (at + 10 <= body.length && body[at] != 0) {
                String id = new String(body, at, 4);
                int frameSize = (body[at + 4] & 0xFF) << 24 | (body[at + 5] & 0xFF) << 16
                        | (body[at + 6] & 0xFF) << 8 | (body[at + 7] & 0xFF);
                if (frameSize < 0 || at + 10 + frameSize > body.length) {
                    break;
                }
                boolean replaced = false;
                for (int i = 0; i < ids.length; i++) {
                    // An old frame is dropped only when a new frame replaces it.
                    if (ids[i].equals(id) && values[i] != null && values[i].length() > 0) {
                        replaced = true;
                    }
                }
                if (!replaced) {
                    frames.write(body, at, 10 + frameSize);
                }
                at += 10 + frameSize;
            }
            byte[] newBody = frames.toByteArray();
            // The tag size in the header is not changed, so the new frames must fit in the old
            // space.
            if (newBody.length > body.length) {
                return false;
            }
            // Unused space is filled with zeros, which readers take as padding.
            byte[] out = new byte[body.length];
            System.arraycopy(newBody, 0, out, 0, newBody.length);
            // Writing starts at offset 10, right after the unchanged tag header; the audio after
            // the tag is not touched.
            OutputStream os = fc.openOutputStream(10L);
            os.write(out);
            os.flush();
            os.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            AudioInfo.close(fc);
        }
    }

    private static void writeFrame(java.io.ByteArrayOutputStream out, String id, byte[] text) throws java.io.IOException {
        // The size counts the encoding byte that comes before the text.
        int size = text.length + 1;
        out.write(id.getBytes());
        out.write(TextUtil.intToBytes(size));
        // Two zero flag bytes come first, then the encoding byte 0.
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(text);
    }
}
