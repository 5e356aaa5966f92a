/*
 * Parses an XML order reply into the reusable OrderInfo in result. Each start tag picks a field
 * index from its lower-cased name, each text event stores the trimmed text into that field, and
 * each end tag clears the index so stray text is ignored. Read errors end the pass early and keep
 * the fields gathered so far. The input stream is closed after parsing.
 */
import java.io.IOException;
import java.io.InputStream;

public final class SongOrderParser {
  private XmlReader parser = new XmlReader();
  /**
   * One OrderInfo is reused across calls. Callers read it after parse(), and each parse() resets
   * it first.
   */
  OrderInfo result = new OrderInfo();
  /**
   * This holds the index of the field that receives the next text event. It is -1 after an end
   * tag.
   */
  private int currentField;

  public final void parse(InputStream stream) {
    // If any of the three is null, nothing happens, and result is not even reset.
    if (this.parser != null && this.result != null && stream != null) {
      this.result.reset();
      XmlReader xmlReader = new XmlReader();

      try {
        // A setInput failure is only printed. The loop then starts from whatever eventType the
        // reader reports.
        xmlReader.setInput(stream, null);
      } catch (XmlException e) {
        e.printStackTrace();
      }

      int eventType = 0;

      // In the loop below, event 1 ends it, 2 carries a tag name, 3 closes a tag and 4 carries
      // text.
      eventType = xmlReader.eventType;

      while (eventType != 1) {
        switch (eventType) {
          case 2:
            // Names are lower-cased, so matching ignores case. A tag name not listed below leaves
            // currentField unchanged, so its text goes to the field chosen last.
            String tagName = xmlReader.tagName.toLowerCase();
            if (tagName != null) {
              if (tagName.equals("returncode")) {
                this.currentField = 0;
              } else if (tagName.equals("returndesc")) {
                this.currentField = 1;
              } else if (tagName.equals("songname")) {
                this.currentField = 2;
              } else if (tagName.equals("singername")) {
                this.currentField = 3;
              } else if (tagName.equals("songsize")) {
                this.currentField = 4;
              } else if (tagName.equals("songformat")) {
                this.currentField = 5;
              } else if (tagName.equals("songlength")) {
                this.currentField = 6;
              } else if (tagName.equals("hash")) {
                this.currentField = 7;
              } else if (tagName.equals("explain")) {
                this.currentField = 8;
              } else if (tagName.equals("remark")) {
                this.currentField = 9;
              } else if (tagName.equals("stat")) {
                this.currentField = 10;
              } else if (tagName.equals("price")) {
                this.currentField = 11;
              } else if (tagName.equals("serviceid")) {
                this.currentField = 12;
              } else if (tagName.equals("validdata")) {
                this.currentField = 13;
              } else if (tagName.equals("orderaddress")) {
                this.currentField = 14;
              } else if (tagName.equals("returnaddress")) {
                this.currentField = 15;
              } else if (tagName.equals("downloadaddress")) {
                this.currentField = 16;
              }
            }
            break;
          case 3:
            // Clearing the field here stops whitespace between tags from overwriting a value
            // already read.
            this.currentField = -1;
            break;
          case 4:
            switch (this.currentField) {
              case 0:
                this.result.returnCode = xmlReader.getText().trim();
                break;
              case 1:
                this.result.returnDesc = xmlReader.getText().trim();
                break;
              case 2:
                this.result.songName = xmlReader.getText().trim();
                break;
              case 3:
                this.result.singerName = xmlReader.getText().trim();
                break;
              case 4:
                // Non-numeric or empty text makes Long.parseLong throw NumberFormatException. It
                // is not caught here and leaves parse() before the stream is closed.
                this.result.songSize = Long.parseLong(xmlReader.getText().trim());
                break;
              case 5:
                this.result.songFormat = xmlReader.getText().trim();
                break;
              case 6:
                this.result.songLength = Long.parseLong(xmlReader.getText().trim());
                break;
              case 7:
                xmlReader.getText().trim();
                break;
              case 8:
                this.result.explain = xmlReader.getText().trim();
                break;
              case 9:
                xmlReader.getText().trim();
                break;
              case 10:
                this.result.stat = xmlReader.getText().trim();
                break;
              case 11:
                this.result.price = xmlReader.getText().trim();
                break;
              case 12:
                this.result.serviceId = xmlReader.getText().trim();
                break;
              case 13:
                xmlReader.getText().trim();
                break;
              case 14:
                xmlReader.getText().trim();
                break;
              case 15:
                this.result.returnAddress = xmlReader.getText().trim();
                break;
              case 16:
                this.result.downloadAddress = xmlReader.getText().trim();
            }
        }

        try {
          // A read or parse error forces event 1, which ends the loop and keeps the fields set so
          // far.
          eventType = xmlReader.next();
        } catch (XmlException e) {
          e.printStackTrace();
          eventType = 1;
        } catch (IOException e) {
          e.printStackTrace();
          eventType = 1;
        }
      }

      try {
        xmlReader.next();
      } catch (XmlException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }

      try {
        // The stream is closed here, so the caller must not read it afterwards.
        stream.close();
      } catch (IOException e) {
        e.printStackTrace();
      }

    }
  }
}
