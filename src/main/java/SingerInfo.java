import java.util.Vector;

/**
 * Reply to the singer-photo request: error code and text, singer and song, the photo items
 * (NameValue: url, md5), the update offer and the IdUser value.
 */
public final class SingerInfo {
    String errorCode;
    String errorDesc;
    String singer;
    String song;
    String updateUrl;
    String updateVersion;
    String userId;
    Vector items;

    public SingerInfo() {
        // Starts with capacity 0 and grows by one element whenever it is full.
        items = new Vector(0, 1);
    }
}
