/*
 * Parses markup one line at a time. A Tag built from a line such as '<img src="a.png">' keeps its
 * lower-cased name, its kind in state and its attributes. parseTags walks a Vector of lines, skips
 * comment blocks, and keeps track of open tags by depth in a Hashtable. It outputs Tag objects for
 * tags and strings for text lines, where decodeEntities has removed '$' characters and replaced
 * &...; entities.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Tag {
  String name = "";
  private Hashtable attributes = null;
  /**
   * State 0 means not a tag, 1 an opening tag, 2 a closing tag and 3 a self-closing tag.
   */
  int state = 0;

  public Tag() {
  }

  private Tag(String tag) {
    this();
    String str = tag;
    int spaceIdx;
    // Only text that starts with '<' and ends with '>' is treated as a tag. Anything else keeps
    // state 0 and its raw text as name. "<>" leaves an empty string, and charAt(0) then throws.
    if (str.length() > 0 && str.charAt(0) == '<' && str.charAt(str.length() - 1) == '>') {
      str = str.substring(1, str.length() - 1);
      if (str.charAt(0) == '/') {
        str = str.substring(1).trim();
        this.state = 2;
      } else if (str.charAt(str.length() - 1) == '/') {
        str = str.substring(0, str.length() - 1).trim();
        this.state = 3;
      } else {
        str = str.trim();
        this.state = 1;
      }

      // For 'img src="a.png" w=10', the name becomes "img" and the loop reads src=a.png, then
      // w=10. The unquoted last value gets a trailing space so substring can stop before it.
      if ((spaceIdx = str.indexOf(' ')) >= 0) {
        String attrString = str.substring(spaceIdx + 1).trim();

        int eqIdx;
        int endIdx;
        String val;
        for (this.attributes = new Hashtable();
             (eqIdx = attrString.indexOf('=')) >= 0;
             attrString =
             attrString
                 .substring(endIdx + 1)
                 .trim()) {
          // Keys are lower-cased and values keep their case. A repeated key overwrites the earlier
          // value.
          String key = attrString.substring(0, eqIdx).
              trim().toLowerCase();
          attrString = attrString.substring(eqIdx + 1).
              trim();
          if (attrString.charAt(0) == '"') {
            endIdx = attrString.indexOf('"', 1);
            val = attrString.substring(1, endIdx);
          } else if (attrString.charAt(0) == '\'') {
            endIdx = attrString.indexOf('\'', 1);
            val = attrString.substring(1, endIdx);
          } else {
            endIdx = attrString.indexOf(' ');
            if (endIdx == -1) {
              // A space is appended so the last value keeps its last character.
              endIdx = (attrString += " ").length() - 1;
            }

            val = attrString.substring(0, endIdx);
          }
          this.attributes.put(key, val);
        }

        str = str.substring(0, spaceIdx).trim();
      }

      this.name = str.toLowerCase();
    } else {
      this.name = str;
    }

  }

  /**
   * The lookup is exact, so callers must pass lower-case names. It returns null when the tag has
   * no attributes.
   */
  public final String getAttribute(String attrName) {
    if (this.attributes == null) {
      return null;
    } else {
      Object val;
      return null == (val = this.attributes.get(attrName)) ? null :
          (String) val;
    }
  }

  public final String toString() {
    StringBuffer result = new StringBuffer("Tag name=<" + this.name + "> state = " + this.state);
    if (this.attributes != null) {
      Enumeration keys = this.attributes.keys();

      while (keys.hasMoreElements()) {
        String key = (String) keys.nextElement();
        result.append("\n\t" + key + "=[" + (String) this.attributes.get(key) + "]");
      }
    }

    return result.toString();
  }

  public static Vector parseTags(Vector deck) {
    try {
      Hashtable openTags = new Hashtable();
      Vector objs = new Vector();
      // The depth starts at -1, so the first opening tag is stored under 0.
      int openTagDepth = -1;
      boolean skipping = false;
      Enumeration et = deck.elements();

      while (et.hasMoreElements()) {
        Object o;
        String line = null == (o = et.nextElement()) ? "" : (String) o;
        // A line beginning with "<!--" starts skipping, and the first line ending with "-->" is
        // skipped and then ends it. A one-line comment both starts and ends on the same line.
        if (line.startsWith("<!--")) {
          skipping = true;
        }

        if (skipping) {
          if (line.endsWith("-->")) {
            skipping = false;
          }
        } else {
          Tag tag;
          if (null != (tag = parse(line))) {
            if (tag.state == 1) {
              ++openTagDepth;
              openTags.put(new Integer(openTagDepth), tag);
              objs.addElement(tag);
            } else if (tag.state == 2) {
              // A closing tag with no open tag at the current depth throws. This includes any
              // close after all tags are closed, when the depth is back to -1.
              if (null == openTags.get(new Integer(openTagDepth))) {
                throw new Exception(" attempted close of </" + tag.name + "> at root level");
              }

              // A closing tag whose name differs from the open tag at this depth is dropped, and
              // the depth stays as it was.
              if (tag.name.equals(((Tag) openTags.get(new Integer(openTagDepth))).name)) {
                --openTagDepth;
                objs.addElement(tag);
              }
            } else if (tag.state == 3) {
              objs.addElement(tag);
            }
          } else {
            // Lines that are not tags are added as decoded strings. A null element becomes "".
            objs.addElement(new String(decodeEntities(line)));
          }
        }
      }

      return objs;
    } catch (Throwable t) {
      // Every failure, including the checked Exception above, reaches the caller unchanged and not
      // wrapped.
      throw sneakyThrow(t);
    }
  }

  private static Tag parse(String str) {
    Tag tag = new Tag(str);
    // null tells parseTags that the line is text rather than a tag.
    return 0 == tag.state ? null : tag;
  }

  public static String decodeEntities(String s) {
    int dollar;
    // strip every '$' character
    for (; (dollar = s.indexOf("$")) >= 0; s = (new StringBuffer()).append(s.substring(0, dollar)).append(s.substring(1 + dollar)).toString()) {
    }

    StringBuffer out = new StringBuffer("");
    StringBuffer ents = new StringBuffer("");
    int imax;
    boolean entity = false;
    imax = s.length();

    for (int i = 0; i < imax; ++i) {
      char c;
      if (entity) {
        ents.append(c = s.charAt(i));
        // 59 is ';'. It ends the entity, and the collected text such as "&amp;" goes to
        // EntityDecoder.decode.
        if (c == 59) {
          String ent = ents.toString();
          // A hexadecimal form such as "&#x41;" is first turned into its decimal form by
          // hexToDecimal.
          if (ent.startsWith("&#x")) {
            ent = EntityDecoder.hexToDecimal(ent);
          }

          out.append(EntityDecoder.decode(ent));
          entity = false;
        }
      } else if ((c = s.charAt(i)) == 38) {
        (ents = new StringBuffer()).append(c);
        entity = true;
      } else {
        out.append(c);
      }
    }

    // An '&' with no ';' after it is plain text.
    if (entity) {
      out.append(ents);
    }

    return out.toString();
  }

  // Rethrows a checked exception without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is erased, so no throws clause is forced on callers. The method never returns, and its
    // return type only lets callers write "throw sneakyThrow(t)".
    throw (T) thrown;
  }
}
