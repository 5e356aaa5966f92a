/**
 * Turns the bytes of a stored singer photo into image data for Image.createImage. The photos kept
 * under KuGou/singerres/ are plain PNG or JPEG files, so their bytes are the image data as they
 * are.
 */
public final class ByteDecoder {

    /**
     * The input array itself is returned, so the caller and the image share one buffer.
     */
    public final byte[] decode(byte[] data) {
        return data;
    }
}
