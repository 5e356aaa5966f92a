/*
 * Checks the MD5 hex digester against the JDK's MessageDigest and the UTF-8 URL encoder against
 * fixed strings. It also checks that RmsStore values written under integer keys are read back by a
 * second store opened on the same name.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Test;

/** The rules under every server request (MD5 signature, URL encoding) and the RMS store. */
public class SignatureAndStoreTest {
    @Test
    public void md5SignatureIsUpperCaseHexOfTheQuery() throws Exception {
        // Lengths 55 and 65 sit on either side of MD5's 64-byte block: 55 bytes, the 0x80 pad byte
        // and the 8-byte length exactly fill one block, while 65 bytes need two.
        String[] inputs = { "", "abc", "SIGN_KEY_PLACEHOLDER22uid=ABC&ver=23000&os=18",
                "0123456789012345678901234567890123456789012345678901234" /* 55: one block */,
                "01234567890123456789012345678901234567890123456789012345678901234" /* 65 */,
                "SIGN_KEY_PLACEHOLDER22uid=\u6b4c\u624b" /* non-ASCII: more bytes than chars */ };
        HexDigester digester = new HexDigester();
        for (int i = 0; i < inputs.length; i++) {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(inputs[i].getBytes());
            // Sign 1 keeps the BigInteger positive, and %032X pads with zeros, so a digest with
            // leading zero bytes still gives 32 upper-case digits.
            String expected = String.format("%032X", new BigInteger(1, md5));
            assertEquals(inputs[i], expected, digester.digestHex(inputs[i]));
        }
    }

    @Test
    public void songNamesAreUtf8PercentEncoded() {
        // The space becomes '+', '&' and '=' are escaped, '.' is kept, and the one character
        // becomes its three UTF-8 bytes.
        assertEquals("%E6%AD%8C+a%26b%3D1.mp3", UrlEncoder.encodeWithCharset("\u6b4c a&b=1.mp3", "UTF-8"));
        assertEquals("Abc-_.*09", UrlEncoder.encodeWithCharset("Abc-_.*09", "UTF-8"));
    }

    @Test
    public void storeKeepsEachKeyInItsOwnRecordAcrossReopening() {
        Phone.start();
        RmsStore store = new RmsStore("storetest");
        store.initIndex(6);
        store.writeInt(1, 0x12345678);
        store.writeBytes(3, new byte[] { 9, 8, 7 });
        store.writeBoolean(2, true);
        store.writeChars(4, "歌".toCharArray());
        // Key 1 is rewritten after other keys, and the reopened store reads -2, so the new value
        // replaces the record.
        store.writeInt(1, -2);

        RmsStore again = new RmsStore("storetest");
        again.initIndex(6);
        assertEquals(-2, again.readInt(1));
        assertEquals(true, again.readBoolean(2));
        assertArrayEquals(new byte[] { 9, 8, 7 }, again.readBytes(3));
        assertArrayEquals("歌".toCharArray(), again.readChars(4));
        // A key that was never written reads as null.
        assertNull(again.readBytes(5));
    }
}
