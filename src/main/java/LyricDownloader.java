/*
 * Downloads lyrics for one song as a background job for LyricsController. run proceeds only on the
 * controller's current workerThread and holds that thread object's monitor. It asks fetchLyricInfo
 * for lyric info and handles any update prompt first. For status 0 it builds a download URL and
 * fetches krc or lrc data under a 30-second timer. It then saves the data in the lyrics folder or
 * next to the song and passes the saved path to loadLyrics; other statuses only show a notice.
 * lyricsDone is set only when run reaches its end.
 */
import java.util.Timer;

final class LyricDownloader implements Runnable {

    private final Id3Tag song;
    /**
     * 0 and 2 start with krc, and 2 also falls back to lrc when the krc download fails; any other
     * value goes straight to lrc.
     */
    private final int lyricType;
    /**
     * 0 with Config.autoDownload off shows notice 9 and stops before any request; 2 downloads and
     * saves but skips loadLyrics.
     */
    private final int attempt;
    /**
     * Song length, sent as the &i= parameter through formatId.
     */
    private final long duration;
    final LyricsController controller;

    LyricDownloader(LyricsController controller, Id3Tag song, int lyricType, int attempt, long duration) {
        this.controller = controller;
        this.song = song;
        this.lyricType = lyricType;
        this.attempt = attempt;
        this.duration = duration;
    }

