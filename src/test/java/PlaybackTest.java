import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.microedition.media.control.VolumeControl;

import org.junit.BeforeClass;
import org.junit.Test;

/** Playing local songs on page 3 (J3) and the key lock and volume keys (J16), with the keys a user presses. */
public class PlaybackTest {
    static MainCanvas canvas;
    static PlaylistPlayer player;

    @BeforeClass
    public static void startWithSongs() throws Exception {
        // Set before launch so it applies from the start.
        Config.autoNetwork = false; // the "automatic network" setting off: no start-up notices over the player
        canvas = Phone.launch();
        player = canvas.playlist;
        // the first start scans the (empty) storage; select closes the scan box
        Phone.waitFor("the first scan", new Phone.Condition() {
            public boolean holds() {
                return Config.progressBox == 1 && Config.scanFinished;
            }
        }, 30000);
        Phone.press(canvas, -5);
        new File(Phone.storage(), "Music").mkdirs();
        for (int i = 0; i < 3; i++) {
            String path = "Music/song" + i + ".wav";
            writeWav(new File(Phone.storage(), path), 60);
            // The songs are written after the scan, so they are added to the track list directly,
            // under the c/ root.
            player.trackList.addElement(new Id3Tag("c/" + path));
        }
    }

    /** A 8 kHz 8-bit mono tone of the given length. */
    static void writeWav(File f, int seconds) throws IOException {
        int n = 8000 * seconds;
        // 44 header bytes, then one byte a sample: 60 s gives 480044 bytes.
        byte[] b = new byte[44 + n];
        // The dots are placeholders overwritten by the fields below. ISO-8859-1 keeps one byte per
        // character.
        byte[] head = "RIFF....WAVEfmt ....................data....".getBytes("ISO-8859-1");
        System.arraycopy(head, 0, b, 0, 44);
        // Each field is {offset, value, size}, written low byte first as WAV wants; for example,
        // 36 + n goes at offset 4 in 4 bytes.
        int[][] fields = { { 4, 36 + n, 4 }, { 16, 16, 4 }, { 20, 1, 2 }, { 22, 1, 2 }, { 24, 8000, 4 },
                { 28, 8000, 4 }, { 32, 1, 2 }, { 34, 8, 2 }, { 40, n, 4 } };
        for (int[] fld : fields)
            for (int k = 0; k < fld[2]; k++)
                b[fld[0] + k] = (byte) (fld[1] >> (8 * k));
        for (int i = 0; i < n; i++)
            b[44 + i] = (byte) (128 + 50 * Math.sin(i / 4.0));
        FileOutputStream out = new FileOutputStream(f);
        out.write(b);
        out.close();
    }

    static void waitFor(String what, Phone.Condition c) throws Exception {
        Phone.waitFor(what, c, 8000);
    }

    static void waitForTrack(final int index) throws Exception {
        waitFor("track " + index + " playing", new Phone.Condition() {
            public boolean holds() {
                // A media time above 0 shows the song has started, not just been chosen.
                return player.selectedTrackIndex == index && player.playing && player.getMediaTime() > 0;
            }
        });
    }

    /** 5 plays and pauses, a tap on 6 skips, a held 6 seeks forward, a held 4 back. */
    @Test
    public void playPauseNextAndSeek() throws Exception {
        player.releasePlayer();
        // Mode 1 is sequence, as the end-of-media test uses it.
        player.setPlayMode(1);
        Phone.press(canvas, 53);
        waitForTrack(0);
        assertEquals(60000000L, player.getDuration());
        Phone.press(canvas, 53);
        waitFor("pause", new Phone.Condition() {
            public boolean holds() {
                return !player.playing;
            }
        });
        long paused = player.getMediaTime();
        Thread.sleep(300);
        // While paused, the media time must not move over 300 ms.
        assertEquals(paused, player.getMediaTime());
        Phone.press(canvas, 53);
        waitFor("resume", new Phone.Condition() {
            public boolean holds() {
                return player.playing && player.getMediaTime() > 0;
            }
        });

        Phone.press(canvas, 54);
        waitForTrack(1);

        long before = player.getMediaTime();
        // Held for 900 ms, the key seeks instead of skipping.
        canvas.keyPressed(54);
        Thread.sleep(900);
        canvas.keyReleased(54);
        waitFor("the seek forward", new Phone.Condition() {
            public boolean holds() {
                return !Config.seekHeld;
            }
        });
        long seeked = player.getMediaTime();
        // At least 4 s (4000000 µs) further on, and still on track 1.
        assertTrue(seeked + " after " + before, seeked >= before + 4000000L);
        assertEquals(1, player.selectedTrackIndex);
        canvas.keyPressed(52);
        Thread.sleep(900);
        canvas.keyReleased(52);
        Thread.sleep(300);
        assertTrue(player.getMediaTime() < seeked);
        assertTrue(player.playing);
    }

    /** At the end of a song the play mode of settings page 2 decides what plays next. */
    @Test
    public void endOfMediaByPlayMode() throws Exception {
        player.selectSource("allmusic*", 0);
        player.playSong(2);
        waitForTrack(2);
        // sequence: the last song ends and nothing follows
        player.setPlayMode(1);
        endOfMedia();
        waitFor("the stop", new Phone.Condition() {
            public boolean holds() {
                return !player.playing;
            }
        });
        // The extra wait shows that nothing starts after the stop.
        Thread.sleep(500);
        assertFalse(player.playing);
        assertEquals(2, player.selectedTrackIndex);
        // repeat all wraps to the first, repeat one plays the same song again
        player.playSong(2);
        waitForTrack(2);
        player.setPlayMode(2);
        endOfMedia();
        waitForTrack(0);
        player.setPlayMode(0);
        endOfMedia();
        // Repeat one restarts track 0; the new start is told apart by a media time under 5 s.
        waitForStart(0);
        // shuffle, one pass: the first end plays the first song of the new order, also after page 3
        // has shown the next title on many frames
        player.setPlayMode(4);
        // Gives 500 ms of frames with shuffle on before the song ends, the case the comment above
        // describes.
        Thread.sleep(500);
        endOfMedia();
        waitForStart(-1);
        // the other two songs of the order follow, then it stops
        for (int i = 0; i < 2; i++) {
            endOfMedia();
            waitForStart(-1);
        }
        endOfMedia();
        Thread.sleep(500);
        assertFalse(player.playing);
    }

