/**Adler32校验和; */
final class Adler32Checksum {
    
    /**
     * Continues a running Adler-32 value over len bytes from off. The low 16 bits hold s1, the
     * byte sum, and the high 16 bits hold s2, the sum of successive s1 values; both are kept
     * modulo 65521. A null buffer returns 1, the Adler-32 starting value. Example: from 1 with the
     * single byte 97, s1 becomes 98 and s2 becomes 98, so the result is (98<<16)|98.
     */
    static long update(long adler, byte[] buf, int off, int len) {
        if (buf == null) {
            return 1;
        }

        long s1 = adler & 0xffff;
        long s2 = ((adler >> 16) & 0xffff);
        int k;

        while (len > 0) {
            // Input is taken in blocks of at most 5552 bytes, the zlib bound on how much is added
            // between two reductions.
            k = len < 0x15B0/*5552*/ ? len : 0x15B0/*5552*/;
            len -= k;
            // Unrolled to sixteen bytes per pass; the do-while below handles the remaining 0 to 15
            // bytes.
            while (k >= 16){
                s1 += (buf[off++]&0xff); s2 += s1;
                s1 += (buf[off++]&0xff); s2 += s1;
                s1 += (buf[off++]&0xff); s2 += s1;
                s1 += (buf[off++]&0xff); s2 += s1;
                s1 += (buf[off++]&0xff); s2 += s1;
                s1 += (buf[off++]&0xff); s2 += s1;
                s1 += (buf[off++]&0xff); s2 += s1;
                s1 += (buf[off++]&0xff); s2 += s1;
                s1 += (buf[off++]&0xff); s2 += s1;
                s1 += (buf[off++]&0xff); s2 += s1;
                s1 += (buf[off++]&0xff); s2 += s1;
                s1 += (buf[off++]&0xff); s2 += s1;
                s1 += (buf[off++]&0xff); s2 += s1;
                s1 += (buf[off++]&0xff); s2 += s1;
                s1 += (buf[off++]&0xff); s2 += s1;
                s1 += (buf[off++]&0xff); s2 += s1;
                k -= 16;
            }
            if (k != 0) {
                do {
                    s1 += (buf[off++]&0xff);
                    s2 += s1;
                } while (--k != 0);
            }
            s1 %= 65521;
            s2 %= 65521;
        }
        // s2 goes back into the high half so the result can be passed in again as adler.
        return (s2 << 16) | s1;
    }
}
