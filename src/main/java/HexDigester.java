/**
 * MD5 digest of a string, returned as upper-case hex.
 */
public final class HexDigester
{
    /**
     * The four chaining words, updated by each block transform and encoded as the digest at the
     * end. Only the low 32 bits of each long carry the value.
     */
    private long[] state;
    /**
     * Message length in bits: element 0 is the running count, element 1 is bumped by the update
     * code. The low 32 bits of both form the 8 trailing length bytes.
     */
    private long[] bitCount;
    /**
     * Holds the bytes of an unfinished 64-byte block between updates. The byte index into it is
     * derived from bitCount rather than stored.
     */
    private byte[] buffer;
    private String hexDigest;
    private byte[] digestBytes;
    /**
     * Shared by all instances and read only by digestHex.
     */
    private static byte[] padding;
    
    /**
     * Works on every byte of s.getBytes(), in the platform's default charset.
     */
    public final String digestHex(final String s) {
        // Each call starts fresh, so one instance can digest many strings in turn. The buffer is
        // not cleared, but the reset count puts the write index back at 0.
        this.reset();
        final byte[] bytes = s.getBytes();
        this.updateBuffer(bytes, bytes.length);
        // The length bytes are captured before padding, because updateBuffer also adds the padding
        // bytes to bitCount.
        final byte[] lengthBytes = new byte[8];
        encodeWords(lengthBytes, this.bitCount, 8);
        // Byte position inside the current block: the bit count over 8, modulo 64. Example: 70
        // bytes hashed so far gives index 6.
        int index = (int)(this.bitCount[0] >>> 3) & 0x3F;
        // Pads so the length lands 56 bytes into a block, leaving 8 for the bit count. Example: index
        // = 3 pads 53 bytes; index = 60 pads 60 bytes, running into the next block.
        this.updateBuffer(HexDigester.padding, (index < 56) ? (56 - index) : (120 - index));
        this.updateBuffer(lengthBytes, 8);
        // Sixteen bytes, four per state word, lowest byte first.
        encodeWords(this.digestBytes, this.state, 16);
        this.hexDigest = "";
        // Each byte becomes two upper-case hex digits, so the result always has 32 characters.
        for (int i = 0; i < 16; ++i) {
            this.hexDigest = this.hexDigest + byteToHex(this.digestBytes[i]);
        }
        return this.hexDigest;
    }
    
    private static String byteToHex(final byte b) {
        final StringBuffer sb = new StringBuffer();
        final char[] digits = "0123456789ABCDEF".toCharArray();
        // The byte widens to a sign-extended int, and the mask keeps only the wanted nibble.
        // Example: b = -1 gives 15 and 15, so "FF".
        final char[] pair = { digits[b >>> 4 & 0xF], digits[b & 0xF] };
        sb.append(new String(pair));
        return sb.toString();
    }
    
    public HexDigester() {
        this.state = new long[4];
        this.bitCount = new long[2];
        this.buffer = new byte[64];
        this.digestBytes = new byte[16];
        // Sets the initial state and count. The arrays above must exist first.
        this.reset();
    }
    
    private void reset() {
        this.bitCount[0] = 0L;
        this.bitCount[1] = 0L;
        // MD5's standard initial chaining words.
        this.state[0] = 1732584193L;
        this.state[1] = 4023233417L;
        this.state[2] = 2562383102L;
        this.state[3] = 271733878L;
    }
    
    /**
     * Round-one step: adds the choice function, message word and constant, rotates left by s,
     * then adds b. The int casts keep the rotation within 32 bits, and the result is
     * sign-extended into the long.
     */
    private long stepF(final long a, final long b, final long c, final long d, final long x, final long s, final long t) {
        // The sum may exceed 32 bits or carry unused high bits, since the inputs are longs.
        // Additions only carry upward, so the low 32 bits stay correct, and those are all the int
        // casts keep.
        final long sum = a + ((b & c | ~b & d) + x + t);
        return ((int)sum << (int)s | (int)sum >>> (int)(32L - s)) + b;
    }
    