    /** Shuffle once: 4 at the first slot of the order, then 6, goes on to the order's first song. */
    @Test
    public void shufflePreviousAtTheFirstSlotThenNext() throws Exception {
        player.selectSource("allmusic*", 0);
        player.playSong(0);
        waitForTrack(0);
        player.setPlayMode(4);
        Phone.press(canvas, 52);
        Phone.press(canvas, 54);
        waitFor("the skip", new Phone.Condition() {
            public boolean holds() {
                return !Config.skipPending;
            }
        });
        waitForStart(-1);
    }

    /** Shuffle once: 4 on the last slot of the order plays the song before it, then 6 the last again. */
    @Test
    public void shufflePreviousAtTheLastSlotThenNext() throws Exception {
        player.selectSource("allmusic*", 0);
        player.playSong(0);
        waitForTrack(0);
        player.setPlayMode(4);
        int[] played = new int[3];
        for (int i = 0; i < 3; i++) {
            skip(54);
            played[i] = player.selectedTrackIndex;
        }
        skip(52);
        // After three skips, 4 goes back one slot to the second song played, and 6 returns to the
        // third.
        assertEquals(played[1], player.selectedTrackIndex);
        skip(54);
        assertEquals(played[2], player.selectedTrackIndex);
    }

    /** A tap on 4 or 6, waited for until the frame loop has started the song it skipped to. */
    static void skip(int key) throws Exception {
        Phone.press(canvas, key);
        waitFor("the skip", new Phone.Condition() {
            public boolean holds() {
                return !Config.skipPending;
            }
        });
        // nextIndex is read only once the skip is no longer pending.
        waitForStart(player.nextIndex);
    }

    static void waitForStart(final int index) throws Exception {
        // Lets the skip or end take effect first. Otherwise the song playing before could pass the
        // check when any index is accepted and its time is under 5 s.
        Thread.sleep(300);
        waitFor("a song starting", new Phone.Condition() {
            public boolean holds() {
                return (index < 0 || player.selectedTrackIndex == index) && player.playing
                        && player.getMediaTime() < 5000000L;
            }
        });
    }

    static void endOfMedia() {
        // 0.1 s before the end (times are in microseconds), so the song ends almost at once.
        player.seekTo(player.getDuration() - 100000L);
    }

    /** No song of the queue can be played: playNext gives up instead of trying for ever. */
    @Test(timeout = 20000)
    public void nothingPlayable() throws Exception {
        player.selectSource("allmusic*", 0);
        // Repeat all, the mode that could go round the queue without end.
        player.setPlayMode(2);
        player.releasePlayer();
        player.selectedTrackIndex = 0;
        for (int i = 0; i < 3; i++)
            new File(Phone.storage(), "Music/song" + i + ".wav").renameTo(new File(Phone.storage(), "song" + i));
        try {
            player.playNext();
        } finally {
            for (int i = 0; i < 3; i++)
                new File(Phone.storage(), "song" + i).renameTo(new File(Phone.storage(), "Music/song" + i + ".wav"));
        }
        assertFalse(player.playing);
    }

    /** 2 and 8 open the volume overlay, then change the volume by 10; ** locks and unlocks the keys. */
    @Test
    public void volumeAndKeyLock() throws Exception {
        player.selectSource("allmusic*", 0);
        player.playSong(0);
        waitForTrack(0);
        int start = Config.volume;
        // The first 8 only opens the overlay and leaves the volume as it was.
        Phone.press(canvas, 56);
        assertTrue(Config.volumeShown);
        assertEquals(start, Config.volume);
        Phone.press(canvas, 56);
        Phone.press(canvas, 56);
        // Two more 8s take off 20 and the 2 adds 10 back: start - 10.
        Phone.press(canvas, 50);
        assertEquals(start - 10, Config.volume);
        VolumeControl volume = (VolumeControl) player.player.getControl("VolumeControl");
        // The player's own level follows the setting.
        assertEquals(start - 10, volume.getLevel());
        // 1 closes the overlay and leaves the volume unchanged.
        Phone.press(canvas, 49);
        assertFalse(Config.volumeShown);
        assertEquals(start - 10, Config.volume);

        // Two * presses, without the pauses of Phone.press, lock the keys.
        canvas.keyPressed(42);
        canvas.keyReleased(42);
        canvas.keyPressed(42);
        canvas.keyReleased(42);
        assertTrue(Config.keysLocked);
        Phone.press(canvas, 53);
        Thread.sleep(300);
        // While the keys are locked, 5 does not pause.
        assertTrue(player.playing);
        Thread.sleep(500);
        canvas.keyPressed(42);
        canvas.keyReleased(42);
        canvas.keyPressed(42);
        canvas.keyReleased(42);
        assertFalse(Config.keysLocked);
        Phone.press(canvas, 53);
        waitFor("pause", new Phone.Condition() {
            public boolean holds() {
                return !player.playing;
            }
        });
    }
}
