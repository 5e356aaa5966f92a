/*
 * Loads an LRC lyrics file into static arrays. loadLrcFile reads the whole file through
 * FileControl, and parseLrc decodes the bytes. parseLrc then scans the text one character at a
 * time, collecting ar/ti/al/by tags, an offset tag, and timestamps paired with their lyric text.
 * sortLines then orders the timestamps ascending and carries each line along. Results live in
 * static fields shared by all callers, and each successful parse replaces them.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class LrcParser {
    /**
     * lines and times are parallel by index: sortLines moves both together, so lines[i] belongs to
     * times[i].
     */
    static String[] lines;
    static long[] times;
    static String[] tags;
    static int[][] lineIndexes;
    static int[] lineCounts;
    /**
     * Milliseconds subtracted from every timestamp; it is reset to 0 at the start of each parse.
     */
    private static long timeOffset;

    /**
     * Returns false if the file cannot be opened, is shorter than 4 bytes, throws while opening,
     * or fails while reading; otherwise it returns the parse result.
     */
    public static boolean loadLrcFile(String filename) {
        logStatus("Доступ к данным...");

        byte[] data;
        int[] length;
        InputStream stream;
        try {
            // A one-element array lets readFile report the file length back to the caller.
            length = new int[1];
            stream = FileControl.readFile(filename, length);
            
            if (stream == null) {
                logStatus("Не удалось открыть файл");
                return false;
            }
            
            if (length[0] < 4) {
                logStatus("Файл пустой!!");
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
        
        logStatus("Загрузка данных...");

        try {
            // The buffer is sized to the whole file, so memory use grows with the file size.
            data = new byte[length[0]];
            // A single read may fill only part of the buffer, so it is read until full.
            AudioInfo.readFully(stream, data, data.length);
            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
        
        logStatus("Загрузка...");
        
        boolean finished = parseLrc(data);
        return finished;
    }

    /**
     * Detects UTF-8, else decodes as GB2312, either natively when Config.gb2312Supported is set or through
     * CharsetConverter; XML content is rejected.
     */
    private static boolean parseLrc(byte[] data) {
        logStatus("Код для определения...");
        String content;
        
        try {
            if (TextUtil.isUtf8(data)) {
                logStatus("UTF-8");
                content = new String(data, "UTF-8");
            } else {
                logStatus("GB2312");

                if (Config.gb2312Supported)
                    content = new String(data, "GB2312");
                else {
                    logStatus("Модель не поддерживает, перекодирование...");
                    CharsetConverter cc = new CharsetConverter();
                    content = cc.decode(data);
                }
            }
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        // Trimming removes leading whitespace so the XML check looks at the first visible
        // character.
        content = content.trim();
        boolean isXml = content.startsWith("<?xml"); // XMLファイル
        if (isXml)
            return false;

        logStatus("Кодирование завершено, испытание, начинается чтение данных...\n");
        // At most 256 timestamps and 256 lines fit in the buffers; one more throws an index
        // exception, which the catch below turns into false.
        final int MaxCt = 256;
        tags = new String[4];
        timeOffset = 0L;
        String[] lineBuf = new String[MaxCt];
        long[] timeBuf = new long[MaxCt];
        int timeCt = 0, lineCt = 0, tagCt = 0;
        int nLeftBraket = 0;
        int millSec = 0;
        long totalTime = 0L;
        // Start of the current tag's text, moved just past every '[' or newline.
        int subBegin = 0; // taglineの最初
        try {
            int strLength = content.length();
            for (int i = 0; i < strLength; i++) {
                switch (content.charAt(i)) {
                    case '\n':
                        subBegin = i + 1;
                        break;

                    case '[':
                        subBegin = i + 1;
                        break;

                    case ':':
                        // Tag name runs from just after the last '[' or newline up to this colon,
                        // lowercased; for example, "[ti:Song]" gives "ti".
                        String tag = content.substring(subBegin, i).toLowerCase();

                        // タグ // ar , ti , al , by
                        if (tag.equals("ar") || tag.equals("ti") || tag.equals("al") || tag.equals("by")) {
                            // The value runs up to the next ']'. Only the first four such tags are
                            // kept and later ones are dropped; scanning resumes past the ']'.
                            int nSubEnd = content.indexOf(']', i);
                            if (tagCt < tags.length)
                                tags[tagCt++] = content.substring(i + 1, nSubEnd);
                            i = nSubEnd + 1;
                            break;
                        }

                        // offset処理
                        if (tag.equals("offset")) {
                            int nSubEnd = content.indexOf(']', i);
                            String offsetText = content.substring(i + 1, nSubEnd);

                            if (offsetText == null || offsetText.equals(""))
                                offsetText = "0";

                            // Example: [offset:500] makes every later time 500 ms earlier.
                            // Non-numeric text throws, and the outer catch turns that into false.
                            timeOffset = Long.parseLong(offsetText);
                            System.out.println(timeOffset);
                            i = nSubEnd + 1;
                            break;
                        }
                        
                        if (tag.equals(":")) {
                            i = content.indexOf('[', i);
                            break;
                        }
                        
                        char c = tag.charAt(0);
                        // A tag that does not start with a digit is skipped up to its closing ']'.
                        if (!Character.isDigit(c)) { // 数字で始まらないタグは読み飛ばす
                            i = content.indexOf(']', subBegin);
                            break;
                        } else { // 時刻
                            // 分
                            if (subBegin + 2 >= strLength)
                                break;

                            // Fields are read at fixed positions: minutes at subBegin, seconds 3
                            // chars later, and the fraction 3 chars after that. For example,
                            // "01:02.50" gives "01", "02" and "50".
                            String field = content.substring(subBegin, subBegin + 2);

                            if (field == null || field.equals(""))
                                field = "0";

                            int min = Integer.parseInt(field); // minutes
                            if (min < 0) {
                                i = content.indexOf('[', subBegin);
                                break;
                            }

                            // 秒
                            subBegin += 3;

                            if (subBegin + 2 >= strLength)
                                break;

                            field = content.substring(subBegin, subBegin + 2);

                            if (field == null || field.equals(""))
                                field = "0";

                            int sec = Integer.parseInt(field); // seconds
                            if (sec < 0) {
                                i = content.indexOf('[', subBegin);
                                break;
                            }

                            // 小数部
                            subBegin += 3;

                            if (subBegin + 2 >= strLength)
                                break;

                            field = content.substring(subBegin, subBegin + 2);

                            if (field == null || field.equals(""))
                                field = "0";

                            int dotIndex;
                            // Fraction digits are read only when a '.' appears before the next
                            // ']'; for example, [01:02] has none.
                            if ((dotIndex = content.indexOf('.', i)) != -1 && dotIndex < content.indexOf(']', i)) {
                                millSec = Integer.parseInt(field);
                                if (millSec < 0) {
                                    i = content.indexOf('[', subBegin);
                                    break;
                                }

                                subBegin += 3;
                            }

                            // subBegin now points at the character just after the timestamp's ']'.
                            i = subBegin;

                            if (subBegin >= strLength)
                                break;

                            // Example: [01:02.50] with offset 0 gives 60000+2000+500 = 62500 ms;
                            // the two fraction digits are hundredths of a second.
                            totalTime = min * 60 * 1000 + sec * 1000 + millSec * 10 - timeOffset;
                            timeBuf[timeCt++] = totalTime; // 時刻

                            char nextc = content.charAt(i);

                            // For stacked tags such as "[00:10.00][00:20.00]text", each extra tag
                            // is counted and parsing steps onto the next tag's first digit.
                            if (nextc == '[') { // 時刻タグの連続
                                nLeftBraket++;
                                subBegin++;
                                i++;
                                break;
                            }

                            int nLineEnd;
                            if ((nLineEnd = content.indexOf('\n', subBegin)) == -1)
                                nLineEnd = strLength;

                            // 歌詞文
                            String strLine = "";
                            if (subBegin < nLineEnd)
                                strLine = content.substring(subBegin, nLineEnd);

                            // One copy of the text per stacked timestamp; two tags store "text"
                            // twice so that each time has its own line.
                            for (int j = 0; j <= nLeftBraket; j++)
                                lineBuf[lineCt++] = strLine.trim();

                            i = nLineEnd;
                            nLeftBraket = 0; // reset

                            // 次の時刻はあるか?
                            if (content.indexOf('[', nLineEnd) == -1)
                                i = content.length();
                        }

                        break;

                    default:
                        break;
                }
            }

            System.gc();

            // Arrays are cut to the exact counts collected.
            lines = new String[lineCt];
            System.arraycopy(lineBuf, 0, lines, 0, LrcParser.lines.length);
            times = new long[timeCt];
            System.arraycopy(timeBuf, 0, times, 0, times.length);
        } catch (Exception ex) {
            return false;
        }

        logStatus("Операция выполнена!Сортировка песни...");

        sortLines();

        logStatus("Сортировка завершена");
        return true;
    }

    // 時刻の昇順にシェルソート
    private static void sortLines() {
        // Shell sort using gaps of the form 3h+1, starting from the largest that the loop allows.
        // Example, 20 lines: h grows 1, 4, 13 and stops because 13 > 6, then sorts with gaps 13, 4
        // and 1. Each move shifts times and lines together.
        int i, j, h;
        long lTemp;
        String tempLine;
        int stData = 0, arrLength = lines.length; // 開始,配列長
        for (h = 1; h <= arrLength / 3; h = 3 * h + 1) {} // 増分

        while (h > 0) {
            for (i = h; i < arrLength; i++) {
                lTemp = times[i];
                tempLine = lines[i];
                j = i;
                while ((j - h) >= stData) {
                    if (times[j - h] > lTemp) {
                        times[j] = times[j - h];
                        lines[j] = lines[j - h];
                    } else
                        break;
                    j = j - h;
                }
                times[j] = lTemp;
                lines[j] = tempLine;
            }
            h = (h - 1) / 3;
        }
    }

    private static void logStatus(String msg) {
        System.out.println("LRCreader@ " + msg);
    }
}