    /**
     * Round-two step; the selection takes b where d is set and c where it is not.
     */
    private long stepG(final long a, final long b, final long c, final long d, final long x, final long s, final long t) {
        final long sum = a + ((b & d | c & ~d) + x + t);
        return ((int)sum << (int)s | (int)sum >>> (int)(32L - s)) + b;
    }
    
    /**
     * Round-three step: the mixing function is the XOR of b, c and d. The rotate-and-add is the
     * same as in the other steps.
     */
    private long stepH(final long a, final long b, final long c, final long d, final long x, final long s, final long t) {
        final long sum = a + ((b ^ c ^ d) + x + t);
        return ((int)sum << (int)s | (int)sum >>> (int)(32L - s)) + b;
    }
    
    private long stepI(final long a, final long b, final long c, final long d, final long x, final long s, final long t) {
        // Round-four step: mixes c with b OR NOT d. The high bits set by the complement are
        // dropped by the int casts.
        final long sum = a + ((c ^ (b | ~d)) + x + t);
        return ((int)sum << (int)s | (int)sum >>> (int)(32L - s)) + b;
    }
    
    /**
     * Appends length bytes from the input, hashing each full 64-byte block as it fills and keeping the
     * remainder in buffer.
     */
    private void updateBuffer(final byte[] input, final int length) {
        int offset = 0;
        final byte[] block = new byte[64];
        // Read before the count grows, so it marks where the new bytes start in the buffer.
        int index = (int)(this.bitCount[0] >>> 3) & 0x3F;
        // The bit count grows by length times 8. The shift is done in int arithmetic.
        if ((this.bitCount[0] += length << 3) < (length << 3)) {
            ++this.bitCount[1];
        }
        // Adds the bits of length << 3 that fall above 32.
        this.bitCount[1] += length >>> 29;
        // Bytes needed to complete the buffered block. Example: index 60 and length 10 give space
        // 4. The first 4 bytes finish the block and are hashed, the loop runs no further block
        // because 4 + 63 is not below 10, and the last 6 bytes go to buffer[0..5].
        final int space = 64 - index;
        if (length >= space) {
            copyBytes(this.buffer, input, index, 0, space);
            this.transformBlock(this.buffer);
            offset = space;
            // Whole 64-byte blocks are hashed straight from the input through a scratch array,
            // without going through the buffer.
            while (offset + 63 < length) {
                copyBytes(block, input, 0, offset, 64);
                this.transformBlock(block);
                offset += 64;
            }
            index = 0;
        }
        // The tail, fewer than 64 bytes, is stored for the next call; with offset = 0 it simply
        // appends.
        copyBytes(this.buffer, input, index, offset, length - offset);
    }
    
    /**
     * Copies count bytes from src[srcPos..] into dest[destPos..].
     */
    private static void copyBytes(final byte[] dest, final byte[] src, final int destPos, final int srcPos, final int count) {
        // The caller guarantees the ranges fit. No bounds are checked here beyond the array
        // accesses themselves.
        for (int i = 0; i < count; ++i) {
            dest[destPos + i] = src[srcPos + i];
        }
    }
    
