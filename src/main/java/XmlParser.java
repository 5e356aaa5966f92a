public final class XmlParser {
    XmlReader parser = new XmlReader();
    SingerInfo handler = new SingerInfo();

    static void log(String message) {
        System.out.println("XmlParser@" + message);
    }
}
