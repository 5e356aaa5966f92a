/*
 * Fills a new ResponseInfo from the attributes of the errcode, update, iduser and item start tags
 * of an XML reply read with XmlReader, and logs each start tag name through BgImageLoader.log. Tag
 * and attribute names match in any letter case. An XmlException or IOException is logged and ends
 * the walk, and the ResponseInfo is still returned with what was read before it.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the background-image reply into a ResponseInfo: errcode val (code), update val and url
 * (update, updateUrl), iduser val (userId) and one NameValue per item url.
 */
public final class BgImageParser {

    private XmlReader parser;

    public BgImageParser() {
        parser = new XmlReader();
    }

    public final ResponseInfo parse(InputStream stream) {
        ResponseInfo info = new ResponseInfo();
        try {
            parser.setInput(stream, null);
            while (parser.next() != 1) {
                if (parser.eventType != 2)
                    continue;
                String tag = parser.tagName.toLowerCase();
                BgImageLoader.log(parser.tagName);
                int count = parser.attributeCount;
                if (tag.equals("errcode")) {
                    for (int i = 0; i < count; i++) {
                        // A repeated val attribute overwrites the one before it, so the last one
                        // wins.
                        if (parser.getAttributeName(i).toLowerCase().equals("val"))
                            info.code = parser.getAttributeValue(i);
                    }
                } else if (tag.equals("update")) {
                    for (int i = 0; i < count; i++) {
                        String attr = parser.getAttributeName(i).toLowerCase();
                        if (attr.equals("val"))
                            info.update = parser.getAttributeValue(i);
                        else if (attr.equals("url"))
                            info.updateUrl = parser.getAttributeValue(i);
                    }
                } else if (tag.equals("iduser")) {
                    for (int i = 0; i < count; i++) {
                        if (parser.getAttributeName(i).toLowerCase().equals("val"))
                            info.userId = parser.getAttributeValue(i);
                    }
                } else if (tag.equals("item") && count > 0) {
                    String url = null;
                    String md5 = null;
                    for (int i = 0; i < count; i++) {
                        String attr = parser.getAttributeName(i).toLowerCase();
                        if (attr.equals("url"))
                            url = parser.getAttributeValue(i);
                        else if (attr.equals("md5"))
                            md5 = parser.getAttributeValue(i);
                    }
                    info.items.addElement(new NameValue(url, md5));
                }
            }
        } catch (XmlException ex) {
            BgImageLoader.log(ex.toString());
        } catch (IOException ex) {
            BgImageLoader.log(ex.toString());
        }
        return info;
    }
}
