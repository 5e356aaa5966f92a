/**
 * An order reply: filled from the attributes of the ring-tone search's orderinfo/errcode/msg tags
 * by OrderXmlParser, or from the element text of a song-order reply by SongOrderParser.
 */
public final class OrderInfo {
	/** "0"/"000000" ok; 999999, 900001, 900002 carry a message in returnDesc */
	String returnCode;
	String returnDesc;
	String serviceId;
	/** the file the order is for (orderinfo url) */
	String url;
	String songName;
	String singerName;
	String songFormat;
	long songSize;
	long songLength;
	/** price as shown, in yuan */
	String price;
	String explain;
	String stat;
	String returnAddress;
	/** where the order (or, for a free song, the file) is fetched */
	String downloadAddress;
	/** msg val: which follow-up the order takes, 0 to 3 */
	int orderType;

	/**
	 * Clears every field before a new reply is read.
	 */
	public final void reset() {
		// Every field must be listed here; one left out would carry over from the previous reply.
		returnCode = null;
		returnDesc = null;
		serviceId = null;
		url = null;
		songName = null;
		singerName = null;
		songFormat = null;
		// Sizes return to 0, so 0 also means "not given".
		songSize = 0L;
		songLength = 0L;
		price = null;
		explain = null;
		stat = null;
		returnAddress = null;
		downloadAddress = null;
		// 0 is also a valid follow-up type, so a cleared reply reads as type 0.
		orderType = 0;
	}
}
