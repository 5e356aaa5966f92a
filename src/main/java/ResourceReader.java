import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Encodes text to GB2312 through a bundled table, for platforms without the charset. The
 * resource holds, for each GB2312 code from A1A1 to F7FE (rows A1-F7, cells A1-FE), its
 * character as two big-endian bytes (0 where the code is unused).
 */
public final class ResourceReader {

    private static final int FIRST_ROW = 0xA1;
    private static final int CELLS = 94;

    private char[] table;

    /**
     * Reads the table resource.
     */
    public ResourceReader(String resource) {
        try {
            InputStream in = getClass().getResourceAsStream(resource);
            DataInputStream data = new DataInputStream(in);
            // 87 rows of 94 cells: 8178 chars, 16356 bytes of resource.
            char[] chars = new char[(0xF7 - FIRST_ROW + 1) * CELLS];
            for (int i = 0; i < chars.length; i++) {
                // A short resource throws EOFException, caught below.
                chars[i] = data.readChar();
            }
            data.close();
            table = chars;
        } catch (Exception e) {
            e.printStackTrace();
            // With an empty table every non-ASCII character becomes '?'.
            table = new char[0];
        }
    }

    /**
     * The GB2312 bytes of the text: ASCII as it is, other characters as their two-byte code, and
     * '?' for a character the table lacks.
     */
    public final byte[] encode(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() * 2);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 0x80) {
                // c is below 0x80, so the low byte written is the character itself.
                out.write(c);
                continue;
            }
            int code = -1;
            // Linear search for each character; the index found is row * 94 + cell.
            for (int k = 0; k < table.length; k++) {
                // Unused codes hold 0, which never equals c here since c is at least 0x80.
                if (table[k] == c) {
                    code = k;
                    break;
                }
            }
            if (code == -1) {
                out.write('?');
            } else {
                // E.g. index 95: 95 / 94 = 1 and 95 % 94 = 1, giving bytes A2 A2.
                out.write(FIRST_ROW + code / CELLS);
                out.write(FIRST_ROW + code % CELLS);
            }
        }
        return out.toByteArray();
    }

    /**
     * Drops the table.
     */
    public final void close() {
        // After close, table is null and encode must get only ASCII text.
        table = null;
    }
}
