public final class Id3Tag
{

    public Id3Tag(String filePath)
    {
        selected = false;
        setPath(filePath);
    }

    public Id3Tag()
    {
        selected = false;
    }

    /**
     * Changing the path clears all tag data, so a reused object never keeps metadata from the old
     * file.
     */
    public final void setPath(String s)
    {
        filePath = s;
        fileName = TextUtil.getFileTitle(s);
        folderPath = TextUtil.getExtension(s);
        title = null;
        artist = null;
        album = null;
        year = null;
        comment = null;
        trackNumber = null;
        genre = null;
        bitRate = -1;
        sampleRate = -1;
        mimeType = null;
        lastModified = 0L;
        fileSize = 0L;
        hasId3v1 = false;
    }

    /**
     * Equality is by file path alone; hashCode is not overridden to match.
     */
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
    String subName;
    String artist;
    String album;
    String year;
    String comment;
    String genre;
    int bitRate;
    int sampleRate;
    String displayName;
    String fileName;
    String filePath;
    boolean isHidden;
    boolean isDirectory;
    long lastModified;
    long fileSize;
    String folderPath;
    String trackNumber;
    public boolean selected;
    String subtitle;
    public String originalTitle;
    public String extension;
    long duration;
    boolean isPlayable;
    String mimeType;
    boolean hasId3v1;

}
