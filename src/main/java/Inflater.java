/**
 * zlib inflater on JZlib. Each call hands the ZStream buffers to JZlib and copies the positions,
 * free space and totals back. Results are zlib's: 0 ok, 1 stream end, negative on error.
 */
public final class Inflater {
    /**
     * One JZlib inflater per init; end drops it.
     */
    private com.jcraft.jzlib.Inflater impl;

    /**
     * Starts inflating zlib data with the given window bits (15 for a zlib header).
     */
    public final int init(ZStream z, int windowBits) {
        // Totals restart at 0 for each new stream.
        impl = new com.jcraft.jzlib.Inflater();
        int err = impl.init(windowBits);
        z.msg = impl.msg;
        z.totalIn = 0;
        z.totalOut = 0;
        return err;
    }

    /**
     * Inflates from z.nextIn into z.nextOut as far as availIn and availOut allow.
     */
    public static int inflate(ZStream z, int flush) {
        // State comes from z.state, so it must hold the Inflater whose init was called; after end
        // its impl is null and this throws NullPointerException.
        com.jcraft.jzlib.Inflater impl = z.state.impl;
        // Buffers and positions are copied in on every call since the caller may change them
        // between calls.
        impl.next_in = z.nextIn;
        impl.next_in_index = z.nextInIndex;
        impl.avail_in = z.availIn;
        impl.next_out = z.nextOut;
        impl.next_out_index = z.nextOutIndex;
        impl.avail_out = z.availOut;
        int err = impl.inflate(flush);
        z.nextInIndex = impl.next_in_index;
        z.availIn = impl.avail_in;
        // Totals count from init, not from this call.
        z.totalIn = impl.total_in;
        z.nextOutIndex = impl.next_out_index;
        z.availOut = impl.avail_out;
        z.totalOut = impl.total_out;
        z.msg = impl.msg;
        return err;
    }

    public final int end(ZStream z) {
        int err = impl.end();
        z.msg = impl.msg;
        impl = null;
        return err;
    }
}
