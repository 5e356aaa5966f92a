import java.util.Vector;

/**
 * Reply to the background-image request: errcode val (code), update val and url, the IdUser value
 * and one NameValue (url, md5) per image.
 */
public final class ResponseInfo {

    public ResponseInfo() {
        items = new Vector(0, 1);
    }

    public final int getCode() {
        if (code != null && !code.equals("")) {
            return Integer.parseInt(code);
        } else {
            return 0;
        }
    }

    public final int getUpdate() {
        if (update != null && !update.equals("")) {
            return Integer.parseInt(update);
        } else {
            return 0;
        }
    }

    String  code;
    String  update;
    String  userId;
    Vector  items;
    String  updateUrl;
}
