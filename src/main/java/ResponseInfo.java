import java.util.Vector;

public final class ResponseInfo {

    public ResponseInfo() {
        super();
        items = new Vector(0, 1);
        return;
    }

    public final int getMajor() {
        if (major != null && !major.equals("")) {
            return Integer.parseInt(major);
        } else {
            return 0;
        }
    }

    public final int getMinor() {
        if (minor != null && !minor.equals("")) {
            return Integer.parseInt(minor);
        } else {
            return 0;
        }
    }

    String  major;
    String  minor;
    String  summary;
    Vector  items;
    String  title;
}
