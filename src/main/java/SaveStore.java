/*
 * Keeps every saved key and value in memory, mirroring one RecordStore in which each record is a
 * "key=value" line. hasData reads the whole store into memory and remembers each key's record id.
 * put changes only memory. persist writes one key, overwriting its known record or adding a new
 * one and remembering its id, and save persists every key. Errors are printed and not thrown, so a
 * failed read leaves whatever was read before it.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// The saved data: settings, name, score, id, rank, unlock point and highscore table,
// one "key=value" record a key in one RMS RecordStore.
public class SaveStore {

    private static final String storeName = "PowerBabe";

    /**
     * Key to value and key to record id; persist relies on the ids read by hasData to overwrite
     * records rather than add duplicates.
     */
    private static Hashtable values = new Hashtable();
    private static Hashtable recordIds = new Hashtable();

    // Reads the store (at the MIDlet's start); true when something was saved before
    public static boolean hasData() {
        // Clearing first lets a second read replace the table rather than merge into it.
        values.clear();
        recordIds.clear();
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                String line = new String(store.getRecord(id), "UTF-8");
                // Split at the first '=', so values may hold '=' but keys cannot.
                int split = line.indexOf('=');
                values.put(line.substring(0, split), line.substring(split + 1));
                recordIds.put(line.substring(0, split), new Integer(id));
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // True when any key was read, even if an error stopped the reading later.
        return !values.isEmpty();
    }

    public static String getString(String key) {
        return (String) values.get(key);
    }

    public static int getInt(String key) {
        // A missing key or empty value makes parseInt throw NumberFormatException.
        return Integer.parseInt(getString(key));
    }

    // A value the answer lacks (a short highscore table) is kept empty
    public static void put(String key, String value) {
        // null is stored as "", which getString returns and getInt cannot parse.
        values.put(key, value == null ? "" : value);
    }

    public static void put(String key, int value) {
        put(key, "" + value);
    }

    /**
     * Opens and closes the store once for each key.
     */
    public static void save() {
        Enumeration keys = values.keys();
        while (keys.hasMoreElements()) {
            persist((String) keys.nextElement());
        }
    }

    // Writes one key's record
    public static void persist(String key) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            byte[] record = (key + "=" + values.get(key)).getBytes("UTF-8");
            Integer id = (Integer) recordIds.get(key);
            if (id == null) {
                recordIds.put(key, new Integer(store.addRecord(record, 0, record.length)));
            } else {
                store.setRecord(id.intValue(), record, 0, record.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
