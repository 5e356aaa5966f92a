/**
 * Only holds a builder/reader pair and a shared log helper.
 */
public final class XmlLoader {
    LyricInfo builder = new LyricInfo();
    XmlReader handler = new XmlReader();

    static void log(String msg) {
        System.out.println("XmlParser@" + msg);
    }
}
