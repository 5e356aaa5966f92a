/*
 * Stores one alarm in an RMS record store named by storeName. exists only tests for the store,
 * create makes the store and adds the first record, setAlarm overwrites record 1, and load reads
 * record 1 back into Config. All three use the layout that toRecord builds, so create has to run
 * once before setAlarm or load can find a record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the alarm in an RMS record store, always in record 1: on (boolean), the alarm time in
 * epoch milliseconds (long), and the hour and minute the user picked (two ints).
 */
public final class AlarmClock {
   public String storeName;

   public AlarmClock(String storeName) {
      this.storeName = storeName;
   }

   public final boolean exists() {
      boolean found = false;

      try {
         // Opened without the create flag, this throws when the store is missing, so reaching the
         // next line means it exists; any other failure also counts as absent.
         RecordStore store = RecordStore.openRecordStore(this.storeName, false);
         found = true;
         store.closeRecordStore();
      } catch (Exception e) {
      }

      return found;
   }

   /**
    * Always 17 bytes: one for the flag, eight for the time and four each for hour and minute, in
    * the order load reads them back.
    */
   private static byte[] toRecord(boolean on, long time, int hour, int minute) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeBoolean(on);
      out.writeLong(time);
      out.writeInt(hour);
      out.writeInt(minute);
      byte[] data = bytes.toByteArray();
      out.close();
      return data;
   }

   public final void create(boolean on, long time, int hour, int minute) {
      try {
         RecordStore store = RecordStore.openRecordStore(this.storeName, true);
         byte[] data = toRecord(on, time, hour, minute);
         // In a newly made store this becomes record 1; calling create again adds further records
         // that setAlarm and load never touch.
         store.addRecord(data, 0, data.length);
         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void setAlarm(boolean on, long time, int hour, int minute) {
      try {
         RecordStore store = RecordStore.openRecordStore(this.storeName, false);
         byte[] data = toRecord(on, time, hour, minute);
         store.setRecord(1, data, 0, data.length);
         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Reads record 1 into Config.alarmOn, alarmTime, alarmHour and
    * alarmMinute; on any failure they keep their values.
    */
   public final void load() {
      try {
         RecordStore store = RecordStore.openRecordStore(this.storeName, false);
         byte[] data = store.getRecord(1);
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
         boolean on = in.readBoolean();
         long time = in.readLong();
         int hour = in.readInt();
         int minute = in.readInt();
         in.close();
         store.closeRecordStore();
         Config.alarmOn = on;
         Config.alarmTime = time;
         Config.alarmHour = hour;
         Config.alarmMinute = minute;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
