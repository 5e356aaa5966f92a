/*
 * Holds the state of one download: its name, its url, a key derived from the url, byte counts,
 * status flags and the song details shown with it. toBytes writes the fields in a fixed order with
 * DataOutputStream, and fromBytes reads them back in that same order, so the two must change
 * together. Null strings are stored as "NONE" and read back as null. key is not stored but is
 * recomputed from url by the constructor. paused is not stored at all, so a restored entry starts
 * unpaused.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class DownloadEntry
{
    /**
     * 名字
     */
    public String name;

    /**
     * 下载链接
     */
    public String url;

    /**
     * 由下载链接得出的标识
     */
    public String key;
    /**
     * Progress counter compared against total; both start at 0.
     */
    public long downloaded;
    /**
     * 0 means the size is not known yet, and isComplete never reports completion while it is 0.
     */
    public long total;
    public boolean persistent;
    public boolean paused;
    public boolean failed;
    /**
     * 文件下载的提示
     */
    public String songName;
    public String singerName;
    public String serviceId;

    /**
     * Note the argument order, url before name. key is always derived from url through
     * TextUtil.makeKey, including when fromBytes rebuilds an entry.
     */
    public DownloadEntry(final String url, final String name, final boolean persistent) {
        this.name = name;
        this.url = url;
        this.key = TextUtil.makeKey(url);
        this.persistent = persistent;
        this.total = 0L;
        this.downloaded = 0L;
        this.failed = false;
    }

    /**
     * 设置提示消息
     */
    public final void setInfo(final String songName, final String singerName, final String serviceId) {
        this.songName = songName;
        this.singerName = singerName;
        this.serviceId = serviceId;
    }

    /**
     * 将下载信息序列化成字节数组
     */
    public final byte[] toBytes() {
        byte[] array = null;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeUTF((name == null) ? "NONE" : name);
            dataOutputStream.writeUTF((url == null) ? "NONE" : url);
            dataOutputStream.writeLong(downloaded);
            dataOutputStream.writeLong(total);
            dataOutputStream.writeBoolean(persistent);
            dataOutputStream.writeBoolean(failed);
            dataOutputStream.writeUTF((songName == null) ? "NONE" : songName);
            dataOutputStream.writeUTF((singerName == null) ? "NONE" : singerName);
            dataOutputStream.writeUTF((serviceId == null) ? "NONE" : serviceId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        array = byteArrayOutputStream.toByteArray();
        try {
            byteArrayOutputStream.close();
            dataOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * 将字节数组反序化成下载对象
     */
    public static DownloadEntry fromBytes(final byte[] buf) {
        if (buf == null) {
            return null;
        }
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(buf);
        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        String name = null;
        String url = null;
        long downloaded = 0L;
        long total = 0L;
        boolean persistent = false;
        boolean failed = false;
        String songName = null;
        String singerName = null;
        String serviceId = null;
        try {
            name = dataInputStream.readUTF();
            name = (name.equals("NONE") ? null : name);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            url = dataInputStream.readUTF();
            url = (url.equals("NONE") ? null : url);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            downloaded = dataInputStream.readLong();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            total = dataInputStream.readLong();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            persistent = dataInputStream.readBoolean();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            failed = dataInputStream.readBoolean();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            songName = dataInputStream.readUTF();
            songName = (songName.equals("NONE") ? null : songName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            singerName = dataInputStream.readUTF();
            singerName = (singerName.equals("NONE") ? null : singerName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            serviceId = dataInputStream.readUTF();
            serviceId = (serviceId.equals("NONE") ? null : serviceId);
        } catch (IOException e) {
            e.printStackTrace();
        }
        final DownloadEntry downloadEntry = new DownloadEntry(url, name, persistent);
        downloadEntry.downloaded = downloaded;
        downloadEntry.total = total;
        downloadEntry.failed = failed;
        downloadEntry.songName = songName;
        downloadEntry.singerName = singerName;
        downloadEntry.serviceId = serviceId;
        return downloadEntry;
    }

    /**
     * 判断下载是否完成
     */
    public final boolean isComplete() {
        // Example: total 500 with downloaded 500 is complete; total 0 with downloaded 0 is not.
        return this.total > 0L && this.total == this.downloaded;
    }

    /**
     * Entries match by name alone, so url and progress are ignored, and an argument with a null
     * name never matches. Vector.indexOf relies on this, as in DownloadTask's lookups in pending.
     */
    public final boolean equals(final Object o) {
        if (o == null) {
            return false;
        }
        final DownloadEntry downloadEntry = (DownloadEntry)o;
        if (downloadEntry.name == null) {
            return false;
        }
        return downloadEntry.name.equals(this.name);
    }
}
