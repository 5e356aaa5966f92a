import java.util.Timer;

/**
 * Downloads the singer photo of a track: asks the server for the photo list (fetchSongInfo),
 * handles the update offer and the IdUser value, fetches one of the listed images, stores it in
 * KuGou/singerres/ under the name loadSingerPhoto looks for, and shows it while the track is still
 * the current one.
 */
final class LoadTask implements Runnable {

    final SingerPhotoLoader owner;
    private final Id3Tag track;
    private final PlaylistPlayer player;
    private final boolean isRefresh;

    LoadTask(SingerPhotoLoader owner, Id3Tag track, PlaylistPlayer player, boolean isRefresh) {
        this.owner = owner;
        this.track = track;
        this.player = player;
        this.isRefresh = isRefresh;
    }

    public final void run() {
        Thread thread = Thread.currentThread();
        // Only the owner's current download thread goes on. A thread no longer stored there
        // returns without touching any state.
        if (thread != owner.downloadThread) {
            return;
        }
        Config.isFocused = true;
        SingerInfo info = owner.fetchSongInfo(track);
        // This is checked again after the network request, because a newer download may have
        // replaced this one meanwhile. A stale result is then dropped without calling finish().
        if (thread != owner.downloadThread) {
            return;
        }
        if (info != null) {
            AppNetwork.setUserId(info.userId);
            // The update offer is taken once per session, as for lyrics: 1 prompts, 2 also locks.
            if (info.updateUrl != null && !Config.isPendingSave) {
                if ("1".equals(info.updateVersion)) {
                    Config.sessionToken = info.updateUrl;
                    Config.isPendingSave = true;
                    Config.dialogs.showDialog(17);
                } else if ("2".equals(info.updateVersion)) {
                    Config.isPendingLoad = true;
                    Config.sessionToken = info.updateUrl;
                    Config.isPendingSave = true;
                    Config.dialogs.showDialog(17);
                }
                // Mode 2 ends the photo work here, before any image is fetched.
                if (Config.isPendingLoad) {
                    finish();
                    return;
                }
            }
            int status = 0;
            if (info.errorCode != null && !info.errorCode.equals("")) {
                // A non-numeric error code throws NumberFormatException out of run, so finish() is
                // not reached.
                status = Integer.parseInt(info.errorCode);
            }
            // 0 downloads a photo, 1 means the server has none, 100 is silent, anything else
            // shows the server's text.
            switch (status) {
                case 0:
                    if (info.items.size() > 0) {
                        // The unsigned shift clears the sign bit, so the index is never negative.
                        // With 3 items, nextInt() = -6 gives 2147483645 % 3 = 2.
                        download((NameValue) info.items.elementAt((owner.random.nextInt() >>> 1) % info.items.size()));
                    } else {
                        report(Config.songTitles[7]);
                    }
                    break;
                case 1:
                    report(Config.songTitles[7]);
                    break;
                case 100:
                    break;
                default:
                    report(info.errorDesc);
                    break;
            }
        } else {
            report(Config.songTitles[7]);
        }
        finish();
    }

    /**
     * Fetches the image under a 30 second timeout, stores it and shows it.
     */
    private void download(NameValue item) {
        SingerPhotoLoader.logMessage("Загрузка:" + item.url);
        owner.timer = new Timer();
        owner.timer.schedule(new DelayedStopTask(this), 30000L);
        owner.connector.fetch(item.url, Config.apnIndex);
        // The timeout is cancelled once fetch returns, so it cannot fire after the data is in.
        if (owner.timer != null) {
            owner.timer.cancel();
            owner.timer = null;
        }
        byte[] data = owner.connector.data;
        owner.connector.close();
        if (!owner.connector.success || data == null || data.length == 0) {
            report(Config.songTitles[7]);
            return;
        }
        String path = photoPath(data);
        if (path == null || !FileControl.writeFile(path, data)) {
            report(Config.songTitles[7]);
            return;
        }
        SingerPhotoLoader.logMessage("Сохранено:" + path);
        // The photo is shown only while the track it was fetched for is still playing.
        if (player.currentTrack == track && Config.photoMode == 0) {
            owner.loadSingerPhoto(track);
            Config.repaintNeeded = true;
        }
    }

    /**
     * The file loadSingerPhoto reads for this track under Config.storeDir: by the artist tag, or
     * by the part of the file name before '-', '－' or ' '. The suffix follows the image format:
     * .jpg for JPEG, .png for PNG, none otherwise.
     */
    private String photoPath(byte[] data) {
        String singer = track.singerName;
        if (singer == null) {
            String name = TextUtil.getFileTitle(track.filePath);
            int idx;
            // The ASCII hyphen is tried first, then the full-width dash, then a space. A name with
            // none of them gives no path, and nothing is saved.
            if ((idx = name.indexOf('-')) == -1)
                idx = name.indexOf('－');
            if (idx == -1)
                idx = name.indexOf(' ');
            if (idx == -1)
                return null;
            singer = name.substring(0, idx).trim();
        }
        if (!Config.isConnected) {
            // When not connected, the name is converted the same way findLocal converts lyric
            // paths.
            singer = TextUtil.convertPath(singer, true);
        }
        String suffix = "";
        // Both checks need at least four bytes, even the two-byte JPEG mark FF D8. A PNG starts 89
        // 'P' 'N' 'G'.
        if (data.length > 3 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8) {
            suffix = ".jpg";
        } else if (data.length > 3 && (data[0] & 0xFF) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            suffix = ".png";
        }
        return Config.storeDir + "KuGou/singerres/" + singer + suffix;
    }

    /**
     * A message for the photo: queued with the lyric notices while a track change is being
     * handled, else shown at once.
     */
    private void report(String message) {
        // A refresh always shows its message at once.
        if (Config.holdNotices && !isRefresh) {
            Config.photoNotice = message;
        } else {
            Notifier.show(message);
        }
    }

    /**
     * Marks the photo work of this track as done, as startDownload does when nothing is fetched.
     */
    private void finish() {
        Config.isFocused = false;
        Config.photoDone = true;
        Config.photoSettled = true;
        Config.redrawBackground = true;
    }
}
