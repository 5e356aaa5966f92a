/*
 * Builds a category list from a server reply (fetch) or from a cached file (loadCache) and parses
 * it into parallel arrays: names[i], and subItems[i][j] with optional subValues[i][j]. fetch
 * downloads under a 30 s timer, decodes the reply, writes it to the cache as UTF-8 and sets
 * loaded. parseContent works only while loaded is set, so it must follow a successful fetch or
 * read. loadCache parses by itself and falls back to twelve built-in names with empty sub-lists.
 * release cancels the timer and closes the downloader.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Timer;

// サーバから送信されるテキストの解析
public final class RemoteListLoader {
    HttpConnector downloader;
    Timer timer;
    private String content;
    private boolean loaded;
    int count;
    String[] names;
    String[][] subItems;
    String[][] subValues;

    public final boolean loadCache() {
        // loaded stays true only if the read and the decode both succeed, so parsing below runs
        // only then.
        loaded = false;

        // キャッシュファイルがあれば読み込み
        int[] length = new int[1];
        InputStream cachedStream = FileControl.readFile(Config.rootPath + Config.cachedName, length);

        if (cachedStream != null)
            loaded = true; // 読み込み成功

        // 全体のコンテンツを取得
        if (loaded) {
            byte[] totalBuf = new byte[length[0]];
            try {
                cachedStream.read(totalBuf);
                cachedStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
                loaded = false;
            }

            try {
                // fetch writes the cache as UTF-8, so it is decoded the same way here.
                content = new String(totalBuf, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
                loaded = false;
            }

            if (loaded)
                loaded = parseContent();
        }

        // Fallback: twelve fixed names with zero-length sub-arrays, and the method returns false.
        if (!loaded) { // キャッシュ読み込み失敗
            names = new String[]{"Установленные", "Рекомендовано", "Загрузка", "Интеллектуальное программное обеспечение",
                "Casual Games", "Портал игр", "Utility", "Комплексная портала", "Новости", "Литературные чтения", "Музыка", "Здравоохранение"};
            subItems = new String[12][0];
            subValues = new String[12][0];
        }

        return loaded;
    }

    public final boolean fetch(String url, int networkMode) {
        // Drops the previous content and clears loaded before a new download.
        clearData(); // 状態リセット
        if (downloader == null)
            downloader = new HttpConnector();

        try {
            timer = new Timer();
            // If the blocking fetch is still running after 30000 ms, ListTimeoutTask runs;
            // cancelling after fetch returns stops the task from firing later.
            ListTimeoutTask task = new ListTimeoutTask(this); // タイムアウト処理
            timer.schedule(task, 30000);

            downloader.fetch(url, networkMode); // 接続
            timer.cancel();

            if (!downloader.success) {
                loaded = false;
                return loaded;
            }

            // 全体のコンテンツを取得, 文字列に変換
            content = new CharsetConverter().decode(downloader.data);
            downloader.close(); // 接続解除
            downloader = null;

            // キャッシュに書き込み
            FileControl.writeFile(Config.rootPath + Config.cachedName, content.getBytes("UTF-8"));
        } catch (IOException ex) {
            logParseError(ex.toString());
            loaded = false;
            return loaded;
        } catch (Exception ex) {
            logParseError(ex.toString());
            loaded = false;
            return loaded;
        }

        // The reply is only stored at this point; the caller must run parseContent to fill the
        // arrays.
        loaded = true; // 読み込み成功
        return loaded;
    }

    /**
     * Returns false when nothing is loaded, the content is shorter than five chars, the header has
     * no line end or a count is out of range; without a "total" header exactly one record is read.
     */
    public final boolean parseContent() {
        if (!loaded || content == null)
            return false;

        int offset; // 区切り文字の位置
        int length = content.length();
        int pos; // コンテンツ内の現在位置

        // コンテンツはトータル数を持っている
        if (length < 5)
            return false;
        String head = content.substring(0, 5);
        count = 0;
        // Example: "total 1\n<Games,2>Chess|Go,7|" gives count 1, names[0]="Games",
        // subItems[0]={"Chess","Go"} and subValues[0]={null,"7"}. The count is read from character
        // 6 up to the first newline.
        if (head.equals("total")) {
            offset = content.indexOf('\n');
            if (offset < 0)
                return false;
            count = Integer.parseInt(content.substring(6, offset).trim());
            if (count < 0 || count > length)
                return false;
            pos = offset;
        } else {
            count = 1;
            pos = 0;
        }

        // アイテム分だけループ
        names = new String[count];
        subItems = new String[count][];
        subValues = new String[count][];

        // Each record skips ahead to the next '<', reads one record, then leaves the while loop
        // through break scan.
        for (int i = 0; i < count; i++) {
            scan:
            while (pos < length) {
                switch (content.charAt(pos)) {
                    case '<': // テキストの先頭
                        if ((offset = content.indexOf(',', pos)) > 0) { // カンマ区切り
                            names[i] = content.substring(pos + 1, offset);
                            pos = offset + 1;
                        }

                        if ((offset = content.indexOf('>', pos)) > 0) { // 項目数
                            int k = Integer.parseInt(content.substring(pos, offset).trim());
                            // A sub-item count larger than the characters left after '>' is
                            // rejected.
                            if (k < 0 || k > length - offset)
                                return false;
                            subItems[i] = new String[k];
                            subValues[i] = new String[k];
                            pos = offset + 1;
                        }

                        // '|' 区切りの項目, 各項目は "名前" または "名前,値"
                        int l = subItems[i].length;
                        for (int j = 0; j < l; j++) {
                            // An entry without a terminating '|' stays null, and pos does not
                            // move.
                            if ((offset = content.indexOf('|', pos)) > 0) {
                                String entry = content.substring(pos, offset);
                                int comma;
                                if ((comma = entry.indexOf(',')) < 0)
                                    subItems[i][j] = entry;
                                else {
                                    subItems[i][j] = entry.substring(0, comma);
                                    subValues[i][j] = entry.substring(comma + 1);
                                }
                                pos = offset + 1;
                            }
                        }

                        break scan;
                    default:
                        pos++;
                }
            }
        }

        return true;
    }

    public final void clearData() {
        loaded = false;
        content = null;

        int length;
        // Entries are set to null so their strings can be collected before the gc hint.
        if (subItems != null) {
            length = subItems.length;
            for (int i = 0; i < length; i++) {
                if (subItems[i] != null) {
                    int subCount = subItems[i].length;
                    for (int j = 0; j < subCount; j++) {
                        subItems[i][j] = null;
                        subValues[i][j] = null;
                    }
                }
                subItems[i] = null;
            }
        }

        System.gc();
    }

    public final void release() {
        // Cancelling the timer stops a pending timeout task from firing.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (downloader != null)
            downloader.close();
    }

    private static void logParseError(String msg) {
        System.out.println("Parse@/" + msg);
    }
}
