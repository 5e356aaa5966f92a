/**
 * Holds an XmlReader and a SingerInfo, and prints prefixed log lines to standard output.
 */
public final class XmlParser {
    XmlReader pullParser = new XmlReader();
    SingerInfo info = new SingerInfo();

    static void log(String message) {
        System.out.println("XmlParser@" + message);
    }
}
