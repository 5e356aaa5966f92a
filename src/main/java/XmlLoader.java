/**
 * Only holds the lyric-info reply, its reader and a shared log helper.
 */
public final class XmlLoader {
    LyricInfo info = new LyricInfo();
    XmlReader reader = new XmlReader();

    static void log(String msg) {
        System.out.println("XmlParser@" + msg);
    }
}
