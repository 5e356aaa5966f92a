import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a short order reply into a Triple from the element text of its tags: first = returncode
 * (or id), second = returnaddress (or singername), third = downloadaddress (or songname). An order
 * reply gives code, report URL and file URL; a song-information reply gives id, singer and title.
 */
public final class Parser {

	/**
	 * Returns the Triple read so far, or null when the stream is not XML at all.
	 */
	public final Triple parse(InputStream stream) {
		XmlReader reader = new XmlReader();
		try {
			reader.setInput(stream, null);
		} catch (XmlException e) {
			e.printStackTrace();
			return null;
		}
		Triple triple = new Triple();
		// callers compare first at once, so a reply without a tag gives "" rather than null
		triple.first = "";
		triple.second = "";
		triple.third = "";
		// 0, 1, 2: the next text goes to first, second or third; -1: it is not kept
		int field = -1;
		try {
			// Events as the code uses them: 2 carries a tag name, 3 ends the field, 4 carries
			// text, 1 ends the loop.
			while (reader.eventType != 1) {
				switch (reader.eventType) {
				case 2:
					// Tag names match in any case, so ReturnCode and returncode are the same.
					String tag = reader.tagName.toLowerCase();
					if (tag.equals("returncode") || tag.equals("id")) {
						field = 0;
					} else if (tag.equals("returnaddress") || tag.equals("singername")) {
						field = 1;
					} else if (tag.equals("downloadaddress") || tag.equals("songname")) {
						field = 2;
					} else {
						field = -1;
					}
					break;
				case 3:
					// Without this reset, text after a closing tag would land in the last field.
					field = -1;
					break;
				case 4:
					String text = reader.getText().trim();
					switch (field) {
					case 0:
						// A repeated tag overwrites, so the last text of that kind wins.
						triple.first = text;
						break;
					case 1:
						triple.second = text;
						break;
					case 2:
						triple.third = text;
						break;
					}
					break;
				}
				reader.next();
			}
		} catch (XmlException e) {
			// A broken stream keeps what was read so far instead of giving null.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return triple;
	}
}
