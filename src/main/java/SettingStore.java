import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the lyric font choice in an RMS record store, always in record 1: a boolean (bold) and an
 * int (size 1..3). SettingsScreen rewrites record 1 itself when the font dialog is confirmed.
 */
public final class SettingStore {
   public String storeName;

   public SettingStore(String storeName) {
      this.storeName = storeName;
   }

   /**
    * True only when the store can be opened without creating it; any failure counts as absent.
    */
   public final boolean exists() {
      boolean found = false;

      try {
         // false: an absent store throws instead of being created, so nothing is made by this
         // check.
         RecordStore store = RecordStore.openRecordStore(this.storeName, false);
         found = true;
         // Each open is matched by a close, as RecordStore counts opens.
         store.closeRecordStore();
      } catch (Exception e) {
      }

      return found;
   }

   /**
    * Creates the store when needed and adds a new record; only on a fresh store does that record
    * get id 1, the id read and written elsewhere.
    */
   public final void create(boolean bold, int size) {
      try {
         RecordStore store = RecordStore.openRecordStore(this.storeName, true);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         // Written as a 1-byte boolean then a 4-byte int, 5 bytes in all; load reads them back in
         // this order.
         out.writeBoolean(bold);
         out.writeInt(size);
         byte[] data = bytes.toByteArray();
         out.close();
         store.addRecord(data, 0, data.length);
         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Reads record 1 into Config.lyricFontBold (bold) and Config.lyricFontSize (size); on any failure both
    * keep their values.
    */
   public final void load() {
      try {
         RecordStore store = RecordStore.openRecordStore(this.storeName, false);
         byte[] data = store.getRecord(1);
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
         boolean bold = in.readBoolean();
         int size = in.readInt();
         in.close();
         store.closeRecordStore();
         Config.lyricFontBold = bold;
         // The size is taken as stored; no check for the 1..3 range happens here.
         Config.lyricFontSize = size;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
