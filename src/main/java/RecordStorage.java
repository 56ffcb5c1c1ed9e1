import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/*
 * Holds shared game values (screen, state and value slots), the application properties
 * read by ResourceLoader, and helpers to read and write a single-record RecordStore.
 */
 
public final class RecordStorage {

    private static int screen     = 0;     // Script screen being shown
    private static int state      = 5;     // Application state: 0 menu, 1 game, 2 scores, 4 exit, 6 SMS
    public static int selectedIndex = 0;
    /**
     * Slots are indexed 0 to 11; an index outside that range throws
     * ArrayIndexOutOfBoundsException. Slot 2 holds the locale number read by ResourceLoader.
     */
    private static int[] intSlots = new int[12];    // Integer  array used for game variable
    private static int[] lockStates = new int[12];  // Lock state per slot, for the menu script's items
    /**
     * Only index 0 exists.
     */
    private static String[] stringSlots = new String[1];  // String array used for game variable

    // Some application properties that can be used by the MIDlet
    // p tag 4: the base URL of the online score service
    public static String scoreServerUrl;
    public static String appName;
    public static String appVersion;
    public static String appUrl;
    public static String appDescription;
    public static String appLicense;

    // Some general game properties
    // p tag 3 turns the online scores on, p tag 6 the SMS feature (send to a friend)
    public static boolean onlineScores;
    public static boolean smsEnabled;
    public static boolean enabled;
    public static int[] screenCursors;
    public static String listFooter = null;

    // Record store state for the current read or write
    private static String storeName = null;
    private static ByteArrayOutputStream buffer = null;
    private static DataOutputStream outStream = null;  
    private static DataInputStream inStream = null;


    /* 
     * Accessors for the game values
     */
    public static final void setIntSlot(int which, int value) {
        intSlots[which] = value;
    }

    public static final int getIntSlot(int which) {
        return intSlots[which];
    }

    public static final void setLockState(int which, int value) {
        lockStates[which] = value;
    }

    public static final int getLockState(int which) {
        return lockStates[which];
    }

    public static final void setStringSlot(int which, String value) {
        stringSlots[which] = value;
    }

    public static final String getStringSlot(int which) {
        return stringSlots[which];
    }

    public static final void setScreen(int value) {
        screen = value;
    }

    public static final int getScreen() {
        return screen;
    }

    public static final void setState(int value) {
        state = value;
    }

    public static final int getState() {
        return state;
    }

    // Opens the first record of the named store for reading; returns null on failure
    public static final DataInputStream openReadStore(String storeName) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, false);
            // The store keeps its whole payload in record 1, which commitRecordStore rewrites
            // every time.
            inStream          = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore(); 
        } catch (Exception e) {
            inStream = null;
            try { if (store != null) store.closeRecordStore(); } catch (Exception e2) { }
        }
        // The returned stream is also kept so that closeStores() can close it.
        return inStream;
    }

    // Starts buffering data that closeStores() writes to the named store
    public static final DataOutputStream openWriteStore(String storeName) {
        try {
            RecordStorage.storeName = storeName;
            buffer = new ByteArrayOutputStream();
            outStream = new DataOutputStream(buffer); 
        } catch (Exception e) { }
        return outStream;
    }

    public static final void closeStores() {
        try {
            // if written byte array is not null then commit to store
            if (buffer != null) commitRecordStore();

            if (outStream != null) {
                outStream.close();
                outStream = null;
            }
            if (inStream != null) {
                inStream.close();
                inStream = null;
            }
        } catch (Exception e) { }
    }

    // Replaces the store's single record with the buffered bytes
    private static void commitRecordStore()  {
        RecordStore store = null;
        try {
            byte[] bytes = buffer.toByteArray();
            buffer.close();
            buffer = null;
            // A new store gets its record from addRecord, with id 1; an existing one has record 1
            // replaced in place, so a write that fails leaves the saved data as it was.
            store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() == 0) store.addRecord(bytes, 0, bytes.length);
            else store.setRecord(1, bytes, 0, bytes.length);
            store.closeRecordStore();
        } catch (Exception e) {
            try { if (store != null) store.closeRecordStore(); } catch (Exception e2) { }
        }


    }

}
