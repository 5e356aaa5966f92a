import java.util.Vector;

/**
 * A parsed list reply: errcode val (status), md5 and currentid, the items and the items of the
 * updatelist tag with its version.
 */
public final class Payload {
  public short status = 0;
  public String md5 = "";
  public String currentId = "0";
  public Vector entries = new Vector();
  public Vector updateList = new Vector();
  public int version = 0;

  /**
   * Restores the initial field values so one instance can be reused for the next reply.
   */
  public final void reset() {
    this.entries.removeAllElements();
    this.updateList.removeAllElements();
    this.status = 0;
    this.md5 = "";
    this.currentId = "0";
    this.version = 0;
  }
}
