/*
 * Writes a 128-byte ID3v1 tag at the end of an audio file, overwriting an existing one when
 * hasId3v1 is set and appending otherwise. The fields are encoded either through the bundled
 * GB2312 table, when the device lacks that charset, or through String.getBytes. It returns true
 * once the block is written and false on any refusal or error.
 */
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class Id3Writer
{
    /**
     * Layout: 0-2 "TAG", 3-32 title, 33-62 artist, 63-92 album, 93-96 year, 97-126 comment, 127
     * genre. Longer text is cut, so a 40-byte title keeps its first 30 bytes; shorter text leaves
     * the new buffer's zero bytes as padding.
     */
    public static boolean writeTag(Id3Tag tag, String encoding)
    {
        if(tag.extension == null)
            return false;
        try
        {
            FileConnection fileConnection = (FileConnection)Connector.open(TextUtil.toFileUrl(tag.filePath));
            if(!fileConnection.exists())
                return false;
            long size = tag.fileSize;
            // The file is queried only when the cached size is zero or less, and the result is
            // stored back in the tag.
            if(size <= 0L)
            {
                size = fileConnection.fileSize();
                tag.fileSize = size;
            }
            // существующий тэг ID3v1 занимает последние 128 байт и перезаписывается
            long tagOffset = tag.hasId3v1 ? size - 128L : size;
            // Negative when hasId3v1 is set on a file under 128 bytes: size 100 gives -28, and
            // false is returned.
            if(tagOffset < 0L)
                return false;
            OutputStream os = fileConnection.openOutputStream(tagOffset);
            fileConnection.close();
            byte[] buffer = new byte[128];
            byte[] encoded;
            // The charset name is compared case-insensitively.
            if(encoding.toLowerCase().equals("gb2312") && !Config.gb2312Supported)
            {
                ResourceReader rr = new ResourceReader("/gb2312.dat");
                encoded = rr.encode("TAG");
                System.arraycopy(encoded, 0, buffer, 0, encoded.length);
                if(tag.title != null)
                {
                    encoded = rr.encode(tag.title);
                    System.arraycopy(encoded, 0, buffer, 3, Math.min(encoded.length, 30));
                }
                if(tag.artist != null)
                {
                    encoded = rr.encode(tag.artist);
                    System.arraycopy(encoded, 0, buffer, 33, Math.min(encoded.length, 30));
                }
                if(tag.album != null)
                {
                    encoded = rr.encode(tag.album);
                    System.arraycopy(encoded, 0, buffer, 63, Math.min(encoded.length, 30));
                }
                if(tag.year != null)
                {
                    encoded = rr.encode(tag.year);
                    System.arraycopy(encoded, 0, buffer, 93, Math.min(encoded.length, 4));
                }
                if(tag.trackNumber == null)
                {
                    if(tag.comment != null)
                    {
                        encoded = rr.encode(tag.comment);
                        System.arraycopy(encoded, 0, buffer, 97, Math.min(encoded.length, 30));
                    }
                } else
                {
                    // With a track number the comment shrinks to 28 bytes, byte 125 is zero and
                    // byte 126 holds the track (ID3v1.1). A track that is not a plain number
                    // (such as "3/12") leaves byte 126 zero, which means no track.
                    if(tag.comment != null)
                    {
                        encoded = rr.encode(tag.comment);
                        System.arraycopy(encoded, 0, buffer, 97, Math.min(encoded.length, 28));
                    }
                    buffer[125] = 0;
                    try
                    {
                        buffer[126] = (byte)Integer.parseInt(tag.trackNumber);
                    }
                    catch(NumberFormatException e) { }
                }
                rr.close();
            } else
            {
                // An unknown charset name makes getBytes throw UnsupportedEncodingException, an
                // IOException, so false is returned.
                encoded = "TAG".getBytes(encoding);
                System.arraycopy(encoded, 0, buffer, 0, encoded.length);
                if(tag.title != null)
                {
                    encoded = tag.title.getBytes(encoding);
                    System.arraycopy(encoded, 0, buffer, 3, Math.min(encoded.length, 30));
                }
                if(tag.artist != null)
                {
                    encoded = tag.artist.getBytes(encoding);
                    System.arraycopy(encoded, 0, buffer, 33, Math.min(encoded.length, 30));
                }
                if(tag.album != null)
                {
                    encoded = tag.album.getBytes(encoding);
                    System.arraycopy(encoded, 0, buffer, 63, Math.min(encoded.length, 30));
                }
                if(tag.year != null)
                {
                    encoded = tag.year.getBytes(encoding);
                    System.arraycopy(encoded, 0, buffer, 93, Math.min(encoded.length, 4));
                }
                if(tag.trackNumber == null)
                {
                    if(tag.comment != null)
                    {
                        encoded = tag.comment.getBytes(encoding);
                        System.arraycopy(encoded, 0, buffer, 97, Math.min(encoded.length, 30));
                    }
                } else
                {
                    if(tag.comment != null)
                    {
                        encoded = tag.comment.getBytes(encoding);
                        System.arraycopy(encoded, 0, buffer, 97, Math.min(encoded.length, 28));
                    }
                    buffer[125] = 0;
                    try
                    {
                        // Same ID3v1.1 layout as the table path; the byte cast keeps only the low
                        // 8 bits, so track 200 is stored as 0xC8 and 300 wraps to 44.
                        buffer[126] = (byte)Integer.parseInt(tag.trackNumber);
                    }
                    catch(NumberFormatException e) { }
                }
            }
            if(tag.genre != null)
            {
                int type = -1;
                // Searches from the end, so a name listed twice maps to its higher index; an
                // unknown name gives -1, stored as 0xFF, and a null genre leaves byte 127 at 0.
                for(int i = GenreList.genres.length - 1; i >= 0; i--)
                {
                    String genre = GenreList.genres[i];
                    if(!genre.equals(tag.genre))
                        continue;
                    type = i;
                    break;
                }

                buffer[127] = (byte)type;
            }
            os.write(buffer);
            os.flush();
            os.close();
            return true;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return false;
        }
        catch(SecurityException e)
        {
            return false;
        }
    }
}
