import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Text helpers of the WML browser: reading a page into tag and text tokens, character entities,
 * and fitting text into a width in pixels of the browser font (BrowserView.font).
 */
public final class EntityDecoder
{
    private EntityDecoder()
    {
    }

    /**
     * Reader over the page bytes; a null encoding means UTF-8, the encoding of WML.
     */
    public static InputStreamReader openReader(InputStream is, String encoding) throws UnsupportedEncodingException
    {
        return new InputStreamReader(is, encoding == null ? "UTF-8" : encoding);
    }

    /**
     * Splits a page into tokens for Tag.parseTags: each tag from '<' to its '>' (a '>' inside
     * quotes does not end it, a comment ends only at "-->"), and each run of text between tags.
     * Runs of white space, line breaks included, become one space, and text that is only white
     * space is left out.
     */
    public static Vector readTags(Reader reader) throws IOException
    {
        Vector tokens = new Vector();
        StringBuffer sb = new StringBuffer();
        boolean inTag = false;
        char quote = 0;
        int c;
        while((c = reader.read()) != -1)
        {
            if(!inTag && c == '<')
            {
                addText(tokens, sb);
                inTag = true;
                sb.append('<');
            } else
            if(inTag && quote == 0 && c == '>' && (!sb.toString().startsWith("<!--") || sb.toString().endsWith("--")))
            {
                sb.append('>');
                tokens.addElement(sb.toString());
                sb.setLength(0);
                inTag = false;
            } else
            if(c == ' ' || c == '\t' || c == '\r' || c == '\n')
            {
                // Inside quotes every white space character becomes its own space. Elsewhere a
                // space is added only after a non-space, so text may begin with one space.
                if(sb.length() == 0 || sb.charAt(sb.length() - 1) != ' ' || quote != 0)
                    sb.append(' ');
            } else
            {
                // Quote characters inside a comment are not tracked, so an apostrophe there cannot
                // keep the comment open.
                if(inTag && !sb.toString().startsWith("<!--") && (c == '"' || c == '\''))
                {
                    if(quote == 0)
                        quote = (char)c;
                    else
                    if(quote == c)
                        quote = 0;
                }
                sb.append((char)c);
            }
        }
        // A tag still open at end of input is dropped.
        if(!inTag)
            addText(tokens, sb);
        return tokens;
    }

    private static void addText(Vector tokens, StringBuffer sb)
    {
        // Text that is only white space is discarded, but spaces around real text are kept.
        if(sb.toString().trim().length() > 0)
            tokens.addElement(sb.toString());
        sb.setLength(0);
    }

    /**
     * Replaces every occurrence of from in s by to.
     */
    public static String replace(String s, String from, String to)
    {
        StringBuffer out = new StringBuffer();
        int start = 0;
        int found;
        // from must not be empty, since indexOf of "" matches at start every time and start would
        // never advance.
        while((found = s.indexOf(from, start)) >= 0)
        {
            out.append(s.substring(start, found)).append(to);
            start = found + from.length();
        }
        out.append(s.substring(start));
        return out.toString();
    }

    /**
     * Turns a hexadecimal character reference into a decimal one: "&#x41;" gives "&#65;".
     */
    public static String hexToDecimal(String entity)
    {
        // Expects exactly "&#x" + hex digits + ";". Integer.parseInt throws NumberFormatException
        // on anything else.
        return "&#" + Integer.parseInt(entity.substring(3, entity.length() - 1), 16) + ";";
    }

    /**
     * The character of one entity: "&#65;" gives "A", "&amp;" gives "&". The named entities are
     * those of WML (amp, lt, gt, quot, apos, nbsp, shy); any other entity is returned unchanged.
     */
    public static String decode(String entity)
    {
        String name = entity.substring(1, entity.length() - 1);
        if(name.startsWith("#"))
            try
            {
                return String.valueOf((char)Integer.parseInt(name.substring(1)));
            }
            catch(NumberFormatException e)
            {
                // A malformed numeric reference is kept as written.
                return entity;
            }
        for(int i = 0; i < ENTITY_NAMES.length; i++)
            if(ENTITY_NAMES[i].equals(name))
                return ENTITY_CHARS[i];
        return entity;
    }

    /**
     * The value of a postfield attribute as text: its character entities are decoded like page
     * text, but "$" stays, so that a "$(name)" reference still names the field to read.
     */
    public static String decodeValue(String value)
    {
        StringBuffer out = new StringBuffer();
        int i = 0;
        while(i < value.length())
        {
            int end = value.indexOf(';', i);
            // An '&' counts only when a ';' follows somewhere after it: "a&amp;b" gives "a&b", and
            // "a&b" is copied unchanged.
            if(value.charAt(i) == '&' && end > i)
            {
                String entity = value.substring(i, end + 1);
                if(entity.startsWith("&#x"))
                    entity = hexToDecimal(entity);
                out.append(decode(entity));
                i = end + 1;
            } else
            {
                out.append(value.charAt(i));
                i++;
            }
        }
        return out.toString();
    }

    /**
     * The longest start of s that fits in width pixels, ending after a space when the cut falls
     * inside a word; "" when not even the first word fits (it then starts the next line).
     */
    public static String fitPrefix(String s, int width)
    {
        int end = fitLength(s, 0, width);
        if(end == s.length() || s.charAt(end) == ' ')
            return s.substring(0, end);
        int space = s.lastIndexOf(' ', end - 1);
        // A space at index 0 is not a break point. For "ab cd" with four characters fitting, this
        // gives "ab ".
        return space > 0 ? s.substring(0, space + 1) : "";
    }

    /**
     * Breaks s into lines of at most width pixels, between words where it can and inside a word
     * that is longer than a line. A line does not start with a space.
     */
    public static Vector wrapLines(String s, int width)
    {
        Vector lines = new Vector();
        int start = 0;
        while(start < s.length())
        {
            if(s.charAt(start) == ' ')
                start++;
            if(start >= s.length())
                break;
            int end = fitLength(s, start, width);
            // Take at least one character when none fits, so the loop always advances.
            if(end == start)
                end = start + 1;
            else
            if(end < s.length() && s.charAt(end) != ' ')
            {
                int space = s.lastIndexOf(' ', end - 1);
                // Break after the last space only if it lies past start, otherwise cut inside the
                // word. The line keeps its trailing space.
                if(space > start)
                    end = space + 1;
            }
            lines.addElement(s.substring(start, end));
            start = end;
        }
        return lines;
    }

    /**
     * End index of the longest run of s from start that fits in width pixels.
     */
    private static int fitLength(String s, int start, int width)
    {
        Font font = BrowserView.font;
        int used = 0;
        int end = start;
        while(end < s.length() && used + font.charWidth(s.charAt(end)) <= width)
        {
            used += font.charWidth(s.charAt(end));
            end++;
        }
        return end;
    }

    /**
     * Parallel to ENTITY_CHARS: a name and its character share an index.
     */
    private static final String[] ENTITY_NAMES = {
        "amp", "lt", "gt", "quot", "apos", "nbsp", "shy"
    };
    private static final String[] ENTITY_CHARS = {
        "&", "<", ">", "\"", "'", "\u00a0", "\u00ad"
    };
}
