/*
 * Loads a .krc lyric file into static arrays and splits its lines into display segments. load
 * checks the four-byte marker and reads the rest of the file. decodeAndParse XORs it with a
 * 16-char key, inflates it, decodes it as UTF-8, takes up to seven header tags, then walks the
 * "[line start,...]" and "<word start,duration,...>word" markup into per-line words and times.
 * wrap reads lines, so it needs a successful load first, and release nulls every array; because
 * all state is static, only one lyric is held at a time.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class KrcLyrics {
	
	private static String[] headerTags;
	/**
	 * Words of each lyric line, indexed [line][word], trimmed to the exact word count.
	 */
	static String[][] lines;
	/**
	 * Start time of each line; when the last line has word timings it holds one entry more than
	 * lines, which is the end time computed after parsing.
	 */
	static long[] lineStartTimes;
	/**
	 * Per-line word times; each line's array ends with one extra entry, the previous word's time
	 * plus its duration, marking where the line's last word ends.
	 */
	static long[][] wordStartTimes;
	/**
	 * Number of display segments per line as computed by wrap; it is at least 1.
	 */
	static int[] segmentCounts;
	/**
	 * Pixel width of each segment, summed with the same font cache used for wrapping.
	 */
	static int[][] segmentWidths;
	/**
	 * Index of the last word in each segment, with room for five segments per line.
	 */
	static int[][] segmentEnds;
	/**
	 * Set to 1 after a '[' and to 2 after a '<'; it decides whether a ',' ends a line time or a
	 * word time.
	 */
	private static int parseState;
	// XOR key for the .krc payload
	private static final char[] xorKey = new char[]{
			'k', 'e', 'y', '-', 'p', 'l', 
			'a', 'c', 'e', 'h', 'o', 'l', 
			'd', 'e', 'r', '!'
	};

	/**
	 * FileControl.readFile fills size[0] with the file length. Files shorter than the four-byte
	 * marker are rejected before anything is read.
	 */
	public static boolean load(String path) {
		
		int[] size = new int[1];
		
		InputStream stream;
		if( (stream = FileControl.readFile(path, size)) != null) {
			if(size[0] < 4) {
				log("Файл пуст!!");
				return false;
			} else {
				log("Доступ к данным...");
				byte[] data = null;

				try {
					byte[] magic = new byte[4];
					AudioInfo.readFully(stream, magic, 4);
					// The marker bytes are turned into a String with the platform default encoding
					// before they are compared.
					if(!new String(magic).equals("krc1")) {
						log("Формат файла не подерживается!!");
						stream.close();
						return false;
					}

					// Buffer sized to the whole file although the 4 marker bytes were already
					// read, so it ends with 4 unfilled zero bytes.
					data = new byte[size[0]];
					// Only size-4 bytes remain after the marker, so exactly that many are read.
					AudioInfo.readFully(stream, data, size[0] - 4);
					stream.close();
				} catch (Exception e) {
					// On a read failure the stream is closed; if closing also fails the method
					// returns false without logging the first error.
					try {
						stream.close();
					} catch (IOException closeError) {
						return false;
					}

					log("Читайте об ошибке!" + e.toString());
					return false;
				}

				log("Удача!");

				return decodeAndParse(data);
			}
		}else {
			log("Не удалось открыть файл");
			return false;
		}
	}

	/**
	 * Returns false only when UTF-8 is unsupported; the tags and body are parsed from the inflated
	 * text.
	 */
	private static boolean decodeAndParse(byte[] data) {
		int length = data.length;

		for(int index = 0; index < length; ++index) {
			int keyIndex = index % 16;
			// Byte i is XORed with key[i % 16], so byte 17 uses key[1]; the compound assignment
			// narrows the result back to a byte.
			data[index] ^= xorKey[keyIndex];
		}

		String text;
		try {
			text = new String(IconLabel.inflate(data), "utf-8");
		} catch (UnsupportedEncodingException e) {
			log("Формат кодирования ошибка!" + e.toString());
			return false;
		}

		log("Данные успешно расшифрованы!");
		// At most seven header values are kept, in the order they appear.
		headerTags = new String[7];
		int start = 0;
		int tagEnd = 0;
		int pos = 0;
		int tagCount = 0;
		int tagLimit = headerTags.length;

		// header tags such as [ar:...] or [ti:...]
		while(tagCount < tagLimit) {
			char ch;
			if((ch = text.charAt(pos)) == '[') {
				int colon = text.indexOf(':', pos);
				int close = text.indexOf(']', pos);
				if(colon == -1 || colon > close) {
					break;
				}

				start = pos + 1;
			}

			if(ch == ':') {
				String key;
				if(!(key = text.substring(start, pos).toLowerCase()).equals("id") && !key.equals("ar") && !key.equals("ti") && !key.equals("by") && !key.equals("hash") && !key.equals("total") && !key.equals("sign")) {
					break;
				}

				tagEnd = text.indexOf(']', pos);
				headerTags[tagCount] = text.substring(pos + 1, tagEnd);
				pos = tagEnd + 1;
				++tagCount;
			}

			++pos;
		}

		// Working buffers take up to 300 lines and up to 200 words or times per line; they are
		// copied into exact-size arrays at the end.
		String[][] words = new String[300][];
		long[] lineTimes = new long[300];
		long[][] wordTimes = new long[300][];
		// A line's word and time counts are added when the next line's first word arrives, and the
		// last line's counts are added after the loop.
		Vector wordCounts = new Vector();
		Vector timeCounts = new Vector();
		int wordCount = 0;
		int lineCount = 0;
		int timeCount = 0;
		// Duration of the most recent word, used to build the closing time of a line.
		long wordDuration = 0L;
		
		int textLength = text.length();
		for(int index = tagEnd + 1; index < textLength; ++index) {
			switch (text.charAt(index)) {
				case ',':
					// In a line tag, the text before the comma is the line start; an empty value
					// becomes 0. Before the new line is stored, the previous line gets a closing
					// entry equal to its last word time plus wordDuration.
					if(parseState == 1) {
						String value;
						if ((value = text.substring(start, index)) == null || value.equals("")) {
							value = "0";
						}

						long lineTime = Long.parseLong(value);
						if(lineCount > 0) {
							long lastTime = wordTimes[lineCount - 1][timeCount - 1];
							wordTimes[lineCount - 1][timeCount++] = wordDuration + lastTime;
						}

						lineTimes[lineCount++] = lineTime;
						int next;
						if ((next = text.indexOf(']', index)) < index && (next = text.indexOf('[', index)) < 0) {
							index = textLength;
							break;
						}
						index = next;
						break;
					}
					// In a word tag, the first word of a line allocates that line's time array and
					// records the count of the previous line.
					if (parseState == 2) {
						
						if (wordTimes[lineCount - 1] == null) {
							if (lineCount > 1) {
								timeCounts.addElement(new Integer(timeCount));
							}

							wordTimes[lineCount - 1] = new long[200];
							timeCount = 0;
						}

						String value;
						if ((value = text.substring(start, index)) == null || value.equals("")) {
							value = "0";
						}

						long wordStart = Long.parseLong(value);

						if(text.indexOf(',', index + 1) != -1) {
							String durationText;
							if ((durationText = text.substring(index + 1, text.indexOf(',', index + 1))) == null || durationText.equals("")) {
								durationText = "0";
							}

							boolean estimated = false;
							long duration;
							// A negative duration is replaced by an estimate: half the previous
							// duration after the first word, or the word's start value for the
							// first word. For example, a previous duration of 400 followed by -1
							// gives 200, and the word time becomes the previous time plus 200; a
							// first word estimated this way is stored at 0.
							if((duration = Long.parseLong(durationText)) < 0L) {
								if (timeCount > 0) {
									wordDuration /= 2L;
								} else {
									wordDuration = wordStart;
								}

								estimated = true;
							} else {
								wordDuration = duration;
							}

							if (estimated) {
								if (timeCount > 0) {
									wordTimes[lineCount - 1][timeCount] = wordTimes[lineCount - 1][timeCount - 1] + wordDuration;
								} else {
									wordTimes[lineCount - 1][timeCount] = 0L;
								}
							} else {
								wordTimes[lineCount - 1][timeCount] = wordStart;
							}
							
							++timeCount;
							// The word's text begins after the '>' that closes the timing tag;
							// without one, parsing ends.
							if ((index = text.indexOf('>', index)) < 0){
								index = textLength;
								break;
							}
							
							if (words[lineCount - 1] == null) {
								if (lineCount > 1) {
									wordCounts.addElement(new Integer(wordCount));
								}

								words[lineCount - 1] = new String[200];
								wordCount = 0;
							}

							// The word runs up to the next '<' or newline; at a newline one more
							// character before it is left out. index is set to end-1 so the loop's
							// increment lands on that '<' or newline.
							++index;
							int end;
							if((end = index + 1) < textLength) {
								while (text.charAt(end) != '\n' && text.charAt(end) != '<') {
									if (++end >= textLength) {
										--end;
										break;
									}
								}

								if(end < textLength) {
									if(text.charAt(end) == '\n') {
										words[lineCount - 1][wordCount++] = text.substring(index, end - 1);
									} else {
										words[lineCount - 1][wordCount++] = text.substring(index, end);
									}
									index = end - 1;
								}
							}
						}
					}
					
					break;
				case '<':
					start = index + 1;
					parseState = 2;
					break;
				// When "][" follows the tag, index moves to its ']' so the next pass handles the
				// second '[' and the first tag is skipped.
				case '[': {
					start = index + 1;
					int close;
					if((close = text.indexOf(']', start)) != -1 && close + 1 < textLength && text.charAt(close + 1) == '[') {
						start = close + 1;
						index = close;
					}

					parseState = 1;
					break;
				}
				default:
					break;
			}
		}

		// Closes the last line with an end entry and puts one more line time after it, the last
		// line's start plus that end entry. For example, a start of 5000 and an end entry of 3000
		// give 8000.
		if (wordTimes[lineCount - 1] != null) {
			long lastTime = wordTimes[lineCount - 1][timeCount - 1] + wordDuration;
			wordTimes[lineCount - 1][timeCount++] = lastTime;
			lineTimes[lineCount] = lineTimes[lineCount - 1] + lastTime;
			++lineCount;
			timeCounts.addElement(new Integer(timeCount));
			wordCounts.addElement(new Integer(wordCount));
		} else {
			--lineCount;
		}

		// Trims the buffers to the parsed counts and drops each working row once it has been
		// copied.
		lines = new String[lineCount - 1][];

		int lineTotal = lines.length;
		for(int line = 0; line < lineTotal; ++line) {
			lines[line] = new String[((Integer)wordCounts.elementAt(line)).intValue()];
			System.arraycopy(words[line], 0, lines[line], 0, lines[line].length);
			words[line] = null;
		}

		lineStartTimes = new long[lineCount];
		System.arraycopy(lineTimes, 0, lineStartTimes, 0, lineStartTimes.length);
		wordStartTimes = new long[lineCount - 1][];

		int timeTotal = wordStartTimes.length;
		for(int line = 0; line < timeTotal; ++line) {
			wordStartTimes[line] = new long[((Integer)timeCounts.elementAt(line)).intValue()];
			System.arraycopy(wordTimes[line], 0, wordStartTimes[line], 0, wordStartTimes[line].length);
			wordTimes[line] = null;
		}

		System.gc();
		return true;
	}

	/**
	 * Greedy wrapping. Widths add up word by word; a word that pushes the total past maxWidth ends
	 * the segment before it and is tried again through --word, while an exact fit ends the segment
	 * after it. With maxWidth 100 and words of 60 and 50, segment 0 ends at word 0 and word 1
	 * starts segment 1. More than five segments overflow the fixed arrays, and the catch then
	 * returns false.
	 */
	public static boolean wrap(int maxWidth, Font font) {
		
		FontWidthCache widths = new FontWidthCache(font);
		int lineTotal = lines.length;

		try {
			segmentEnds = new int[lineTotal][5];
			segmentCounts = new int[lineTotal];

			for (int line = 0; line < lineTotal; ++line) {
				int width = 0;
				int segment = 0;
				segmentCounts[line] = 1;

				int wordTotal = lines[line].length;
				for (int word = 0; word < wordTotal; ++word) {
					width += widths.stringWidth(lines[line][word]);
					if (width >= maxWidth) {
						if (width > maxWidth) {
							++segmentCounts[line];
							segmentEnds[line][segment] = word - 1;
							--word;
						} else {
							if (word < wordTotal - 1) {
								++segmentCounts[line];
							}

							segmentEnds[line][segment] = word;
						}

						width = 0;
						++segment;
					}
				}

				// The words left over after the last break form the final segment, ending at the
				// last word.
				if (width <= maxWidth) {
					segmentEnds[line][segment] = wordTotal - 1;
				}
			}

			// Second pass: each segment spans from the word after the previous segment's end up to
			// its own end, and their widths are summed.
			segmentWidths = new int[lineTotal][5];

			for (int line = 0; line < lineTotal; ++line) {
				int segmentTotal = segmentCounts[line];

				for (int segment = 0; segment < segmentTotal; ++segment) {
					int first = segment == 0 ? 0 : segmentEnds[line][segment - 1] + 1;
					int end = segmentEnds[line][segment] + 1;

					for (int word = first; word < end; ++word) {
						segmentWidths[line][segment] += widths.stringWidth(lines[line][word]);
					}
				}
			}

			widths.clearCache();
			System.gc();
			return true;
		} catch (ArrayIndexOutOfBoundsException e) {
			return false;
		}
	}

	/**
	 * Every array is checked for null first, so this can run when nothing has been loaded; rows
	 * are nulled before their parents.
	 */
	public static void release() {
		if (headerTags != null) {
			for(int index = headerTags.length - 1; index >= 0; --index) {
				headerTags[index] = null;
			}

			headerTags = null;
		}

		int line;
		int word;
		
		if(lines != null) {
			for (line = lines.length - 1; line >= 0; --line) {
				for (word = lines[line].length - 1; word >= 0; --word) {
					lines[line][word] = null;
				}

				lines[line] = null;
			}

			lines = null;
		}

		lineStartTimes = null;
		if (wordStartTimes != null) {
			for(line = wordStartTimes.length - 1; line >= 0; --line) {
				wordStartTimes[line] = null;
			}

			wordStartTimes = null;
		}

		segmentCounts = null;
		if (segmentWidths != null) {
			for(line = segmentWidths.length - 1; line >= 0; --line) {
				segmentWidths[line] = null;
			}

			segmentWidths = null;
		}

		if (segmentEnds != null) {
			for(line = segmentEnds.length - 1; line >= 0; --line) {
				segmentEnds[line] = null;
			}

			segmentEnds = null;
		}

		System.gc();
	}

	/**
	 * Each message goes to standard output with a fixed prefix.
	 */
	private static void log(String message) {
		System.out.println(new StringBuffer().append("KRCreader@ ").append(message).toString());
	}
}
