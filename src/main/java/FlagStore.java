/*
 * Keeps one boolean in a MIDP record store named by storeName, in record 1, which is the ID of the
 * first record added to a new store. appendFlag opens the store with creation allowed and adds a
 * record. updateFlag and loadFlag open the store without creating it and address record 1, so they
 * work only after appendFlag has run once. exists opens the store the same way to test whether it
 * is present. loadFlag puts the value into Config.autoNetwork.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class FlagStore {
   public String storeName;

   public FlagStore(String storeName) {
      this.storeName = storeName;
   }

   /**
    * Opening with create set to false throws when the store is missing; the catch then leaves
    * found false, and any other failure reports false too.
    */
   public final boolean exists() {
      boolean found = false;

      try {
         RecordStore store = RecordStore.openRecordStore(this.storeName, false);
         found = true;
         store.closeRecordStore();
      } catch (Exception e) {
      }

      return found;
   }

   /**
    * Each call adds a new record, so a second call makes record 2, which loadFlag never reads;
    * failures are printed and not rethrown.
    */
   public final void appendFlag(boolean flag) {
      try {
         RecordStore store = RecordStore.openRecordStore(this.storeName, true);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out;
         (out = new DataOutputStream(bytes)).writeBoolean(flag);
         byte[] data = bytes.toByteArray();
         out.close();
         store.addRecord(data, 0, data.length);
         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Overwrites record 1 in place; a missing store or record raises an exception that is only
    * printed.
    */
   public final void updateFlag(boolean flag) {
      try {
         RecordStore store = RecordStore.openRecordStore(this.storeName, false);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out;
         (out = new DataOutputStream(bytes)).writeBoolean(flag);
         byte[] data = bytes.toByteArray();
         out.close();
         store.setRecord(1, data, 0, data.length);
         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Reads record 1 into Config.autoNetwork; on any failure the flag keeps its value.
    */
   public final void loadFlag() {
      try {
         RecordStore store = RecordStore.openRecordStore(this.storeName, false);
         byte[] data = store.getRecord(1);
         ByteArrayInputStream bytes = new ByteArrayInputStream(data);
         DataInputStream in;
         // readBoolean reads the single byte written by appendFlag or updateFlag; any nonzero byte
         // reads as true.
         Config.autoNetwork = (in = new DataInputStream(bytes)).readBoolean();
         in.close();
         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
