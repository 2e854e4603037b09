/*
 * Stores one byte array per named RMS record store. save deletes every old record before adding
 * the new one. load returns the first enumerated record, or null when the store is missing, empty
 * or fails. Both close the store on every path.
 */
package bomber;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SingleItemDB {
    private SingleItemDB() {
    }

    public static boolean save(String storeName, byte[] data) {
        RecordStore rs = null;
        try {
            // Create record store first
            rs = RecordStore.openRecordStore(storeName, true);

            // Delete old record(s)
            // Add new one
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            // All existing records are removed first so the store holds exactly one item after the
            // add.
            while (re.hasNextElement()) {
                rs.deleteRecord(re.nextRecordId());
            }
            // A null data array would throw NullPointerException here, which the
            // RecordStoreException handler does not catch.
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
            return true;
        } catch (RecordStoreException rse) {
            close(rs);
            return false;
        }

    }

    public static byte[] load(String storeName) {
        RecordStore recordStore = null;
        System.out.println("Attempting to read database " + storeName);
        try {
            // Open the existing RecordStore without creating it.
            recordStore = RecordStore.openRecordStore(storeName, false);

            // Get an enumerator to go through all currently
            // available records
            RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
            // An existing but empty store gives null, the same result as a missing store.
            if (!re.hasNextElement()) {
                System.out.println("No data!");
                recordStore.closeRecordStore();
                return null;
            }
            // Only the first record is returned; save keeps the store at one record, so no others
            // are expected.
            byte[] data = re.nextRecord();
            recordStore.closeRecordStore();
            return data;
        } catch (RecordStoreException recordStoreException) {
            System.out.println("Caught RecordStoreException.");
            recordStoreException.printStackTrace();
            close(recordStore);
            return null;
        }
    }

    /**
     * Errors on close are ignored so that the failing call can still return its own result.
     */
    private static void close(RecordStore rs) {
        try {
            if (rs != null) rs.closeRecordStore();
        } catch (RecordStoreException rse) {
        }
    }

    /**
     * Returns false on any RecordStoreException, including when the store does not exist.
     */
    public static boolean delete(String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
            return true;
        } catch (RecordStoreException rse) {
            return false;
        }
    }
}
