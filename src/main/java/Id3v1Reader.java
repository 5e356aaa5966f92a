/**
 * Reads the ID3v1 tag at the end of a file of any format (wma, wav and the others): the tag texts,
 * hasId3v1 and the file size.
 */
public final class Id3v1Reader extends AudioInfo {

    public Id3v1Reader() {
        reset();
    }

    /**
     * False when the file can't be read; a file without a tag reads as true with hasId3v1 false.
     */
    public final boolean parse(String path) {
        // Resetting first keeps values of the previous file out of a failed or tagless read.
        reset();
        return readId3v1(path);
    }
}
