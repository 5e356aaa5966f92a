/**
 * The ID3v1 genre names (with the Winamp extensions); a genre byte is an index into the list.
 */
public final class GenreList {

    /**
     * Holds 126 names, so valid indexes run 0 to 125; the position in the array is the genre
     * number, so the order must not change and new names may only be added at the end. For
     * example, index 17 is "Rock" and index 125 is "Dance Hall".
     */
    public static final String[] genres = new String[] {
            "Blues", "Classic Rock", "Country", "Dance",
            "Disco", "Funk", "Grunge", "Hip-Hop",
            "Jazz", "Metal", "New Age", "Oldies",
            "Other", "Pop", "R&B", "Rap",
            "Reggae", "Rock", "Techno", "Industrial",
            "Alternative", "Ska", "Death Metal", "Pranks",
            "Soundtrack", "Euro-Techno", "Ambient", "Trip-Hop",
            "Vocal", "Jazz+Funk", "Fusion", "Trance",
            "Classical", "Instrumental", "Acid", "House",
            "Game", "Sound Clip", "Gospel", "Noise",
            "AlternRock", "Bass", "Soul", "Punk",
            "Space", "Meditative", "Instrumental Pop", "Instrumental Rock",
            "Ethnic", "Gothic", "Darkwave", "Techno-Industrial",
            "Electronic", "Pop-Folk", "Eurodance", "Dream",
            "Southern Rock", "Comedy", "Cult", "Gangsta",
            "Top 40", "Christian Rap", "Pop/Funk", "Jungle",
            "Native American", "Cabaret", "New Wave", "Psychadelic",
            "Rave", "Showtunes", "Trailer", "Lo-Fi",
            "Tribal", "Acid Punk", "Acid Jazz", "Polka",
            "Retro", "Musical", "Rock & Roll", "Hard Rock",
            "Folk", "Folk-Rock", "National Folk", "Swing",
            "Fast Fusion", "Bebob", "Latin", "Revival",
            "Celtic", "Bluegrass", "Avantgarde", "Gothic Rock",
            "Progressive Rock", "Psychedelic Rock", "Symphonic Rock", "Slow Rock",
            "Big Band", "Chorus", "Easy Listening", "Acoustic",
            "Humour", "Speech", "Chanson", "Opera",
            "Chamber Music", "Sonata", "Symphony", "Booty Bass",
            "Primus", "Porn Groove", "Satire", "Slow Jam",
            "Club", "Tango", "Samba", "Folklore",
            "Ballad", "Power Ballad", "Rhythmic Soul", "Freestyle",
            "Duet", "Punk Rock", "Drum Solo", "A capella",
            "Euro-House", "Dance Hall"
    };

    /**
     * The class has only static members, and the private constructor keeps it from being created.
     */
    private GenreList() {
    }

    /**
     * The name of a genre byte, or null when the byte names no genre.
     */
    public static String nameOf(int index) {
        // The bounds check turns any negative number, or any number from 126 up, into null rather
        // than an exception. So a tag byte of 255 gives null, and 0 gives "Blues". Callers must
        // handle the null.
        return index >= 0 && index < genres.length ? genres[index] : null;
    }
}
