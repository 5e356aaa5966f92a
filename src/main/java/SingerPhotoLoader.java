/*
 * Finds and shows a photo of the current track's singer, and starts or performs the network lookup
 * for one. loadSingerPhoto builds one candidate path per entry of Config.imageSuffixes in the
 * singerres folder under Config.storeDir, and turns the first existing file into an lcdui Image.
 * startDownload hands the work to a LoadTask thread. fetchSongInfo sends the track's names to the
 * server and parses the XML reply into the SingerInfo held by the XmlParser. Results are reported
 * through return values and also through static flags in Config and the Resources wallpaper, which
 * clearPhoto and reset put back.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Image;

public final class SingerPhotoLoader {

    /**
     * Together with photoLoaded this names the singer whose photo is in memory, and
     * loadSingerPhoto skips the disk when both match; clearPhoto sets it back to the empty string
     * so the next load searches again.
     */
    String currentSinger = "";
    /**
     * Path of the last candidate file tried; it is overwritten for every suffix, so after a
     * successful load it names the file the photo came from.
     */
    String currentPath;
    boolean photoLoaded = false;

    Image photo = null;
    /**
     * Only the most recent LoadTask thread is kept here; reset drops the reference but does not
     * stop the thread.
     */
    Thread downloadThread;
    Timer timer;
    HttpConnector connector;
    private XmlParser xmlParser;
    ByteDecoder decoder;
    Random random;

    /**
     * The parser, connector and decoder are made once and reused, so every fetchSongInfo call
     * fills the same SingerInfo object.
     */
    public SingerPhotoLoader() {

        this.xmlParser = new XmlParser();
        this.random = new Random(System.currentTimeMillis());
        this.connector = new HttpConnector();
        this.decoder = new ByteDecoder();
    }

    public final void clearPhoto(boolean clearSong) {

        photoLoaded = false;
        Config.photoSettled = false;
        // Emptying currentSinger makes the cache test in loadSingerPhoto fail, so the next call
        // reads the file again.
        currentSinger = "";

        // Both branches perform the same steps in a different order: on deviceType 2 the photo is
        // dropped before the wallpaper update, on other devices after it; keep each order when
        // changing this.
        if (Config.deviceType == 2) {
            photo = null;
            if (clearSong) {
                Resources.updateWallpaper(clearSong);
            }
        } else {
            if (clearSong) {
                Resources.updateWallpaper(clearSong);
            }
            photo = null;
        }
    }

    /**
     * Tries to load the singer's photo from local storage and returns true when an image is in
     * memory afterwards. With a tag singer name that name is used as is; without one it is cut
     * from the file title. A missing file gives false, and a failed read also refreshes the
     * wallpaper and shows Config.songTitles[7].
     */
    public final boolean loadSingerPhoto(Id3Tag track) {

        if (track == null)
            return false;

        String singerName = "";

        if ((singerName = track.singerName) != null) {
            logMessage("Исполнитель уже существует:" + singerName);

            // Cache hit: the same singer's photo is already decoded, so only the flags are raised
            // and no file is opened.
            if (photoLoaded && singerName.equals(currentSinger)) {
                Config.photoDone = true;
                photoLoaded = true;
                Config.photoSettled = true;
                Config.redrawBackground = true;
                return true;
            }
            // Flags and photo are cleared before the search, so a failed search leaves no earlier
            // singer's image behind.
            photoLoaded = false;
            Config.photoSettled = false;
            Config.redrawBackground = true;
            photo = null;

            // Suffixes are tried in array order and the first file that exists decides the result:
            // if it fails to load, the method returns false without trying the remaining suffixes.
            for (int i = 0, suffixCount = Config.imageSuffixes.length; i < suffixCount; i++) {
                // When connected the raw name goes into the path; otherwise it goes through
                // TextUtil.convertPath, so the two states can map the same singer to different
                // files.
                if (Config.isConnected) {
                    this.currentPath = Config.storeDir + "KuGou/singerres/"
                            + singerName + Config.imageSuffixes[i];
                } else {
                    this.currentPath = Config.storeDir + "KuGou/singerres/"
                            + TextUtil.convertPath(singerName, true)
                            + Config.imageSuffixes[i];
                }

                if (FileControl.fileExists(this.currentPath)) {
                    logMessage("Фото исполнителя найдена!");
                    try {
                        // Nulls the Resources cached image and data before decoding, so the old
                        // image is no longer referenced while the new one is built.
                        clearSingerCache();

                        // A ".jpg" suffix, in any letter case, is decoded straight from the
                        // stream; any other suffix is read whole into a byte array and passed
                        // through decoder.decode before createImage.
                        if (Config.imageSuffixes[i].toLowerCase().equals(".jpg")) {

                            InputStream is = FileControl.readFile(
                                    this.currentPath, null);
                            // A null stream takes the same path as a read failure: the wallpaper
                            // is refreshed, the notice is shown and false is returned.
                            if (is == null) {
                                Resources.updateWallpaper(true);
                                Notifier.show(Config.songTitles[7]);
                                return false;
                            }

                            try {
                                photo = Image.createImage(is);
                            } finally {
                                is.close();
                            }
                        } else {
                            // readFile fills size[0] with the length, and the buffer is sized from
                            // it.
                            int[] size = new int[1];

                            InputStream is = FileControl.readFile(
                                    this.currentPath, size);
                            if (is == null) {
                                Resources.updateWallpaper(true);
                                Notifier.show(Config.songTitles[7]);
                                return false;
                            }
                            byte[] image = new byte[size[0]];
                            // A single read() call may return fewer bytes than requested, so it
                            // is read until full.
                            AudioInfo.readFully(is, image, image.length);
                            is.close();
                            image = this.decoder.decode(image);
                            photo = Image.createImage(image, 0,
                                    image.length);
                        }

                        // Recording singerName in currentSinger lets the next call for the same
                        // singer take the cache path at the top.
                        photoLoaded = true;
                        Config.photoSettled = true;
                        Config.repaintNeeded = true;
                        currentSinger = singerName;
                        Config.redrawBackground = true;
                        Config.photoDone = true;
                        return true;
                    } catch (Exception ex) {
                        Resources.updateWallpaper(true);
                        Notifier.show(Config.songTitles[7]);
                        return false;
                    }
                }
                logMessage("Не нашли фотографии певицы!");
            }
        } else {
            // Untagged track: the singer is the text before the first ASCII hyphen, else before
            // the first fullwidth hyphen, else before the first space, trimmed. For a title "Abc -
            // Def" the hyphen at index 4 gives "Abc". With no separator singerName stays empty and
            // no file is looked up.
            photo = null;
            logMessage("Нахождение файлов");
            int idx;
            String singerImageKey = TextUtil.getFileTitle(track.filePath);

            if ((idx = singerImageKey.indexOf('-')) == -1)
                idx = singerImageKey.indexOf('－');
            if (idx == -1)
                idx = singerImageKey.indexOf(' ');

            if (idx != -1) {
                singerName = singerImageKey.substring(0, idx).trim();

                for (int i = 0, suffixCount = Config.imageSuffixes.length; i < suffixCount; i++) {
                    if (Config.isConnected) {
                        this.currentPath = Config.storeDir
                                + "KuGou/singerres/" + singerName
                                + Config.imageSuffixes[i];
                    } else {
                        this.currentPath = Config.storeDir
                                + "KuGou/singerres/"
                                + TextUtil.convertPath(singerName, true)
                                + Config.imageSuffixes[i];
                    }

                    if (FileControl.fileExists(this.currentPath)) {
                        logMessage("Фото исполнителя найдена!");
                        try {
                            clearSingerCache();

                            // Here the choice between direct and decoded loading depends on the
                            // suffix position, not its text: only the first entry of
                            // Config.imageSuffixes is read straight from the stream.
                            if (i == 0) {

                                InputStream is = FileControl.readFile(this.currentPath, null);
                                if (is == null) {
                                    Resources.updateWallpaper(true);
                                    Notifier.show(Config.songTitles[7]);
                                    return false;
                                }

                                try {
                                    photo = Image.createImage(is);
                                } finally {
                                    is.close();
                                }
                            } else {
                                int[] size = new int[1];

                                InputStream is = FileControl.readFile(
                                        this.currentPath, size);
                                if (is == null) {
                                    Resources.updateWallpaper(true);
                                    Notifier.show(Config.songTitles[7]);
                                    return false;
                                }
                                byte[] image = new byte[size[0]];
                                AudioInfo.readFully(is, image, image.length);
                                is.close();
                                image = this.decoder.decode(image);
                                photo = Image.createImage(image, 0,
                                        image.length);
                            }

                            photoLoaded = true;
                            Config.photoSettled = true;
                            Config.repaintNeeded = true;
                            currentSinger = singerName;
                            Config.redrawBackground = true;
                            Config.photoDone = true;
                            return true;
                        } catch (Exception ex) {
                            Resources.updateWallpaper(true);
                            Notifier.show(Config.songTitles[7]);
                            return false;
                        } catch (OutOfMemoryError error) {
                            Resources.updateWallpaper(true);
                            Notifier.show(Config.songTitles[7]);
                            return false;
                        }
                    }
                }
            }
        }
        // Reached when no photo was loaded. The wallpaper is refreshed only when the singer name
        // differs from the last one recorded, so repeated misses for the same singer do not
        // refresh it again.
        if (!currentSinger.equals(singerName)) {
            currentSinger = singerName;
            Resources.updateWallpaper(true);
        }
        Config.redrawBackground = true;
        return false;
    }

    /**
     * Clears the photo flags, then starts a LoadTask thread if the automatic network and download are on, or
     * if isRefresh forces it. Otherwise the fullscreen and lock flags are set right away.
     */
    public final void startDownload(PlaylistPlayer playerHost,
            Id3Tag track, boolean isRefresh) {

        if (track == null)
            return;

        photoLoaded = false;
        Config.photoSettled = false;
        Config.redrawBackground = true;

        // && binds tighter than ||, so a refresh starts a download even when automatic network or
        // automatic download is off.
        if (Config.autoNetwork && Config.autoDownload || isRefresh) {
            // While Config.isPendingLoad is set, no thread starts and the notice is shown;
            // photoSettled stays false from the lines above and photoDone is left unchanged.
            if (Config.isPendingLoad) {
                Notifier.show("Обновите ПО");
                return;
            }

            // Each call creates a new thread. An earlier thread keeps running, and only the newest
            // is kept in downloadThread.
            downloadThread = new Thread(new LoadTask(this, track,
                    playerHost, isRefresh));

            if (downloadThread != null) {
                downloadThread.setPriority(Thread.MAX_PRIORITY);
                downloadThread.start();
            }
            return;
        }

        // With no download to run, the photo state is marked done and settled immediately.
        Config.photoDone = true;
        Config.photoSettled = true;
        Config.redrawBackground = true;
    }

    /**
     * Synchronized because every call reuses the one SingerInfo inside xmlParser, which two
     * overlapping calls would both clear and fill. Returns that shared object, or null when no
     * stream is opened or an uncaught exception occurs before the result is taken.
     */
    synchronized SingerInfo fetchSongInfo(Id3Tag track) {

        SingerInfo result = null;
        String fileName = track.filePath;
        String singer = track.singerName;
        String song = track.songName;
        // If either tag field is missing, both names come from the cached values filled by
        // TrackInfoLoader.ensureInfoLoaded (null if never cached), and hasIds=false is passed to
        // the URL builder.
        boolean hasIds = true;

        if (singer == null || song == null) {
            hasIds = false;
            singer = track.cachedArtist;
            song = track.cachedTitle;
        }

        String url = AppNetwork.buildSingerImageUrl(
                TextUtil.getFileTitle(fileName), singer, song, 23000,
                Config.screenWidth, Config.screenHeight, hasIds);
        logMessage(url);

        try {
            InputStream is = this.connector.open(url, 0, null,
                    Config.apnIndex);
            if (is != null) {
                logMessage("Разбор XML");

                XmlParser parser = this.xmlParser;
                if (parser.pullParser != null && parser.info != null && is != null) {
                    SingerInfo info = parser.info;
                    // The previous reply's fields are cleared first; updateVersion and userId are
                    // not cleared, so they keep their last values when a reply lacks those tags.
                    info.errorCode = null;
                    info.errorDesc = null;
                    info.singer = null;
                    info.song = null;
                    info.updateUrl = null;
                    info.items.removeAllElements();
                    try {
                        parser.pullParser.setInput(is, null);
                        // event 1 ends the document, event 2 opens a tag
                        while (parser.pullParser.next() != 1) {
                            if (parser.pullParser.eventType != 2)
                                continue;

                            // Tag and attribute names are lowercased, so matching ignores case;
                            // attribute values are stored unchanged.
                            String tag = parser.pullParser.tagName.toLowerCase();
                            XmlParser.log(parser.pullParser.tagName);
                            if (tag == null)
                                continue;

                            int count;
                            if (tag.equals("errcode")) {
                                if ((count = parser.pullParser.attributeCount) > 0) {
                                    for (int i = 0; i < count; i++) {
                                        String attr = parser.pullParser.getAttributeName(i).toLowerCase();
                                        if (attr.equals("val")) {
                                            info.errorCode = parser.pullParser.getAttributeValue(i);
                                        } else if (attr.equals("desc")) {
                                            info.errorDesc = parser.pullParser.getAttributeValue(i);
                                        }
                                    }
                                }
                                continue;
                            }
                            if (tag.equals("imgsinger")) {
                                if ((count = parser.pullParser.attributeCount) > 0) {
                                    for (int i = 0; i < count; i++) {
                                        String attr = parser.pullParser.getAttributeName(i).toLowerCase();
                                        if (attr.equals("singer")) {
                                            info.singer = parser.pullParser.getAttributeValue(i);
                                        } else if (attr.equals("song")) {
                                            info.song = parser.pullParser.getAttributeValue(i);
                                        }
                                    }
                                }
                                continue;
                            }
                            // An item with at least one attribute is always added, even if url or
                            // md5 is missing, in which case that half of the NameValue is null.
                            if (tag.equals("item")) {
                                if ((count = parser.pullParser.attributeCount) > 0) {
                                    String itemUrl = null;
                                    String md5 = null;
                                    for (int i = 0; i < count; i++) {
                                        String attr = parser.pullParser.getAttributeName(i).toLowerCase();
                                        if (attr.equals("url")) {
                                            itemUrl = parser.pullParser.getAttributeValue(i);
                                        } else if (attr.equals("md5")) {
                                            md5 = parser.pullParser.getAttributeValue(i);
                                        }
                                    }
                                    info.items.addElement(new NameValue(itemUrl, md5));
                                }
                                continue;
                            }
                            if (tag.equals("update")) {
                                if ((count = parser.pullParser.attributeCount) > 0) {
                                    for (int i = 0; i < count; i++) {
                                        String attr = parser.pullParser.getAttributeName(i).toLowerCase();
                                        if (attr.equals("val")) {
                                            info.updateVersion = parser.pullParser.getAttributeValue(i);
                                        } else if (attr.equals("url")) {
                                            info.updateUrl = parser.pullParser.getAttributeValue(i);
                                        }
                                    }
                                }
                                continue;
                            }
                            if (tag.equals("iduser") && (count = parser.pullParser.attributeCount) > 0) {
                                for (int i = 0; i < count; i++) {
                                    String attr = parser.pullParser.getAttributeName(i).toLowerCase();
                                    if (attr.equals("val")) {
                                        info.userId = parser.pullParser.getAttributeValue(i);
                                    }
                                }
                            }
                        }
                    } catch (XmlException ex) {
                        XmlParser.log(ex.toString());
                    } catch (IOException ex) {
                        XmlParser.log(ex.toString());
                    }
                }

                // The result is the shared object itself, so a later call overwrites what this
                // caller holds.
                result = this.xmlParser.info;

                is.close();
            } else {
                logMessage("Ошибка соединения!");
            }
        } catch (Exception ex) {
            if (this.connector != null)
                this.connector.close();
            return result;
        }

        // Both return paths close the connector.
        if (this.connector != null) {
            this.connector.close();
        }
        return result;
    }

    /**
     * Clears TextUtil and pending notices, cancels the timer, closes the connector and forgets the
     * download thread without interrupting it, then lowers isFocused and photoDone.
     */
    public final void reset() {

        TextUtil.clear();
        Notifier.messages.removeAllElements();
        Config.photoNotice = "";

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (connector != null)
            connector.close();
        if (downloadThread != null)
            downloadThread = null;

        Config.isFocused = false;
        Config.photoDone = false;
    }

    /**
     * Drops the references held in the Resources image cache so those objects can be garbage
     * collected.
     */
    static void clearSingerCache() {

        Resources.cachedImage = null;
        Resources.cachedImageData = null;
    }

    static void logMessage(String message) {

        System.out.println("@Singer - " + message);
    }
}
