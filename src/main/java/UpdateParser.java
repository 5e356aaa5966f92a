/*
 * Reads an XML reply from a stream into one reused UpdateInfo. The errcode val and desc attributes
 * become code and message, the update url attribute becomes url, and the iduser val attribute
 * becomes userId. Tag and attribute names are compared in lower case, and each tag name is printed
 * through logError. The constructor creates the reader and the result, parse fills result, and
 * callers then read result, which is null after a read or XML error.
 */
import java.io.IOException;
import java.io.InputStream;

public final class UpdateParser {

    public UpdateParser() {
        parser = new XmlReader();
        result = new UpdateInfo();
    }

    public final void parse(InputStream stream) {
        // Returns without reading if an earlier failure left result null, so after one failed
        // parse every later call does nothing.
        if (parser == null || result == null || stream == null) {
            return;
        }
        // Only these three fields are cleared; userId and the host fields keep the values of an
        // earlier parse unless this input sets them.
        result.code = null;
        result.message = null;
        result.url = null;
        try {
            parser.setInput(stream, null);
            // Reads events until next() returns 1, and looks only at events of type 2, which carry
            // a tag name and attributes.
            while (parser.next() != 1) {
                if (parser.eventType != 2)
                    continue;
                String tag = parser.tagName.toLowerCase();
                logError(parser.tagName);
                if (tag == null)
                    continue;
                int count;
                String attrName;
                // A notify tag is skipped without its attributes being read.
                if (tag.equals("errcode"))
                {
                    if ((count = parser.attributeCount) > 0)
                    {
                        for (int i = 0; i < count; i++) {
                            // When an attribute repeats, the last value read wins.
                            if ((attrName = parser.getAttributeName(i).toLowerCase()).equals("val"))
                                result.code = parser.getAttributeValue(i);
                            else
                            if (attrName.equals("desc"))
                                result.message = parser.getAttributeValue(i);
                        }

                    }
                } else
                if (tag.equals("update"))
                {
                    if ((count = parser.attributeCount) > 0)
                    {
                        for (int i = 0; i < count; i++)
                            if ((attrName = parser.getAttributeName(i).toLowerCase()).equals("url"))
                                result.url = parser.getAttributeValue(i);

                    }
                } else
                if (tag.equals("iduser"))
                {
                    if ((count = parser.attributeCount) > 0)
                    {
                        for (int i = 0; i < count; i++)
                            if ((attrName = parser.getAttributeName(i).toLowerCase()).equals("val"))
                                result.userId = parser.getAttributeValue(i);

                    }
                } else
                if (!tag.equals("notify"))
                {
                    if (tag.equals(""))
                    {
                        if ((count = parser.attributeCount) > 0)
                        {
                            for (int i = 0; i < count; i++)
                                if ((attrName = parser.getAttributeName(i).toLowerCase()).equals("ipaddr"))
                                    result.imgHost = parser.getAttributeValue(i);

                        }
                    } else
                    if (tag.equals("") && (count = parser.attributeCount) > 0)
                    {
                        for (int i = 0; i < count; i++) {
                            if ((attrName = parser.getAttributeName(i).toLowerCase()).equals("ipaddr"))
                                result.krcHost = parser.getAttributeValue(i);
                        }

                    }
                }
            }
        }
        catch (XmlException ex)
        {
            // Either error throws away the whole result, including fields already filled from
            // earlier tags.
            logError(ex.toString());
            result = null;
        }
        catch (IOException ex)
        {
            logError(ex.toString());
            result = null;
        }
    }

    private static void logError(String s) {
        System.out.println((new StringBuffer()).append("UpdateXmlParser@").append(s).toString());
    }

    UpdateInfo result;
    private XmlReader parser;
}
