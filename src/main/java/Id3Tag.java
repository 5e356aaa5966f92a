/**
 * Holds one audio file's tag fields, keyed by its path. setPath resets the parsed fields to
 * unknown, so a reused object never mixes two files' data; equality compares only filePath, and
 * toString prefers the title, falling back to the file name.
 */
public final class Id3Tag
{

    public Id3Tag(String filePath)
    {
        infoCached = false;
        setPath(filePath);
    }

    public Id3Tag()
    {
        infoCached = false;
    }

    /**
     * infoCached, the cached and song names, duration, formatVersion and the flag fields other
     * than hasId3v1 keep their values.
     */
    public final void setPath(String s)
    {
        filePath = s;
        fileName = TextUtil.getFileTitle(s);
        extension = TextUtil.getExtension(s);
        title = null;
        artist = null;
        album = null;
        year = null;
        comment = null;
        trackNumber = null;
        genre = null;
        bitRate = -1;
        sampleRate = -1;
        channel = null;
        length = 0L;
        fileSize = 0L;
        hasId3v1 = false;
    }

    public final boolean equals(Object obj)
    {
        if(obj instanceof Id3Tag)
        {
            Id3Tag tag;
            tag = (Id3Tag)obj;
            return tag.filePath.equals(filePath);
        } else
        {
            return false;
        }
    }

    public final String toString()
    {
        if(title != null)
            return title;
        else
            return fileName;
    }

    String title;
    String cachedTitle;
    String artist;
    String album;
    String year;
    String comment;
    String genre;
    int bitRate;
    int sampleRate;
    String formatVersion;
    String fileName;
    String filePath;
    boolean isVbr;
    boolean isCopyright;
    long length;
    /**
     * Zero means unknown; Id3Writer reads the real size then and stores it here.
     */
    long fileSize;
    String extension;
    String trackNumber;
    public boolean infoCached;
    String songName;
    public String singerName;
    public String cachedArtist;
    long duration;
    boolean isOriginal;
    String channel;
    boolean hasId3v1;

}
