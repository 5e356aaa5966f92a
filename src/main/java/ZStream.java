/**
 * Stream state for Inflater: input and output buffers with their positions, free space and
 * running totals, as in zlib's z_stream.
 */
public final class ZStream {
    /**
     * availIn bytes of nextIn, from nextInIndex on, are still unread, and totalIn counts all bytes
     * consumed so far.
     */
    byte[] nextIn;
    int nextInIndex;
    int availIn;
    long totalIn;

    byte[] nextOut;
    int nextOutIndex;
    int availOut;
    long totalOut;

    String msg;

    /** the inflater working on this stream, null after end */
    Inflater state;
}
