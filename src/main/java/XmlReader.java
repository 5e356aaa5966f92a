import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull reader over kXML2. The current event, tag name and attribute count are kept in fields and
 * refreshed after every call. Events: 0 start of document, 1 end of document, 2 start tag, 3 end
 * tag, 4 text.
 */
public final class XmlReader {
    /** current event */
    int eventType;
    /** name of the current tag, null on text and document events */
    String tagName;
    /** attributes of the current start tag, -1 on other events */
    int attributeCount;

    private final KXmlParser parser;

    public XmlReader() {
        parser = new KXmlParser();
        try {
            // server replies are not always well-formed XML
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
        } catch (XmlPullParserException e) {
            // If relaxed mode is refused, the reader goes on in strict mode, and the only sign is
            // the printed trace.
            e.printStackTrace();
        }
    }

    /**
     * Starts reading a new document; encoding null lets the reader detect it.
     */
    public final void setInput(InputStream in, String encoding) throws XmlException {
        try {
            parser.setInput(in, encoding);
        } catch (XmlPullParserException e) {
            throw new XmlException(e.getMessage());
        }
        // Refreshing here makes eventType 0, the start of the document, before the first next.
        refresh();
    }

    /**
     * Moves to the next event and returns it.
     */
    public final int next() throws XmlException, IOException {
        try {
            // IOException from the stream passes through unwrapped, while parse errors become
            // XmlException.
            parser.next();
        } catch (XmlPullParserException e) {
            throw new XmlException(e.getMessage());
        }
        // The fields change only after a successful move. After an exception they still describe
        // the previous event.
        refresh();
        return eventType;
    }

    public final String getAttributeName(int index) {
        // The index must be below attributeCount, so this is only meaningful on a start tag.
        return parser.getAttributeName(index);
    }

    public final String getAttributeValue(int index) {
        return parser.getAttributeValue(index);
    }

    /**
     * Text of the current text event.
     */
    public final String getText() {
        return parser.getText();
    }

    private void refresh() throws XmlException {
        try {
            eventType = parser.getEventType();
        } catch (XmlPullParserException e) {
            throw new XmlException(e.getMessage());
        }
        tagName = parser.getName();
        attributeCount = parser.getAttributeCount();
    }
}
