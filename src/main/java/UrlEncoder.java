/*
 * Form-encodes a string for a URL: ASCII letters, digits and "-_.*" pass through, and space
 * becomes "+". Every other character is turned into bytes in the chosen charset and written as %XX
 * with uppercase hex. encode uses the platform's microedition.encoding, or UTF-8 when that is
 * unset or blank. The input string itself is returned when nothing had to change.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public final class UrlEncoder
{

	private UrlEncoder()
	{
	}

	public static String encode(String s)
	{
		return encodeWithCharset(s, charset);
	}

	public static String encodeWithCharset(String s, String encoding)
	{
		boolean needToChange = false;
		boolean wroteUnencodedChar = false;
		StringBuffer out = new StringBuffer(s.length());
		ByteArrayOutputStream buf = new ByteArrayOutputStream(10);
		OutputStreamWriter writer = null;
		try
		{
			// An unsupported encoding falls back to the default charset.
			writer = new OutputStreamWriter(buf, encoding);
		}
		catch(UnsupportedEncodingException ex)
		{
			try
			{
				writer = new OutputStreamWriter(buf, charset);
			}
			catch(UnsupportedEncodingException ex2) { }
		}
		for(int i = 0; i < s.length(); i++)
		{
			int c = s.charAt(i);
			if(c >= 256 || !safeChars[c])
			{
				try
				{
					// A new writer is made after a run of plain characters, so each encoded run
					// starts with a fresh encoder.
					if(wroteUnencodedChar)
					{
						writer = new OutputStreamWriter(buf, encoding);
						wroteUnencodedChar = false;
					}
					if(writer != null)
						writer.write(c);
					// A high surrogate followed by a low surrogate is written as one pair, so a
					// character beyond the 16-bit range encodes as a single code point.
					if(c >= 0xd800 && c <= 0xdbff && i + 1 < s.length())
					{
						int d = s.charAt(i + 1);
						if(d >= 0xdc00 && d <= 0xdfff)
						{
							writer.write(d);
							i++;
						}
					}
					writer.flush();
				}
				catch(IOException ex)
				{
					// A character whose bytes cannot be produced is dropped from the output.
					buf.reset();
					continue;
				}
				byte ba[] = buf.toByteArray();
				for(int j = 0; j < ba.length; j++)
				{
					out.append('%');
					// Example: with UTF-8, "é" gives the bytes C3 A9. The high nibble 12 gives
					// 'c', and subtracting ' ' (32) turns it into 'C', so the output is "%C3%A9".
					char ch = toHexDigit(ba[j] >> 4 & 0xf, 16);
					if(isAsciiLetter(ch))
						ch -= ' ';
					out.append(ch);
					ch = toHexDigit(ba[j] & 0xf, 16);
					if(isAsciiLetter(ch))
						ch -= ' ';
					out.append(ch);
				}

				buf.reset();
				needToChange = true;
				continue;
			}
			if(c == ' ')
			{
				c = '+';
				needToChange = true;
			}
			out.append((char)c);
			wroteUnencodedChar = true;
		}

		return needToChange ? out.toString() : s;
	}

	private static boolean isAsciiLetter(char ch)
	{
		return ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z';
	}

	private static char toHexDigit(int digit, int radix)
	{
		// Gives '\0' for any digit outside 0 to 15.
		if(digit >= 16 || digit < 0)
			return '\0';
		if(digit < 10)
			return (char)('0' + digit);
		else
			return (char)('a' - 10 + digit);
	}

	/**
	 * Indexed by character code below 256; any code of 256 or more is always encoded.
	 */
	private static boolean safeChars[];
	private static String charset = "";

	static 
	{
		safeChars = new boolean[256];
		for(int ch = 'a'; ch <= 'z'; ch++)
			safeChars[ch] = true;

		for(int ch = 'A'; ch <= 'Z'; ch++)
			safeChars[ch] = true;

		for(int ch = '0'; ch <= '9'; ch++)
			safeChars[ch] = true;

		// Space counts as safe so it reaches the "+" branch instead of being %-encoded.
		safeChars[' '] = true;
		safeChars['-'] = true;
		safeChars['_'] = true;
		safeChars['.'] = true;
		safeChars['*'] = true;
		charset = System.getProperty("microedition.encoding");
		if(charset == null || charset.trim().length() == 0)
			charset = "UTF-8";
	}
}
