/**
 * Error of the XML reader: the reply is not well-formed or the stream ended inside a tag.
 */
public final class XmlException extends Exception {

    /**
     * Only the message is kept, so the wrapped parser exception's stack is lost.
     */
    public XmlException(String message) {
        super(message);
    }
}
