import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.zip.Deflater;

import org.junit.Test;

/**
 * Lyrics and singer photos (J5, J6) in the running MIDlet: the lyrics controller follows the media
 * time line by line for LRC and KRC files and moves by the page 2 offset menu entries; a song
 * without local lyrics or photo gets them from the music service, saved under KuGou/lyrics/ and
 * KuGou/singerres/ and read from there next time.
 */
public class LyricsTest {

    private static MainCanvas launch() throws Exception {
        Phone.startServer();
        final MainCanvas canvas = Phone.launch();
        Phone.waitFor("the start pages", new Phone.Condition() {
            public boolean holds() {
                // The lyrics folder must exist before lyrics can be saved into it.
                return canvas.screenState > 1 && new File(Phone.storage(), "KuGou/lyrics").isDirectory();
            }
        }, 30000);
        new File(Phone.storage(), "Music").mkdirs();
        return canvas;
    }

    /** The line the controller shows at a media time (ms); the frame loop waits meanwhile. */
    private static int lineAt(long ms) throws Exception {
        LyricsController lyrics = Config.lyrics;
        synchronized (lyrics) {
            // update takes microseconds, so 1500 ms becomes 1500000.
            lyrics.update(ms * 1000L);
            Field line = LyricsController.class.getDeclaredField("currentLine");
            line.setAccessible(true);
            return line.getInt(lyrics);
        }
    }

    private static void menu(int type) {
        // This drives the page's menu listener as if entry `type` had been chosen.
        Config.optionMenu.listener.onResult("into", new MenuEntry(type, null, false, null));
    }

    private static void write(String path, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(Phone.storage(), path));
        out.write(data);
        out.close();
    }

    /** A .krc file as KrcLyrics reads it: "krc1", then the zlib text XOR-ed with the key. */
    private static byte[] krc(String text) throws Exception {
        // Deflater's default output is zlib, with a header, not raw deflate.
        Deflater deflater = new Deflater();
        deflater.setInput(text.getBytes("UTF-8"));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished())
            out.write(buf, 0, deflater.deflate(buf));
        byte[] data = out.toByteArray();
        // The key repeats over the data (byte i uses key[i % length]), and it must match the one
        // KrcLyrics uses.
        byte[] key = "key-placeholder!".getBytes("UTF-8");
        for (int i = 0; i < data.length; i++)
            data[i] ^= key[i % key.length];
        out.reset();
        out.write("krc1".getBytes("UTF-8"));
        out.write(data);
        return out.toByteArray();
    }

    @Test
    public void linesFollowTheMediaTimeAndTheOffsetMenu() throws Exception {
        launch().setScreen(2); // the lyrics page, whose menu holds the offset entries
        LyricsController lyrics = Config.lyrics;
        // an [offset:] of one file must not shift the next one
        write("Music/A - Shifted.lrc", "[offset:1000]\n[00:02.00]early\n[00:09.00]end\n".getBytes("UTF-8"));
        lyrics.load(new Id3Tag("c/Music/A - Shifted.mp3"), 20000000L, 1, 1);
        assertEquals(1, lineAt(8000));

        write("Music/A - Song.lrc", "[ar:A]\n[ti:Song]\n[00:01.50]one\n[00:03.25]two\n[00:05.00]three\n"
                .getBytes("UTF-8"));
        lyrics.load(new Id3Tag("c/Music/A - Song.mp3"), 20000000L, 1, 1);
        assertTrue(lyrics.hasLyrics());
        assertEquals(0, lineAt(1500));
        assertEquals(0, lineAt(3240)); // .25 is a quarter second
        assertEquals(1, lineAt(3250));
        menu(89); // +0.5 s
        // With +500 ms, media time 4500 reaches the 5000 line.
        assertEquals(2, lineAt(4500));
        menu(90);
        menu(90); // -0.5 s
        assertEquals(1, lineAt(5400));
        menu(91); // reset
        assertEquals(0L, lyrics.getOffset());
        assertEquals(2, lineAt(5000));

        write("Music/B - Words.krc", krc("[ar:B]\r\n[ti:Words]\r\n[1000,1000]<0,500,0>one <500,500,0>more\r\n"
                + "[2000,1000]<0,1000,0>two\r\n[3000,1000]<0,1000,0>three\r\n"));
        lyrics.load(new Id3Tag("c/Music/B - Words.wav"), 20000000L, 2, 1);
        assertTrue(lyrics.hasLyrics());
        assertEquals(0, lineAt(1999));
        assertEquals(1, lineAt(2000));
        assertEquals(2, lineAt(3500));
        menu(89);
        assertEquals(2, lineAt(2500));
        // The reset keeps the offset from carrying into later tests.
        menu(91);
    }

    @Test
    public void missingLyricsAndPhotoComeFromTheServerAndAreSaved() throws Exception {
        MainCanvas canvas = launch();
        Files.copy(new File("stubs/data/songs/Bob - Tones.wav").toPath(),
                new File(Phone.storage(), "Music/Bob - Tones.wav").toPath());
        Id3Tag song = new Id3Tag("c/Music/Bob - Tones.wav");
        TrackInfoLoader.ensureInfoLoaded(song);
        final LyricsController lyrics = Config.lyrics;
        lyrics.load(song, 2000000L, 2, 0);
        Phone.waitFor("the lyric download", new Phone.Condition() {
            public boolean holds() {
                return lyrics.isLoaded();
            }
        }, 20000);
        assertTrue(lyrics.hasLyrics());
        assertNull(lyrics.timeoutTimer); // the finished download's timeout is cancelled
        File saved = new File(Phone.storage(), "KuGou/lyrics/Bob - Tones.krc");
        assertTrue(saved.isFile());
        // next time from the lyrics folder, without a download
        lyrics.setActive(false);
        lyrics.load(song, 2000000L, 2, 0);
        assertTrue(lyrics.isLoaded() && lyrics.hasLyrics());

        SingerPhotoLoader photos = Config.photoLoader;
        photos.startDownload(canvas.playlist, song, false);
        Thread download = photos.downloadThread;
        // The join has a time limit, and the file checks below fail if the thread did not finish.
        download.join(20000);
        File photo = new File(Phone.storage(), "KuGou/singerres/Bob.png");
        assertTrue(photo.isFile());
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File("stubs/data/singers/Bob.png").toPath()),
                Files.readAllBytes(photo.toPath())));
        // The photo is dropped, so the next load must come from KuGou/singerres/.
        photos.clearPhoto(false);
        assertTrue(photos.loadSingerPhoto(song));
        assertTrue(photos.photo != null);

        // the server has neither for this song: nothing is saved or shown
        Files.copy(new File("stubs/data/songs/Bob - Tones.wav").toPath(),
                new File(Phone.storage(), "Music/Erin - Quiet.wav").toPath());
        Id3Tag none = new Id3Tag("c/Music/Erin - Quiet.wav");
        TrackInfoLoader.ensureInfoLoaded(none);
        lyrics.load(none, 2000000L, 2, 0);
        photos.startDownload(canvas.playlist, none, false);
        // Both replies are in before the checks below.
        photos.downloadThread.join(20000);
        Phone.waitFor("the lyric reply", new Phone.Condition() {
            public boolean holds() {
                return lyrics.isLoaded();
            }
        }, 20000);
        assertFalse(lyrics.hasLyrics());
        assertFalse(photos.photoLoaded);
        assertFalse(new File(Phone.storage(), "KuGou/lyrics/Erin - Quiet.krc").exists());
        assertFalse(new File(Phone.storage(), "KuGou/singerres/Erin.png").exists());
    }
}
