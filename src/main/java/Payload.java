import java.util.Vector;

public final class Payload {
  public short status = 0;
  public String text = "";
  public String amount = "0";
  public Vector entries = new Vector();
  public Vector lines = new Vector();
  public int index = 0;

  public final void reset() {
    this.entries.removeAllElements();
    this.lines.removeAllElements();
    this.status = 0;
    this.text = "";
    this.amount = "0";
    this.index = 0;
  }
}
