/*
 * Stores small typed values in a MIDP record store under integer keys, through an index kept in
 * record 1 that maps each key to a record id. initIndex must run first to load or create that
 * index; after it, every read and write goes through resolveRecordId, which creates an empty
 * record the first time a key is used and saves the updated index. The typed methods turn ints,
 * longs, booleans and char arrays into big-endian bytes and back on top of readBytes and
 * writeBytes, and store errors are printed rather than thrown.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class RmsStore
{

    public RecordStore store;
    private String storeName;
    /**
     * Two bytes per key holding a big-endian record id, where zero means no record yet; set by
     * initIndex before any read or write.
     */
    private byte index[];
    private static byte trueBytes[] = {
        1
    };
    private static byte falseBytes[] = {
        0
    };
    /**
     * Written for a null value; readBytes turns an empty record back into null.
     */
    private static byte emptyBytes[] = new byte[0];

    public RmsStore(String storeName)
    {
        store = null;
        this.storeName = storeName;
    }

    /**
     * Returns false if the store cannot be opened or rebuilt, leaving the index unusable.
     */
    public final boolean initIndex(int initialCapacity)
    {
        try
        {
            boolean create = false;
            if (openStore().getNumRecords() == 0)
            {
                create = true;
            }
            else
            {
                try
                {
                    index = openStore().getRecord(1);
                    // An index sized for another capacity discards the whole store with every
                    // stored value and starts over; e.g. capacity 50 expects a 100-byte index.
                    if (index.length != (initialCapacity << 1))
                    {
                        // The store is closed before deleteRecordStore, and store set to null so
                        // openStore opens a fresh one.
                        if (store != null)
                            store.closeRecordStore();
                        store = null;
                        RecordStore.deleteRecordStore(storeName);
                        create = true;
                    }
                }
                catch (RecordStoreException e)
                {
                    // An unreadable index record is handled the same way: the store is deleted and
                    // rebuilt.
                    create = true;
                    if (store != null)
                        store.closeRecordStore();
                    store = null;
                    RecordStore.deleteRecordStore(storeName);
                }
            }
            if (create)
            {
                index = new byte[(initialCapacity << 1)];
                // The zeroed index becomes the store's first record, the one later read and
                // rewritten as record id 1.
                openStore().addRecord(index, 0, initialCapacity);
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            return false;
        }
        return true;
    }

    public final char[] readChars(int key)
    {
        byte data[] = readBytes(key);
        if (data == null)
        {
            return null;
        }
        // Chars take two bytes each, so an odd length cannot hold a char array.
        if ((data.length & 0x01) > 0)
            throw new IllegalArgumentException("RmsFacade key " + key + " does not point to char array");
        else
        {
            char[] value = new  char[data.length >> 1];
            for (int count = 0; count < value.length; count++)
                value[count] = (char)(((data[count << 1] & 255) << 8) | (data[(count << 1) + 1] & 255));
            return value;
        }
    }

    public final void writeChars(int key, char value[])
    {
        byte[] data = null;
        if (value != null)
        {
            data = new byte[value.length << 1];
            for (int count = 0; count < value.length; count++)
            {
                data[count << 1] = (byte)((value[count] >> 8) & 255);
                data[(count << 1) + 1] = (byte)value[count];
            }

        }
        // A null or empty array is stored as an empty record and reads back as null.
        writeBytes(key, data);
    }

    public final boolean readBoolean(int key)
    {
        byte data[] = readBytes(key);
        if (data == null || data.length == 0)
            return false;
        // Only a positive first byte is true; missing data, empty data, 0 or a negative byte read
        // as false.
        if (data[0] > 0)
            return true;
        else
            return false;
    }

    public final void writeBoolean(int key, boolean value)
    {
        writeBytes(key, value ? trueBytes : falseBytes);
    }

    public final long readLong(int key)
    {
        // Any data not exactly 8 bytes long reads as 0.
        byte data[] = readBytes(key);
        if (data == null || data.length != 8)
            return 0L;
        else
            return ((long)(data[0] & 255) << 56) | ((long)(data[1] & 255) << 48) | ((long)(data[2] & 255) << 40) | ((long)(data[3] & 255) << 32) | ((long)(data[4] & 255) << 24) | ((long)(data[5] & 255) << 16) | ((long)(data[6] & 255) << 8) | data[7] & 255;
    }

    public final void writeLong(int key, long value)
    {
        byte data[] = new byte[8];
        // Most significant byte first, matching readLong; e.g. 258 is stored as 0,0,0,0,0,0,1,2.
        data[0] = (byte)((value & 0xff00000000000000L) >> 56);
        data[1] = (byte)((value & 0xff000000000000L) >> 48);
        data[2] = (byte)((value & 0xff0000000000L) >> 40);
        data[3] = (byte)((value & 0xff00000000L) >> 32);
        data[4] = (byte)((value & 0xff000000L) >> 24);
        data[5] = (byte)((value & 0xff0000L) >> 16);
        data[6] = (byte)((value & 0xff00L) >> 8);
        data[7] = (byte)(value & 0xffL);
        writeBytes(key, data);
    }

    public final int readInt(int key)
    {
        byte data[] = readBytes(key);
        // Anything not exactly 4 bytes, a missing key included, reads as 0, so a stored 0 cannot
        // be told apart from no value.
        if (data == null || data.length != 4)
            return 0;
        else
            return (data[0] & 255) << 24 | (data[1] & 255) << 16 | (data[2] & 255) << 8 | data[3] & 255;
    }

    public final void writeInt(int key, int value)
    {
        byte data[] = new byte[4];
        data[0] = (byte)(value >> 24);
        data[1] = (byte)((value >> 16) & 255);
        data[2] = (byte)((value >> 8) & 255);
        data[3] = (byte)value;
        writeBytes(key, data);
    }

    public final byte[] readBytes(int key)
    {
        byte data[] = null;
        try
        {
        	// A store error is printed and treated like a missing value.
        	data = openStore().getRecord(resolveRecordId(key));
        }
        catch (RecordStoreException e)
        {
        	e.printStackTrace();
        }
        if (data == null || data.length == 0)
            return null;
        return data;
    }

    public final void writeBytes(int key, byte data[])
    {
        try
        {
            if (data == null)
                openStore().setRecord(resolveRecordId(key), emptyBytes, 0, 0);
            else
                openStore().setRecord(resolveRecordId(key), data, 0, data.length);
        }
        catch (RecordStoreFullException e)
        {
            // When the store is full the write is dropped after printing, and the caller is not
            // told.
            e.printStackTrace();
            return;
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
        }
    }

    private RecordStore openStore() throws RecordStoreException
    {
        // Opened lazily on first use, created if it does not exist, and kept open afterwards.
        if (store == null)
            store = RecordStore.openRecordStore(storeName, true);
        return store;
    }

    /**
     * synchronized so two callers cannot both create a record for the same new key.
     */
    private synchronized int resolveRecordId(int key) throws RecordStoreException
    {
        // key must be below the capacity passed to initIndex; e.g. key 3 reads index bytes 6 and
        // 7.
        int offset = (key & 0xffff) << 1;
        int recordId = (index[offset] & 0xff) << 8 | index[offset + 1] & 0xff;
        if (recordId == 0)
        {
            // First use of a key gets a new empty record, and the index is saved at once so the
            // mapping survives a restart.
            recordId = openStore().addRecord(emptyBytes, 0, 0);
            index[offset] = (byte)((recordId >> 8) & 255);
            index[offset + 1] = (byte)recordId;
            openStore().setRecord(1, index, 0, index.length);
        }
        return recordId;
    }
}
