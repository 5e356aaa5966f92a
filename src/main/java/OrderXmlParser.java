/*
 * Reads an order-reply XML stream into one reused OrderInfo. parseOrder resets that object and
 * then walks the start tags. errcode gives the return code, msg gives the order type, and
 * orderinfo fills service, song, price and download fields. Attribute and tag names are compared
 * in lower case, so matching ignores case.
 */
import java.io.IOException;
import java.io.InputStream;

public final class OrderXmlParser {
	private XmlReader parser;
	OrderInfo orderInfo;

	public OrderXmlParser() {
		parser = new XmlReader();
		orderInfo = new OrderInfo();

	}

	/**
	 * Does nothing when the content is null. XML and I/O errors are only logged, which leaves
	 * whatever fields were filled before the error.
	 */
	public final void parseOrder(InputStream content) {
		if (parser == null) {
			return;
		}
		if (orderInfo == null) {
			return;
		}
		if (content == null) {
			return;
		}

		orderInfo.reset();

		try {
			parser.setInput(content, null);
			readTags();
		} catch (XmlException e) {
			log(e.toString());
		} catch (IOException e) {
			log(e.toString());
		}
	}

	private void readTags() throws XmlException, IOException {
		int count;

		String tag;
		String key;
		// 1 ends the document, 2 is a start tag
		while (parser.next() != 1) {
			switch (parser.eventType) {
			case 2:

				tag = parser.tagName.toLowerCase();
				log(parser.tagName);
				if (tag == null) {
					break;
				}
				// Unknown tags are ignored. Within a known tag, the last matching attribute wins.
				if (tag.equals("errcode")) {

					count = parser.attributeCount;

					if (count > 0) {
						for (int i = 0; i < count; i++) {
							key = parser.getAttributeName(i).toLowerCase();

							if (key.equals("val")) {
								orderInfo.returnCode = parser.getAttributeValue(i);
							}
						}
					}
				} else if (tag.equals("orderinfo")) {
					System.out.println("Tag Nums:" + parser.attributeCount);
					count = parser.attributeCount;

					if (count > 0) {
						for (int i = 0; i < count; i++) {
							key = parser.getAttributeName(i).toLowerCase();

							if (key.equals("serviceid")) {

								orderInfo.serviceId = parser.getAttributeValue(i);
							} else if (key.equals("message")) {

								orderInfo.returnDesc = parser.getAttributeValue(i);
							} else if (key.equals("url")) {

								orderInfo.url = parser.getAttributeValue(i);
							} else if (key.equals("size")
									|| key.equals("songsize")) {

								// A non-numeric size, price or msg val throws
								// NumberFormatException out of parseOrder, because only
								// XmlException and IOException are caught.
								orderInfo.songSize = Integer.parseInt(parser
										.getAttributeValue(i));
							} else if (key.equals("format")
									|| key.equals("songformat")) {
								orderInfo.songFormat = parser.getAttributeValue(i);

							} else if (key.equals("price")) {
								String price;
								// Converts hundredths to a decimal string and pads single-digit
								// cents. For example, 1505 becomes "15.05" and 1250 becomes
								// "12.50".
								int hundredths = Integer.parseInt(parser.getAttributeValue(i));

								if (hundredths == 0) {
									price = "0";
								} else {
									// price comes in hundredths
									int cents = hundredths % 100;
									price = (hundredths / 100)
											+ (cents >= 0 && cents < 10 ? ".0" : ".")
											+ cents;
								}

								orderInfo.price = price;
							} else if (key.equals("explain")) {

								orderInfo.explain = parser.getAttributeValue(i);
							} else if (key.equals("remark")) {
								parser.getAttributeValue(i);
							} else if (key.equals("name")
									|| key.equals("songname")) {
								orderInfo.songName = parser.getAttributeValue(i);
							} else if (key.equals("artist")
									|| key.equals("singername")) {
								orderInfo.singerName = parser.getAttributeValue(i);
							} else if (key.equals("downloadaddress")) {
								orderInfo.downloadAddress = parser
										.getAttributeValue(i);
							}
						}
					}
				} else if (tag.equals("msg")) {

					count = parser.attributeCount;

					if (count > 0) {
						for (int i = 0; i < count; i++) {
							key = parser.getAttributeName(i).toLowerCase();

							if (key.equals("val")) {

								orderInfo.orderType = Integer
										.parseInt(parser.getAttributeValue(i));
							}
						}
					}
				}

				break;

			}

		}
	}

	private static void log(String string) {
		System.out.println("XmlParser@" + string);
	}

}
