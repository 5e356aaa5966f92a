/**
 * MD5 digest of a string, returned as upper-case hex.
 */
public final class HexDigester
{
    private long[] state;
    private long[] bitCount;
    private byte[] buffer;
    private String hexDigest;
    private byte[] digestBytes;
    private static byte[] padding;
    
    /**
     * Works on every byte of s.getBytes(), in the platform's default charset.
     */
    public final String digestHex(final String s) {
        this.reset();
        final byte[] bytes = s.getBytes();
        this.updateBuffer(bytes, bytes.length);
        final byte[] array = new byte[8];
        // The bit count is captured before padding, because padding adds to bitCount too.
        encodeWords(array, this.bitCount, 8);
        // Byte position inside the current 64-byte block, taken from the low bit count before
        // padding.
        int n = (int)(this.bitCount[0] >>> 3) & 0x3F;
        // Pads so the length lands 56 bytes into a block, leaving 8 for the bit count. Example: n
        // = 3 pads 53 bytes; n = 60 pads 60 bytes, running into the next block.
        this.updateBuffer(HexDigester.padding, (n < 56) ? (56 - n) : (120 - n));
        // Appending the 8 length bytes fills the block exactly, so buffer is empty afterwards.
        this.updateBuffer(array, 8);
        encodeWords(this.digestBytes, this.state, 16);
        this.hexDigest = "";
        for (int i = 0; i < 16; ++i) {
            // Each digest byte becomes two upper-case hex chars, giving 32 chars in all.
            this.hexDigest = this.hexDigest + digitToHex(this.digestBytes[i]);
        }
        return this.hexDigest;
    }
    
    /**
     * Hex of one byte, high nibble first; masking with 0xF makes negative bytes work too.
     */
    private static String digitToHex(final byte b) {
        final StringBuffer sb = new StringBuffer();
        final char[] charArray = "0123456789ABCDEF".toCharArray();
        final char[] array = { charArray[b >>> 4 & 0xF], charArray[b & 0xF] };
        sb.append(new String(array));
        return sb.toString();
    }
    
    public HexDigester() {
        this.state = new long[4];
        this.bitCount = new long[2];
        this.buffer = new byte[64];
        this.digestBytes = new byte[16];
        this.reset();
    }
    
    /**
     * Sets the MD5 starting state; every digestHex call begins from here, so one instance can be
     * reused but not shared across threads.
     */
    private void reset() {
        this.bitCount[0] = 0L;
        this.bitCount[1] = 0L;
        this.state[0] = 1732584193L;
        this.state[1] = 4023233417L;
        this.state[2] = 2562383102L;
        this.state[3] = 271733878L;
    }
    
    /**
     * Round-one step: adds the choice function, message word and constant, rotates left by n6,
     * then adds n2. The int casts keep the rotation within 32 bits, and the result is
     * sign-extended into the long.
     */
    private long stepF(final long n, final long n2, final long n3, final long n4, final long n5, final long n6, final long n7) {
        final long n8 = n + ((n2 & n3 | ~n2 & n4) + n5 + n7);
        return ((int)n8 << (int)n6 | (int)n8 >>> (int)(32L - n6)) + n2;
    }
    
    /**
     * Round-two step; the selection takes n2 where n4 is set and n3 where it is not.
     */
    private long stepG(final long n, final long n2, final long n3, final long n4, final long n5, final long n6, final long n7) {
        final long n8 = n + ((n2 & n4 | n3 & ~n4) + n5 + n7);
        return ((int)n8 << (int)n6 | (int)n8 >>> (int)(32L - n6)) + n2;
    }
    
    /**
     * Round-three step using the parity of the three words.
     */
    private long stepH(final long n, final long n2, final long n3, final long n4, final long n5, final long n6, final long n7) {
        final long n8 = n + ((n2 ^ n3 ^ n4) + n5 + n7);
        return ((int)n8 << (int)n6 | (int)n8 >>> (int)(32L - n6)) + n2;
    }
    
