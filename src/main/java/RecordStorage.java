import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Stores strings in an RMS record store, one string per record, written with writeUTF and read
 * back with readUTF. Each public method opens the store itself, creating it if absent, and closes
 * it before returning, so no call order is needed; deleteAll drops the whole store. loadAll also
 * sets recordCount, and lastRecord carries the most recently read string from one read to the
 * next.
 */
public final class RecordStorage {

    public String storeName = "Panic";
    public String lastRecord;
    public int recordCount;
    public RecordStore store = null;

    public RecordStorage(String name) {
        storeName = name;
    }

    public final String[] loadAll() {
        // Room for 20 values; slots past recordCount stay null.
        String[] rs_values = new String[20];

        try {
            this.store = RecordStore.openRecordStore(storeName, true);
            // With no filter or comparator the RMS enumeration order is implementation-defined,
            // not necessarily the order records were added.
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            recordCount = 0;

            while (records.hasNextElement()) {
                int recordID = records.nextRecordId();
                rs_values[recordCount] = readRecord(store, recordID);
                recordCount++;
            }
            records.destroy();
            this.store.closeRecordStore();
        } catch (RecordStoreException ex) {
            // Any RecordStoreException ends loading silently; a store that opened is still closed.
            try {
                if (this.store != null) {
                    this.store.closeRecordStore();
                }
            } catch (RecordStoreException closeEx) {
            }
        }

        return rs_values;
    }

    private String readRecord(RecordStore recordStore, int recordID) {

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(recordID));
            DataInputStream dis = new DataInputStream(bais);

            try {
                lastRecord = dis.readUTF();
            } catch (EOFException eofex) {
            } catch (IOException ioex) {
            }
        } catch (RecordStoreException rs) {
        }

        // A failed read leaves lastRecord as it was, so that slot gets the previously read string,
        // or null if none was read yet.
        return lastRecord;

    }

    public final void addRecord(String value) {
        try {
            this.store = RecordStore.openRecordStore(storeName, true);

            writeRecord(this.store, value);
            this.store.closeRecordStore();

        } catch (RecordStoreException ex) {
        }
    }

    private static void writeRecord(RecordStore recordStore, String value) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            dos.writeUTF(value);
        } catch (java.io.IOException ioex) {
        }

        byte[] rec_data = baos.toByteArray();
        try {
            recordStore.addRecord(rec_data, 0, rec_data.length);
        } catch (RecordStoreException ex) {
        }

    }

    public final void deleteAll() {
        try {

            // Removes the store and all its records; the next open with create set to true starts
            // an empty one. Failures, such as the store not existing, are ignored.
            RecordStore.deleteRecordStore(storeName);

        } catch (RecordStoreException ex) {
        }
    }
}