    public final void run() {
        Config.isFocused = true;
        Config.queueLimit = 0;
        Thread thread;
        // A run whose thread is no longer the controller's workerThread stops here. The same check
        // is repeated before the download, so a replaced job makes no request.
        if ((thread = Thread.currentThread()) != this.controller.workerThread) {
            return;
        }
        // Locking the thread object serializes this body with any other code that synchronizes on
        // the same workerThread.
        synchronized (this.controller.workerThread) {
            // Progress is drawn only when Config.holdNotices is set or Config.queueLimit is 0.
            // queueLimit was just set to 0, so this test holds unless another thread changed it in
            // between.
            if (Config.holdNotices || Config.queueLimit == 0) {
                TextUtil.showProgress(0);
            }
            LyricInfo info;
            // A null info result skips the whole body, but still reaches the lyricsDone and isFocused
            // reset at the end.
            if ((info = LyricsController.fetchLyricInfo(this.controller, this.song)) != null) {
                LyricsController.log("Список");
                AppNetwork.setUserId(info.userId);
                // Update prompts are handled only when the reply has an updateUrl and no save is
                // pending. Modes 1 and 2 both store the URL as sessionToken, set isPendingSave and
                // show dialog 17, and mode 2 also sets isPendingLoad; other modes do nothing.
                if (info.updateUrl != null && !Config.isPendingSave) {
                    if (info.getUpdateMode() == 1) {
                        Config.sessionToken = info.updateUrl;
                        Config.isPendingSave = true;
                        Config.dialogs.showDialog(17);
                    } else if (info.getUpdateMode() == 2) {
                        Config.isPendingLoad = true;
                        Config.sessionToken = info.updateUrl;
                        Config.isPendingSave = true;
                        Config.dialogs.showDialog(17);
                    }
                    // With isPendingLoad set, whether now or by an earlier run, the job stops
                    // before fetching lyrics, clearing isFocused but leaving lyricsDone unset.
                    if (Config.isPendingLoad) {
                        Config.isFocused = false;
                        return;
                    }
                }
                if (Config.holdNotices || Config.queueLimit == 0) {
                    TextUtil.showProgress(2);
                }
                // Status 0 downloads, 1 shows notice 25, 100 shows nothing, and any other value
                // shows the server's message. Each notice goes into Config.lyricNotice when
                // holdNotices is set, and to Notifier otherwise.
                switch (info.getStatus()) {
                    case 0: {
                        if (thread != this.controller.workerThread) {
                            return;
                        }
                        StringBuffer buffer = new StringBuffer().append("Скачать по адресу:");
                        LyricsController.log(buffer.append(info.url).toString());
                        // A null url skips both download and load and falls through to the end as
                        // a completed run.
                        if (info.url != null) {
                            int krc = 0;
                            if (lyricType == 0 || lyricType == 2) {
                                krc = 1;
                            }
                            String savedFile;
                            // The loop runs at most twice, once per format. Success breaks out
                            // with savedFile set, and a krc miss with lyricType 2 goes round again
                            // with krc 0; every other outcome returns from run.
                            while (true) {
                                String localPath;
                                // localPath is the song's own path with a krc or lrc extension,
                                // and fullPath joins it with the lyrics folder under
                                // Config.storeDir. Both are rebuilt on each pass, so the retry
                                // uses the new extension.
                                String fullPath = TextUtil.joinPath(localPath = TextUtil.changeExtension(this.song.filePath, krc != 0 ? "krc" : "lrc"),
                                        (new StringBuffer()).append(Config.storeDir).append("KuGou/lyrics/").toString());
                                // On a first attempt without automatic download, message 9 is shown
                                // and no request is made.
                                if (attempt == 0 && !Config.autoDownload) {
                                    if (Config.holdNotices) {
                                        Config.lyricNotice = Config.songTitles[9];
                                    } else {
                                        Notifier.show(Config.songTitles[9]);
                                    }
                                    Config.isFocused = false;
                                    return;
                                }
                                System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
                                if (thread != this.controller.workerThread) {
                                    return;
                                }
                                try {
                                    LyricsController.log("Скачать тексты песен");
                                    LyricTimeoutTask timeoutTask = new LyricTimeoutTask(this);
                                    // A 30-second LyricTimeoutTask guards the download. Every exit path
                                    // below must cancel it and clear timeoutTimer, or it fires
                                    // after the work is done.
                                    this.controller.timeoutTimer = new Timer();
                                    this.controller.timeoutTimer.schedule(timeoutTask, 30000L);
                                    // The URL is split at the last '=' and the last '.', and only
                                    // the name between them is UTF-8 encoded. For "a?n=x y.lrc"
                                    // this gives prefix "a?n=", encoded "x y", suffix ".lrc". The
                                    // URL must contain both characters in that order, or substring
                                    // throws. That exception lands in the catch blocks, which
                                    // abort quietly and clear isFocused.
                                    int eqIndex = info.url.lastIndexOf('=');
                                    int dotIndex = info.url.lastIndexOf('.');
                                    String urlPrefix = info.url.substring(0, eqIndex + 1);
                                    String encodedName = UrlEncoder.encodeWithCharset(info.url.substring(eqIndex + 1, dotIndex), "UTF-8");
                                    String urlSuffix = info.url.substring(dotIndex);
                                    // The &i= parameter carries the song length and &k= says
                                    // whether krc was requested (1) or lrc (0).
                                    String idPart = new StringBuffer().append("&i=").append(TextUtil.formatId(this.duration)).toString();
                                    String kPart = new StringBuffer().append("&k=").append(krc != 0 ? 1 : 0).toString();
                                    String fullUrl = (new StringBuffer()).append(urlPrefix).append(encodedName).append(urlSuffix).append(idPart).append(kPart).toString();
                                    LyricsController.log((new StringBuffer()).append("Загрузка:").append(fullUrl).toString());
                                    // The fetch uses Config.apnIndex, and the connector's success
                                    // and data fields are read straight afterwards.
                                    LyricsController.getConnector(this.controller).fetch(fullUrl, Config.apnIndex);
                                    if (LyricsController.getConnector(this.controller).success) {
                                        LyricsController.log("Песни успешно скачаны!");
                                        // The server-relative path is tried only when the
                                        // KuGou/data/ folder exists under rootPath. If that
                                        // write returns false, the file goes next to the song
                                        // instead.
                                        if (FileControl.fileExists((new StringBuffer()).append(Config.rootPath).append("KuGou/data/").toString())) {
                                            if (!Config.isConnected) {
                                                fullPath = TextUtil.convertPath(fullPath, true);
                                            }
                                            // krc data is written as raw bytes; lrc data is first
                                            // decoded with the platform default charset and then
                                            // passed through encodeLyricText.
                                            if (FileControl.writeFile(fullPath, krc != 0
                                                    ? LyricsController.getConnector(this.controller).data : LyricsController.encodeLyricText(new String(
                                                    LyricsController.getConnector(this.controller).data)))) {
                                                savedFile = fullPath;
                                            } else {
                                                if (!Config.isConnected) {
                                                    localPath = TextUtil.convertPath(localPath, true);
                                                }
                                                FileControl.writeFile(localPath, krc != 0
                                                        ? LyricsController.getConnector(this.controller).data : LyricsController.encodeLyricText(new String(
                                                        LyricsController.getConnector(this.controller).data)));
                                                savedFile = localPath;
                                            }
                                        } else {
                                            if (!Config.isConnected) {
                                                localPath = TextUtil.convertPath(localPath, true);
                                            }
                                            FileControl.writeFile(localPath, krc != 0
                                                    ? LyricsController.getConnector(this.controller).data : LyricsController.encodeLyricText(new String(
                                                    LyricsController.getConnector(this.controller).data)));
                                            savedFile = localPath;
                                        }
                                        LyricsController.log((new StringBuffer()).append("Сохраните песни в").append(savedFile).toString());
                                        // Cancelling the timer before breaking keeps
                                        // LyricTimeoutTask from firing after the file is saved.
                                        this.controller.timeoutTimer.cancel();
                                        this.controller.timeoutTimer = null;
                                        LyricsController.getConnector(this.controller).close();
                                        break;
                                    } else {
                                        // No krc lyrics found: retry once with the plain lrc format
                                        if (lyricType == 2 && krc != 0) {
                                            // The timer is cleared before the retry because the
                                            // next pass schedules a new one.
                                            this.controller.timeoutTimer.cancel();
                                            this.controller.timeoutTimer = null;
                                            krc = 0;
                                            continue;
                                        }
                                        this.controller.timeoutTimer.cancel();
                                        this.controller.timeoutTimer = null;
                                        if (Config.holdNotices) {
                                            Config.lyricNotice = Config.songTitles[8];
                                        } else {
                                            Notifier.show(Config.songTitles[8]);
                                        }
                                        Config.isFocused = false;
                                        return;
                                    }
                                } catch (NullPointerException ex) {
                                    if (this.controller.timeoutTimer != null) {
                                        this.controller.timeoutTimer.cancel();
                                        this.controller.timeoutTimer = null;
                                    }
                                    if (LyricsController.getConnector(this.controller) != null) {
                                        LyricsController.getConnector(this.controller).close();
                                    }
                                    Config.isFocused = false;
                                    return;
                                } catch (Exception ex) {
                                    if (this.controller.timeoutTimer != null) {
                                        this.controller.timeoutTimer.cancel();
                                        this.controller.timeoutTimer = null;
                                    }
                                    if (LyricsController.getConnector(this.controller) != null) {
                                        LyricsController.getConnector(this.controller).close();
                                    }
                                    Config.isFocused = false;
                                    return;
                                }
                            }
                            // Only attempt 2 leaves the saved file unloaded; other attempts load
                            // it with presets[2] and 20.
                            if (attempt != 2) {
                                this.controller.loadLyrics(savedFile, Resources.presets[2], 20);
                            }
                        }
                        break;
                    }
                    case 1:
                        if (Config.holdNotices) {
                            Config.lyricNotice = Config.songTitles[25];
                        } else {
                            Notifier.show(Config.songTitles[25]);
                        }
                        break;
                    case 100:
                        break;
                    default:
                        if (Config.holdNotices) {
                            Config.lyricNotice = info.message;
                        } else {
                            Notifier.show(info.message);
                        }
                        break;
                }
            }
        }
        // Reached after a completed switch or a null info, so lyricsDone is set even when no
        // lyrics were loaded.
        Config.lyricsDone = true;
        Config.isFocused = false;
    }
}