    /**
     * Round-four step.
     */
    private long stepI(final long n, final long n2, final long n3, final long n4, final long n5, final long n6, final long n7) {
        final long n8 = n + ((n3 ^ (n2 | ~n4)) + n5 + n7);
        return ((int)n8 << (int)n6 | (int)n8 >>> (int)(32L - n6)) + n2;
    }
    
    /**
     * Appends n bytes from the array, hashing each full 64-byte block as it fills and keeping the
     * remainder in buffer.
     */
    private void updateBuffer(final byte[] array, final int n) {
        int n2 = 0;
        final byte[] array2 = new byte[64];
        // Bytes already waiting in buffer, from the bit count modulo 64.
        int i = (int)(this.bitCount[0] >>> 3) & 0x3F;
        // Two-word bit count. A sum that comes out below the bits just added shows a carry into
        // the high word.
        if ((this.bitCount[0] += (long)(n << 3)) < (n << 3)) {
            ++this.bitCount[1];
        }
        // Adds the bits of n << 3 that fall above 32.
        this.bitCount[1] += (long)(n >>> 29);
        final int n4 = 64 - i;
        if (n >= n4) {
            copyBytes(this.buffer, array, i, 0, n4);
            this.transformBlock(this.buffer);
            n2 = n4;
            // Hashes further whole blocks straight from the input without going through buffer.
            while (n2 + 63 < n) {
                copyBytes(array2, array, 0, n2, 64);
                this.transformBlock(array2);
                n2 += 64;
            }
            i = 0;
        }
        // The tail, fewer than 64 bytes, is stored for the next call; with n2 = 0 it simply
        // appends.
        copyBytes(this.buffer, array, i, n2, n - n2);
    }
    
    /**
     * Copies n3 bytes from array2[n2..] into array[n..].
     */
    private static void copyBytes(final byte[] array, final byte[] array2, final int n, final int n2, final int n3) {
        for (int i = 0; i < n3; ++i) {
            array[n + i] = array2[n2 + i];
        }
    }
    