    private void transformBlock(final byte[] block) {
        int i = 0;
        final long a = this.state[0];
        final long b = this.state[1];
        final long c = this.state[2];
        final long d = this.state[3];
        final long[] x = new long[16];
        int k = 0;
        // Decodes the 64-byte block into 16 little-endian words. toUnsigned stops negative bytes
        // from spreading sign bits into the higher bytes.
        for (int j = 0; j < 64; j += 4) {
            x[i] = (toUnsigned(block[j]) | toUnsigned(block[j + 1]) << 8 | toUnsigned(block[j + 2]) << 16 | toUnsigned(block[j + 3]) << 24);
            ++i;
        }
        // Round one reads the words in order 0 to 15 through k. Each step's output becomes the
        // next step's second argument, with the other three registers rotating position.
        final long a1 = this.stepF(a, b, c, d, x[k++], 7L, 3614090360L);
        final long d1 = this.stepF(d, a1, b, c, x[k++], 12L, 3905402710L);
        final long c1 = this.stepF(c, d1, a1, b, x[k++], 17L, 606105819L);
        final long b1 = this.stepF(b, c1, d1, a1, x[k++], 22L, 3250441966L);
        final long a2 = this.stepF(a1, b1, c1, d1, x[k++], 7L, 4118548399L);
        final long d2 = this.stepF(d1, a2, b1, c1, x[k++], 12L, 1200080426L);
        final long c2 = this.stepF(c1, d2, a2, b1, x[k++], 17L, 2821735955L);
        final long b2 = this.stepF(b1, c2, d2, a2, x[k++], 22L, 4249261313L);
        final long a3 = this.stepF(a2, b2, c2, d2, x[k++], 7L, 1770035416L);
        final long d3 = this.stepF(d2, a3, b2, c2, x[k++], 12L, 2336552879L);
        final long c3 = this.stepF(c2, d3, a3, b2, x[k++], 17L, 4294925233L);
        final long b3 = this.stepF(b2, c3, d3, a3, x[k++], 22L, 2304563134L);
        final long a4 = this.stepF(a3, b3, c3, d3, x[k++], 7L, 1804603682L);
        final long d4 = this.stepF(d3, a4, b3, c3, x[k++], 12L, 4254626195L);
        final long c4 = this.stepF(c3, d4, a4, b3, x[k++], 17L, 2792965006L);
        final long b4 = this.stepF(b3, c4, d4, a4, x[k++], 22L, 1236535329L);
        // Round two reads word (1 + 5i) mod 16 for step i: 1, 6, 11, 0, and so on.
        final long a5 = this.stepG(a4, b4, c4, d4, x[1], 5L, 4129170786L);
        final long d5 = this.stepG(d4, a5, b4, c4, x[6], 9L, 3225465664L);
        final long c5 = this.stepG(c4, d5, a5, b4, x[11], 14L, 643717713L);
        final long b5 = this.stepG(b4, c5, d5, a5, x[0], 20L, 3921069994L);
        final long a6 = this.stepG(a5, b5, c5, d5, x[5], 5L, 3593408605L);
        final long d6 = this.stepG(d5, a6, b5, c5, x[10], 9L, 38016083L);
        final long c6 = this.stepG(c5, d6, a6, b5, x[15], 14L, 3634488961L);
        final long b6 = this.stepG(b5, c6, d6, a6, x[4], 20L, 3889429448L);
        final long a7 = this.stepG(a6, b6, c6, d6, x[9], 5L, 568446438L);
        final long d7 = this.stepG(d6, a7, b6, c6, x[14], 9L, 3275163606L);
        final long c7 = this.stepG(c6, d7, a7, b6, x[3], 14L, 4107603335L);
        final long b7 = this.stepG(b6, c7, d7, a7, x[8], 20L, 1163531501L);
        final long a8 = this.stepG(a7, b7, c7, d7, x[13], 5L, 2850285829L);
        final long d8 = this.stepG(d7, a8, b7, c7, x[2], 9L, 4243563512L);
        final long c8 = this.stepG(c7, d8, a8, b7, x[7], 14L, 1735328473L);
        final long b8 = this.stepG(b7, c8, d8, a8, x[12], 20L, 2368359562L);
        // Round three reads word (5 + 3i) mod 16: 5, 8, 11, 14, 1, and so on.
        final long a9 = this.stepH(a8, b8, c8, d8, x[5], 4L, 4294588738L);
        final long d9 = this.stepH(d8, a9, b8, c8, x[8], 11L, 2272392833L);
        final long c9 = this.stepH(c8, d9, a9, b8, x[11], 16L, 1839030562L);
        final long b9 = this.stepH(b8, c9, d9, a9, x[14], 23L, 4259657740L);
        final long a10 = this.stepH(a9, b9, c9, d9, x[1], 4L, 2763975236L);
        final long d10 = this.stepH(d9, a10, b9, c9, x[4], 11L, 1272893353L);
        final long c10 = this.stepH(c9, d10, a10, b9, x[7], 16L, 4139469664L);
        final long b10 = this.stepH(b9, c10, d10, a10, x[10], 23L, 3200236656L);
        final long a11 = this.stepH(a10, b10, c10, d10, x[13], 4L, 681279174L);
        final long d11 = this.stepH(d10, a11, b10, c10, x[0], 11L, 3936430074L);
        final long c11 = this.stepH(c10, d11, a11, b10, x[3], 16L, 3572445317L);
        final long b11 = this.stepH(b10, c11, d11, a11, x[6], 23L, 76029189L);
        final long a12 = this.stepH(a11, b11, c11, d11, x[9], 4L, 3654602809L);
        final long d12 = this.stepH(d11, a12, b11, c11, x[12], 11L, 3873151461L);
        final long c12 = this.stepH(c11, d12, a12, b11, x[15], 16L, 530742520L);
        final long b12 = this.stepH(b11, c12, d12, a12, x[2], 23L, 3299628645L);
        // Round four reads word 7i mod 16: 0, 7, 14, 5, and so on.
        final long a13 = this.stepI(a12, b12, c12, d12, x[0], 6L, 4096336452L);
        final long d13 = this.stepI(d12, a13, b12, c12, x[7], 10L, 1126891415L);
        final long c13 = this.stepI(c12, d13, a13, b12, x[14], 15L, 2878612391L);
        final long b13 = this.stepI(b12, c13, d13, a13, x[5], 21L, 4237533241L);
        final long a14 = this.stepI(a13, b13, c13, d13, x[12], 6L, 1700485571L);
        final long d14 = this.stepI(d13, a14, b13, c13, x[3], 10L, 2399980690L);
        final long c14 = this.stepI(c13, d14, a14, b13, x[10], 15L, 4293915773L);
        final long b14 = this.stepI(b13, c14, d14, a14, x[1], 21L, 2240044497L);
        final long a15 = this.stepI(a14, b14, c14, d14, x[8], 6L, 1873313359L);
        final long d15 = this.stepI(d14, a15, b14, c14, x[15], 10L, 4264355552L);
        final long c15 = this.stepI(c14, d15, a15, b14, x[6], 15L, 2734768916L);
        final long b15 = this.stepI(b14, c15, d15, a15, x[13], 21L, 1309151649L);
        final long a16 = this.stepI(a15, b15, c15, d15, x[4], 6L, 4149444226L);
        final long d16 = this.stepI(d15, a16, b15, c15, x[11], 10L, 3174756917L);
        final long c16 = this.stepI(c15, d16, a16, b15, x[2], 15L, 718787259L);
        final long b16 = this.stepI(b15, c16, d16, a16, x[9], 21L, 3951481745L);
        // The block's result is added onto the state, so the state accumulates across every block
        // of the message.
        this.state[0] += a16;
        this.state[1] += b16;
        this.state[2] += c16;
        this.state[3] += d16;
    }
    
    /**
     * Writes length/4 words as little-endian bytes, using only the low 32 bits of each.
     */
    private static void encodeWords(final byte[] output, final long[] words, final int length) {
        int i = 0;
        int j = 0;
        // Four output bytes per word. Example: length 16 consumes words 0 to 3, and length 8
        // consumes words 0 and 1.
        while (i < length) {
            output[i] = (byte)(words[j] & 0xFFL);
            output[i + 1] = (byte)(words[j] >>> 8 & 0xFFL);
            output[i + 2] = (byte)(words[j] >>> 16 & 0xFFL);
            output[i + 3] = (byte)(words[j] >>> 24 & 0xFFL);
            ++j;
            i += 4;
        }
    }
    
    private static long toUnsigned(final byte b) {
        // Maps a signed byte to 0..255. Example: -128 gives 128, and 5 stays 5.
        return (b < 0) ? (b & 0xFF) : b;
    }
    
    static {
        // Padding: one set bit followed by zeros, 64 bytes, enough for the largest pad of 120 - index.
        HexDigester.padding = new byte[] { -128, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    }
}
