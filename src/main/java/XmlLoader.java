/**
 * Only holds a builder/reader pair and a shared log helper.
 */
public final class XmlLoader {
    XmlBuilder builder = new XmlBuilder();
    XmlReader handler = new XmlReader();

    static void log(String msg) {
        System.out.println("XmlParser@" + msg);
    }
}