    /**
     * Hashes one 64-byte block into state: four rounds of 16 steps over sixteen little-endian
     * words.
     */
    private void transformBlock(final byte[] array) {
        int i = 0;
        final long n = this.state[0];
        final long n2 = this.state[1];
        final long n3 = this.state[2];
        final long n4 = this.state[3];
        final long[] array2 = new long[16];
        int n5 = 0;
        for (int j = 0; j < 64; j += 4) {
            // Builds word i from bytes j..j+3, lowest byte first.
            array2[i] = (toUnsigned(array[j]) | toUnsigned(array[j + 1]) << 8 | toUnsigned(array[j + 2]) << 16 | toUnsigned(array[j + 3]) << 24);
            ++i;
        }
        final long stepF = this.stepF(n, n2, n3, n4, array2[n5++], 7L, 3614090360L);
        final long stepF2 = this.stepF(n4, stepF, n2, n3, array2[n5++], 12L, 3905402710L);
        final long stepF3 = this.stepF(n3, stepF2, stepF, n2, array2[n5++], 17L, 606105819L);
        final long stepF4 = this.stepF(n2, stepF3, stepF2, stepF, array2[n5++], 22L, 3250441966L);
        final long stepF5 = this.stepF(stepF, stepF4, stepF3, stepF2, array2[n5++], 7L, 4118548399L);
        final long stepF6 = this.stepF(stepF2, stepF5, stepF4, stepF3, array2[n5++], 12L, 1200080426L);
        final long stepF7 = this.stepF(stepF3, stepF6, stepF5, stepF4, array2[n5++], 17L, 2821735955L);
        final long stepF8 = this.stepF(stepF4, stepF7, stepF6, stepF5, array2[n5++], 22L, 4249261313L);
        final long stepF9 = this.stepF(stepF5, stepF8, stepF7, stepF6, array2[n5++], 7L, 1770035416L);
        final long stepF10 = this.stepF(stepF6, stepF9, stepF8, stepF7, array2[n5++], 12L, 2336552879L);
        final long stepF11 = this.stepF(stepF7, stepF10, stepF9, stepF8, array2[n5++], 17L, 4294925233L);
        final long stepF12 = this.stepF(stepF8, stepF11, stepF10, stepF9, array2[n5++], 22L, 2304563134L);
        final long stepF13 = this.stepF(stepF9, stepF12, stepF11, stepF10, array2[n5++], 7L, 1804603682L);
        final long stepF14 = this.stepF(stepF10, stepF13, stepF12, stepF11, array2[n5++], 12L, 4254626195L);
        final long stepF15 = this.stepF(stepF11, stepF14, stepF13, stepF12, array2[n5++], 17L, 2792965006L);
        final long stepF16 = this.stepF(stepF12, stepF15, stepF14, stepF13, array2[n5++], 22L, 1236535329L);
        final long stepG = this.stepG(stepF13, stepF16, stepF15, stepF14, array2[1], 5L, 4129170786L);
        final long stepG2 = this.stepG(stepF14, stepG, stepF16, stepF15, array2[6], 9L, 3225465664L);
        final long stepG3 = this.stepG(stepF15, stepG2, stepG, stepF16, array2[11], 14L, 643717713L);
        final long stepG4 = this.stepG(stepF16, stepG3, stepG2, stepG, array2[0], 20L, 3921069994L);
        final long stepG5 = this.stepG(stepG, stepG4, stepG3, stepG2, array2[5], 5L, 3593408605L);
        final long stepG6 = this.stepG(stepG2, stepG5, stepG4, stepG3, array2[10], 9L, 38016083L);
        final long stepG7 = this.stepG(stepG3, stepG6, stepG5, stepG4, array2[15], 14L, 3634488961L);
        final long stepG8 = this.stepG(stepG4, stepG7, stepG6, stepG5, array2[4], 20L, 3889429448L);
        final long stepG9 = this.stepG(stepG5, stepG8, stepG7, stepG6, array2[9], 5L, 568446438L);
        final long stepG10 = this.stepG(stepG6, stepG9, stepG8, stepG7, array2[14], 9L, 3275163606L);
        final long stepG11 = this.stepG(stepG7, stepG10, stepG9, stepG8, array2[3], 14L, 4107603335L);
        final long stepG12 = this.stepG(stepG8, stepG11, stepG10, stepG9, array2[8], 20L, 1163531501L);
        final long stepG13 = this.stepG(stepG9, stepG12, stepG11, stepG10, array2[13], 5L, 2850285829L);
        final long stepG14 = this.stepG(stepG10, stepG13, stepG12, stepG11, array2[2], 9L, 4243563512L);
        final long stepG15 = this.stepG(stepG11, stepG14, stepG13, stepG12, array2[7], 14L, 1735328473L);
        final long stepG16 = this.stepG(stepG12, stepG15, stepG14, stepG13, array2[12], 20L, 2368359562L);
        final long stepH = this.stepH(stepG13, stepG16, stepG15, stepG14, array2[5], 4L, 4294588738L);
        final long stepH2 = this.stepH(stepG14, stepH, stepG16, stepG15, array2[8], 11L, 2272392833L);
        final long stepH3 = this.stepH(stepG15, stepH2, stepH, stepG16, array2[11], 16L, 1839030562L);
        final long stepH4 = this.stepH(stepG16, stepH3, stepH2, stepH, array2[14], 23L, 4259657740L);
        final long stepH5 = this.stepH(stepH, stepH4, stepH3, stepH2, array2[1], 4L, 2763975236L);
        final long stepH6 = this.stepH(stepH2, stepH5, stepH4, stepH3, array2[4], 11L, 1272893353L);
        final long stepH7 = this.stepH(stepH3, stepH6, stepH5, stepH4, array2[7], 16L, 4139469664L);
        final long stepH8 = this.stepH(stepH4, stepH7, stepH6, stepH5, array2[10], 23L, 3200236656L);
        final long stepH9 = this.stepH(stepH5, stepH8, stepH7, stepH6, array2[13], 4L, 681279174L);
        final long stepH10 = this.stepH(stepH6, stepH9, stepH8, stepH7, array2[0], 11L, 3936430074L);
        final long stepH11 = this.stepH(stepH7, stepH10, stepH9, stepH8, array2[3], 16L, 3572445317L);
        final long stepH12 = this.stepH(stepH8, stepH11, stepH10, stepH9, array2[6], 23L, 76029189L);
        final long stepH13 = this.stepH(stepH9, stepH12, stepH11, stepH10, array2[9], 4L, 3654602809L);
        final long stepH14 = this.stepH(stepH10, stepH13, stepH12, stepH11, array2[12], 11L, 3873151461L);
        final long stepH15 = this.stepH(stepH11, stepH14, stepH13, stepH12, array2[15], 16L, 530742520L);
        final long stepH16 = this.stepH(stepH12, stepH15, stepH14, stepH13, array2[2], 23L, 3299628645L);
        final long stepI = this.stepI(stepH13, stepH16, stepH15, stepH14, array2[0], 6L, 4096336452L);
        final long stepI2 = this.stepI(stepH14, stepI, stepH16, stepH15, array2[7], 10L, 1126891415L);
        final long stepI3 = this.stepI(stepH15, stepI2, stepI, stepH16, array2[14], 15L, 2878612391L);
        final long stepI4 = this.stepI(stepH16, stepI3, stepI2, stepI, array2[5], 21L, 4237533241L);
        final long stepI5 = this.stepI(stepI, stepI4, stepI3, stepI2, array2[12], 6L, 1700485571L);
        final long stepI6 = this.stepI(stepI2, stepI5, stepI4, stepI3, array2[3], 10L, 2399980690L);
        final long stepI7 = this.stepI(stepI3, stepI6, stepI5, stepI4, array2[10], 15L, 4293915773L);
        final long stepI8 = this.stepI(stepI4, stepI7, stepI6, stepI5, array2[1], 21L, 2240044497L);
        final long stepI9 = this.stepI(stepI5, stepI8, stepI7, stepI6, array2[8], 6L, 1873313359L);
        final long stepI10 = this.stepI(stepI6, stepI9, stepI8, stepI7, array2[15], 10L, 4264355552L);
        final long stepI11 = this.stepI(stepI7, stepI10, stepI9, stepI8, array2[6], 15L, 2734768916L);
        final long stepI12 = this.stepI(stepI8, stepI11, stepI10, stepI9, array2[13], 21L, 1309151649L);
        final long stepI13 = this.stepI(stepI9, stepI12, stepI11, stepI10, array2[4], 6L, 4149444226L);
        final long stepI14 = this.stepI(stepI10, stepI13, stepI12, stepI11, array2[11], 10L, 3174756917L);
        final long stepI15 = this.stepI(stepI11, stepI14, stepI13, stepI12, array2[2], 15L, 718787259L);
        final long stepI16 = this.stepI(stepI12, stepI15, stepI14, stepI13, array2[9], 21L, 3951481745L);
        // Adds the final four values into the running state. The values are not masked to 32 bits;
        // encodeWords keeps only the low 32.
        this.state[0] += stepI13;
        this.state[1] += stepI16;
        this.state[2] += stepI15;
        this.state[3] += stepI14;
    }
    
    /**
     * Writes n/4 words as little-endian bytes, using only the low 32 bits of each.
     */
    private static void encodeWords(final byte[] array, final long[] array2, final int n) {
        int i = 0;
        int n2 = 0;
        while (i < n) {
            array[i] = (byte)(array2[n2] & 0xFFL);
            array[i + 1] = (byte)(array2[n2] >>> 8 & 0xFFL);
            array[i + 2] = (byte)(array2[n2] >>> 16 & 0xFFL);
            array[i + 3] = (byte)(array2[n2] >>> 24 & 0xFFL);
            ++n2;
            i += 4;
        }
    }
    
    /**
     * Returns the byte as 0..255.
     */
    private static long toUnsigned(final byte b) {
        return (b < 0) ? (b & 0xFF) : b;
    }
    
    static {
        // Padding: one set bit followed by zeros, 64 bytes, enough for the largest pad of 120 - n.
        HexDigester.padding = new byte[] { -128, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    }
}
