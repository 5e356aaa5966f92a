/*
 * Reads a notice reply by walking the XML events with one reader and one NoticeInfo, both made in
 * the constructor. parse copies the attributes of the errcode, iduser and notify start tags into
 * result, skips every other event, and callers then read result.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the notice reply into result: errcode val and desc, iduser val, and the notify tag
 * (id, title, text, button label, link url).
 */
public final class ResponseParser {

    public ResponseParser() {
        parser = new XmlReader();
        result = new NoticeInfo();
    }

    public final void parse(InputStream stream) {
        // A null stream returns at once and leaves result as it was.
        if (parser == null || result == null || stream == null) {
            return;
        }
        try {
            parser.setInput(stream, null);
            // Event 1 ends the loop. Only start tags (event 2) are examined; tag and attribute
            // names match regardless of case, and values are kept as sent.
            while (parser.next() != 1) {
                if (parser.eventType != 2)
                    continue;
                String tag = parser.tagName.toLowerCase();
                // Every start tag's name is printed with the NotifyXmlParser@ prefix, not only
                // errors.
                logError(parser.tagName);
                int count = parser.attributeCount;
                String attrName;
                if (tag.equals("errcode")) {
                    for (int i = 0; i < count; i++) {
                        // A repeated tag or attribute overwrites the earlier value.
                        if ((attrName = parser.getAttributeName(i).toLowerCase()).equals("val"))
                            result.code = parser.getAttributeValue(i);
                        else if (attrName.equals("desc"))
                            result.message = parser.getAttributeValue(i);
                    }
                } else if (tag.equals("iduser")) {
                    for (int i = 0; i < count; i++)
                        if (parser.getAttributeName(i).toLowerCase().equals("val"))
                            result.userId = parser.getAttributeValue(i);
                } else if (tag.equals("notify")) {
                    for (int i = 0; i < count; i++) {
                        if ((attrName = parser.getAttributeName(i).toLowerCase()).equals("id"))
                            result.id = parser.getAttributeValue(i);
                        else if (attrName.equals("title"))
                            result.title = parser.getAttributeValue(i);
                        else if (attrName.equals("text"))
                            result.text = parser.getAttributeValue(i);
                        else if (attrName.equals("button"))
                            result.button = parser.getAttributeValue(i);
                        else if (attrName.equals("url"))
                            result.url = parser.getAttributeValue(i);
                    }
                }
            }
        } catch (XmlException ex) {
            // A parse or read failure is only printed, and fields already set stay in result.
            logError(ex.toString());
        } catch (IOException ex) {
            logError(ex.toString());
        }
    }

    private static void logError(String s) {
        System.out.println((new StringBuffer()).append("NotifyXmlParser@").append(s).toString());
    }

    /**
     * parse never clears result, so fields absent from a later reply keep their earlier values.
     */
    NoticeInfo result;
    private XmlReader parser;
}
